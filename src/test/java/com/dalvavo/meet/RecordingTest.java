package com.dalvavo.meet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

/** Recording from the screen, with a made tone as the microphone. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream fed = new ByteArrayOutputStream();
    private volatile boolean broken;
    private ServiceController<MeetingService> service;

    /** The microphone: a 440 Hz tone at about real-time pace, or an error once broken. */
    @Before public void microphone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (broken) return -3;
                try { Thread.sleep(size / 32); } catch (InterruptedException e) { return 0; }
                byte[] tone = Screen.bytes(Screen.speech(size / 32000.0));
                System.arraycopy(tone, 0, data, offset, tone.length);
                synchronized (fed) { fed.write(tone, 0, tone.length); }
                return tone.length;
            }
        });
    }

    @After public void stop() { if (service != null) service.destroy(); }

    private Screen start() {
        Screen screen = new Screen();
        screen.click("녹음 시작");
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(MeetingService.class, started).create().startCommand(0, 1);
        screen.idle();
        return screen;
    }

    private void seconds(double seconds) throws Exception {
        Thread.sleep((long) (seconds * 1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    @Test public void recordsPausesMarksAndFinishesAMeeting() throws Exception {
        Screen.speechModel(app);
        Screen screen = start();
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        seconds(1);
        assertTrue(screen.text().contains("녹음 중"));
        screen.click("일시정지");
        assertTrue(screen.text().contains("다시 녹음"));
        screen.click("다시 녹음");
        seconds(1);
        screen.type("메모 내용", "예산 확인");
        screen.click("메모");
        screen.type("메모 내용", "중요한 순간");
        screen.click("표시");
        screen.click("종료");
        JSONObject saved = Store.list(app).getJSONObject(0);
        screen.waitJobs();      // the automatic title job

        saved = Store.read(app, saved.getString("id"));
        assertFalse(saved.getBoolean("active"));
        assertEquals("complete", saved.getString("status"));
        assertTrue(TitleRules.defaultTitle(saved.getString("previousTitle")));
        assertTrue(saved.getString("title").startsWith("음성 1번 구간"));
        assertEquals("content-extract", saved.getString("titleSource"));
        assertEquals("done", saved.getString("titleState"));
        assertEquals("예산 확인", saved.getJSONArray("notes").getJSONObject(0).getString("text"));
        assertEquals("중요한 순간", saved.getJSONArray("markers").getJSONObject(0).getString("text"));
        assertEquals(2.0, saved.getJSONArray("markers").getJSONObject(0).getDouble("at"), 1e-9);

        JSONArray clips = saved.getJSONArray("clips");
        assertEquals(2, clips.length());
        ByteArrayOutputStream recorded = new ByteArrayOutputStream();
        double seconds = 0;
        for (int i = 0; i < clips.length(); i++) {
            byte[] wav = Files.readAllBytes(new File(Store.dir(app, saved.getString("id")), clips.getJSONObject(i).getString("file")).toPath());
            recorded.write(wav, 44, wav.length - 44);
            seconds += clips.getJSONObject(i).getDouble("duration");
        }
        assertTrue(fed.size() > 32000);
        assertArrayEquals(fed.toByteArray(), recorded.toByteArray());
        assertEquals(fed.size() / 32000.0, saved.getDouble("audioSeconds"), 1e-9);
        assertEquals(seconds, saved.getDouble("audioSeconds"), 1e-9);
        assertTrue(screen.text().contains(saved.getString("title")));
    }

    @Test public void aMicrophoneThatStopsIsReportedAndSaved() throws Exception {
        broken = true;
        Screen screen = start();
        seconds(1);
        String reason = "마이크가 중단되었습니다. 다시 녹음을 켜세요.";
        assertTrue(screen.text().contains("일시정지 · 00:0"));
        assertTrue(screen.text().contains("입력 0 · " + reason));
        JSONObject saved = Store.list(app).getJSONObject(0);
        assertEquals(reason, saved.getString("error"));
        assertFalse(saved.getBoolean("recording"));
        assertEquals(Arrays.asList("audio-0.wav"), Arrays.asList(Store.dir(app, saved.getString("id")).list((d, n) -> n.endsWith(".wav"))));
    }
}

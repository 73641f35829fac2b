package com.dalvavo.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AacCodec;

/** Compressing a finished meeting's clips, and transcribing the compressed clips. */
@RunWith(RobolectricTestRunner.class)
public class CompressionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void codec() { AacCodec.register(); }

    @Test public void compressesLongClipsAndTranscribesThemAgain() throws Exception {
        JSONObject meeting = Screen.meeting(context, "압축할 미팅", 1_000L, Screen.speech(1.0, 1.0, 1.5, 1.0), Screen.speech(0.5));
        String id = meeting.getString("id");
        File wav = new File(Store.dir(context, id), "audio-0.wav");
        long original = wav.length();
        Screen screen = new Screen();
        screen.open("압축할 미팅");
        screen.click("압축");
        screen.waitJobs();

        JSONObject done = Store.read(context, id);
        JSONObject clip = done.getJSONArray("clips").getJSONObject(0);
        File m4a = new File(Store.dir(context, id), "audio-0.wav.m4a");
        assertEquals(m4a.getName(), clip.getString("file"));
        assertFalse(wav.exists());
        assertTrue(m4a.length() < original);
        assertEquals(original, clip.getLong("originalBytes"));
        assertEquals("AAC-LC 32kbps", clip.getString("encoding"));
        assertEquals(original - m4a.length(), done.getLong("compressionSavedBytes"));
        assertEquals("audio-1.wav", done.getJSONArray("clips").getJSONObject(1).getString("file"));
        assertTrue(screen.text().contains("audio-0.wav.m4a · " + m4a.length() + " bytes"));

        Screen.speechModel(context);
        screen.click("정리");
        screen.waitJobs();
        assertEquals("[00:00] 음성 1번 구간 1000밀리초\n[00:02] 음성 2번 구간 1500밀리초\n[00:04] 음성 1번 구간 500밀리초\n",
                Store.read(context, id).getString("transcript"));
    }

    @Test public void savingsOfCompressedClipsAreKeptWhenALaterClipFails() throws Exception {
        JSONObject meeting = Screen.meeting(context, "일부 압축", 1_000L, Screen.speech(2.0), Screen.speech(2.0));
        File dir = Store.dir(context, meeting.getString("id"));
        long original = new File(dir, "audio-0.wav").length();
        // A second clip longer than the free space (sparse) stops the run after the first clip.
        try (RandomAccessFile big = new RandomAccessFile(new File(dir, "audio-1.wav"), "rw")) { big.setLength(dir.getUsableSpace()); }
        Screen screen = new Screen();
        screen.open("일부 압축");
        screen.click("압축");
        screen.waitJobs();
        assertTrue(screen.text().contains("압축 검증을 위한 여유 공간이 부족합니다."));
        assertEquals(original - new File(dir, "audio-0.wav.m4a").length(),
                Store.read(context, meeting.getString("id")).getLong("compressionSavedBytes"));
    }

    @Test public void aMeetingStillRecordingIsNotCompressed() throws Exception {
        JSONObject meeting = Screen.meeting(context, "녹음 중인 미팅", 1_000L, Screen.speech(2.0));
        Screen screen = new Screen();
        Store.save(context, meeting.put("active", true));
        screen.open("녹음 중인 미팅");
        screen.click("압축");
        screen.waitJobs();
        assertTrue(screen.text().contains("미팅 종료 후 압축하세요."));
        assertTrue(new File(Store.dir(context, meeting.getString("id")), "audio-0.wav").exists());
    }
}

package com.dalvavo.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start screen: list, open, delete, repair on start, model installs, and the native library. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void listsNewestFirstOpensAndDeletes() throws Exception {
        JSONObject older = Screen.meeting(context, "예산 회의", 1_000L).put("transcript", "[00:01] 예산을 확정했습니다");
        Store.save(context, older);
        Screen.meeting(context, "출시 회의", 2_000L);
        Screen screen = new Screen();
        String shown = screen.text();
        assertTrue(shown.indexOf("출시 회의") < shown.indexOf("예산 회의"));

        screen.open("예산 회의");
        assertEquals("[00:01] 예산을 확정했습니다", screen.find("음성내용").getText().toString());

        screen.click("삭제");
        assertFalse(Store.dir(context, older.getString("id")).exists());
        assertFalse(screen.text().contains("예산 회의"));
        assertEquals(1, Store.list(context).length());
    }

    @Test public void repairsAMeetingCutOffWhileRecording() throws Exception {
        JSONObject cut = Screen.meeting(context, "끊긴 미팅", 1_000L, Screen.speech(1.0));
        Store.save(context, cut.put("active", true).put("status", "active"));
        File clip = new File(Store.dir(context, cut.getString("id")), "audio-0.wav");
        try (RandomAccessFile f = new RandomAccessFile(clip, "rw")) {
            Wav.header(f, 0);           // the header as written when the clip was opened
            f.seek(f.length()); f.write(new byte[]{1, 2, 3});   // and half a sample more
        }

        new Screen();
        JSONObject repaired = Store.read(context, cut.getString("id"));
        assertFalse(repaired.getBoolean("active"));
        assertEquals("interrupted", repaired.getString("status"));
        assertEquals(32002 / 32000.0, repaired.getJSONArray("clips").getJSONObject(0).getDouble("duration"), 1e-9);
        byte[] wav = Files.readAllBytes(clip.toPath());
        assertEquals(44 + 32002, wav.length);
        assertEquals(32002, (wav[40] & 255) | (wav[41] & 255) << 8 | (wav[42] & 255) << 16);
    }

    @Test public void refusesAPickedFileThatIsNoOfficialModel() throws Exception {
        File picked = new File(context.getCacheDir(), "model.bin");
        Files.write(picked.toPath(), new byte[]{1, 2, 3, 4});
        Screen screen = new Screen();
        screen.click("AI 모델 설치");
        Intent pick = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(screen.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        screen.waitJobs();
        assertTrue(screen.text().contains("지원하는 공식 모델 파일이 아닙니다."));
        assertTrue(screen.text().contains("AI 모델 없음"));
        assertFalse(LocalAi.file(context).exists());
    }

    @Test public void whisperReadsVoicedStretchesThroughTheNativeLibrary() throws Exception {
        Files.write(WhisperSpeech.file(context).toPath(), new byte[]{0});
        File wav = new File(context.getCacheDir(), "speech.wav");
        Screen.wav(wav, Screen.speech(0.5, 1.0, 1.5, 1.0));
        JSONArray segments;
        try (WhisperSpeech whisper = new WhisperSpeech(context)) {
            segments = whisper.read(wav, null, 0, (partial, next, total) -> {});
        }
        assertEquals(2, segments.length());
        assertEquals(0.0, segments.getJSONObject(0).getDouble("start"), 0.011);
        assertEquals(1.5, segments.getJSONObject(1).getDouble("start"), 0.011);
        assertNotEquals("", segments.getJSONObject(1).getString("text"));
    }

    @Test public void wavRepairKeepsWholeSamplesOnly() throws Exception {
        File f = new File(context.getCacheDir(), "short.wav");
        Files.write(f.toPath(), new byte[10]);
        assertEquals(0, Wav.repair(f));
        assertEquals(44, f.length());
    }

    @Test public void storeTakesOnlyWellFormedIds() {
        for (String bad : new String[]{"../../../../etc/passwd-aaaaaaaaaaaaaaaaaaa", "ABCDEF00-0000-0000-0000-000000000000", "short", null})
            assertThrows(Exception.class, () -> Store.dir(context, bad));
    }

    @Test public void whisperArchiveRefusesWrongEntriesAndInstallsTheRightOne() throws Exception {
        byte[] model = "ggml model bytes".getBytes();
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(model)) sha.append(String.format("%02x", b & 255));
        File target = WhisperSpeech.file(context);
        File none = zip("other.bin", model), wrong = zip("ggml-small.bin", "ggml model BYTES".getBytes()),
                good = zip("readme.txt", new byte[1], "ggml-small.bin", model);
        for (File bad : new File[]{none, wrong})
            assertThrows(Exception.class, () -> WhisperArchive.install(bad, target, sha.toString(), model.length));
        assertThrows(Exception.class, () -> WhisperArchive.install(good, target, sha.toString(), model.length + 1));
        assertFalse(target.exists());
        WhisperArchive.install(good, target, sha.toString(), model.length);
        assertEquals(new String(model), new String(Files.readAllBytes(target.toPath())));
    }

    private File zip(Object... entries) throws Exception {
        File f = File.createTempFile("model", ".zip", context.getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
                out.closeEntry();
            }
        }
        return f;
    }
}

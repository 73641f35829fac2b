package com.dalvavo.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Transcription, summaries, titles and cancelling, run from the screen. */
@RunWith(RobolectricTestRunner.class)
public class ProcessingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private static final String TALK = "[00:01] 다음 주까지 견적을 보내기로 했습니다\n[00:05] 출시 일정은 3월로 확정했습니다\n";

    private JSONObject twoClips() throws Exception {
        return Screen.meeting(context, "녹음", 1_000L, Screen.speech(1.0, 1.0, 1.5, 1.0), Screen.speech(0.5, 0.5));
    }

    private JSONObject run(JSONObject meeting, String button) throws Exception {
        Screen screen = new Screen();
        screen.open(meeting.getString("title"));
        screen.click(button);
        screen.waitJobs();
        return Store.read(context, meeting.getString("id"));
    }

    @Test public void transcribesEachVoicedStretchWithVoskAndSummarizes() throws Exception {
        Screen.speechModel(context);
        JSONObject done = run(twoClips(), "정리");
        assertEquals("Vosk small Korean", done.getString("speechEngine"));
        assertEquals("[00:00] 음성 1번 구간 1000밀리초\n[00:02] 음성 2번 구간 1500밀리초\n[00:04] 음성 1번 구간 500밀리초\n",
                done.getString("transcript"));
        assertFalse(done.getBoolean("transcriptReviewed"));
        assertEquals("offline", done.getJSONObject("summary").getString("source"));
        assertEquals("핵심 문장 추출 완료 · 원문 확인 필요", done.getString("processStatus"));
    }

    @Test public void transcribesWithWhisperThroughTheNativeLibraryWhenItsModelIsThere() throws Exception {
        Files.write(WhisperSpeech.file(context).toPath(), new byte[]{0});
        JSONObject done = run(twoClips(), "정리");
        assertEquals("Whisper small · 한국어", done.getString("speechEngine"));
        assertEquals("[00:00] 말소리 1번 구간 1000밀리초\n[00:02] 말소리 2번 구간 1500밀리초\n[00:04] 말소리 1번 구간 500밀리초\n",
                done.getString("transcript"));
    }

    @Test public void aCancelledRunKeepsFinishedClipsAndTheNextResumes() throws Exception {
        Screen.speechModel(context);
        JSONObject meeting = Screen.meeting(context, "긴 녹음", 1_000L, Screen.speech(1.0, 1.0), Screen.speech(1.0, 299.0));
        String id = meeting.getString("id");
        Screen screen = new Screen();
        screen.open("긴 녹음");
        screen.click("정리");
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            JSONArray clips = Store.read(context, id).getJSONArray("clips");
            if (clips.getJSONObject(0).has("offlineSegments")) break;
        }
        screen.click("중단");
        screen.waitJobs();
        JSONObject cut = Store.read(context, id);
        assertTrue(cut.getString("processStatus").startsWith("처리 중단 · 사용자가 처리를 중단했습니다."));
        assertTrue(cut.getJSONArray("clips").getJSONObject(0).has("offlineSegments"));
        assertFalse(cut.getJSONArray("clips").getJSONObject(1).has("offlineSegments"));

        // The first clip's audio is gone: only its saved segments can give its line.
        assertTrue(new File(Store.dir(context, id), "audio-0.wav").delete());
        screen.click("정리");
        screen.waitJobs();
        assertEquals("[00:00] 음성 1번 구간 1000밀리초\n[00:02] 음성 1번 구간 1000밀리초\n", Store.read(context, id).getString("transcript"));
    }

    @Test public void aiSummaryWaitsForTheReviewedTranscriptAndItsModel() throws Exception {
        JSONObject meeting = Screen.meeting(context, "출시 회의", 1_000L);
        Store.save(context, meeting.put("transcript", TALK));
        Screen screen = new Screen();
        screen.open("출시 회의");
        screen.click("AI 요약");
        screen.waitJobs();
        assertTrue(screen.text().contains("음성내용을 먼저 확인하고 저장하세요."));

        screen.click("음성내용 저장");
        assertTrue(Store.read(context, meeting.getString("id")).getBoolean("transcriptReviewed"));
        screen.click("AI 요약");
        screen.waitJobs();
        assertTrue(screen.text().contains("설정에서 요약 AI 모델을 먼저 설치하세요."));

        Files.write(LocalAi.file(context).toPath(), new byte[]{0});
        screen.click("AI 요약");
        screen.waitJobs();
        JSONObject summary = Store.read(context, meeting.getString("id")).getJSONObject("summary");
        assertEquals("local-ai", summary.getString("source"));
        assertEquals("• 다음 주까지 견적을 보내기로 했습니다\n• 출시 일정은 3월로 확정했습니다", summary.getString("overview"));
        assertTrue(screen.text().contains("휴대폰 AI 요약·피드백 완료"));
    }

    @Test public void titlesComeFromTheAiModelOrElseFromTheContent() throws Exception {
        JSONObject meeting = Screen.meeting(context, "미팅 2026-12-01 10:00", 1_000L);
        Store.save(context, meeting.put("transcript", TALK));
        JSONObject titled = run(meeting, "AI 제목 만들기");
        assertEquals("출시 일정은 3월로 확정했습니다", titled.getString("title"));
        assertEquals("content-extract", titled.getString("titleSource"));
        assertEquals("done", titled.getString("titleState"));

        Files.write(LocalAi.file(context).toPath(), new byte[]{0});
        titled = run(titled, "AI 제목 만들기");
        assertEquals("다음 주까지 견적을 보내기로 했습니다", titled.getString("title"));
        assertEquals("local-ai", titled.getString("titleSource"));
    }

    @Test public void aMeetingWithoutSpeechOrNotesHasNothingToWorkOn() throws Exception {
        JSONObject meeting = Screen.meeting(context, "빈 미팅", 1_000L);
        Screen screen = new Screen();
        screen.open("빈 미팅");
        screen.click("AI 제목 만들기");
        screen.waitJobs();
        assertTrue(screen.text().contains("인식된 말이나 메모가 없습니다."));
        assertEquals("error", Store.read(context, meeting.getString("id")).getString("titleState"));
    }
}

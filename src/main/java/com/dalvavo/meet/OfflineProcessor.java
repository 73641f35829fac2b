/*
 * Turns a stored session's recorded clips into a timestamped transcript and then a summary.
 * analyze loads the session through Store and transcribes each clip that has no cached segments,
 * using WhisperSpeech when its model file exists and otherwise a Vosk Model and Recognizer. It
 * saves the session after each step, so progress and finished clips survive an interruption. It
 * then joins the transcript with the notes and either stops early or stores a summary from LocalAi
 * or the keyword-based summarize. unpack and model manage the on-disk speech model, and segment
 * turns recognizer JSON into segment entries.
 */
package com.dalvavo.meet;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

final class OfflineProcessor {
    /**
     * Recursively copies an asset tree. A path whose list has children is made a directory, and
     * anything else is streamed to target in 64 KiB chunks, so an empty asset directory is opened
     * as a file.
     */
    static void unpack(Context context, String asset, File target) throws IOException {
        String[] children = context.getAssets().list(asset);
        if (children != null && children.length > 0) {
            if (!target.exists() && !target.mkdirs()) throw new IOException("모델 폴더 생성 실패");
            for (String child : children) unpack(context, asset + "/" + child, new File(target, child));
        } else {
            try (InputStream in = context.getAssets().open(asset); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536]; int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Accepts the model folder only when its .ready marker file exists, so a partly installed
     * model raises an IOException instead of loading.
     */
    static File model(Context context) throws IOException {
        File model = new File(context.getFilesDir(), "korean-model-0.22");
        if (!new File(model, ".ready").isFile()) throw new IOException("설정에서 한국어 음성 모델을 먼저 설치하세요.");
        return model;
    }

    /**
     * Appends a {text, start} entry and drops blank text. start is the first word's start time, or
     * 0 without word timings. For example, a first word starting at 1.2 gives start 1.2 seconds,
     * relative to its clip.
     */
    static void segment(JSONArray output, String result) throws Exception {
        JSONObject object = new JSONObject(result); String text = object.optString("text").trim();
        if (text.isEmpty()) return;
        JSONArray words = object.optJSONArray("result"); double start = words != null && words.length() > 0 ? words.getJSONObject(0).optDouble("start") : 0;
        output.put(new JSONObject().put("text", text).put("start", start));
    }


    static JSONObject analyze(Context context, String sessionId, boolean useAi) throws Exception {
        return analyze(context, sessionId, useAi, false);
    }

    /**
     * With titleOnly the method returns after the emptiness check without summarizing. Any
     * exception writes its message into processStatus and is saved before it is rethrown.
     */
    static JSONObject analyze(Context context, String sessionId, boolean useAi, boolean titleOnly) throws Exception {
        JSONObject session = Store.read(context, sessionId);
        try {
        JSONArray clips = session.optJSONArray("clips");
        JSONArray segments = new JSONArray();
        StringBuilder transcript = new StringBuilder();
        // Transcription runs only when clips exist and the transcript is blank, so an existing or
        // user-edited transcript is never replaced here.
        if (clips != null && clips.length() > 0 && session.optString("transcript").trim().isEmpty()) {
            session.put("processStatus", "기기 내 한국어 모델 준비 중"); Store.save(context, session);
            // Only the chosen engine is opened; try-with-resources skips closing the null one.
            boolean accurate = WhisperSpeech.file(context).isFile();
            try (Model model = accurate ? null : new Model(model(context).getAbsolutePath());
                 WhisperSpeech whisper = accurate ? new WhisperSpeech(context) : null) {
            for (int i = 0; i < clips.length(); i++) {
                JSONObject clip = clips.getJSONObject(i);
                // Clips with zero or negative duration are skipped and add no segments.
                if (clip.optDouble("duration") <= 0) continue;
                JSONArray clipSegments = clip.optJSONArray("offlineSegments");
                // offlineSegments caches a finished clip, so a rerun after an interruption reuses
                // it and only transcribes the remaining clips.
                if (clipSegments == null) {
                    clipSegments = new JSONArray();
                    session.put("processStatus", "기기 내 전사 중 · " + (i + 1) + " / " + clips.length()); Store.save(context, session);
                    File source = new File(Store.dir(context, sessionId), clip.getString("file"));
                    // The finally block deletes the PCM file only when it is a separate file from
                    // the recording.
                    File pcm = AudioFiles.pcm(context, source);
                    try {
                    if (accurate) {
                        int clipNumber = i + 1;
                        // The stored partial result and sample count are handed back so reading
                        // can resume. The callback records new progress and saves it, showing
                        // seconds as samples / Wav.RATE.
                        clipSegments = whisper.read(pcm, clip.optJSONArray("whisperPartial"),
                                clip.optLong("whisperSamples"), (partial, samples, total) -> {
                                    clip.put("whisperPartial", partial); clip.put("whisperSamples", samples);
                                    session.put("processStatus", "음성 변환 · 파일 " + clipNumber + " / " + clips.length()
                                            + " · " + (samples / Wav.RATE) + " / " + (total / Wav.RATE) + "초 처리 완료");
                                    Store.save(context, session);
                                });
                    } else {
                    try (Recognizer recognizer = new Recognizer(model, Wav.RATE);
                         RandomAccessFile in = new RandomAccessFile(pcm, "r")) {
                        // skip the 44-byte WAV header
                        recognizer.setWords(true); in.seek(44); byte[] buffer = new byte[8192]; int n;
                        while ((n = in.read(buffer)) != -1) {
                            // Checking for cancellation on every 8192-byte block lets a stopped
                            // job end mid-clip without caching partial segments.
                            JobControl.check();
                            if (Thread.currentThread().isInterrupted()) {
                                throw new IOException("처리가 중단되었습니다.");
                            }
                            // A true result marks a finished utterance; getFinalResult after the
                            // loop flushes any remaining audio.
                            if (recognizer.acceptWaveForm(buffer, n)) segment(clipSegments, recognizer.getResult());
                        }
                        segment(clipSegments, recognizer.getFinalResult());
                    }
                    }
                    } finally {
                        if (!pcm.equals(source)) pcm.delete();
                    }
                    // Partial resume state is dropped only after the clip's segments are complete
                    // and cached.
                    clip.remove("whisperPartial"); clip.remove("whisperSamples");
                    clip.put("offlineSegments", clipSegments);
                    Store.save(context, session);
                }
                // at is the clip's position in the session, and each cached segment is copied so
                // the cache keeps clip-relative times. For example, at 125 plus start 3.5 gives
                // 128.5, labelled [02:08].
                double offset = clip.optDouble("at");
                for (int j = 0; j < clipSegments.length(); j++) {
                    JSONObject segment = new JSONObject(clipSegments.getJSONObject(j).toString());
                    double start = offset + segment.optDouble("start"); segment.put("at", start); segments.put(segment);
                    transcript.append(String.format(Locale.ROOT, "[%02d:%02d] ", (int) start / 60, (int) start % 60))
                            .append(segment.optString("text")).append('\n');
                }
            }
            }
            if (transcript.length() > 0) {
                session.put("transcriptReviewed", false);
                // The engine label is decided again from the model file's presence, not from the
                // accurate flag above.
                session.put("speechEngine", WhisperSpeech.file(context).isFile()
                        ? "Whisper small · 한국어" : "Vosk small Korean");
                session.put("transcript", transcript.toString());
                session.put("transcriptSegments", segments);
            }
        }
        JobControl.check();
        String text = session.optString("transcript");
        JSONArray notes = session.optJSONArray("notes");
        // Notes are added so that a session with notes but no speech can still be summarized.
        if (notes != null) for (int i = 0; i < notes.length(); i++) text += "\n" + notes.getJSONObject(i).optString("text");
        if (text.trim().isEmpty()) throw new IOException("인식된 말이나 메모가 없습니다. 녹음을 확인하거나 음성내용·메모를 입력하세요.");
        if (titleOnly) {
            Store.save(context, session);
            return session;
        }
        // An AI summary waits until transcriptReviewed is true, which any new transcription resets
        // to false.
        if (useAi && !session.optBoolean("transcriptReviewed")) {
            session.put("processStatus", "음성내용을 먼저 확인하고 저장하세요. 인식 오류가 요약으로 이어지지 않도록 AI 실행을 보류했습니다.");
            Store.save(context, session);
            return session;
        }
        session.put("summary", useAi ? LocalAi.summarize(context, session, text) : summarize(text, session.optString("kind")));
        session.put("processStatus", useAi ? "휴대폰 AI 요약·피드백 완료 · 원문 확인 필요" : "핵심 문장 추출 완료 · 원문 확인 필요");
        Store.save(context, session);
        return session;
        } catch (Exception failed) {
            session.put("processStatus", "처리 중단 · " + failed.getMessage());
            Store.save(context, session);
            throw failed;
        }
    }

    /**
     * Splits on newlines and the listed punctuation, strips a leading [..] timestamp, and drops
     * duplicates while keeping order. The five highest-scoring items go into the overview in their
     * original order, and the stable sort keeps earlier items on ties. Decisions stop once the
     * text reaches 2500 characters, which is checked before each append, and actions stop at 10.
     */
    static JSONObject summarize(String transcript, String kind) throws Exception {
        LinkedHashSet<String> items = new LinkedHashSet<>();
        for (String raw : transcript.split("[\\n。!?]+")) {
            String item = raw.replaceFirst("^\\s*\\[[^]]+\\]\\s*", "").trim(); if (!item.isEmpty()) items.add(item);
        }
        List<String> list = new ArrayList<>(items);
        List<String> ranked = new ArrayList<>(list);
        ranked.sort((a, b) -> Integer.compare(score(b), score(a)));
        Set<String> chosen = new HashSet<>(ranked.subList(0, Math.min(5, ranked.size())));
        StringBuilder overview = new StringBuilder(), decisions = new StringBuilder(); JSONArray actions = new JSONArray();
        for (String item : list) {
            if (chosen.contains(item)) overview.append("• ").append(item).append('\n');
            if (item.matches(".*(결정|확정|합의|하기로).*") && decisions.length() < 2500) decisions.append("• ").append(item).append('\n');
            if (item.matches(".*(해야|하겠습니다|하기로|보내|전달|준비|확인해|작성|검토).*") && actions.length() < 10)
                actions.put(new JSONObject().put("text", item).put("owner", "").put("due", "").put("done", false));
        }
        String feedback = "• 추출된 문장을 원래 녹음과 비교해 확인하세요.\n• 할 일 후보의 담당자와 기한을 지정하세요.\n" +
                ("인터뷰".equals(kind) ? "• 답변의 구체적인 사례와 근거를 추가로 질문하세요." : "• 결정 사항과 아직 검토 중인 내용을 구분하세요.");
        return new JSONObject().put("overview", overview.toString().trim()).put("decisions", decisions.toString().trim())
                .put("feedback", feedback).put("actions", actions).put("source", "offline");
    }

    /**
     * Adds 3 for each distinct keyword present, so an item containing two keywords scores 6
     * however often they repeat.
     */
    static int score(String item) {
        int value = 0; for (String word : new String[]{"결정", "합의", "목표", "일정", "문제", "요청", "확정", "하기로"}) if (item.contains(word)) value += 3; return value;
    }

}

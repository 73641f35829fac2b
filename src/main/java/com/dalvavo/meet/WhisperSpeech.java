/*
 * Wraps a native speech-recognition handle opened on the ggml-small.bin model in app storage, and
 * the native library loads when the class is first used. read walks a 16-bit PCM WAV in chunks of
 * up to 320000 samples (20 seconds at 16000 Hz), skips near-silent chunks, and appends segments
 * with absolute start times. The Progress callback gets the segment list and the next sample
 * before and after each chunk, so a caller can store both and later resume by passing them back as
 * stored and startSample. close must be called to free the native handle.
 */
package com.dalvavo.meet;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONArray;
import org.json.JSONObject;

final class WhisperSpeech implements AutoCloseable {
    interface Progress { void save(JSONArray segments, long nextSample, long totalSamples) throws Exception; }
    static final String HASH = "1be3a9b2063867b937e64e2ec7483364a79917e157fa98c5d94b5c1fffea987b";
    /**
     * Zero means no model is open.
     */
    private long handle;
    static { System.loadLibrary("dalvavo_speech"); }
    static File file(Context c) { return new File(c.getFilesDir(), "ggml-small.bin"); }
    WhisperSpeech(Context c) throws IOException {
        handle = open(file(c).getAbsolutePath());
        if (handle == 0) throw new IOException("정확도 우선 음성 모델을 열 수 없습니다. 저장 공간과 메모리를 확인하세요.");
    }

    JSONArray read(File wav, JSONArray stored, long startSample, Progress progress) throws Exception {
        JobControl.check();
        // Stored segments are appended to in place, so the result contains the earlier ones too.
        JSONArray segments = stored == null ? new JSONArray() : stored;
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            // The sample count assumes the 44-byte header that Wav writes.
            long total = (in.length() - 44) / 2;
            // Clamping keeps a stale or negative resume point inside the file.
            long sample = Math.max(0, Math.min(startSample, total));
            in.seek(44 + sample * 2);
            while (sample < total) {
                JobControl.check(); progress.save(segments, sample, total);
                int count = (int) Math.min(320000, total - sample);
                byte[] raw = new byte[count * 2]; in.readFully(raw);
                float[] pcm = new float[count]; double energy = 0;
                // Low byte is masked and the high byte sign-extends, giving a little-endian short
                // scaled into [-1, 1).
                for (int i = 0; i < count; i++) { pcm[i] = (short) ((raw[i * 2] & 255) | (raw[i * 2 + 1] << 8)) / 32768f; energy += pcm[i] * pcm[i]; }
                // Silent chunks are skipped without calling the recognizer.
                if (energy / Math.max(1, count) > 0.000001) {
                    String hypotheses = transcribe(handle, pcm);
                    JobControl.check();
                    if (hypotheses == null) throw new IOException("음성 인식 응답 없음");
                    // Each line is "<offset in 10 ms units>\t<text>".
                    for (String hypothesis : hypotheses.split("\n")) {
                        int tab = hypothesis.indexOf('\t');
                        // Lines with no tab, or a tab at position 0, have no offset and are
                        // skipped.
                        if (tab < 1) continue;
                        String text = hypothesis.substring(tab + 1).trim();
                        if (!text.isEmpty()) segments.put(new JSONObject()
                                .put("start", sample / (double) Wav.RATE + Long.parseLong(hypothesis.substring(0, tab)) / 100.0)
                                .put("text", text));
                    }
                }
                // Saving the advanced position after each chunk lets a resume skip chunks already
                // processed.
                sample += count; progress.save(segments, sample, total);
            }
        }
        return segments;
    }

    /**
     * Resetting handle to 0 makes a second close do nothing.
     */
    @Override public void close() { if (handle != 0) { close(handle); handle = 0; } }
    static native long open(String model);
    static native String transcribe(long handle, float[] pcm);
    static native void requestAbort();
    static native void resetAbort();
    static native void close(long handle);
}

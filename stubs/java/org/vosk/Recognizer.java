// Stand-in for Vosk's Recognizer (org.vosk): no speech model, but a voice activity detector over
// 16-bit little-endian mono PCM. Each voiced stretch becomes one utterance whose text names its
// order and length, with Vosk's JSON result ("text", and "result[].start"/"end" in seconds).
package org.vosk;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Recognizer implements AutoCloseable {
    private static final int FRAME = 320;          // 10 ms of 16-bit samples at 16 kHz
    private static final int VOICED_RMS = 500;     // frame loudness that counts as speech
    private static final int END_FRAMES = 30;      // 300 ms of silence ends an utterance
    private final float rate;
    private final byte[] frame = new byte[FRAME];
    private int filled, silent, count;
    private long frames, start = -1, end;
    private boolean words;
    private String result = "{\"text\":\"\"}";

    public Recognizer(Model model, float sampleRate) throws IOException {
        if (model == null) throw new IOException("No model");
        rate = sampleRate;
    }

    public void setWords(boolean words) { this.words = words; }

    /** Returns true when a voiced stretch has ended within this data; getResult then holds it. */
    public boolean acceptWaveForm(byte[] data, int len) {
        boolean ended = false;
        for (int i = 0; i < len; i++) {
            frame[filled++] = data[i];
            if (filled < FRAME) continue;
            filled = 0;
            double energy = 0;
            for (int j = 0; j + 1 < FRAME; j += 2) { int v = (short) ((frame[j] & 255) | (frame[j + 1] << 8)); energy += (double) v * v; }
            if (Math.sqrt(energy / (FRAME / 2)) >= VOICED_RMS) {
                if (start < 0) start = frames;
                silent = 0; end = frames + 1;
            } else if (start >= 0 && ++silent >= END_FRAMES) {
                finish(); ended = true;
            }
            frames++;
        }
        return ended;
    }

    private void finish() {
        double from = start * (FRAME / 2) / rate, to = end * (FRAME / 2) / rate;
        String text = String.format(Locale.ROOT, "음성 %d번 구간 %d밀리초", ++count, Math.round((to - from) * 1000));
        try {
            JSONObject out = new JSONObject().put("text", text);
            if (words) {
                JSONArray list = new JSONArray();
                for (String word : text.split(" "))
                    list.put(new JSONObject().put("word", word).put("start", from).put("end", to).put("conf", 1.0));
                out.put("result", list);
            }
            result = out.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
        start = -1; silent = 0;
    }

    public String getResult() {
        String out = result; result = "{\"text\":\"\"}"; return out;
    }

    /** Flushes a stretch still open at the end of the audio. */
    public String getFinalResult() {
        if (start >= 0) finish();
        return getResult();
    }

    @Override public void close() {}
}

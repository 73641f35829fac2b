package com.dalvavo.meet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Drives MainActivity as a person would, and makes meetings with clips of made audio. */
final class Screen {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** Every text view on the screen, in the order that it shows them. */
    private List<TextView> views() { List<TextView> out = new ArrayList<>(); collect(activity.getWindow().getDecorView(), out); return out; }

    private static void collect(View view, List<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The view that shows this text, or has it as its hint. */
    TextView find(String text) {
        for (TextView view : views())
            if (text.equals(view.getText().toString()) || text.equals(String.valueOf(view.getHint()))) return view;
        throw new AssertionError("nothing shows " + text);
    }

    /** All the text that the screen shows, one view a line. */
    String text() { StringBuilder out = new StringBuilder(); for (TextView view : views()) out.append(view.getText()).append('\n'); return out.toString(); }

    void click(String label) { find(label).performClick(); idle(); }

    /** Opens the meeting whose row in the list starts with this title. */
    void open(String title) {
        for (TextView view : views())
            if (view.hasOnClickListeners() && view.getText().toString().startsWith(title + "\n")) { view.performClick(); idle(); return; }
        throw new AssertionError("no row " + title);
    }

    void type(String hint, String value) { find(hint).setText(value); }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits until no job is waiting or running, then lets the screen show the result. */
    void waitJobs() throws Exception {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (!text().contains("대기 중")) return;
        }
        throw new AssertionError("job did not end: " + text());
    }

    /** 16 kHz mono PCM: tone and silence alternate, starting with a tone, lengths in seconds. */
    static short[] speech(double... seconds) {
        int total = 0; for (double s : seconds) total += (int) (s * Wav.RATE);
        short[] pcm = new short[total];
        int at = 0;
        for (int part = 0; part < seconds.length; part++) {
            int n = (int) (seconds[part] * Wav.RATE);
            if (part % 2 == 0) for (int i = 0; i < n; i++) pcm[at + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / Wav.RATE));
            at += n;
        }
        return pcm;
    }

    static byte[] bytes(short[] pcm) {
        ByteBuffer out = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : pcm) out.putShort(s);
        return out.array();
    }

    static void wav(File file, short[] pcm) throws Exception {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            Wav.header(out, pcm.length * 2L);
            out.write(bytes(pcm));
        }
    }

    /** The Korean speech model as ModelFiles leaves it installed: its folder with .ready. */
    static void speechModel(Context context) throws Exception {
        File model = ModelFiles.speech(context);
        model.mkdirs();
        new File(model, ".ready").createNewFile();
    }

    /** A finished meeting saved as MeetingService saves one, with one WAV clip per PCM array. */
    static JSONObject meeting(Context context, String title, long created, short[]... clips) throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject r = new JSONObject().put("id", id).put("title", title).put("kind", "미팅").put("people", "")
                .put("created", created).put("active", false).put("recording", false).put("status", "complete")
                .put("notes", new JSONArray()).put("markers", new JSONArray()).put("transcript", "");
        JSONArray list = new JSONArray();
        double at = 0;
        Store.dir(context, id).mkdirs();
        for (int i = 0; i < clips.length; i++) {
            wav(new File(Store.dir(context, id), "audio-" + i + ".wav"), clips[i]);
            list.put(new JSONObject().put("file", "audio-" + i + ".wav").put("at", at).put("duration", clips[i].length / (double) Wav.RATE));
            at += clips[i].length / (double) Wav.RATE;
        }
        Store.save(context, r.put("clips", list).put("audioSeconds", at));
        return r;
    }
}

/*
 * Keeps each meeting record as JSON in its own folder under the app's "meetings" directory,
 * written through AtomicFile so a crash mid-write leaves the previous record.json readable. Every
 * method is static synchronized, so they all share the Store.class lock; list and recover call
 * read and save while holding it, which works because Java monitors are reentrant. list builds
 * light summaries sorted newest first. recover runs over all records, repairs WAV clips of records
 * still marked active and rewrites stale progress labels on inactive ones.
 */
package com.dalvavo.meet;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {
    /**
     * The folder is created on every call and the mkdirs result is ignored, so a failure shows up
     * only at the later read or write.
     */
    static File root(Context c) {
        File d = new File(c.getFilesDir(), "meetings");
        d.mkdirs();
        return d;
    }

    static File dir(Context c, String id) throws IOException {
        // Only 36 characters drawn from lowercase hex digits and '-' pass, so no slash or dot can
        // appear and the folder always sits directly under root; uppercase ids are rejected.
        if (id == null || !id.matches("[a-f0-9-]{36}")) throw new IOException("잘못된 기록 ID");
        return new File(root(c), id);
    }

    static synchronized JSONObject read(Context c, String id) throws Exception {
        AtomicFile f = new AtomicFile(new File(dir(c, id), "record.json"));
        return new JSONObject(new String(f.readFully(), StandardCharsets.UTF_8));
    }

    static synchronized void save(Context c, JSONObject r) throws Exception {
        File d = dir(c, r.getString("id"));
        // A new record has no folder yet, and AtomicFile cannot start a write without it.
        d.mkdirs();
        AtomicFile f = new AtomicFile(new File(d, "record.json"));
        FileOutputStream s = null;
        try {
            s = f.startWrite();
            s.write(r.toString().getBytes(StandardCharsets.UTF_8));
            f.finishWrite(s);
        } catch (Exception e) {
            // s is null when startWrite itself threw; otherwise failWrite drops the partial file
            // and the earlier record.json stays as it was.
            if (s != null) f.failWrite(s);
            throw e;
        }
    }

    static synchronized JSONArray list(Context c) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        File[] dirs = root(c).listFiles();
        // Stray files and folders with non-id names fail the id check in dir, and unreadable JSON
        // throws; both are skipped silently.
        if (dirs != null) for (File d : dirs) try {
            JSONObject row = read(c, d.getName());
            // read parses a fresh object each time, so stripping the bulky fields here never
            // touches the stored file.
            row.remove("transcript");
            row.remove("summary");
            row.remove("transcriptSegments");
            JSONArray clips = row.optJSONArray("clips");
            if (clips != null) for (int i = 0; i < clips.length(); i++) {
                clips.getJSONObject(i).remove("offlineSegments");
                clips.getJSONObject(i).remove("whisperPartial");
            }
            rows.add(row);
        } catch (Exception ignored) {}
        // Descending by created; a record without it counts as 0 and sorts last.
        rows.sort((a, b) -> Long.compare(b.optLong("created"), a.optLong("created")));
        return new JSONArray(rows);
    }

    static synchronized void recover(Context c) throws Exception {
        File[] dirs = root(c).listFiles();
        if (dirs == null) return;
        for (File d : dirs) {
            JSONObject r;
            try { r = read(c, d.getName()); }
            catch (Exception ignored) { continue; }
            if (!r.optBoolean("active")) {
                // An inactive record still marked as generating a title is set to failed;
                // the recording itself is kept.
                if (r.optString("titleState").equals("running")) {
                    r.put("titleState", "error");
                    r.put("processStatus", "제목 생성 중단 · AI 제목 만들기를 다시 누르세요. 녹음은 보존돼 있습니다.");
                    save(c, r);
                }
                // A stale on-device processing label is replaced with a resumable notice.
                String status = r.optString("processStatus");
                if (status.contains("준비 중") || status.contains("전사 중") ||
                    status.startsWith("음성 변환 ·") || (status.startsWith("휴대폰 AI") && !status.contains("완료"))) {
                    r.put("processStatus", "기기 내 처리 중단 · 다시 정리하면 저장된 구간부터 이어집니다.");
                    save(c, r);
                }
                continue;
            }
            // Only records still marked active reach this point.
            JSONArray clips = r.optJSONArray("clips");
            double seconds = 0;
            if (clips != null) for (int i = 0; i < clips.length(); i++) {
                JSONObject clip = clips.getJSONObject(i);
                File f = new File(d, clip.getString("file"));
                // A missing clip file keeps its old duration and adds nothing to the total.
                if (!f.isFile()) continue;
                // repair returns data bytes; 16-bit mono at 16000 Hz is 32000 bytes per second, so
                // 960000 bytes gives 30.0 seconds.
                double clipSeconds = Wav.repair(f) / 32000.0;
                clip.put("duration", clipSeconds);
                seconds += clipSeconds;
            }
            r.put("audioSeconds", seconds);
            r.put("active", false); r.put("recording", false);
            r.put("status", "interrupted");
            r.put("error", "중단된 미팅을 마지막 저장 지점까지 복구했습니다.");
            save(c, r);
        }
    }

    static synchronized void delete(Context c, String id) throws Exception {
        File d = dir(c, id); File[] files = d.listFiles();
        // Anything that is not a regular file, or a file that will not delete, stops with an
        // IOException, and files already removed stay removed.
        if (files != null) for (File f : files) if (!f.isFile() || !f.delete()) throw new IOException("파일을 삭제하지 못했습니다.");
        // A folder that never existed is not an error.
        if (d.exists() && !d.delete()) throw new IOException("기록 폴더 삭제 실패");
    }
}

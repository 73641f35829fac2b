/*
 * Builds an automatic meeting title from the transcript and notes, and reports whether an existing
 * title may be replaced. When a local model file exists, it asks LocalAi for a title from a sample
 * of text blocks; otherwise, or when that gives nothing, it uses TitleRules' extractive fallback.
 */
package com.dalvavo.meet;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 수동 제목을 보호하고 로컬 분석 내용에서 자동 제목을 유지한다.
final class AutoTitle {
  static boolean eligible(JSONObject meeting) {
    // An explicit titleAutomatic flag wins; without one, TitleRules.defaultTitle judges the
    // current title.
    return meeting.has("titleAutomatic") ? meeting.optBoolean("titleAutomatic") :
        TitleRules.defaultTitle(meeting.optString("title"));
  }

  static JSONObject create(Context context, String id) throws Exception {
    JSONObject meeting = OfflineProcessor.analyze(context, id, false, true);
    StringBuilder content = new StringBuilder(meeting.optString("transcript"));
    JSONArray notes = meeting.optJSONArray("notes");
    if (notes != null) for (int i = 0; i < notes.length(); i++) content.append('\n').append(notes.getJSONObject(i).optString("text"));
    String text = content.toString(), extractive = TitleRules.fallback(text), title = "", source = "content-extract";
    if (LocalAi.file(context).isFile()) {
      meeting.put("processStatus", "휴대폰 AI 제목 생성 중");
      Store.save(context, meeting);
      List<String> blocks = LocalAi.chunks(text);
      StringBuilder selected = new StringBuilder();
      for (int i = 0; i < Math.min(4, blocks.size()); i++)
        selected.append(blocks.get(blocks.size() <= 4 ? i : (int) Math.round(i * (blocks.size() - 1) / 3.0))).append('\n');
      try {
        title = LocalAi.title(context, selected.toString());
        if (!title.isEmpty()) source = "local-ai";
      } catch (Exception ignored) {}
    }
    // A cancellation during the AI step is honoured here, before anything is saved.
    JobControl.check();
    if (title.isEmpty()) title = extractive;
    if (title.isEmpty()) throw new IOException("제목을 만들 내용이 부족합니다. 음성내용을 확인한 뒤 다시 시도하세요.");
    // The replaced title is kept as previousTitle.
    meeting.put("previousTitle", meeting.optString("title")); meeting.put("title", title);
    meeting.put("titleAutomatic", true); meeting.put("titleSource", source); meeting.put("titleState", "done");
    meeting.put("processStatus", source.equals("local-ai") ? "AI 제목 저장 완료 · 인식 내용을 확인하세요." : "내용 기반 제목 저장 완료 · 인식 내용을 확인하세요.");
    Store.save(context, meeting);
    return meeting;
  }
}

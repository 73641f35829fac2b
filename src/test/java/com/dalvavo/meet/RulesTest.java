/*
 * Checks, under Robolectric, the plain rules behind meeting titles and summaries: TitleRules
 * decides whether a title was made automatically and picks or builds a new one, OfflineProcessor
 * builds a summary from stamped transcript lines, and LocalAi keeps model quotes only when they
 * come from the transcript and splits long text into chunks.
 */
package com.dalvavo.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that titles and summaries rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void titleRules() {
        for (String automatic : new String[]{null, " ", "새 미팅", "미팅 2026-12-01 10:00", "대화 2031"}) assertTrue(TitleRules.defaultTitle(automatic));
        for (String typed : new String[]{"주간 회의", "미팅2026", "미팅 1999"}) assertFalse(TitleRules.defaultTitle(typed));

        String base = "[00:01] 출시 일정   협의\n[01:02:03] 인사";
        // The candidate is accepted once its label and quotes are dropped, because it matches the
        // first line after the runs of spaces collapse.
        assertEquals("출시 일정 협의", TitleRules.candidate("제목: \"출시 일정 협의\"", base));
        // A word that does appear in the transcript is still rejected.
        assertEquals("", TitleRules.candidate("출시", base));
        assertEquals("", TitleRules.candidate("출시 일정 확정", base));

        assertEquals("견적 요청 정리", TitleRules.fallback("안녕하세요 여러분. 견적 요청 정리. 계약 요청 검토"));
        // "회의 " plus 32 characters gives 35, so a cut at 36 would fall inside the first emoji's
        // surrogate pair.
        String cut = TitleRules.fallback("회의 " + "가".repeat(32) + "😀😀");
        assertEquals(35 + 1, cut.length());       // the pair that a cut at 36 would split is left out
        assertTrue(cut.endsWith("가…"));
    }

    @Test public void ruleSummary() throws Exception {
        String talk = "[00:01] 안녕하세요\n[00:02] 일정 문제를 논의했습니다\n[00:03] 날씨가 좋네요\n[00:04] 예산을 확정했습니다\n"
                + "[00:05] 목표를 합의했습니다\n[00:06] 자료를 보내겠습니다\n[00:07] 요청 사항을 정리합니다\n[00:08] 안녕하세요\n";
        JSONObject meeting = OfflineProcessor.summarize(talk, "미팅"), interview = OfflineProcessor.summarize(talk, "인터뷰");
        // The weather line, the promise to send material and the repeated greeting are left out of
        // the overview.
        assertEquals("• 안녕하세요\n• 일정 문제를 논의했습니다\n• 예산을 확정했습니다\n• 목표를 합의했습니다\n• 요청 사항을 정리합니다",
                meeting.getString("overview"));
        assertEquals("• 예산을 확정했습니다\n• 목표를 합의했습니다", meeting.getString("decisions"));
        assertEquals(1, meeting.getJSONArray("actions").length());
        assertEquals("자료를 보내겠습니다", meeting.getJSONArray("actions").getJSONObject(0).getString("text"));
        assertTrue(meeting.getString("feedback").contains("결정 사항과 아직 검토 중인 내용을 구분하세요."));
        assertTrue(interview.getString("feedback").contains("구체적인 사례와 근거"));
    }

    @Test public void aiQuotesAndChunks() throws Exception {
        String source = "[00:01] 출시 일정은 3월로 확정했습니다\n[00:02] 견적은 다음 주에 보냅니다";
        // Only the quote found whole in the source is kept; both the made-up sentence and the
        // short fragment are dropped.
        assertEquals("• 출시 일정은 3월로 확정했습니다", LocalAi.grounded("답: [\"출시 일정은 3월로 확정했습니다\", \"지어낸 문장입니다\", \"견적\"]", source));
        // A reply with no JSON array falls back to the offline overview.
        assertEquals(OfflineProcessor.summarize(source, "").getString("overview"), LocalAi.grounded("요약할 수 없습니다", source));

        List<String> pieces = LocalAi.chunks("가".repeat(3000));
        assertEquals(List.of(1400, 1400, 200), pieces.stream().map(String::length).toList());
        // Cutting at 1400 would split the emoji's pair, so the first chunk stops at 1399.
        pieces = LocalAi.chunks("가".repeat(1399) + "😀" + "나");
        assertEquals(1399, pieces.get(0).length());
        assertEquals("😀나", pieces.get(1));
    }
}

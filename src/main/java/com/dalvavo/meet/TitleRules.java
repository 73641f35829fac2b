/*
 * Helpers for meeting titles: spotting placeholder titles, stripping bracketed timestamps,
 * accepting a proposed title only when it appears word for word in the cleaned source, and
 * otherwise choosing the sentence with the most keyword hits.
 */
package com.dalvavo.meet;

final class TitleRules {
    static boolean defaultTitle(String t) {
        // The pattern matches "대화" or "미팅", whitespace, then a year starting with 20.
        return t == null || t.trim().isEmpty() || t.equals("새 미팅") || t.matches("^(대화|미팅)\\s+20\\d{2}.*");
    }

    static String clean(String text) {
        return text.replaceAll("\\[\\d+:\\d+(?::\\d+)?\\]", " ").replaceAll("\\s+", " ").trim();
    }

    static String candidate(String raw, String base) {
        // Removes a leading "제목:" label (ASCII or full-width colon) and any run of quote marks at
        // either end.
        String title = raw.trim().replaceFirst("^제목\\s*[:：]\\s*", "").replaceAll("^[\"'“”]+|[\"'“”]+$", "").trim();
        return title.length() >= 4 && title.length() <= 40 && !title.contains("\n")
                && clean(base).contains(title) ? title : "";
    }

    static String fallback(String context) {
        String best = ""; int bestScore = -1;
        for (String line : context.split("[\\n.!?。]+")) {
            line = clean(line);
            if (line.length() < 4) continue;
            int score = 0;
            for (String keyword : new String[]{"일정", "회의", "문제", "협의", "목표", "견적", "요청", "출시", "계약", "인터뷰", "제품", "디자인"})
                if (line.contains(keyword)) score += 3;
            // Each keyword adds 3, and the strict comparison lets the earliest line win ties.
            if (score > bestScore) { best = line; bestScore = score; }
        }
        if (best.length() > 36) {
            int end = 36;
            // Stepping back one char keeps a surrogate pair from being split by the cut.
            if (Character.isHighSurrogate(best.charAt(end - 1))) end--;
            best = best.substring(0, end).trim() + "…";
        }
        return best;
    }
}

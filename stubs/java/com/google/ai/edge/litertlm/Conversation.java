// Stand-in for LiteRT-LM's Conversation (com.google.ai.edge.litertlm): instead of a model's reply
// it answers from the text between <원문> and </원문>: a JSON array of up to five of its sentences
// when the prompt asks for a JSON array, otherwise its first sentence without the [mm:ss] stamp.
// cancelProcess stops the reply where it is.
package com.google.ai.edge.litertlm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class Conversation implements AutoCloseable {
    private volatile boolean cancelled;

    Conversation() {}

    public String sendMessage(String prompt) {
        int from = prompt.indexOf("<원문>"), to = prompt.lastIndexOf("</원문>");
        List<String> sentences = new ArrayList<>();
        if (from >= 0 && to > from) for (String raw : prompt.substring(from + "<원문>".length(), to).split("[\\n.!?。]+")) {
            String sentence = raw.replaceFirst("^\\s*\\[\\d+:\\d+(?::\\d+)?\\]", "").trim();
            if (!sentence.isEmpty()) sentences.add(sentence);
        }
        if (!prompt.contains("JSON")) return sentences.isEmpty() || cancelled ? "" : sentences.get(0);
        JSONArray reply = new JSONArray();
        for (String sentence : sentences) {
            if (cancelled || reply.length() == 5) break;
            reply.put(sentence);
        }
        return reply.toString();
    }

    public void cancelProcess() { cancelled = true; }

    @Override public void close() {}
}

// Stand-in for LiteRT-LM's Engine (com.google.ai.edge.litertlm): no language model runs here.
// initialize fails unless the model file exists, as the real engine does.
package com.google.ai.edge.litertlm;

import java.io.File;
import java.io.IOException;

public final class Engine implements AutoCloseable {
    private final EngineConfig config;
    private boolean ready;

    public Engine(EngineConfig config) { this.config = config; }

    public void initialize() throws IOException {
        if (!new File(config.modelPath).isFile()) throw new IOException("Model file not found: " + config.modelPath);
        ready = true;
    }

    public Conversation createConversation(ConversationConfig config) {
        if (!ready) throw new IllegalStateException("Engine is not initialized");
        return new Conversation();
    }

    @Override public void close() { ready = false; }
}

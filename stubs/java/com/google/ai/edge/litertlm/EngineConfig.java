// Stand-in for LiteRT-LM's EngineConfig (com.google.ai.edge.litertlm): holds the model path that
// the stand-in Engine opens; the other settings are accepted as LocalAi passes them.
package com.google.ai.edge.litertlm;

public final class EngineConfig {
    final String modelPath;

    public EngineConfig(String modelPath, Backend backend, Backend visionBackend, Backend audioBackend,
                        Integer maxTokens, Integer maxImages, String cacheDir) {
        this.modelPath = modelPath;
    }
}

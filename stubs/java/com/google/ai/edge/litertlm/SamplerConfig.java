// Stand-in for LiteRT-LM's SamplerConfig (com.google.ai.edge.litertlm): the stand-in Conversation
// answers without sampling, so the settings are only accepted.
package com.google.ai.edge.litertlm;

public final class SamplerConfig {
    public SamplerConfig(int topK, double topP, double temperature, int seed) {}
}

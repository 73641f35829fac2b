// Stand-in for LiteRT-LM's ConversationConfig (com.google.ai.edge.litertlm): accepted as LocalAi
// passes it; the stand-in Conversation needs none of its settings.
package com.google.ai.edge.litertlm;

import java.util.List;
import java.util.Map;

public final class ConversationConfig {
    public ConversationConfig(Object systemMessage, List<?> history, List<?> tools, SamplerConfig sampler,
                              boolean automaticToolCalling, Object channel, Map<String, Object> templateArguments,
                              Object reserved, boolean reservedFlag, int maxReplyTokens) {}
}

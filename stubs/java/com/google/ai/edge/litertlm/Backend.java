// Stand-in for LiteRT-LM's Backend (com.google.ai.edge.litertlm): the registry's versions take
// other constructor arguments, and the engine needs Android's native library. Only CPU is called.
package com.google.ai.edge.litertlm;

public abstract class Backend {
    private Backend() {}

    public static final class CPU extends Backend {
        public CPU(Integer threads, String options) {}
    }
}

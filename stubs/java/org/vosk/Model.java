// Stand-in for Vosk's Model (org.vosk), which Maven Central serves only as a desktop jar without
// Arm libraries or a Korean model. It only checks that the model folder exists.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {
    public Model(String path) throws IOException {
        if (!new File(path).isDirectory()) throw new IOException("Failed to create a model: " + path);
    }

    @Override public void close() {}
}

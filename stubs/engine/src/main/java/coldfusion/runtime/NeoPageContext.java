/*
 * Stand-in for the language engine's page context (the engine is not rebuilt here): the folder
 * that component names resolve against.
 */
package coldfusion.runtime;

import java.io.File;

public class NeoPageContext {

    private final File root;

    public NeoPageContext(File root) {
        this.root = root;
    }

    public File getRoot() {
        return root;
    }
}

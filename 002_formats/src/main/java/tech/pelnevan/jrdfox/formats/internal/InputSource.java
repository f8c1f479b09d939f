package tech.pelnevan.jrdfox.formats.internal;

import java.io.IOException;

/**
 * A source of characters for the tokenizer.
 */
public abstract class InputSource {

    /**
     * Returns the next Unicode code point, or -1 at the end of the input.
     */
    public abstract int read() throws IOException;

}

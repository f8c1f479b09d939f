/*
 * Turns a reader of UTF-16 chars into code points: read() joins a high surrogate with the low
 * surrogate after it. A char read after a lone high surrogate is held for the next call.
 */
package tech.pelnevan.jrdfox.formats.internal;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads code points from a reader of UTF-16 characters, joining surrogate pairs.
 */
public class UTF16InputSource extends InputSource {

    protected final Reader m_reader;
    /**
     * -2 marks that nothing is held; -1 (end of input) can be held.
     */
    protected int m_pendingChar;

    public UTF16InputSource(Reader reader) {
        m_reader=reader;
        m_pendingChar=-2;
    }

    @Override
    public int read() throws IOException {
        int c;
        if (m_pendingChar!=-2) {
            c=m_pendingChar;
            m_pendingChar=-2;
        }
        else
            c=m_reader.read();
        if (c>=0 && Character.isHighSurrogate((char)c)) {
            int low=m_reader.read();
            if (low>=0 && Character.isLowSurrogate((char)low))
                return Character.toCodePoint((char)c,(char)low);
            m_pendingChar=low;
        }
        return c;
    }

}

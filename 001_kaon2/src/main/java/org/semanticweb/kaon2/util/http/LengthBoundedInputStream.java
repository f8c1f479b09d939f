/*
 * Caps reads from a wrapped stream at a byte budget set at construction, counting it down as bytes
 * arrive and reporting end of stream once it is spent. Both read methods check the closed flag
 * first and the budget second, so a closed stream throws even when its budget is already spent.
 * Closing only blocks further reads through this wrapper.
 */
package org.semanticweb.kaon2.util.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream delivering only the first 'k' bytes of an underlying
 * input stream.
 */
public class LengthBoundedInputStream extends InputStream {
    
    protected final InputStream m_inputStream;
    /**
     * Lowered only by counts the wrapped stream actually returns, so a short read keeps the rest
     * of the budget; a negative contentLength behaves like zero.
     */
    protected int m_remainingBytes;
    protected boolean m_closed;
    
    public LengthBoundedInputStream(InputStream inputStream,int contentLength) {
        m_inputStream=inputStream;
        m_remainingBytes=contentLength;
    }
    
    public int read() throws IOException {
        if (m_closed)
            throw new IOException("The stream was closed.");
        if (m_remainingBytes<=0)
            return -1;
        int result=m_inputStream.read();
        if (result!=-1)
            m_remainingBytes--;
        return result;
    }
    
    public int read(byte[] b,int off,int len) throws IOException {
        if (m_closed)
            throw new IOException("The stream was closed.");
        if (m_remainingBytes<=0)
            return -1;
        // Clamps the request to the budget, e.g. a budget of 10 with len 4096 asks the wrapped
        // stream for just 10 bytes.
        int maximumRead=Math.min(len,m_remainingBytes);
        // A request with len of zero or less returns 0 rather than -1, since the budget is not yet
        // spent.
        if (maximumRead<=0)
            return 0;
        int result=m_inputStream.read(b,off,maximumRead);
        if (result>0)
            m_remainingBytes-=result;
        return result;
    }
    
    public int available() throws IOException {
        return Math.min(m_inputStream.available(),m_remainingBytes);
    }
    
    // Marks only this stream as closed; the underlying stream stays open.
    public void close() {
        m_closed=true;
    }
    
    public void skipRemainingBytes() throws IOException {
        // InputStream.skip reads through this class's read methods by default, so the budget and
        // closed checks apply and the budget drops as bytes are skipped.
        skip(m_remainingBytes);
    }
    
}

package org.semanticweb.kaon2.util.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that is used for reading message body that was transmitted
 * using the <i>chunked</i> transfer encoding.
 */
public class ChunkedInputStream extends InputStream {
    /**
     * The wrapped input stream.
     */
    protected final InputStream m_inputStream;

    /**
     * Number of remaining bytes in the current chunk.
     */
    protected int m_chunkRemainingBytes;

    /**
     * Was this stream already closed?
     */
    protected boolean m_closed;

    /**
     * <code>true</code> if the end of stream is detected.
     */
    protected boolean m_atEOF;

    /**
     * Construct a new chunked input stream.
     *
     * @param inputStream the input stream from which we will read bytes
     * @throws IOException if the initial <i>chunk-size</i> cannot be read
     */
    public ChunkedInputStream(InputStream inputStream) throws IOException {
        m_inputStream = inputStream;
        m_atEOF = false;
        processChunkHeader();
    }

    /**
     * Read a byte from this stream.
     *
     * @return a byte read from the stream, or -1 at the end of stream
     * @throws IOException if there is a problem with the underlying stream
     */
    public int read() throws IOException {
        if (m_closed) throw new IOException("The stream was closed.");
        if (m_atEOF) return -1;
        int c = m_inputStream.read();
        if (c != -1) {
            m_chunkRemainingBytes--;
            if (m_chunkRemainingBytes <= 0) endChunkProcessHeader();
            return c;
        }
        throw new IOException("Unexpected end of chunk.");
    }

    /**
     * Read a number of bytes from this stream and store them in the
     * array provided as the first argument. The <code>off</code> parameter
     * determines where in the array the first byte should be stored.
     * The <code>len</code> parameter determines the maximum number of bytes
     * that will be read from the stream.
     *
     * @param chars an array where bytes will be stored
     * @param off determines where in the array the first byte should be stored
     * @param len the maximum number of bytes that will be read from the stream
     * @return the number of bytes actually read, or -1 at the end of stream
     * @throws IOException if there is a problem with the underlying stream
     */
    public int read(byte[] chars, int off, int len) throws IOException {
        if (m_closed) throw new IOException("The stream was closed.");
        if (m_atEOF) return -1;
        int noread = 0;
        while (!m_atEOF) {
            int remain = Math.min(len, m_chunkRemainingBytes);
            if (remain > 0) {
                int read = m_inputStream.read(chars, off, remain);
                if (read <= 0) throw new IOException("Invalid end of chunk.");
                noread += read;
                off += read;
                len -= read;
                m_chunkRemainingBytes -= read;
                if (m_chunkRemainingBytes <= 0) endChunkProcessHeader();
            }
            else
                break;
        }
        return noread;
    }

    /**
     * Return the number of bytes that can be read from this stream
     * without blocking.
     *
     * @return the number of bytes that can be read from this stream
     * @throws IOException if there is a problem with the underlying stream
     */
    public int available() throws IOException {
        return Math.min(m_inputStream.available(), m_chunkRemainingBytes);
    }

    /**
     * Close this stream. This does not close the wrapped input stream.
     */
    public void close() {
        m_closed = true;
    }

    /**
     * Skip the remaining bytes in this stream until the end of chunk is reached,
     * read to the end of the current body.
     *
     * @throws IOException if there is a problem with the underlying stream
     */
    public void skipRemainingBytes() throws IOException {
        // Reading to the end of a chunk already processes the next chunk header.
        while (!m_atEOF) {
            skip(m_chunkRemainingBytes);
        }
    }

    /**
     * Called when an end of a chunk body is reached.
     *
     * @throws java.io.IOException if the chunk header cannot be processed
     */
    protected void endChunkProcessHeader() throws IOException {
        if (m_inputStream.read() != '\r') throw new IOException("Invalid end of chunked encoding.");
        if (m_inputStream.read() != '\n') throw new IOException("Invalid end of chunked encoding.");
        processChunkHeader();
    }

    /**
     * Process a chunk header.
     *
     * @throws java.io.IOException if a chunk header cannot be processed
     */
    protected void processChunkHeader() throws IOException {
        StringBuffer length = new StringBuffer();
        int c = m_inputStream.read();
        while (isHEX(c)) {
            length.append((char) c);
            c = m_inputStream.read();
        }
        while (true) {
            if (c == -1) throw new IOException("Invalid end of chunked encoding.");
            if ((c == '\r') && (m_inputStream.read() == '\n')) {
                String lengthString = length.toString();
                try {
                    m_chunkRemainingBytes = Integer.parseInt(lengthString, 16);
                    if (m_chunkRemainingBytes == 0) {
                        // Trailer headers are not processed.
                        m_atEOF = true;
                        if (m_inputStream.read() != '\r') throw new IOException("Invalid end of chunked encoding.");
                        if (m_inputStream.read() != '\n') throw new IOException("Invalid end of chunked encoding.");
                    }
                    return;
                } catch (NumberFormatException e) {
                    throw new IOException("Invalid chunk length: " + lengthString);
                }
            } else {
                c = m_inputStream.read();
            }
        }
    }

    /**
     * @param c the character to test
     * @return <code>true</code> iff the given character is a valid HEX digit
     */
    protected boolean isHEX(int c) {
        switch (c) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
                return true;
            default:
                return false;
        }
    }

}

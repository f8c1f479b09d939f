package org.semanticweb.kaon2.util.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Every write made using this stream results in a <i>chunk</i> being sent.
 */
public class ChunkedOutputStream extends OutputStream {
    /**
     * The wrapped output stream.
     */
    protected final OutputStream m_outputStream;

    /**
     * Was the stream closed?
     */
    protected boolean m_closed;

    /**
     * Construct a new chunked output stream.
     *
     * @param outputStream the output stream to which we will write bytes
     */
    public ChunkedOutputStream(OutputStream outputStream) {
        m_outputStream = outputStream;
    }

    /**
     * Write a byte to this stream.
     * It results in a single-byte chunk being written:
     * <ol>
     * <li>The hexadecimal representation of the number 1 followed by CRLF.</li>
     * <li>The byte given.</li>
     * <li>CRLF</li>
     * </ol>
     *
     * @param b the byte to be written to the stream
     * @throws IOException if there is a problem with the underlying stream
     */
    public void write(int b) throws IOException {
        // Writing after close would put data after the terminating zero-length chunk, so it is
        // refused.
        if (m_closed) throw new IOException("The stream was closed.");
        // A single byte always makes a chunk of size 1, whose hex size line is just "1".
        m_outputStream.write('1');
        m_outputStream.write('\r');
        m_outputStream.write('\n');
        m_outputStream.write(b);
        m_outputStream.write('\r');
        m_outputStream.write('\n');
    }

    /**
     * Write a number of bytes to this stream.
     * The bytes are written in a single <i>chunk</i>.
     *
     * @param chars an array containing the bytes to be written to this stream
     * @param off the position in the array of the first byte to be written
     * @param len the number of bytes to be written
     * @throws IOException if there is a problem with the underlying stream
     */
    public void write(byte[] chars, int off, int len) throws IOException {
        if (m_closed) throw new IOException("The stream was closed.");
        // A zero-length chunk would terminate the body.
        if (len == 0) return;
        // The chunk size line is hexadecimal with no leading zeros, e.g. len 26 gives "1a" and len
        // 4096 gives "1000". Each digit is ASCII, so writing it as one byte is exact.
        String length = Integer.toString(len, 16);
        for (int c = 0; c < length.length(); c++) m_outputStream.write(length.charAt(c));
        m_outputStream.write('\r');
        m_outputStream.write('\n');
        m_outputStream.write(chars, off, len);
        m_outputStream.write('\r');
        m_outputStream.write('\n');
    }

    /**
     * Close this stream. This does not close the wrapped output stream.
     * It results in the ending <code>"0\r\n\r\n"</code> being written to
     * the wrapped output stream.
     *
     * @throws IOException if there is a problem with the underlying stream
     */
    public void close() throws IOException {
        // Closing twice writes the terminator only once.
        if (m_closed) return;
        m_outputStream.write('0');
        m_outputStream.write('\r');
        m_outputStream.write('\n');
        m_outputStream.write('\r');
        m_outputStream.write('\n');
        // The flag is set only after the terminator is written, so if a write throws, a later
        // close tries the terminator again.
        m_closed = true;
    }

    /**
     * Flush the stream. This flushes the wrapped output stream.
     *
     * @throws IOException if there is a problem with the underlying stream
     */
    public void flush() throws IOException {
        // Flushing adds no chunk framing; it only pushes already written chunks out.
        m_outputStream.flush();
    }

}

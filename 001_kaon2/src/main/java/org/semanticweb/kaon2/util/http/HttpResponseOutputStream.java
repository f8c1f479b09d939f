package org.semanticweb.kaon2.util.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * The stream for the body of an {@link HttpResponse}. The body is buffered, so
 * that the response code and the headers can be set after the writing has
 * started. When the buffer is full, or when the stream is flushed or closed,
 * the status line and the headers are written, and then the body is sent
 * in chunks. Closing the stream does not close the connection.
 */
public class HttpResponseOutputStream extends OutputStream {
    /**
     * The response whose status line and headers are written.
     */
    protected final HttpResponse m_response;

    /**
     * The stream of the connection.
     */
    protected final OutputStream m_outputStream;

    /**
     * The stream writing the body in chunks.
     */
    protected final OutputStream m_chunkedOutputStream;

    /**
     * The body buffered before the headers are written.
     */
    protected final byte[] m_buffer;

    /**
     * The number of bytes in the buffer.
     */
    protected int m_bufferLength;

    /**
     * Were the status line and the headers written?
     */
    protected boolean m_headersWritten;

    /**
     * Was the stream closed?
     */
    protected boolean m_closed;

    /**
     * Construct a new response output stream.
     *
     * @param response the response
     * @param outputStream the stream of the connection
     * @param chunkedOutputStream the stream writing chunks to the stream of the connection
     * @param bufferSize the size of the buffer
     */
    public HttpResponseOutputStream(HttpResponse response, OutputStream outputStream, OutputStream chunkedOutputStream, int bufferSize) {
        m_response = response;
        m_outputStream = outputStream;
        m_chunkedOutputStream = chunkedOutputStream;
        m_buffer = new byte[bufferSize];
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte)b }, 0, 1);
    }

    public void write(byte[] bytes, int off, int len) throws IOException {
        if (m_closed) throw new IOException("The stream was closed.");
        if (!m_headersWritten && m_bufferLength + len <= m_buffer.length) {
            System.arraycopy(bytes, off, m_buffer, m_bufferLength, len);
            m_bufferLength += len;
        }
        else {
            writeHeaders();
            m_chunkedOutputStream.write(bytes, off, len);
        }
    }

    public void flush() throws IOException {
        if (m_closed) return;
        writeHeaders();
        m_chunkedOutputStream.flush();
    }

    public void close() throws IOException {
        if (m_closed) return;
        writeHeaders();
        m_chunkedOutputStream.close();
        m_outputStream.flush();
        m_closed = true;
    }

    /**
     * Write the status line and the headers if this was not done yet, followed
     * by the buffered part of the body.
     *
     * @throws IOException if an IO error occurred
     */
    protected void writeHeaders() throws IOException {
        if (m_headersWritten) return;
        m_headersWritten = true;
        StringBuffer head = new StringBuffer();
        head.append("HTTP/1.1 ").append(m_response.getResponseCode()).append(' ').append(getReasonPhrase(m_response.getResponseCode())).append("\r\n");
        for (Map.Entry<String,String> entry : m_response.getHeaders().entrySet())
            head.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
        head.append("\r\n");
        m_outputStream.write(head.toString().getBytes("ISO-8859-1"));
        m_chunkedOutputStream.write(m_buffer, 0, m_bufferLength);
        m_bufferLength = 0;
    }

    /**
     * @param responseCode the response code
     * @return the reason phrase of the status line
     */
    protected static String getReasonPhrase(int responseCode) {
        switch (responseCode) {
        case 200: return "OK";
        case 400: return "Bad Request";
        case 404: return "Not Found";
        case 500: return "Internal Server Error";
        default: return "Status";
        }
    }

}

package org.semanticweb.kaon2.util.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * An uninitialized instance of this object is supplied to
 * {@link org.semanticweb.kaon2.util.http.HttpHandler}. It can be used for
 * sending the reply.
 */
public class HttpResponse {
    /**
     * The output stream for writing the reply's body.
     */
    protected final OutputStream m_outputStream;

    /**
     * Map from header names to header values.
     */
    protected final Map<String,String> m_headers;

    /**
     * The print writer to be returned by {@link #getPrintWriter}.
     */
    protected PrintWriter m_printWriter;

    /**
     * The reply's response code.
     */
    protected int m_responseCode;

    /**
     * The parameters of the Content-Type header.
     */
    protected HeaderParameters m_contentTypeParameters;

    /**
     * Construct a new HTTP response object.
     *
     * @param outputStream the stream where the reply should be written
     */
    public HttpResponse(OutputStream outputStream) {
        m_outputStream = new HttpResponseOutputStream(this, outputStream, new ChunkedOutputStream(outputStream), 40000);
        m_headers = new HashMap<String,String>();
        addHeader("Transfer-Encoding", "chunked");
        addHeader("Server", "KAON2 Internal Server");
        m_responseCode = 200;
    }

    /**
     * @return the map from the header names to header values
     */
    public Map<String,String> getHeaders() {
        return m_headers;
    }

    /**
     * @param headerName the name of the header to add
     * @param headerValue the value of the header to add
     */
    public void addHeader(String headerName, String headerValue) {
        m_headers.put(headerName, headerValue);
    }

    /**
     * @param headerName the name of the header whose value to return
     * @return the value of the header of the given name or <code>null</code>
     *         if there is no header of the given name
     */
    public String getHeader(String headerName) {
        return m_headers.get(headerName);
    }

    /**
     * @param responseCode the response code to set for this reply
     */
    public void setResponseCode(int responseCode) {
        m_responseCode = responseCode;
    }

    /**
     * @return the response code for this reply
     */
    public int getResponseCode() {
        return m_responseCode;
    }

    /**
     * @return the output stream used for writing the reply's body
     */
    public OutputStream getOutputStream() {
        return m_outputStream;
    }

    /**
     * @return the character set for this response as given in its Content-Type header
     */
    public String getCharset() {
        return getContentTypeParameters().getParameter("charset");
    }

    /**
     * @return the print writer for writing the contents of this reply
     * @throws IOException if the reply's character set is not supported
     */
    public PrintWriter getPrintWriter() throws IOException {
        if (m_printWriter == null) {
            String charset = getCharset();
            try {
                m_printWriter = new PrintWriter(new OutputStreamWriter(m_outputStream, charset == null ? "ISO-8859-1" : charset));
            } catch (UnsupportedEncodingException e) {
                throw new IOException("Unsupported charset.");
            }
        }
        return m_printWriter;
    }

    /**
     * @return the parameters of the Content-Type header of this reply
     */
    protected HeaderParameters getContentTypeParameters() {
        if (m_contentTypeParameters == null) {
            String contentType = getHeader("Content-Type");
            if (contentType != null) {
                try {
                    m_contentTypeParameters = new HeaderParameters(contentType);
                } catch (IOException ignore) {
                }
            }
            if (m_contentTypeParameters == null)
                m_contentTypeParameters = new HeaderParameters();
        }
        return m_contentTypeParameters;
    }

    /**
     * Finish the reply by flushing and closing its output stream.
     *
     * @throws IOException if an IO error occurred
     */
    public void endResponse() throws IOException {
        if (m_printWriter != null) m_printWriter.flush();
        m_outputStream.flush();
        m_outputStream.close();
    }

}

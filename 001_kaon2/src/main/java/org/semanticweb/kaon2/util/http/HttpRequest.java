package org.semanticweb.kaon2.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * This object is supplied to {@link org.semanticweb.kaon2.util.http.HttpHandler}.
 */
public class HttpRequest {
    /**
     * Map from header names to header values.
     */
    protected final Map<String,String> m_headers;

    /**
     * The input stream for reading the request's body.
     */
    protected final InputStream m_inputStream;

    /**
     * The request method.
     */
    protected final String m_method;

    /**
     * The path part of the Request-Uri.
     */
    protected final String m_pathInfo;

    /**
     * The query part of the Request-Uri.
     */
    protected final String m_queryString;

    /**
     * The reader to be returned by {@link #getReader}.
     */
    protected Reader m_reader;

    /**
     * The parameters of the Content-Type header.
     */
    protected HeaderParameters m_contentTypeParameters;

    /**
     * Construct a new request.
     *
     * @param headers the map from the header names to header values
     * @param inputStream the input stream used for reading the request's body
     * @param method the request method
     * @param pathInfo the path part of the Request-Uri
     * @param queryString the query part of the Request-Uri
     * @throws IOException if the request headers cannot be processed
     */
    public HttpRequest(Map<String,String> headers, InputStream inputStream, String method, String pathInfo, String queryString) throws IOException {
        m_headers = headers;
        m_method = method;
        m_pathInfo = pathInfo;
        m_queryString = queryString;
        if ("chunked".equalsIgnoreCase(getHeader("Transfer-Encoding"))) {
            m_inputStream = new ChunkedInputStream(inputStream);
        }
        else {
            String contentLengthStr = getHeader("Content-Length");
            if (contentLengthStr == null)
                m_inputStream = new LengthBoundedInputStream(inputStream, 0);
            else {
                try {
                    int contentLength = Integer.parseInt(contentLengthStr);
                    m_inputStream = new LengthBoundedInputStream(inputStream, contentLength);
                } catch (NumberFormatException e) {
                    throw new IOException("Invalid Content-Length");
                }
            }
        }
    }

    /**
     * @return the map from the header names to header values
     */
    public Map<String,String> getHeaders() {
        return m_headers;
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
     * @return the input stream used for reading this request's body
     */
    public InputStream inputStream() {
        return m_inputStream;
    }

    /**
     * @return the request method
     */
    public String getMethod() {
        return m_method;
    }

    /**
     * @return the path part of the Request-Uri
     */
    public String getPathInfo() {
        return m_pathInfo;
    }

    /**
     * @return the query part of the Request-Uri
     */
    public String getQueryString() {
        return m_queryString;
    }

    /**
     * @return the input stream used for reading this request's body
     */
    public InputStream getInputStream() {
        return m_inputStream;
    }

    /**
     * @return the character set for this request as given in its Content-Type header
     */
    public String getCharset() {
        return getContentTypeParameters().getParameter("charset");
    }

    /**
     * @return the reader for reading the contents of this request
     * @throws IOException if the request's character set is not supported
     */
    public Reader getReader() throws IOException {
        if (m_reader == null) {
            String charset = getCharset();
            try {
                m_reader = new InputStreamReader(m_inputStream, charset == null ? "ISO-8859-1" : charset);
            } catch (UnsupportedEncodingException e) {
                throw new IOException("Unsupported charset.");
            }
        }
        return m_reader;
    }

    /**
     * @return the parameters of the Content-Type header of this request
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
     * Indicate that we are done processing this request.
     *
     * @throws IOException if an IO error occurred
     */
    public void endRequest() throws IOException {
        if (m_inputStream instanceof LengthBoundedInputStream)
            ((LengthBoundedInputStream)m_inputStream).skipRemainingBytes();
        else if (m_inputStream instanceof ChunkedInputStream)
            ((ChunkedInputStream)m_inputStream).skipRemainingBytes();
    }
    
}

package org.semanticweb.kaon2.util.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * This class handles client connections for {@link org.semanticweb.kaon2.util.http.HttpServer}.
 */
public class HttpServerConnector extends Thread {
    /**
     * The CR character.
     */
    protected static final char CR = '\r';

    /**
     * The LF character.
     */
    protected static final char LF = '\n';

    /**
     * The number of milliseconds to wait for a new connection
     * after a request is fully processed.
     */
    protected static final int NEXT_CONNECTION_TIMEOUT = 0;

    /**
     * The number of milliseconds to wait for a request to arrive.
     */
    protected static final int REQUEST_TIMEOUT = 60*60*1000;

    /**
     * The number given to the next connector.
     */
    protected static int s_connectorNumber;

    /**
     * The HTTP server.
     */
    protected final HttpServer m_httpServer;

    /**
     * The connection to the client.
     */
    protected final Socket m_socket;

    /**
     * The input stream to the client.
     */
    protected final PushbackInputStream m_inputStream;

    /**
     * The output stream to the client.
     */
    protected final OutputStream m_outputStream;

    /**
     * Construct a new HTTP server connector.
     *
     * @param httpServer the HTTP server that is responsible for this connector
     * @param socket the client socket for this connector
     * @throws IOException if the input/output streams cannot be created
     */
    public HttpServerConnector(HttpServer httpServer, Socket socket) throws IOException {
        // The number is used only to give each connector thread a distinct name.
        super("HTTP Server Connector(" + (s_connectorNumber++) + ")");
        m_httpServer=httpServer;
        m_socket=socket;
        // A pushback of 3 is needed because skipLWS can unread three characters (CR, LF and the
        // next one). A smaller buffer would make unread throw.
        m_inputStream = new PushbackInputStream(m_socket.getInputStream(), 3);
        m_outputStream = m_socket.getOutputStream();
        // As daemon threads, open connections do not keep the JVM running.
        setDaemon(true);
    }

    /**
     * Process requests from clients.
     */
    public void run() {
        try {
            try {
                // No timeout.
                m_socket.setSoTimeout(0);
                while (true) {
                    // Read the method.
                    String method = readToSpace();
                    // readToSpace leaves its terminator unread, so the separating space must be
                    // consumed here.
                    if (m_inputStream.read() != ' ')
                        throw new IOException("Invalid request.");
                    // Read the URI.
                    String uri = readToSpace();
                    if (m_inputStream.read() != ' ')
                        throw new IOException("Invalid request.");
                    // Read the version.
                    String version = readToSpace();
                    // The match is exact: only "HTTP/1.1" is accepted.
                    if (!"HTTP/1.1".equals(version))
                        throw new IOException("Unsupported HTTP version.");
                    // Read the CRLF terminating the request line.
                    if (m_inputStream.read() != CR)
                        throw new IOException("Expected CRLF.");
                    if (m_inputStream.read() != LF)
                        throw new IOException("Expected CRLF.");
                    Map<String,String> headers = new HashMap<String,String>();
                    while (true) {
                        // Try to read CRLF, which would end the headers.
                        int c1 = m_inputStream.read();
                        int c2 = m_inputStream.read();

                        // If the end of the headers was reached...
                        if ((c1 == CR) && (c2 == LF)) {
                            String path = null;
                            String query = null;
                            // Only the path is URL-decoded, so '+' becomes a space there; the
                            // query is passed on raw. For example, "/a%20b?x=%41" gives the path
                            // "/a b" and the query "x=%41".
                            int questionMark = uri.indexOf('?');
                            if (questionMark == -1)
                                path = URLDecoder.decode(uri, "UTF-8");
                            else {
                                path = URLDecoder.decode(uri.substring(0, questionMark), "UTF-8");
                                query = uri.substring(questionMark + 1);
                            }
                            HttpRequest request=new HttpRequest(headers, m_inputStream, method, path, query);
                            HttpResponse response=new HttpResponse(m_outputStream);
                            try {
                                // A server error writes 500 and closes the connection. A request
                                // error writes 400 but keeps the connection for the next request.
                                // In both cases the finally block ends the request and response
                                // first.
                                m_httpServer.getHttpHandler().handleRequest(m_httpServer, request, response);
                            } catch (HttpServerException e) {
                                writeErrorResponse("HTTP/1.1 500 Internal Server Error");
                                return;
                            } catch (HttpRequestException e) {
                                writeErrorResponse("HTTP/1.1 400 Bad Request");
                            } finally {
                                request.endRequest();
                                response.endResponse();
                            }

                            // If "close" was requested.
                            if ("close".equals(request.getHeader("Connection")) || "close".equals(response.getHeader("Connection"))) {
                                m_socket.close();
                                return;
                            }
                            // Start processing the next request.
                            break;
                        }

                        // Otherwise push the last two characters back and parse the header.
                        else {
                            m_inputStream.unread(c2);
                            m_inputStream.unread(c1);
                        }

                        // A header name ends at the first separator and may be empty. Whitespace
                        // before ':' is allowed.
                        String headerName = readToken();
                        skipLWS();
                        if (m_inputStream.read() != ':')
                            throw new IOException("Invalid header separator.");
                        String headerValue = readHeaderValue();
                        // A repeated header name keeps only the last value.
                        headers.put(headerName, headerValue);
                    }
                }
            } catch (SocketTimeoutException e) {
                return;
            } catch (IOException e) {
                // This is also reached when the client closes between requests, since reading the
                // request line throws on EOF. The failing write is then ignored.
                writeErrorResponse("HTTP/1.1 400 Bad Request");
                return;
            }
        } finally {
            try {
                m_socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Write an error response.
     *
     * @param statusLine the response's status line
     */
    protected void writeErrorResponse(String statusLine) {
        // Characters are truncated to bytes, so the status line must be ASCII. The response has no
        // headers: for example, "HTTP/1.1 400 Bad Request" plus CRLF CRLF makes 28 bytes.
        int statusLineLength = statusLine.length();
        byte bytes[] = new byte[statusLineLength + 4];
        for (int i = 0; i < statusLineLength; i++)
            bytes[i]=(byte)statusLine.charAt(i);
        bytes[statusLineLength] = (byte) '\r';
        bytes[statusLineLength + 1] = (byte) '\n';
        bytes[statusLineLength + 2] = (byte) '\r';
        bytes[statusLineLength + 3] = (byte) '\n';
        try {
            m_outputStream.write(bytes);
        } catch (IOException ignore) {
        }
    }

    /**
     * Read a header, possibly formed by multiple header lines separated by
     * "linear whitespace".
     *
     * @return the value of the header read
     * @throws java.io.IOException if the header cannot be read due to an invalid format or an IO error
     */
    protected String readHeaderValue() throws IOException {
        StringBuffer result = new StringBuffer();
        // Starting with wasSpace true drops leading whitespace. Each run of whitespace becomes one
        // space, and trim removes the trailing one. For example, "  a \r\n  b\r\n" gives "a b".
        boolean wasSpace = true;
        int c = m_inputStream.read();
        while (true) {
            if (c == -1)
                throw new IOException("Premature EOF.");
            // If a CR was read.
            else if (c == CR) {
                // Read a LF and an LWS.
                int c2 = m_inputStream.read();
                // If the end of a line was reached.
                if (c2 == LF) {
                    // Only a space continues a folded line; a tab after CRLF ends the header.
                    int c3 = m_inputStream.read();
                    // If going to read over a space to a folded line.
                    if (c3 == ' ')
                        // Treat the folding as whitespace.
                        c=c3;
                        // Otherwise return as the header.
                    else {
                        // The peeked byte is unread for the header loop; at the end of the headers
                        // it is the CR of the blank line.
                        m_inputStream.unread(c3);
                        return result.toString().trim();
                    }
                }
                // Otherwise push the last character back and treat the CR
                // as whitespace.
                else {
                    // A lone CR stays in c and falls into the whitespace branch below.
                    m_inputStream.unread(c2);
                }
            }

            if ((c <= 32) || (c == 127)) {
                // The field receives only one space for each occurrence of whitespace.
                if (!wasSpace) {
                    result.append(' ');
                    wasSpace = true;
                }
            }
            else {
                result.append((char) c);
                wasSpace = false;
            }

            c = m_inputStream.read();
        }
    }

    /**
     * Read a token from the underlying input stream. The result is a string.
     *
     * @return the token read
     * @throws java.io.IOException if an error occurs while reading
     */
    protected String readToken() throws IOException {
        int c = m_inputStream.read();
        StringBuffer buffer = new StringBuffer();
        // At EOF, (char) -1 is 0xFFFF, which is not a separator, so the -1 check inside the loop
        // is reached.
        while (!isSeparator((char) c)) {
            if (c == -1)
                throw new IOException("Premature EOF.");
            buffer.append((char) c);
            c = m_inputStream.read();
        }
        // The separator is unread so that skipLWS and the ':' check see it.
        m_inputStream.unread(c);
        return buffer.toString();
    }

    /**
     * Read up to a space character from the underlying input stream. The result is a string.
     *
     * @return the token read
     * @throws java.io.IOException if an error occurs while reading
     */
    protected String readToSpace() throws IOException {
        int c;
        // Leading spaces are skipped. The result ends at a space, CR or LF and can be empty.
        do {
            c = m_inputStream.read();
        } while (c == ' ');
        StringBuffer buffer = new StringBuffer();
        while ((c != ' ') && (c != CR) && (c != LF)) {
            if (c == -1)
                throw new IOException("Premature EOF.");
            buffer.append((char) c);
            c = m_inputStream.read();
        }
        m_inputStream.unread(c);
        return buffer.toString();
    }

    /**
     * Skip a maximum length linear whitespace -- change in line must be followed by a space or a tab.
     *
     * @throws java.io.IOException if an error occurs while reading
     */
    protected void skipLWS() throws IOException {
        int c1 = m_inputStream.read();
        // Without a leading CR, only spaces and tabs are skipped and the first other byte is
        // unread.
        if (c1 != CR) {
            while ((c1 == ' ') || (c1 == '\t'))
                c1 = m_inputStream.read();
            m_inputStream.unread(c1);
            return;
        }

        int c2 = m_inputStream.read();
        if (c2 == LF) {
            int c3 = m_inputStream.read();
            if ((c3 == ' ') || (c3 == '\t')) {
                // Skip the whole LWS.
                do {
                    c3 = m_inputStream.read();
                } while ((c3 == ' ') || (c3 == '\t'));
                m_inputStream.unread(c3);
                return;
            }

            // A CRLF not followed by a space or tab is no fold: all three bytes are unread,
            // leaving the stream unchanged.
            m_inputStream.unread(c3);
            m_inputStream.unread(c2);
            m_inputStream.unread(c1);
            return;
        }

        m_inputStream.unread(c2);
        m_inputStream.unread(c1);
    }

    /**
     * @param c the character to test
     * @return <code>true</code> iff the given character is a separator
     */
    protected static boolean isSeparator(char c) {
        // These are the HTTP token separators plus space and tab. CR and LF are not separators.
        switch (c) {
            case '(':
            case ')':
            case '<':
            case '>':
            case '@':
            case ',':
            case ';':
            case ':':
            case '\\':
            case '"':
            case '/':
            case '[':
            case ']':
            case '?':
            case '=':
            case '{':
            case ' ':
            case '}':
            case '\t':
                return true;
        }
        return false;
    }

}

package org.semanticweb.kaon2.util.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A simple HTTP server. This server listens for requests on a port and passes
 * them to an {@link org.semanticweb.kaon2.util.http.HttpHandler}. The
 * HTTP server uses a separate thread for each of its connections.
 */
public class HttpServer {
    /**
     * The HTTP handler to which requests are passed.
     */
    protected final HttpHandler m_httpHandler;

    /**
     * The socket on which the server listens for connections.
     */
    protected final ServerSocket m_serverSocket;

    /**
     * The server thread.
     */
    protected final Thread m_serverThread;

    /**
     * Construct a new HTTP server.
     *
     * @param httpHandler an object that handles HTTP requests
     * @param port the port on which the server should listen for connectors
     *             (0 for automatic port)
     * @param backlog the maximum queue length for incoming connections
     *                (0 for default)
     * @throws IOException if the server socket cannot be created
     */
    public HttpServer(HttpHandler httpHandler, int port, int backlog) throws IOException {
        m_httpHandler=httpHandler;
        // The socket is bound here, so the port is taken before start(). Port 0 lets the system
        // pick a free one.
        m_serverSocket = new ServerSocket(port, backlog);
        m_serverThread = new Thread() {
            public void run() {
                try {
                    // An IOException from the loop ends the thread without being reported.
                    serverLoop();
                } catch (IOException ignore) {
                }
            }
        };
    }

    /**
     * Start the server.
     */
    public void start() {
        m_serverThread.start();
    }

    /**
     * The loop of the server thread.
     *
     * @throws IOException if a fatal IO error occurs
     */
    protected void serverLoop() throws IOException {
        try {
            while (true) {
                Socket s = m_serverSocket.accept();
                HttpServerConnector c;
                try {
                    // If a connector cannot be built, only that client socket is closed and
                    // accepting goes on.
                    c = new HttpServerConnector(this, s);
                } catch (Exception e) {
                    try {
                        s.close();
                    } catch (IOException ignore) {
                    }
                    continue;
                }
                c.start();
            }
        } catch (IOException e) {
            // stop() closes the server socket, which makes accept throw. That case is a normal
            // shutdown; any other IOException is passed up.
            if (m_serverSocket.isClosed())
                return;
            throw e;
        }
    }

    /**
     * Stop the server.
     *
     * @throws IOException if a problem occurs while stopping the server
     */
    public void stop() throws IOException {
        // The socket is closed first so the blocked accept returns; join then waits for the loop
        // to finish. If start() was never called, join returns at once. If interrupted, stop
        // returns without waiting.
        m_serverSocket.close();
        try {
            m_serverThread.join();
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * @return the HTTP handler managed by this server
     */
    public HttpHandler getHttpHandler() {
        return m_httpHandler;
    }

    /**
     * @return the name of the host where the server is running
     */
    public String getServerHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // The fallback name is used when the local host cannot be resolved.
            return "<unknown>";
        }
    }

    /**
     * @return the IP address of the host where the server is running
     */
    public byte[] getServerHostIP() {
        try {
            return InetAddress.getLocalHost().getAddress();
        } catch (UnknownHostException e) {
            // The fallback always has four bytes, while a resolved address may be longer for IPv6.
            return new byte[4];
        }
    }

}

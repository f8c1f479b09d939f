package org.semanticweb.kaon2.util.http;

/**
 * This interface must be implemented by classes that handle HTTP requests.
 */
public interface HttpHandler {
    /**
     * Handle an HTTP request.
     *
     * @param httpServer the HTTP server that received the request
     * @param request the HTTP request that should be handled
     * @param response the object to be used for sending the HTTP reply
     * @throws HttpServerException if an internal server error occurs
     * @throws HttpRequestException if a problem with the client occurs
     */
    public void handleRequest(HttpServer httpServer, HttpRequest request, HttpResponse response) throws HttpServerException,HttpRequestException;
}

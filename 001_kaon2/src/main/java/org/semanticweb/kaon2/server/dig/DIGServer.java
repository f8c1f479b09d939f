package org.semanticweb.kaon2.server.dig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.server.context.ServerContext;
import org.semanticweb.kaon2.util.XMLWriter;
import org.semanticweb.kaon2.util.http.HttpHandler;
import org.semanticweb.kaon2.util.http.HttpRequest;
import org.semanticweb.kaon2.util.http.HttpRequestException;
import org.semanticweb.kaon2.util.http.HttpResponse;
import org.semanticweb.kaon2.util.http.HttpServer;
import org.semanticweb.kaon2.util.http.HttpServerException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class handles all DIG requests. After a new instance of this class has
 * been created, <code>start()</code> must be called.
 * 
 */

public class DIGServer implements Observer,HttpHandler {
    protected static final DocumentBuilderFactory s_documentBuilderFactory = DocumentBuilderFactory.newInstance();
    static {
        s_documentBuilderFactory.setNamespaceAware(true);
        // requests come from the network, so external entities and DTDs are not resolved
        try {
            s_documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities",false);
            s_documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
            s_documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
        }
        catch (ParserConfigurationException e) {
            // the parser does not support these features
        }
        s_documentBuilderFactory.setXIncludeAware(false);
        s_documentBuilderFactory.setExpandEntityReferences(false);
    }
    
    protected static final Map<String,DIGAction> s_digActions;
    static {
        s_digActions = new HashMap<String,DIGAction>();
        registerAction(new GetIdentifier());
        registerAction(new NewKB());
        registerAction(new ReleaseKB());
        registerAction(new Tells());
        registerAction(new Asks());
    }
    
    private static void registerAction(DIGAction action) {
        s_digActions.put(action.getActionName(),action);
    }
    
    protected final HttpServer m_httpServer;
    protected final ServerContext m_serverContext;
    protected final ReasonerCache m_reasonerCache;
        
    /**
     * Create a new server, which will accept connections on the specified port.
     * 
     * @param context The server context.
     * @param port The port to use when listening for incoming requests.
     * @param backlog The maximum number of queued incoming connections to allow on the listening socket.
     * @throws IOException An I/O error occurred.
     */
    public DIGServer(ServerContext context,int port,int backlog) throws IOException {
        m_httpServer=new HttpServer(this,port,backlog);
        m_serverContext=context;
        m_serverContext.addObserver(this);
        m_reasonerCache=new ReasonerCache();
    }
    
    /**
     * Return the server context.
     * 
     * @return The server context.
     */
    public ServerContext getServerContext() {
    	return m_serverContext;
    }
    
    /**
     * Return the associated reasoner cache.
     * @return The associated reasoner cache.
     */
    public ReasonerCache getReasonerCache() {
    	return m_reasonerCache;
    }
    
    /**
     * Start the server.  Once started, the server listens to a TCP/IP port and responds to DIG requests. 
     */
    public void start() {
        m_httpServer.start();
    }

    /**
     * Shut down the server.
     */
    public void shutdown() {
        try {
            m_httpServer.stop();
        }
        catch (IOException e) {
            // ignore
        }
    }
    
    public void update(Observable observable, Object arg) {
        if (observable==m_serverContext && "shutdown".equals(arg))
    		shutdown();
    }

    /**
     * Return the host name of this server.
     * 
     * @return The host name of this server.
     */
    public String getServerHostName() {
        return m_httpServer.getServerHostName();
    }
    
    /**
     * Return the host IP of this server.
     * 
     * @return The host IP of this server.
     */
    public String getServerHostIP() {
        StringBuffer buffer = new StringBuffer();
        byte[] bytes = m_httpServer.getServerHostIP();
        for (int i=0;i<bytes.length;i++) {
            if (i!=0)
                buffer.append('.');
            int v = bytes[i];
            if (v<0)
                v = 256+v;
            buffer.append(String.valueOf(v));
        }
        return buffer.toString();
    }

	public void handleRequest(HttpServer server, HttpRequest request, HttpResponse response) throws HttpServerException, HttpRequestException {
		try {
			// parse the XML request
			DocumentBuilder documentBuilder = s_documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(new InputSource(request.getReader()));
			
			response.addHeader("Content-Type","text/xml; charset=utf-8");

			// create writer
			Namespaces ns = new Namespaces();
			ns.setDefaultNamespace(DIGAction.DIG_NS);
			ns.registerPrefix("dig",DIGAction.DIG_NS);
			ns.registerPrefix("xsi",DIGAction.XSI_NS);
		    XMLWriter writer = new XMLWriter(response.getPrintWriter(),"UTF-8",ns,ns);

		    // print XML declaration
		    writer.printXMLDeclaration();
		    
		    // find the DIG action
		    Element root = document.getDocumentElement();
		    DIGAction action = null;
		    if (DIGAction.DIG_NS.equals(root.getNamespaceURI()))
		        action = s_digActions.get(root.getLocalName());
		    if (action!=null) {
		        // if the action exists, then handle it in the appropriate component
		        action.handleAction(this,root,writer);
		    }
		    else {
		        // otherwise return an error
		        writer.openTagIndent(DIGAction.DIG_NS,"error",false);
		        writer.closeLastTag();
		    }
			
		    writer.flush();
					
		} catch (SAXException e) {
			throw new HttpRequestException("Cannot parse the request.",e);
		} catch (ParserConfigurationException e) {
			throw new HttpServerException("Cannot parse the request.",e);
		} catch (IOException e) {
		    throw new HttpServerException("DIG server error.",e);
        }
	}
}

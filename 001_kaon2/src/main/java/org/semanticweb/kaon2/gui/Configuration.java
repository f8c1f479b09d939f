/*
 * Keeps the GUI's preferences in a Properties object that is persisted to the file gui_preferences
 * in a .kaon2 directory under the user's home. The constructor loads that file and ignores any I/O
 * failure, so a first run starts empty and every getter falls back to its default. Setters change
 * only memory, and save must be called to write them out. All values are stored as strings, and
 * getInt parses them back, falling back to the default on absent or malformed values. The recently
 * opened list is stored as a count key plus one indexed key per URI.
 */
package org.semanticweb.kaon2.gui;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Configuration {
    protected final Properties m_properties;
    
    public Configuration() {
        m_properties=new Properties();
        try {
            load();
        }
        catch (IOException ioe) {
        }
    }
    
    /**
     * Creates the directory on each call so that save can open the file. The result of mkdirs is
     * not checked, so a failure only surfaces when the file is opened.
     */
    protected File getConfigurationFile() {
        final File configDir=new File(System.getProperty("user.home",""),".kaon2");
        configDir.mkdirs();
        return new File(configDir,"gui_preferences");
    }
    
    /**
     * Throws when the file does not exist yet. Entries read from the file are merged into whatever
     * properties are already held.
     */
    protected void load() throws IOException {
        final File configFile=getConfigurationFile();
        final InputStream is=new BufferedInputStream(new FileInputStream(configFile));
        try {
            m_properties.load(is);
        }
        finally {
            is.close();
        }
    }
    
    /**
     * Rewrites the whole file from the in-memory properties.
     */
    public void save() throws IOException {
        final File configFile=getConfigurationFile();
        final OutputStream os=new BufferedOutputStream(new FileOutputStream(configFile));
        try {
            m_properties.store(os,"Configuration of KAON2 demonstrator");
        }
        finally {
            os.close();
        }
    }
    
    /**
     * Reads the stored count, then the indexed keys from 0 to count minus 1, skipping missing
     * ones. With count 3 and index 1 absent, the result has two entries.
     */
    public String[] getLastOpenedPhysicalURIs() {
        final List<String> physicalURIs=new ArrayList<String>();
        final int number=getInt("lastOpened.number",0);
        for (int index=0;index<number;index++) {
            final String physicalURI=m_properties.getProperty("lastOpened.physicalURI."+index);
            if (physicalURI!=null)
                physicalURIs.add(physicalURI);
        }
        final String[] array=new String[physicalURIs.size()];
        physicalURIs.toArray(array);
        return array;
    }
    
    /**
     * Gives -1 when no main index has been stored.
     */
    public int getLastOpenedMainOntologyIndex() {
        return getInt("lastOpened.mainIndex",-1);
    }
    
    /**
     * Rebuilds an HTTP proxy from the stored host, with the port defaulting to 0 when absent or
     * malformed. Returns null when no host is stored.
     */
    public Proxy getLastOpenedProxy() {
        final String host=m_properties.getProperty("lastOpened.proxy.host");
        if (host!=null) {
            final int port=getInt("lastOpened.proxy.port",0);
            return new Proxy(Proxy.Type.HTTP,new InetSocketAddress(host,port));
        }
        return null;
    }
    
    public int getWindowWidth(int def) {
        return getInt("window.width",def);
    }
    
    public int getWindowHeight(int def) {
        return getInt("window.height",def);
    }
    
    public int getWindowX(int def) {
        return getInt("window.x",def);
    }
    
    public int getWindowY(int def) {
        return getInt("window.y",def);
    }
    
    public int getWindowState(int def) {
        return getInt("window.state",def);
    }
    
    /**
     * A value that is not an integer yields the default, e.g. 12px gives def.
     */
    protected int getInt(final String key,final int def) {
        final String value=m_properties.getProperty(key);
        if (value!=null) {
            try {
                return Integer.parseInt(value);
            }
            catch (NumberFormatException nfe) {
            }
        }
        return def;
    }
    
    public void setWindowWidth(int w) {
        m_properties.setProperty("window.width",String.valueOf(w));
    }
    
    public void setWindowHeight(int h) {
        m_properties.setProperty("window.height",String.valueOf(h));
    }
    
    public void setWindowX(int x) {
        m_properties.setProperty("window.x",String.valueOf(x));
    }
    
    public void setWindowY(int y) {
        m_properties.setProperty("window.y",String.valueOf(y));
    }
    
    public void setWindowState(int state) {
        m_properties.setProperty("window.state",String.valueOf(state));
    }
    
    /**
     * Old indexed keys are removed first so that a shorter list leaves nothing stale behind. Going
     * from 5 entries to 2 removes keys 0 to 4, then rewrites 0 and 1. The main index is stored as
     * given, without a range check.
     */
    public void setLastOpenedPhysicalURIs(final String[] physicalURIs,final int mainOntologyIndex) {
        final int oldNumber=getInt("lastOpened.number",0);
        for (int i=0;i<oldNumber;i++) 
            m_properties.remove("lastOpened.physicalURI."+i);
        m_properties.setProperty("lastOpened.number",String.valueOf(physicalURIs.length));
        for (int i=0;i<physicalURIs.length;i++) 
            m_properties.setProperty("lastOpened.physicalURI."+i,physicalURIs[i]);
        m_properties.setProperty("lastOpened.mainIndex",String.valueOf(mainOntologyIndex));
    }
    
    public void setLastOpenedProxy(Proxy proxy) {
        if (proxy==null) {
            m_properties.remove("lastOpened.proxy.host");
            m_properties.remove("lastOpened.proxy.port");
        }
        else {
            // The cast requires the proxy's address to be an InetSocketAddress, and a null proxy
            // clears both keys instead.
            final InetSocketAddress addr=(InetSocketAddress)proxy.address(); 
            m_properties.setProperty("lastOpened.proxy.host",addr.getHostName());
            m_properties.setProperty("lastOpened.proxy.port",String.valueOf(addr.getPort()));
        }
    }
}

package org.semanticweb.kaon2.util;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.OntologyFileFormat;
import org.semanticweb.kaon2.api.OntologyResolver;

/**
 * An ontology resolver that automatically resolves new ontologies
 * to files in a local directory.
 * 
 */
public class DirectoryOntologyResolver implements OntologyResolver {
	/**
	 * Root directory for resolving ontologies
	 */
	
	protected final File m_rootDirectory;
	
	/**
	 * Map mapping ontology URIs to physical URIs of files.
	 */
	
	protected final Map<String,String> m_ontologyToFileURIs;
	
	/**
	 * The last time of last modification of the directory when it was scanned.
	 */
	
	protected long m_lastScanLastModified;
	
	/**
	 * Construct a new <code>DirectoryOntologyResolver</code>
	 * 
	 * @param rootDirectory Root directory used for resolving ontologies.
	 */
	
	public DirectoryOntologyResolver(File rootDirectory) {
		m_rootDirectory=rootDirectory;
		m_ontologyToFileURIs=new HashMap<String,String>();
		m_lastScanLastModified=m_rootDirectory.lastModified()-1;
	}
	
	public String resolveOntologyAccess(String ontologyURI,Map<String,Object> parameters,Map<String,Object> defaultParameters) {
		// Scan the directory if necessary
		
		ensureDirectoryScanned();
		
		// Clean up parameters
		
		parameters.clear();
		parameters.putAll(defaultParameters);
		
		// Find the physical URI for the ontology
		
		String physicalURI=m_ontologyToFileURIs.get(ontologyURI);
		
		// If the ontology was not found, resolve using the last part of URI
		
		if (physicalURI==null) {
			try {
				URI uri=new URI(ontologyURI);
				String path=uri.getPath();
				if (path==null)
					path="";
				if (path.endsWith("/"))
					path=path.substring(0,path.length()-1);
				
				int index=path.lastIndexOf('/');
				if (index!=-1)
					path=path.substring(index+1,path.length());
				if (path.length()==0)
					path="ontology";
				
				File file=new File(m_rootDirectory,path+".owl");
				
				index=0;
				while (file.exists())
					file=new File(m_rootDirectory,path+(index++)+".owl");
				
				physicalURI=file.toURI().toString();
			} catch (URISyntaxException e) {
			}
		}
		
		return (physicalURI);
	}
	
	/**
	 * Scan the directory to get mappings of URIs of the ontologies to URIs of the files
	 * containing the ontologies. 
	 */
	
	protected void ensureDirectoryScanned() {
		long lastModified=m_rootDirectory.lastModified();
		if (m_lastScanLastModified!=lastModified) {
			m_ontologyToFileURIs.clear();
			
			File[] files=m_rootDirectory.listFiles();
			if (files!=null) {
				for (File file : files) {
					if (!file.isDirectory()) {
						try {
							String ontologyURI=OntologyFileFormat.getOntologyURI(file);
							String fileURI=file.toURI().toString();
							m_ontologyToFileURIs.put(ontologyURI,fileURI);
						} catch (KAON2Exception e) {						
						}
					}
				}
			}
			m_lastScanLastModified=lastModified;
		}
	}

	public Set<String> getRegisteredOntologyURIs() {
		ensureDirectoryScanned();
		return (m_ontologyToFileURIs.keySet());
	}
}

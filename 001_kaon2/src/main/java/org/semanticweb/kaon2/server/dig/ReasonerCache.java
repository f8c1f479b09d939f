/*
 * Keeps idle reasoners in a singly linked list, newest first, so a later request for the same
 * ontology can reuse one. getReasoner takes a matching entry out of the list and putReasoner
 * pushes a reasoner back at the head; both first drop and dispose entries older than thirty
 * minutes. A listener, added once per ontology, disposes that ontology's cached reasoners when it
 * closes.
 */
package org.semanticweb.kaon2.server.dig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.OntologyListener;
import org.semanticweb.kaon2.api.reasoner.Reasoner;

/**
 * Implements a cache for <tt>Reasoner</tt> objects.
 *
 */
public class ReasonerCache {
	/**
	 * In milliseconds: 30*60*1000 = 1,800,000.
	 */
	protected static final int RASONER_CACHE_TIME=30*60*1000; // half an hour
	
	protected static class ReasonerInfo {
		public final Reasoner m_reasoner;
		public final long m_lastUsed;
		public ReasonerInfo m_next;
		
		public ReasonerInfo(Reasoner reasoner,ReasonerInfo next) {
			m_lastUsed=System.currentTimeMillis();
			m_reasoner=reasoner;
			m_next=next;
		}
		
		/**
		 * Age is counted from when the entry was made; Math.abs also expires an entry if the clock
		 * moves back by more than the limit.
		 */
		public boolean isExpired(long currentTime) {
			return Math.abs(currentTime-m_lastUsed)>RASONER_CACHE_TIME;
		}
	}
	
	protected final OntologyListener m_ontologyListener=new CacheOntologyListener();
	protected final Set<Ontology> m_ontologies=new HashSet<Ontology>();
	protected ReasonerInfo m_head;
	
	/**
	 * Matches by identity and unlinks the entry, so each cached reasoner goes to one caller. The
	 * newest one for the ontology is found first, and a miss creates a reasoner that is not cached
	 * until putReasoner.
	 */
	public synchronized Reasoner getReasoner(Ontology ontology) throws KAON2Exception {
		removeOldCacheEntries();
		ReasonerInfo current=m_head;
		ReasonerInfo previous=null;
		
		while (current!=null) {
			if (current.m_reasoner.getOntology()==ontology) {
				if (previous==null)
					m_head=current.m_next;
				else
					previous.m_next=current.m_next;
				
				return current.m_reasoner;
			}
			
			previous=current;
			current=current.m_next;
		}
		
		return ontology.createReasoner();
	}
	
	public synchronized void putReasoner(Reasoner reasoner) {
		removeOldCacheEntries();
		if (m_ontologies.add(reasoner.getOntology()))
			reasoner.getOntology().addOntologyListener(m_ontologyListener);
		m_head=new ReasonerInfo(reasoner,m_head);
	}
	
	protected void removeOldCacheEntries() {
		long currentTime=System.currentTimeMillis();
		ReasonerInfo current=m_head;
		ReasonerInfo previous=null;
		
		while (current!=null) {
			if (current.isExpired(currentTime)) {
				if (previous==null)
					m_head=current.m_next;
				else
					previous.m_next=current.m_next;
			
				current.m_reasoner.dispose();
			}
			else
				previous=current;
			
			current=current.m_next;
		}
	}
	
	protected synchronized void ontologyClosed(Ontology ontology) {
		ontology.removeOntologyListener(m_ontologyListener);
		m_ontologies.remove(ontology);
		
		ReasonerInfo current=m_head;
		ReasonerInfo previous=null;
		
		while (current!=null) {
			if (current.m_reasoner.getOntology()==ontology) {
				if (previous==null)
					m_head=current.m_next;
				else
					previous.m_next=current.m_next;
			
				current.m_reasoner.dispose();
			}
			else
				previous=current;
			
			current=current.m_next;
		}
		
		removeOldCacheEntries();
	}
	
	protected class CacheOntologyListener implements OntologyListener {
		public void ontologyUpdated(Ontology ontology,Ontology oldOntology,List<OntologyChangeEvent> events,Set<Entity> oldSignature,Set<Entity> newSignature) {}
		public void ontologyPropertyUpdated(Ontology ontology,Ontology oldOntology,OntologyChangeEvent.ChangeType changeType,String propertyName,String propertyValue) {}
    	public void ontologyChangedDrastically(Ontology ontology) {}
		/**
		 * Only closing is forwarded; the other events leave cached reasoners as they are.
		 */
		public void ontologyClosed(Ontology ontology) { ReasonerCache.this.ontologyClosed(ontology); }
	}
}

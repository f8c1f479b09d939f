package tech.pelnevan.jrdfox;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map from prefix names (such as <code>rdf:</code>, including the colon) to IRIs, used to expand prefixed names.
 */
public class Prefixes {

    protected final Map<String,String> m_prefixIRIsByPrefixName;

    public Prefixes() {
        m_prefixIRIsByPrefixName=new LinkedHashMap<>();
    }

    /**
     * Declares a prefix name such as <code>ex:</code> (or <code>:</code>) to stand for the given IRI.
     */
    public DeclareResult declarePrefix(String prefixName,String prefixIRI) {
        if (!isValidPrefixName(prefixName))
            return DeclareResult.INVALID_PREFIX_NAME;
        String previousIRI=m_prefixIRIsByPrefixName.put(prefixName,prefixIRI);
        if (previousIRI==null)
            return DeclareResult.PREFIX_DECLARED;
        else if (previousIRI.equals(prefixIRI))
            return DeclareResult.NO_CHANGE;
        else
            return DeclareResult.REPLACED_EXISTING;
    }

    /**
     * Expands a prefixed name such as <code>ex:a</code>; returns <code>null</code> if its prefix is not declared.
     */
    public String expandPrefixedName(String prefixedName) {
        int colonIndex=prefixedName.indexOf(':');
        if (colonIndex<0)
            return null;
        String prefixIRI=m_prefixIRIsByPrefixName.get(prefixedName.substring(0,colonIndex+1));
        if (prefixIRI==null)
            return null;
        return prefixIRI+prefixedName.substring(colonIndex+1);
    }

    /**
     * Checks the SPARQL form PN_PREFIX? ':' of a prefix name.
     */
    public static boolean isValidPrefixName(String prefixName) {
        int length=prefixName.length();
        if (length==0 || prefixName.charAt(length-1)!=':')
            return false;
        if (length==1)
            return true;
        if (!Character.isLetter(prefixName.charAt(0)) || prefixName.charAt(length-2)=='.')
            return false;
        for (int index=1;index<length-1;index++) {
            char c=prefixName.charAt(index);
            if (!Character.isLetterOrDigit(c) && c!='_' && c!='-' && c!='.')
                return false;
        }
        return true;
    }

    public static enum DeclareResult {
        INVALID_PREFIX_NAME,
        PREFIX_DECLARED,
        NO_CHANGE,
        REPLACED_EXISTING
        ;
    }

}

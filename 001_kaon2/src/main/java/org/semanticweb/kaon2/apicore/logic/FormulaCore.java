/*
 * Base class for the formula types: it holds the optional axiom ID, gives them a toString that
 * uses Namespaces.INSTANCE, and parses the bracketed text form. Parsing is recursive descent over
 * a StreamTokenizer. Each call to create(StreamTokenizer,...) reads one "[...]" formula and, based
 * on the token after '[', dispatches to the matching class's create. Those methods call back here
 * for nested formulas.
 */
package org.semanticweb.kaon2.apicore.logic;

import java.io.Reader;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.io.StringReader;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.apicore.Internable;
import org.semanticweb.kaon2.apicore.flogic.FMoleculeCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;

public abstract class FormulaCore extends Internable implements Formula,Serializable {

    /**
     * May be null. Every parser shown passes null, and the subclasses include this ID in their
     * interning hash and equality.
     */
    protected final Object m_axiomID;

    public FormulaCore(Object axiomID) {
        m_axiomID=axiomID;
    }

    public Object getAxiomID() {
        return m_axiomID;
    }

    public String toString() {
		StringBuffer buffer=new StringBuffer();
		toString(buffer,Namespaces.INSTANCE);
		return buffer.toString();
	}

    public static Formula create(String formulaString,Namespaces namespaces) throws KAON2Exception {
        return create(new StringReader(formulaString),namespaces);
    }
    
    /**
     * Reads the first token, parses one formula and then requires the input to end. For example,
     * "[conjunction] x" is rejected with the excess-characters exception.
     */
    public static Formula create(Reader reader,Namespaces namespaces) throws KAON2Exception {
        StreamTokenizer tokenizer=DescriptionCore.createStreamTokenizer(reader);
        DescriptionCore.nextToken(tokenizer);
        Formula formula=create(tokenizer,namespaces);
        if (tokenizer.ttype!=StreamTokenizer.TT_EOF)
            throw new KAON2Exception("Excess charactes at the end of formula.");
        return formula;
    }
    
    /**
     * Requires the current token to be the formula's opening '['. If the next token is '[' or '-',
     * parsing goes to LiteralCore. Otherwise the word is matched against the keywords ignoring
     * case, and both "rule" and "disrule" go to RuleCore.
     */
    public static Formula create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
        DescriptionCore.checkTokenType(tokenizer,'[');
        DescriptionCore.nextToken(tokenizer);
        Formula formula;

        if (tokenizer.ttype=='[' || tokenizer.ttype=='-')
            formula=LiteralCore.create(tokenizer,namespaces);
        else if ("rule".equalsIgnoreCase(tokenizer.sval) ||
                "disrule".equalsIgnoreCase(tokenizer.sval))
            formula=RuleCore.create(tokenizer,namespaces);
        else if ("conjunction".equalsIgnoreCase(tokenizer.sval))
            formula=ConjunctionCore.create(tokenizer,namespaces);
        else if ("disjunction".equalsIgnoreCase(tokenizer.sval))
            formula=DisjunctionCore.create(tokenizer,namespaces);
        else if ("negation".equalsIgnoreCase(tokenizer.sval))
            formula=NegationCore.create(tokenizer,namespaces);
        else if ("forall".equalsIgnoreCase(tokenizer.sval))
            formula=ForallCore.create(tokenizer,namespaces);
        else if ("exists".equalsIgnoreCase(tokenizer.sval))
            formula=ExistsCore.create(tokenizer,namespaces);
        else if ("implication".equalsIgnoreCase(tokenizer.sval))
            formula=ImplicationCore.create(tokenizer,namespaces);
        else if ("equivalence".equalsIgnoreCase(tokenizer.sval))
            formula=EquivalenceCore.create(tokenizer,namespaces);
        else if ("f-molecule".equalsIgnoreCase(tokenizer.sval))
            formula=FMoleculeCore.create(tokenizer,namespaces);
        else
            throw new KAON2Exception("Unknown formula '"+tokenizer.sval+"'.");

        // Each sub-parser must stop on the formula's closing ']'. This checks it and skips it, so
        // the caller sees the token that follows the formula.
        DescriptionCore.checkTokenType(tokenizer,']');
        DescriptionCore.nextToken(tokenizer);
        return formula;
    }
}

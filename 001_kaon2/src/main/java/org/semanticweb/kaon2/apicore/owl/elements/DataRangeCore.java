package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.Reader;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyRange;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.apicore.Internable;

/**
 * <p>
 * A {@link org.semanticweb.kaon2.api.owl.elements.DataRange} represents the range of values, which are accessible as the values of a concrete domain through a data property. Data ranges are either
 * {@link org.semanticweb.kaon2.api.owl.elements.Datatype}s or complex data ranges such as a negation (<code>[not ...]</code>) or an enumeration (<code>[oneOf ...]</code>).
 * </p>
 * 
 * <p>
 * A data range can be used as the range of a data property in an existential restriction, i.e., if <i>dataRange</i> is a data range and <i>dataProperty</i> a data property then:
 * </p>
 * 
 * <pre>
 *    [dataSome dataProperty dataRange]
 * </pre>
 */
public abstract class DataRangeCore extends Internable implements DataRange, Serializable {

    private static final long serialVersionUID = 6040891428299805334L;

    // --------------------------------------------------
    // Implementing Description
    // --------------------------------------------------

    public String toString() {
        StringBuffer stringbuffer = new StringBuffer();
        // Prints with the default namespace mapping; use the two-argument form to print with other
        // prefixes.
        toString(stringbuffer, Namespaces.INSTANCE);
        return (stringbuffer.toString());
    }

    // --------------------------------------------------------
    // Knowledge base access
    // --------------------------------------------------------

    public Set<DataProperty> getDataPropertiesTo(Ontology ontology) throws KAON2Exception {
        Set<DataProperty> result = new LinkedHashSet<DataProperty>();
        // Only axioms whose range equals this data range match, so a property whose range merely
        // contains it is not found.
        for (DataPropertyRange axiom : ((ontology.createAxiomRequest(DataPropertyRange.class)).addCondition("range", this).getAll()))
            result.add(axiom.getDataProperty());
        return (result);
    }

    // --------------------------------------------------------
    // Creational method
    // --------------------------------------------------------

    /**
     * Create a general data range with the specified arity from its string representation.
     * 
     * @param string
     *            The string representation of this data range.
     * @param arity
     *            The arity of the data range to be created.
     * @param namespaces
     *            The current mapping between prefixes and namespaces which shorten UIs; cannot be <code>null</code>.
     * @return The data range expressed by the supplied string.
     */
    public static DataRange create(String string, int arity, Namespaces namespaces) throws KAON2Exception {
        // The string must hold exactly one data range; trailing text is rejected by the reader
        // variant.
        return (create(new StringReader(string), arity, namespaces));
    }

    /**
     * Create a general data range with the specified arity from the specified reader.
     * 
     * @param reader
     *            The input reader from which a data range is to be read.
     * @param arity
     *            The arity of the data range to be created.
     * @param namespaces
     *            The current mapping between prefixes and namespaces which shorten UIs; cannot be <code>null</code>.
     * @return The data range read from the reader.
     */
    public static DataRange create(Reader reader, int arity, Namespaces namespaces) throws KAON2Exception {
        // The tokenizer-based parser expects its current token to already be the first token of
        // the range, so it is primed here first.
        StreamTokenizer tokenizer = DescriptionCore.createStreamTokenizer(reader);
        // Get first token.
        DescriptionCore.nextToken(tokenizer);
        // Create data range.
        DataRange result = create(tokenizer, arity, namespaces);
        // After parsing, the tokenizer sits on the token following the range; anything other than
        // end of input is excess text. Empty input fails earlier with "Unexpected token <EOF>".
        if (tokenizer.ttype != StreamTokenizer.TT_EOF)
            throw new KAON2Exception("Excess charactes at the end of data range.");
        return (result);
    }

    /**
     * Create a data range from a description read from the specified stream tokenizer. This method skips the read data range so that that the next
     * token in the tokenizer is the one following the data range.
     * 
     * @param tokenizer
     *            The stream tokenizer from which this description is to be read.
     * @param arity
     *            The arity of the data range to be created.
     * @param namespaces
     *            The current mapping between prefixes and namespaces which shorten UIs; cannot be <code>null</code>.
     */
    public static DataRange create(StreamTokenizer tokenizer, int arity, Namespaces namespaces) throws KAON2Exception {
        // Grammar: either "[keyword ...]" for a complex range or a bare word naming a datatype.
        if (tokenizer.ttype == '[') {
            DescriptionCore.nextToken(tokenizer);
            // Keyword of the complex data range.
            DescriptionCore.checkTokenType(tokenizer, StreamTokenizer.TT_WORD);
            DataRangeCore result;
            // Keywords are matched case-insensitively, so "NOT" and "OneOf" are accepted too.
            if ("not".equalsIgnoreCase(tokenizer.sval))
                result = DataNotCore.create(tokenizer, arity, namespaces);
            else if ("oneOf".equalsIgnoreCase(tokenizer.sval))
                result = DataOneOfCore.create(tokenizer, arity, namespaces);
            else
                throw new KAON2Exception("Unknown data range '" + tokenizer.sval + "'.");
            // The sub-parser must leave the tokenizer on the closing bracket; it is checked here
            // and then consumed.
            DescriptionCore.checkTokenType(tokenizer, ']');
            DescriptionCore.nextToken(tokenizer);
            return (result);
        } else if (tokenizer.ttype == StreamTokenizer.TT_WORD)
            return (DatatypeCore.create(tokenizer, arity, namespaces));
        else {
            String error;
            // Builds a readable form of the offending token for the error message.
            switch (tokenizer.ttype) {
            case StreamTokenizer.TT_NUMBER:
                // nval is a double, so an input of 5 is reported as "Unexpected token 5.0."
                error = String.valueOf(tokenizer.nval);
                break;
            case StreamTokenizer.TT_EOF:
                error = "<EOF>";
                break;
            default:
                // Any other single-character token is shown quoted, for example ')' for a stray
                // closing parenthesis.
                error = "'" + String.valueOf((char) tokenizer.ttype) + "'";
            }
            throw new KAON2Exception("Unexpected token " + error + ".");
        }
    }
}

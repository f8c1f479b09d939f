/*
 * Provides the shared behaviour of class descriptions: it answers ontology queries and parses a
 * bracketed text syntax into descriptions. Each query method builds an axiom request conditioned
 * on this description and collects one side of every matching axiom into an insertion-ordered set.
 * Parsing runs from create(String) through create(Reader) to the recursive
 * create(StreamTokenizer), which dispatches on a keyword to the matching subclass parser. Every
 * parse step expects the tokenizer to already hold its first token and leaves it on the first
 * token it did not consume; the helper methods give the subclass parsers the same token checks and
 * error messages.
 */
package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.owl.axioms.ClassMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.DisjointClasses;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentClasses;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.SubClassOf;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.Internable;

/**
 * A base class for description core implementations.
 */
public abstract class DescriptionCore extends Internable implements Description, Serializable {

    private static final long serialVersionUID = -1688596116213029076L;

    /**
     * Arity is fixed at 1 here unless a subclass overrides it.
     */
    public int getArity() {
        return 1;
    }

    /**
     * Delegates to the two-argument toString with the shared Namespaces.INSTANCE, so any prefix
     * abbreviation follows whatever that shared instance holds.
     */
    public String toString() {
        StringBuffer buffer=new StringBuffer();
        toString(buffer,Namespaces.INSTANCE);
        return buffer.toString();
    }

    /**
     * Collects the super side of each SubClassOf axiom whose sub side is this description; the
     * LinkedHashSet keeps axiom order and drops repeats, and the result is empty when no axiom
     * matches.
     */
    public Set<Description> getSuperDescriptions(Ontology ontology) throws KAON2Exception{
        Set<Description> result=new LinkedHashSet<Description>();
        for (SubClassOf axiom : ontology.createAxiomRequest(SubClassOf.class).addCondition("subDescription",this).getAll())
            result.add(axiom.getSuperDescription());
        return result;
    }

    /**
     * Mirror of getSuperDescriptions: matches on the super side and collects the sub sides.
     */
    public Set<Description> getSubDescriptions(Ontology ontology) throws KAON2Exception{
        Set<Description> result=new LinkedHashSet<Description>();
        for (SubClassOf axiom : ontology.createAxiomRequest(SubClassOf.class).addCondition("superDescription",this).getAll())
            result.add(axiom.getSubDescription());
        return result;
    }

    /**
     * Each matching axiom lists this description among others, so all members are added and this
     * is removed once after the loop; for A with axioms {A,B,C} and {A,D} the result is {B,C,D}.
     */
    public Set<Description> getEquivalentDescriptions(Ontology ontology) throws KAON2Exception{
        Set<Description> result=new LinkedHashSet<Description>();
        for (EquivalentClasses axiom : ontology.createAxiomRequest(EquivalentClasses.class).addCondition("descriptions",this).getAll())
            result.addAll(axiom.getDescriptions());
        result.remove(this);
        return result;
    }

    /**
     * Same gathering as getEquivalentDescriptions, over DisjointClasses axioms.
     */
    public Set<Description> getDisjointDescriptions(Ontology ontology) throws KAON2Exception{
        Set<Description> result=new LinkedHashSet<Description>();
        for (DisjointClasses axiom : ontology.createAxiomRequest(DisjointClasses.class).addCondition("descriptions",this).getAll())
            result.addAll(axiom.getDescriptions());
        result.remove(this);
        return result;
    }

    /**
     * Collects the individual of each ClassMember axiom whose description is this one.
     */
    public Set<Individual> getMemberIndividuals(Ontology ontology) throws KAON2Exception{
        Set<Individual> result=new LinkedHashSet<Individual>();
        for (ClassMember axiom : ontology.createAxiomRequest(ClassMember.class).addCondition("description",this).getAll())
            result.add(axiom.getIndividual());
        return result;
    }

    /**
     * Properties whose ObjectPropertyDomain axiom names this description as the domain.
     */
    public Set<ObjectProperty> getObjectPropertiesFrom(Ontology ontology) throws KAON2Exception{
        Set<ObjectProperty> result=new LinkedHashSet<ObjectProperty>();
        for (ObjectPropertyDomain axiom : ontology.createAxiomRequest(ObjectPropertyDomain.class).addCondition("domain",this).getAll())
            result.add(axiom.getObjectProperty());
        return result;
    }

    /**
     * Properties whose ObjectPropertyRange axiom names this description as the range.
     */
    public Set<ObjectProperty> getObjectPropertiesTo(Ontology ontology) throws KAON2Exception{
        Set<ObjectProperty> result=new LinkedHashSet<ObjectProperty>();
        for (ObjectPropertyRange axiom : ontology.createAxiomRequest(ObjectPropertyRange.class).addCondition("range",this).getAll())
            result.add(axiom.getObjectProperty());
        return result;
    }

    /**
     * Properties whose DataPropertyDomain axiom names this description as the domain.
     */
    public Set<DataProperty> getDataPropertiesFrom(Ontology ontology) throws KAON2Exception{
        Set<DataProperty> result=new LinkedHashSet<DataProperty>();
        for (DataPropertyDomain axiom : ontology.createAxiomRequest(DataPropertyDomain.class).addCondition("domain",this).getAll())
            result.add(axiom.getDataProperty());
        return result;
    }

    /**
     * Convenience entry point that wraps the text in a StringReader.
     */
    public static Description create(String input,Namespaces namespaces) throws KAON2Exception {
        return create(new StringReader(input),namespaces);
    }

    /**
     * Reads the first token before parsing, because create(StreamTokenizer) inspects ttype without
     * advancing; afterwards input such as "A B" fails the end-of-input check instead of silently
     * dropping "B".
     */
    public static Description create(Reader reader,Namespaces namespaces) throws KAON2Exception {
        StreamTokenizer tokenizer=createStreamTokenizer(reader);
        nextToken(tokenizer);

        Description result=create(tokenizer,namespaces);

        if (tokenizer.ttype!=StreamTokenizer.TT_EOF)
            throw new KAON2Exception("Excess charactes at the end of description.");

        return result;
    }

    /**
     * Recursive descent step: a bare word is a class name, while '[' opens a compound form chosen
     * by a case-insensitive keyword. The subclass parser is entered with the keyword still current
     * and must leave the tokenizer on the closing ']'.
     */
    public static Description create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
        if (tokenizer.ttype=='[') {
            nextToken(tokenizer);
            checkTokenType(tokenizer,StreamTokenizer.TT_WORD);

            DescriptionCore result;
            // The cardinality keywords share one parser each; since the keyword is still the
            // current token, that parser can tell the variants apart.
            if ("dataAll".equalsIgnoreCase(tokenizer.sval))
                result=DataAllCore.create(tokenizer,namespaces);
            else if ("dataSome".equalsIgnoreCase(tokenizer.sval))
                result=DataSomeCore.create(tokenizer,namespaces);
            else if ("dataHasValue".equalsIgnoreCase(tokenizer.sval))
                result=DataHasValueCore.create(tokenizer,namespaces);
            else if ("dataAtLeast".equalsIgnoreCase(tokenizer.sval) || "dataAtMost".equalsIgnoreCase(tokenizer.sval) ||
                    "dataExactly".equalsIgnoreCase(tokenizer.sval) || "dataBetween".equalsIgnoreCase(tokenizer.sval))
                result=DataCardinalityCore.create(tokenizer,namespaces);
            else if ("not".equalsIgnoreCase(tokenizer.sval))
                result=ObjectNotCore.create(tokenizer,namespaces);
            else if ("and".equalsIgnoreCase(tokenizer.sval))
                result=ObjectAndCore.create(tokenizer,namespaces);
            else if ("or".equalsIgnoreCase(tokenizer.sval))
                result=ObjectOrCore.create(tokenizer,namespaces);
            else if ("all".equalsIgnoreCase(tokenizer.sval))
                result=ObjectAllCore.create(tokenizer,namespaces);
            else if ("some".equalsIgnoreCase(tokenizer.sval))
                result=ObjectSomeCore.create(tokenizer,namespaces);
            else if ("atLeast".equalsIgnoreCase(tokenizer.sval) || "atMost".equalsIgnoreCase(tokenizer.sval) ||
                    "exactly".equalsIgnoreCase(tokenizer.sval) || "between".equalsIgnoreCase(tokenizer.sval))
                result=ObjectCardinalityCore.create(tokenizer,namespaces);
            else if ("hasValue".equalsIgnoreCase(tokenizer.sval))
                result=ObjectHasValueCore.create(tokenizer,namespaces);
            else if ("oneOf".equalsIgnoreCase(tokenizer.sval))
                result=ObjectOneOfCore.create(tokenizer,namespaces);
            else
                throw new KAON2Exception("Unknown description '"+tokenizer.sval+"'.");

            // Requires the closing bracket and consumes it, so the caller sees the token after the
            // whole form.
            checkTokenType(tokenizer,']');
            nextToken(tokenizer);
            return (result);
        }
        else if (tokenizer.ttype==StreamTokenizer.TT_WORD)
            return OWLClassCore.create(tokenizer,namespaces);
        else {
            // Builds the error text for anything that cannot start a description: a number, end of
            // input, or a single character such as ']' or the quote character of a quoted string.
            String p;
            switch (tokenizer.ttype) {
            case StreamTokenizer.TT_NUMBER:
                p=String.valueOf(tokenizer.nval);
                break;
            case StreamTokenizer.TT_EOF:
                p="<EOF>";
                break;
            default:
                p="'"+String.valueOf((char)tokenizer.ttype)+"'";
                break;
            }
            throw new KAON2Exception("Unexpected token "+p+".");
        }
    }

    /**
     * Fails without advancing when the current token is not of the given type; expecting ']' but
     * finding word x gives "] expected but 'x' found."
     */
    public static void checkTokenType(StreamTokenizer tokenizer,int type) throws KAON2Exception {
        if (tokenizer.ttype!=type) {
            String p;
            switch (tokenizer.ttype) {
            case StreamTokenizer.TT_EOF:
                p="<EOF>";
                break;
            case StreamTokenizer.TT_NUMBER:
                p=String.valueOf(tokenizer.nval);
                break;
            case StreamTokenizer.TT_WORD:
                p="'"+tokenizer.sval+"'";
                break;
            default:
                p="'"+String.valueOf((char)tokenizer.ttype)+"'";
                break;
            }

            String e;
            switch (type) {
            case StreamTokenizer.TT_EOF:
                e="<EOF>";
                break;
            case StreamTokenizer.TT_NUMBER:
                e="Number";
                break;
            case StreamTokenizer.TT_WORD:
                e="Word";
                break;
            default:
                e=String.valueOf((char)type);
                break;
            }

            throw new KAON2Exception(e+" expected but "+p+" found.");
        }
    }

    /**
     * Wraps the tokenizer's IOException in a KAON2Exception that keeps it as the cause, so parsers
     * only declare KAON2Exception.
     */
    public static void nextToken(StreamTokenizer tokenizer) throws KAON2Exception {
        try {
            tokenizer.nextToken();
        }
        catch (IOException e) {
            throw new KAON2Exception("Error reading input stream.",e);
        }
    }

    /**
     * resetSyntax makes every character ordinary, so only the settings below apply: space and tab
     * separate tokens, '"' delimits quoted strings, and '[' and ']' stay single-character tokens.
     * Because word characters include ':', '/', '#', '?' and '&', a whole URI or prefixed name
     * reads as one word. parseNumbers is set before the word characters, and a token that starts
     * with a digit is read as a number rather than a word.
     */
    public static StreamTokenizer createStreamTokenizer(Reader reader) {
        StreamTokenizer tokenizer=new StreamTokenizer(reader);

        tokenizer.resetSyntax();

        tokenizer.quoteChar('\"');

        tokenizer.whitespaceChars(' ',' ');
        tokenizer.whitespaceChars('\t','\t');
        tokenizer.eolIsSignificant(false);
        tokenizer.parseNumbers();

        tokenizer.wordChars('A','Z');
        tokenizer.wordChars('a','z');
        tokenizer.wordChars('0','9');
        tokenizer.wordChars('_','_');
        tokenizer.wordChars('-','-');
        tokenizer.wordChars('!','!');
        tokenizer.wordChars('.','.');
        tokenizer.wordChars('~','~');
        tokenizer.wordChars('\'','\'');
        tokenizer.wordChars('(','(');
        tokenizer.wordChars(')',')');
        tokenizer.wordChars('*','*');
        tokenizer.wordChars(',',',');
        tokenizer.wordChars(';',';');
        tokenizer.wordChars(':',':');
        tokenizer.wordChars('$','$');
        tokenizer.wordChars('&','&');
        tokenizer.wordChars('+','+');
        tokenizer.wordChars('=','=');
        tokenizer.wordChars('?','?');
        tokenizer.wordChars('/','/');
        tokenizer.wordChars('@','@');
        tokenizer.wordChars('%','%');
        tokenizer.wordChars('<','<');
        tokenizer.wordChars('>','>');
        tokenizer.wordChars('#','#');
        tokenizer.wordChars('^','^');

        return tokenizer;
    }
}

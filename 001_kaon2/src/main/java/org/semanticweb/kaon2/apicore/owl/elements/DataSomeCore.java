package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.api.owl.elements.DataSome;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.apicore.Internable;
import org.semanticweb.kaon2.util.collections.ImmutableArrayList;

/**
 * <p>
 * Represents an existential datatype restriction.
 * </p>
 */
public class DataSomeCore extends DescriptionCore implements DataSome {

    private static final long serialVersionUID = -1730289421471739476L;

    /**
     * The filler of this property; cannot be <code>null</code>.
     */
    protected final DataRange m_dataRange;

    /**
     * The data properties  of this restriction; cannot be <code>null</code> and must be 
     * nonempty and arity consistent with the arity of <code>m_dataRange</code>.
     */
    protected final List<DataProperty> m_dataProperties;

    /**
     * Creates an existential datatype restriction; cannot be instantiated from outside KAON2, cf.
     * {@link #create(DataRange, List)}.
     * 
     * @param dataRange
     *            The filler of this data restriction; cannot be <code>null</code>.
     * @param dataProperties 
     *            The data properties of this description; cannot be <code>null</code> and arity has to be consistent.
     */
    protected DataSomeCore(DataRange dataRange, List<DataProperty> dataProperties) {
        m_dataRange = dataRange;
        m_dataProperties = dataProperties;
    }

    /**
     * Returns data range  of this datatype restriction; will not return <code>null</code>.
     * 
     * @return This property's data range.
     */
    public DataRange getDataRange() {
        return (m_dataRange);
    }

    /**
     * Returns the data properties  of this datatype restriction; will not return <code>null</code>.
     * 
     * @return This property's data type properties .
     */
    public List<DataProperty> getDataProperties() {
        return (m_dataProperties);
    }

    // --------------------------------------------------
    // Implementing Description
    // --------------------------------------------------

    public Object accept(KAON2Visitor visitor) {
        return (visitor.visit(this));
    }

    public boolean isInNNF() {
        return (m_dataRange.isInNNF());
    }

    public Description getNNF() {
        if (isInNNF())
            return (this);
        return (create(m_dataRange.getNNF(), m_dataProperties));
    }

    public Description getComplementNNF() {
        return (DataAllCore.create(m_dataRange.getComplementNNF(), m_dataProperties));
    }

    public Description getSimplified() {
        return (create(m_dataRange.getSimplified(), m_dataProperties));
    }

    public void toString(StringBuffer buffer, Namespaces namespaces) {
        buffer.append("[dataSome");
        for (DataProperty dataProperty : m_dataProperties) {
          buffer.append(' ');
          dataProperty.toString(buffer, namespaces);
        }
        buffer.append(' ');
        m_dataRange.toString(buffer, namespaces);
        buffer.append(']');
    }

    // --------------------------------------------------------
    // Declaring and implementing methods in Internable
    // --------------------------------------------------------

    /**
     * The factory, which interns existential restrictions on datatype properties.
     */
    protected static final InternableFactory<DataSomeCore> s_objectFactory = new InternableFactory<DataSomeCore>();

    protected int interningHashCode() {
        return (m_dataProperties.hashCode() * 7 + m_dataRange.hashCode());
    }

    protected boolean interningEquals(Internable object) {
        DataSomeCore descr = (DataSomeCore) object;
        return (m_dataRange == descr.m_dataRange && m_dataProperties.equals(descr.m_dataProperties));
    }

    protected Object readResolve() {
        return (s_objectFactory.intern(this));
    }

    // --------------------------------------------------------
    // Creational method
    // --------------------------------------------------------

    /**
     * Create an existential restriction on datatype properties with the specified data range.
     * 
     * @param dataRange
     *            The range of the restriction; cannot be <code>null</code>.
     * @param dataProperties
     *            The domain of the restriction; cannot be <code>null</code> or contain <code>null</code>, nonempty and arity consistent
     *            with <code>dataRange</code>.
     * @return The new description.
     */
    public static DataSomeCore create(DataRange dataRange, List<DataProperty> dataProperties) {
        return (s_objectFactory.intern(new DataSomeCore(dataRange,  ImmutableArrayList.getImmutableList(dataProperties))));
    }

    /**
     * Create an existential restriction on datatype properties with the specified data range.
     * 
     * @param dataRange
     *            The range of the restriction; cannot be <code>null</code>.
     * @param dataProperties
     *            The domain of the restriction; cannot be <code>null</code> or contain <code>null</code>, nonempty and arity consistent
     *            with <code>dataRange</code>.
     * @return The new description.
     */
    public static DataSomeCore create(DataRange dataRange, DataProperty... dataProperties) {
        return (s_objectFactory.intern(new DataSomeCore(dataRange,  ImmutableArrayList.getImmutableList(dataProperties))));
    }

    /**
     * Creates an existential datatype restriction from the description read from the specified stream tokenizer.
     * 
     * @param tokenizer
     *            The stream tokenizer from which this description is to be read.
     * @param namespaces
     *            The current mapping between prefixes and namespaces which shorten UIs; cannot be <code>null</code>.
     */
    public static DataSomeCore create(StreamTokenizer tokenizer, Namespaces namespaces)
            throws KAON2Exception {
        // Get property URI.
        // [dataSome p  Datatype]  or  [dataSome Datatype]
        DescriptionCore.nextToken(tokenizer);
        List<String> uris = new ArrayList<String>();
        // Parse properties.
        while (tokenizer.ttype == StreamTokenizer.TT_WORD) {
          uris.add(namespaces.expandString(tokenizer.sval));
          DescriptionCore.nextToken(tokenizer);
        }
        DataRange dataRange;
        
        if (tokenizer.ttype == ']') {
          // The last item was actually a datatype
          if (uris.size() == 0)
            throw new KAON2Exception("Data range expected.");
          String uri = uris.remove(uris.size() - 1);
          dataRange = DatatypeCore.create(uri, uris.size());
        } else {
          // A complex data range follows the properties
          dataRange = DataRangeCore.create(tokenizer, uris.size(), namespaces);
        }
        
        DataProperty[] properties = new DataProperty[uris.size()];
        for (int i = 0; i < uris.size(); i++)
          properties[i] = DataPropertyCore.create(uris.get(i));
        
        DataSomeCore result = create(dataRange, properties);
        return (result);
    }
}

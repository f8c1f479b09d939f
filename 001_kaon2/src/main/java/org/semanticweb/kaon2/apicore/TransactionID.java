package org.semanticweb.kaon2.apicore;

import java.io.Serializable;
import java.util.Random;

/**
 * The transaction identifier. There can be arbitrary number of read nature transactions and exactly one write nature transaction working at one time.
 */
public final class TransactionID implements Serializable {
    private static final long serialVersionUID=691206254298824667L;

    /**
     * A random generator for this VM.
     */
    protected static final Random s_random=new Random();

    /**
     * Mask for the lower 62 bits (0x3FFFFFFFFFFFFFFF).
     */
    protected static final long MASK=0x3FFFFFFFFFFFFFFFL;

    /**
     * Mask for the front-most 1 bit (0x8000000000000000).
     */
    protected static final long READ_ONLY_MASK=0x8000000000000000L;

    /**
     * Mask for the second bit (0x4000000000000000) -- User MUST have write access from all ontologies.
     */
    protected static final long EXTEND_TO_IMPORTED_MASK=0x4000000000000000L;

    /**
     * The transaction ID as a 64-bit long. Contains a read nature flag in the first bit, an extend-to-imported flag in the second bit, and the remaining 62 bits contain a random value.
     */
    protected final long m_transactionID;

    public TransactionID(final boolean isReadOnly, boolean extendToAllImportedOntologies) {
        long transactionID=s_random.nextLong()&MASK;
        if (isReadOnly) transactionID=transactionID|READ_ONLY_MASK;
        if (extendToAllImportedOntologies) transactionID=transactionID|EXTEND_TO_IMPORTED_MASK;
        m_transactionID=transactionID;
    }

    /**
     * Returns whether this is a read only transaction.
     * @return whether this is a read only transaction.
     */
    public boolean isReadOnly() {
        return (READ_ONLY_MASK&m_transactionID)!=0L;
    }

    /**
     * Returns whether this transaction is extended to imported ontolgies. When true, this means that user must have write access to transactions from all the
     * inclusion dependencies. When false, user needs not have write access (at least at that time) for imported ontologies -- which in turn implies forgoing
     * the "repeatability" property of the transaction.
     * @return whether this transaction is extended to imported ontolgies.
     */
    public boolean isExtendedToAllImportedOntologies() {
        return (EXTEND_TO_IMPORTED_MASK&m_transactionID)!=0L;
    }

    public boolean equals(Object object) {
        // trivial check
        if (this==object) return true;
        // check the class
        if (!(object instanceof TransactionID)) return false;
        // compare deeply
        return m_transactionID==((TransactionID)object).m_transactionID;
    }

    public int hashCode() {
        return (int)m_transactionID;
    }
}

package org.semanticweb.kaon2.apicore;

import java.util.ArrayList;
import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;

/**
 * Central component for transaction locking.
 */
public final class TransactionManager {
    /**
     * The constant for converting miliseconds to nanoseconds.
     */
    protected static final long MILI2NANOSECONDS = 1000000L;

    /**
     * The currently running read-only transactions.
     */
    protected final List<TransactionID> m_readableTransactions = new ArrayList<TransactionID>();
    /**
     * The currently running writable transaction.
     */
    protected TransactionID m_writableTransaction = null;

    /**
     * Try to get hold of the requested lock.
     * 
     * @param transactionID the transaction that requests a lock
     * @param timeout the timeout in miliseconds that can be spent on waiting for a lock. The value -1 means infinite timeout.
     * @throws KAON2Exception when the lock cannot be obtained within the specified timeout period
     */
    public synchronized void startTransaction(TransactionID transactionID, long timeout) throws KAON2Exception {
        if (timeout == -1) { // if the timeout is -1, continue with an infinite waiting
            if (transactionID.isReadOnly() == false) { // a writable transaction
                while ((m_readableTransactions.isEmpty() == false) || (m_writableTransaction != null)) 
                    try { wait(); } catch (InterruptedException e) {}; // do not accept spurious wake-us-ups
                m_writableTransaction = transactionID; // getting the lock
            } else { // a read  only transaction
                while (m_writableTransaction != null) 
                    try { wait(); } catch (InterruptedException e) {}; // do not accept spurious wake-us-ups
                m_readableTransactions.add(transactionID); // getting the lock
            }
        } else { // a timeout is set
            long timestamp = System.nanoTime();
            
            if (transactionID.isReadOnly() == false) { // a writable transaction
                while ((m_readableTransactions.isEmpty() == false) || (m_writableTransaction != null)) 
                    waitWithTimeout(timestamp,timeout); // do not accept spurious wake-us-ups
                m_writableTransaction = transactionID; // getting the lock
            } else { // a read  only transaction
                while (m_writableTransaction != null) 
                    waitWithTimeout(timestamp,timeout); // do not accept spurious wake-us-ups
                m_readableTransactions.add(transactionID); // getting the lock
            }
        }
    }

    /**
     * Spend a bit of time by waiting within a transaction.
     * 
     * @param timestamp the time when the lock obtail was started
     * @param timeout the timeout in miliseconds that can be spent on waiting for a lock
     * @throws KAON2Exception when the lock cannot be obtained within the specified timeout period
     */
    protected void waitWithTimeout(long timestamp, long timeout) throws KAON2Exception {
        long now = System.nanoTime();
        
        long time = timeout - (now - timestamp) / MILI2NANOSECONDS;
        if (time <= 0) throw new KAON2Exception("Timeout in waiting for a lock.");
        try { wait(time); } catch (InterruptedException e) {}; // do not accept spurious wake-us-ups 

        if ((System.nanoTime() - timestamp) / MILI2NANOSECONDS > timeout) throw new KAON2Exception("Timeout in waiting for a lock.");
    }

    /**
     * Releases the lock held by the given transaction.
     * 
     * @param transactionID the transaction that has finished its work
     */
    public synchronized void endTransaction(TransactionID transactionID) {
        if (transactionID.equals(m_writableTransaction)) {
            m_writableTransaction = null;
            notifyAll();
        } else if (m_readableTransactions.remove(transactionID)) {
            notifyAll();
        }        
    }
}

/*
 * Bounded pool of Session objects that share one connection string and set of credentials.
 * getSession blocks while every session is in use and the maximum is reached; otherwise it reuses
 * an idle session or opens a new connection. releaseSession moves a session back to idle and wakes
 * waiting callers. The methods synchronize on the pool, which is also the monitor for wait and
 * notifyAll.
 */
package org.semanticweb.kaon2.datalog.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.semanticweb.kaon2.extensionapi.jdbc.DatabaseSpecifics;

public class SessionPool {

    protected final DatabaseSpecifics m_databaseSpecifics;
    protected final List<Session> m_unusedSessions;
    protected final List<Session> m_usedSessions;
    protected final int m_maximumSessions;
    protected final String m_connectionString;
    protected final String m_userName;
    protected final String m_password;

    public SessionPool(DatabaseSpecifics databaseSpecifics,String connectionString,String userName,String password,int maximumSessions) {
        m_databaseSpecifics=databaseSpecifics;
        m_connectionString=connectionString;
        m_userName=userName;
        m_password=password;
        m_maximumSessions=maximumSessions;
        m_unusedSessions=new ArrayList<Session>();
        m_usedSessions=new ArrayList<Session>();
    }

    public synchronized Session getSession() throws SQLException {
        // The loop re-checks the condition after each wake-up, and an interrupt ends the wait with
        // an SQLException.
        while (m_unusedSessions.size()==0 && m_usedSessions.size()==m_maximumSessions) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                throw new SQLException("Thread interrupted");
            }
        }
        Session session;
        // Reuses the most recently released idle session.
        if (m_unusedSessions.size()!=0) {
            int index=m_unusedSessions.size()-1;
            session=m_unusedSessions.remove(index);
        }
        else {
            Connection connection;
            // Credentials are passed only when a user name was given.
            if (m_userName==null)
                connection=DriverManager.getConnection(m_connectionString);
            else
                connection=DriverManager.getConnection(m_connectionString,m_userName,m_password);
            // Sessions start with auto-commit disabled, so changes take effect only when the
            // caller commits.
            connection.setAutoCommit(false);
            session=new Session(this,connection,m_databaseSpecifics);
        }
        m_usedSessions.add(session);
        return session;
    }

    public synchronized void releaseSession(Session session) {
        // Accepts only sessions that this pool handed out and that have not been released yet.
        if (!m_usedSessions.remove(session))
            throw new IllegalArgumentException("Supplied session is not opened by this session pool.");

        try {
            // A closed connection is not returned to the idle list, but its slot is still freed
            // because the session has already left the used list.
            if (!session.getConnection().isClosed())
                m_unusedSessions.add(session);
        }
        catch (SQLException e) {
            // If the closed check itself fails, the session is closed and discarded, and further
            // errors are ignored.
            try {
                session.close();
            } catch (SQLException f) {
            }
        }

        // Wakes every blocked getSession caller, and each one re-checks the condition.
        notifyAll();
    }

    /**
     * Closes idle and in-use sessions alike, ignoring close failures, then empties both lists.
     */
    public synchronized void close() {
        for (Session session : m_unusedSessions) {
            try {
                session.close();
            } catch (SQLException e) {
            }
        }
        m_unusedSessions.clear();

        for (Session session : m_usedSessions) {
            try {
                session.close();
            } catch (SQLException e) {
            }
        }
        m_usedSessions.clear();
    }

} // SessionPool class

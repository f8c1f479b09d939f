/*
 * Holds named objects shared during a program's run plus cleanup callbacks; clear runs the
 * cleanups in registration order, then empties both.
 */
package org.semanticweb.kaon2.datalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgramContext {
    protected final Map<String,Object> m_contextObjects=new HashMap<String,Object>();

    protected final List<Cleanup> m_cleanups=new ArrayList<Cleanup>(2);

    public static interface Cleanup {
        public void doCleanup(ProgramContext programContext);
    }

    public Object getContextObject(String name) {
        return m_contextObjects.get(name);
    }

    public void setContextObject(String name,Object object) {
        m_contextObjects.put(name,object);
    }

    public void removeContextObject(String name) {
        m_contextObjects.remove(name);
    }

    /**
     * Cleanups run before the map is cleared, so they can still read context objects.
     */
    public void clear() {
        for (int i=0;i<m_cleanups.size();i++)
            m_cleanups.get(i).doCleanup(this);
        m_contextObjects.clear();
        m_cleanups.clear();
    }

    public void addCleanup(Cleanup cleanup) {
        m_cleanups.add(cleanup);
    }
}

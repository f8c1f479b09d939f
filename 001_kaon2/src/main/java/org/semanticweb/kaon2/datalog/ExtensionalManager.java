package org.semanticweb.kaon2.datalog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.datalog.builtins.Builtins;
import org.semanticweb.kaon2.datalog.equality.InequalityManager;
import org.semanticweb.kaon2.datalog.equality.UnitEqualityManager;

/** Manages extensional data during the execution of a datalog program evaluator.
  * It holds the extensional databases registered under string identifiers,
  * as well as the managers of unit equalities and inequalities.
  */
public class ExtensionalManager implements Cloneable {

    /** All extension objects currently registered with the system.  */
    protected Map<String,ExtensionalDatabase> m_extensionalDatabases;

    protected final UnitEqualityManager m_unitEqualityManager;

    protected final InequalityManager m_inequalityManager;

    /** Creates an extensional manager holding only the built-in database. */
    public ExtensionalManager(UnitEqualityManager unitEqualityManager, InequalityManager inequalityManager) {

        m_unitEqualityManager = unitEqualityManager;
        m_inequalityManager = inequalityManager;

        m_extensionalDatabases=new HashMap<String,ExtensionalDatabase>();

        // Built-in predicates are served by a {@link Builtins} object.
        registerExtensionalDatabase("$builtIns",new Builtins(m_unitEqualityManager));
    }

    /** Creates a copy of the object with its own map of extensional databases.
     */
    public Object clone() {
        try {
            ExtensionalManager copy=(ExtensionalManager)super.clone();

            copy.m_extensionalDatabases=new HashMap<String,ExtensionalDatabase>(copy.m_extensionalDatabases);

            return copy;
        }
        catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /** Returns the extensional database registered with the specified identifier.
     *
     * @param identifier identifier of the extensional database to be returned.
     * @return the extensional database registered with the supplied identifier.
     */
    public ExtensionalDatabase getExtensionalDatabase(String identifier) {
        return m_extensionalDatabases.get(identifier);
    }

    /** Registers a new extensional database with the manager.  The extensional
     * database is identified and will be referenced in the future using the supplied
     * string. Passing <code>null</code> removes the registration.
     *
     * @param identifier the identifier of the new extensional database.
     * @param db the extensional database to be registered.
     */
    public void registerExtensionalDatabase(String identifier,ExtensionalDatabase db) {
        if (db==null)
            m_extensionalDatabases.remove(identifier);
        else
            m_extensionalDatabases.put(identifier,db);
    }

    /** Get all registered extensional databases. */
    public Map<String,ExtensionalDatabase> getExtensionalDatabases() {
        return Collections.unmodifiableMap(m_extensionalDatabases);
    }

    /** Returns information about the specified predicate.
     * @param predicate a predicate.
     * @return information about the predicate, or null if no database knows it.
     * @throws KAON2Exception
     */
    public PredicateInfo getPredicateInfo(Predicate predicate) throws KAON2Exception {
        for (Iterator<ExtensionalDatabase> iterator=m_extensionalDatabases.values().iterator();iterator.hasNext(); ) {
            ExtensionalDatabase extensionalDatabase=iterator.next();
            PredicateInfo predicateInfo=extensionalDatabase.getPredicateInfo(predicate);
            if (predicateInfo!=null)
                return predicateInfo;
        }
        return null;
    }

    /** Get the unit equality manager. */
    public UnitEqualityManager getUnitEqualityManager() {
        return m_unitEqualityManager;
    }

    /** Returns the inequality manager. */
    public InequalityManager getInequalityManager() {
        return m_inequalityManager;
    }

    /** Returns a hidden variable  */
    public static Variable getHiddenVariable(int blockNo,int ordinary) {
        return KAON2Manager.factory().variable("$hidden<"+blockNo+"/"+ordinary+">");
    }
}

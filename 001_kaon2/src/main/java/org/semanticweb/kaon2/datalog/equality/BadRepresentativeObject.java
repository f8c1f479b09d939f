package org.semanticweb.kaon2.datalog.equality;

/**
 * Marks objects that should not be used as representatives of an equivalence class
 * whenever the class contains some other object.
 */
public interface BadRepresentativeObject {
}

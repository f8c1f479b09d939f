package tech.pelnevan.jrdfox.client;

/**
 * The kind of change an update makes to the store.
 */
public enum UpdateType {
    ADDITION,
    DELETION
    ;
}

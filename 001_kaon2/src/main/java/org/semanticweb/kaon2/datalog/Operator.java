package org.semanticweb.kaon2.datalog;

public interface Operator {

    /** Accept an operator visitor. */
    public void accept(OperatorVisitor visitor);
}

package org.semanticweb.kaon2.datalog;

import org.semanticweb.kaon2.api.KAON2Exception;

/** Evaluates a particular variant of a datalog program. */
public interface Evaluator extends Operator {

    /** Execute the evaluator */
    public void execute() throws KAON2Exception;

}

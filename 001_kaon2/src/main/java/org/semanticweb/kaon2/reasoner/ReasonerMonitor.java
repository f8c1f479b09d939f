/*
 * Declares three callbacks, each given the reasoning engine and a list of rules, for observing
 * query rules at separate stages.
 */
package org.semanticweb.kaon2.reasoner;

import java.util.List;

import org.semanticweb.kaon2.api.logic.Rule;

public interface ReasonerMonitor {

    public void queryRules(ReasoningEngine reasoner, List<Rule> rules);
    public void preprocessedQueryRules(ReasoningEngine reasoner, List<Rule> rules);
    public void magicQueryRules(ReasoningEngine reasoner, List<Rule> rules);

}

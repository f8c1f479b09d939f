/*
 * Builds a Swing panel that asks the current ontology's reasoner for its reduction to disjunctive
 * datalog and shows the resulting rules as read-only HTML. The button calls computeReduction,
 * which creates a reasoner, fetches the rule list, renders it through the static format methods
 * and then disposes the reasoner. Formatting descends from rules to literals, terms, values and
 * URIs, and each level appends colored font markup to one shared StringBuffer. ontologyChanged
 * clears the display and enables or disables the controls based on the GUI's connection.
 */
package org.semanticweb.kaon2.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.reasoner.Reasoner;

/**
 * Panel with the rules view in the center and a right-aligned button row at the bottom.
 */
public class RulesPane extends JPanel {
	protected final JEditorPane m_rulesDisplay;
	protected final GUI m_gui;
	protected final JButton m_computeReduction;

	public RulesPane(GUI gui) {
		super(new BorderLayout(4, 4));
		m_gui = gui;

		m_rulesDisplay = new JEditorPane("text/html", null);
		m_rulesDisplay.setEditable(false);
		add(new JScrollPane(m_rulesDisplay), BorderLayout.CENTER);

		m_computeReduction = new JButton("Compute Reduction");
		m_computeReduction.setMnemonic('C');
		m_computeReduction.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				computeReduction();
			}
		});
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panel.add(m_computeReduction);
		add(panel, BorderLayout.SOUTH);

		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
	}

	/**
	 * Returns without change when no ontology is loaded; otherwise it replaces the display text
	 * with the formatted reduction, passing the four boolean options exactly as shown.
	 */
	public void computeReduction() {
		if (m_gui.getOntology() == null)
			return;

		try {
			final Reasoner reasoner = m_gui.getOntology().createReasoner();
			// The inner finally disposes the reasoner even when fetching or formatting throws,
			// before the outer handlers report the error through the GUI.
			try {
				List<Rule> rules = reasoner.getReductionToDisjunctiveDatalog(false, true, true, true);
				StringBuffer rulesHTML = new StringBuffer();
				formatRules(m_gui.getNamespaces(), rulesHTML, rules);
				m_rulesDisplay.setText(rulesHTML.toString());
				// Puts the caret back at the start of the newly set text.
				m_rulesDisplay.select(0, 0);
			}
			finally {
				reasoner.dispose();
			}
		}
		catch (InterruptedException e) {
			m_gui.reportError(e);
		}
		catch (KAON2Exception e) {
			m_gui.reportError(e);
		}
	}

	/**
	 * Enablement follows whether the GUI has a connection, and old rules are cleared in either
	 * case so output from an earlier ontology is not left on screen.
	 */
	public void ontologyChanged() {
		boolean notNull = m_gui.getConnection() != null;
		m_rulesDisplay.setEnabled(notNull);
		m_computeReduction.setEnabled(notNull);
		m_rulesDisplay.setText("");
	}

	/**
	 * Each rule becomes its own paragraph with zero margins and a small bottom padding; an empty
	 * collection appends nothing.
	 */
	public static void formatRules(Namespaces namespaces,
	                               StringBuffer buffer,
	                               Collection<Rule> rules) {
		for (Rule rule: rules) {
			buffer.append("<p style=\"margin: 0 0 0 0; padding: 0 0 3px 0\">");
			formatRule(namespaces, buffer, rule);
			buffer.append("</p>");
		}
	}

	/**
	 * Writes the head literals joined by " v ", then " :- " and the comma-separated body literals,
	 * then a period; a head of p and q with body r reads "p v q :- r.", and a body-less rule is
	 * just "p v q.".
	 */
	public static void formatRule(Namespaces namespaces,
	                              StringBuffer buffer,
	                              Rule rule) {
		for (int x = 0; x < rule.getHeadLength(); x++) {
			if (x > 0)
				buffer.append(" v ");
			formatLiteral(namespaces, buffer, rule.getHeadLiteral(x));
		}
		if (rule.getBodyLength() > 0) {
			buffer.append(" :- ");
			for (int x = 0; x < rule.getBodyLength(); x++) {
				if (x > 0)
					buffer.append(", ");
				formatLiteral(namespaces, buffer, rule.getBodyLiteral(x));
			}
		}
		buffer.append(".");
	}

	public static void formatLiteral(Namespaces namespaces,
	                                 StringBuffer buffer,
	                                 Literal literal) {
		Predicate predicate = literal.getPredicate();
		// The internal binary equality predicate is printed infix as "a == b", or "a != b" when
		// the literal is negative, instead of as a predicate call.
		if (predicate instanceof NonOWLPredicate && ((NonOWLPredicate)predicate).getURI().equals("http://kaon2.semanticweb.org/internal#equal") && predicate.getArity() == 2) {
			formatTerm(namespaces, buffer, literal.getArgument(0));
			if (literal.isPositive())
				buffer.append(" <font color=\"red\">==</font> ");
			else
				buffer.append(" <font color=\"red\">!=</font> ");
			formatTerm(namespaces, buffer, literal.getArgument(1));
		}
		else {
			// Other negative literals get a "! " prefix, and a literal with zero arity is printed
			// without parentheses.
			if (!literal.isPositive())
				buffer.append("! ");
			formatURI(namespaces, buffer, predicate.toString(), "gray", "red");
			if (literal.getArity() > 0) {
				buffer.append('(');
				for (int x = 0; x < literal.getArity(); x++) {
					if (x > 0)
						buffer.append(',');
					formatTerm(namespaces, buffer, literal.getArgument(x));
				}
				buffer.append(')');
			}
		}
	}

	public static void formatTerm(Namespaces namespaces,
	                              StringBuffer buffer,
	                              Term term) {
		// Variables are shown in blue by name; any other term is treated as a constant and
		// rendered by its value.
		if (term instanceof Variable) {
			buffer.append("<font color=\"blue\">");
			buffer.append(((Variable)term).getVariableName());
			buffer.append("</font>");
		}
		else
			formatValue(namespaces, buffer, ((Constant)term).getValue());
	}

	public static void formatValue(Namespaces namespaces,
	                               StringBuffer buffer,
	                               Object value) {
		// Entities print as abbreviated URIs with a cyan local part; any other value prints its
		// toString inside green double quotes.
		if (value instanceof Entity)
			formatURI(namespaces, buffer, ((Entity)value).getURI(), "gray", "cyan");
		else {
			buffer.append("<font color=\"green\">\"");
			buffer.append(value.toString());
			buffer.append("\"</font>");
		}
	}

	public static void formatURI(Namespaces namespaces,
	                             StringBuffer buffer,
	                             String uri,
	                             String prefixColor,
	                             String localPartColor) {
		// The namespace runs through index inclusive, so for "a#b" with index 1 the namespace is
		// "a#" and the local part is "b". A registered prefix is printed as "prefix:" before the
		// local part; otherwise, or when index is negative, the whole URI is printed in the
		// local-part color.
		int index = Namespaces.guessNamespaceEnd(uri);
		if (index >= 0) {
			String prefix = namespaces.getPrefixForNamespace(uri.substring(0, index + 1));
			if (prefix != null) {
				buffer.append("<font color=\"");
				buffer.append(prefixColor);
				buffer.append("\">");
				buffer.append(prefix);
				buffer.append(':');
				buffer.append("</font>");
				uri = uri.substring(index + 1);
			}
		}
		buffer.append("<font color=\"");
		buffer.append(localPartColor);
		buffer.append("\">");
		buffer.append(uri);
		buffer.append("</font>");
	}
}

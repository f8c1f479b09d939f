package org.semanticweb.kaon2.saturation;

/**
 * This is an empty selection function, i.e., it does not select any literals.
 */
public class EmptySelectionFunction implements SelectionFunction {

    /**
     * The single instance of this selection function that should be used.
     */
    public static final SelectionFunction INSTANCE = new EmptySelectionFunction();

    /**
     * Constructs an instance of this class.
     */
    protected EmptySelectionFunction() {
    }


    // ---------- Methods from SelectionFunction ----------

    public void computeSelectedLiterals(SClause sClause, SelectedLiterals selection) {
        selection.clear();
    }

}

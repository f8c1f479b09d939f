/*
 * Shows an ontology's entities in a list, each with an icon for its kind and a label abbreviated
 * through the GUI's namespaces, sorted case-insensitively by that label. Filling happens in
 * batches. newElements clears the list and notifies views, addElement appends silently, and
 * doneAdding sorts and fires a single added event covering every element. Views therefore see new
 * entries only after doneAdding is called.
 */
package org.semanticweb.kaon2.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.UIManager;

import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

/**
 * A list representing entities of an ontology.  
 */
public class EntityList extends JList<EntityList.ListElement> {
    /**
     * The model keeps the GUI so it can abbreviate each entity's URI when the entity is added.
     */
    public EntityList(final GUI gui) {
        super(new EntityListModel(gui));
        setCellRenderer(new EntityListCellRenderer()); 
    }
    
    public void newElements() {
        ((EntityListModel)getModel()).clear();
    }
    
    public void addElement(final Entity entity) {
        ((EntityListModel)getModel()).addEntity(entity);
    }
    
    public void doneAdding() {
        ((EntityListModel)getModel()).doneAdding();
    }
    
    /**
     * The index must lie between 0 and size minus 1, otherwise the backing list throws.
     */
    public ListElement getListElement(int index) { 
         return ((EntityListModel)getModel()).getElementAt(index); 
    }

    public static class EntityListCellRenderer extends DefaultListCellRenderer { 
        /**
         * Icons are loaded once from classpath resources when the renderer class is initialised,
         * and all cells share them.
         */
        protected static final Icon s_classIcon=new ImageIcon(EntityList.class.getResource("/org/semanticweb/kaon2/gui/res/class.gif"));
        protected static final Icon s_dataPropertyIcon=new ImageIcon(EntityList.class.getResource("/org/semanticweb/kaon2/gui/res/data_property.gif"));
        protected static final Icon s_objectPropertyIcon=new ImageIcon(EntityList.class.getResource("/org/semanticweb/kaon2/gui/res/object_property.gif"));
        protected static final Icon s_annotationPropertyIcon=new ImageIcon(EntityList.class.getResource("/org/semanticweb/kaon2/gui/res/annotation_property.gif"));
        protected static final Icon s_individualIcon=new ImageIcon(EntityList.class.getResource("/org/semanticweb/kaon2/gui/res/individual.gif"));
        
        /**
         * Sets colours, icon and text itself rather than relying on the default string conversion.
         * The value must be a ListElement, or the cast below throws.
         */
        public Component getListCellRendererComponent(final JList<?> list,final Object value, int index,boolean isSelected,boolean cellHasFocus) { 
            setComponentOrientation(list.getComponentOrientation()); 

            if (isSelected) { 
                setBackground(list.getSelectionBackground()); 
                setForeground(list.getSelectionForeground()); 
            }
            else { 
                setBackground(list.getBackground()); 
                setForeground(list.getForeground()); 
            } 

            final ListElement element=(ListElement)value; 
            // The checks run in a fixed order and the first match decides the icon. An entity of
            // none of these kinds gets no icon.
            if (element.m_entity instanceof OWLClass) 
                setIcon(s_classIcon); 
            else if (element.m_entity instanceof DataProperty) 
                setIcon(s_dataPropertyIcon); 
            else if (element.m_entity instanceof ObjectProperty) 
                setIcon(s_objectPropertyIcon); 
            else if (element.m_entity instanceof AnnotationProperty) 
                setIcon(s_annotationPropertyIcon); 
            else if (element.m_entity instanceof Individual) 
                setIcon(s_individualIcon); 
            else 
                setIcon(null);
            
            setText(element.m_displayLabel); 
            setEnabled(list.isEnabled()); 
            setFont(list.getFont()); 
            // Only the focused cell gets the look-and-feel focus border, and all other cells get
            // the renderer's no-focus border.
            setBorder((cellHasFocus) ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder); 

            return this; 
        } 
    }
    
    protected static class ListElementComparator implements Comparator<ListElement> { 
        public static final Comparator<ListElement> INSTANCE=new ListElementComparator();
        
        public int compare(final ListElement o1,final ListElement o2) {
            // Case is ignored, so A sorts before b even though lowercase b would otherwise compare
            // differently.
            return o1.m_displayLabel.compareToIgnoreCase(o2.m_displayLabel);
        }
    }
    
    /**
     * Pairs an entity with the label that is both displayed and used for sorting.
     */
    public static class ListElement { 
        public Entity m_entity; 
        public String m_displayLabel; 

        public ListElement(final Entity e,final String l) { 
            m_entity=e; 
            m_displayLabel=l; 
        } 
    }    
    
    public static class EntityListModel extends AbstractListModel<ListElement> {
        protected final GUI m_gui;
        protected final List<ListElement> m_elements;

        public EntityListModel(GUI gui) {
            m_gui=gui;
            m_elements=new ArrayList<ListElement>();
        }

        public int getSize() {
            return m_elements.size();
        }

        public ListElement getElementAt(int index) {
            return m_elements.get(index);
        }

        /**
         * The removal event is fired only when the list had elements, covering indices 0 to size
         * minus 1, e.g. 0 to 2 for three entries.
         */
        public void clear() {
            if (!m_elements.isEmpty()) {
                final int max=m_elements.size()-1;
                m_elements.clear();
                fireIntervalRemoved(this,0,max);
            }
        }

        /**
         * The label is computed once here, so later namespace changes are not reflected until the
         * list is refilled. No event is fired until doneAdding.
         */
        public void addEntity(Entity entity) {
            final String label=m_gui.getNamespaces().abbreviateAsNamespace(entity.getURI());
            ListElement le=new ListElement(entity,label);
            m_elements.add(le);
        }

        /**
         * Sorting before the event ensures views see the final order. A single event covers
         * indices 0 to size minus 1 and is skipped when empty.
         */
        public void doneAdding() {
            Collections.sort(m_elements,ListElementComparator.INSTANCE);
            if (!m_elements.isEmpty())
                fireIntervalAdded(this,0,m_elements.size()-1);
        }
    }
}

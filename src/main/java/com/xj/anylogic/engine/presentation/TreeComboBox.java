/*
 * Presents a tree of TreeNode objects as a flat combo-box list with connector lines showing each
 * node's depth. populateModel walks the tree depth-first and wraps each node in a TreeNodeIcon
 * that carries one flag per depth level. TreeCellRenderer shows that icon beside the node's text,
 * and the icon turns the flags into guide lines. The editor area is a label showing the selected
 * node's text, and pressing on it opens the popup through this class's own mouse listener.
 * getSelectedNode unwraps the selected entry back to its node.
 */
package com.xj.anylogic.engine.presentation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeNode;

/**
 * A combo box that displays tree nodes hierarchically in a combo box.
 */
@SuppressWarnings( { "deprecation", "rawtypes" } )
final class TreeComboBox extends ResizableComboBox implements MouseListener
{
    // Renders TreeNodeIcon entries as the node's text plus its guide-line icon; any other value
    // gets the default rendering of its toString.
    static class TreeCellRenderer extends DefaultListCellRenderer
    {
        private static final long serialVersionUID = -9105385935430074322L;

        /** {@inheritDoc} */
        @Override
        public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
        {
            if ( !( value instanceof TreeNodeIcon ) )
            {
                // If the item shouldn't be displayed using the tree cell
                // renderer, then do your default!
                return super.getListCellRendererComponent( list, value.toString(), index, isSelected, cellHasFocus );
            }

            TreeNodeIcon icon = (TreeNodeIcon) value;
            Component superResult = super.getListCellRendererComponent( list, icon.getNode().toString(), index, isSelected, cellHasFocus );
            if ( superResult instanceof JLabel )
            {
                JLabel label = (JLabel) superResult;
                label.setIcon( icon );
                // Replaces the border the default renderer chose for the selection and focus state
                // with an empty one.
                label.setBorder( BorderFactory.createEmptyBorder() );
            }

            return superResult;
        }
    }

    // hasMoreSiblings[i] for every index but the last says whether the ancestor at that depth has
    // later siblings, so its vertical line runs through this row; the last entry says whether this
    // node itself has later siblings. The width grows by 16 pixels per entry, so an empty array
    // (the root) gives a zero-width icon and no indentation.
    static final class TreeNodeIcon implements Icon
    {
        private final boolean[] hasMoreSiblings;
        private final TreeNode node;

        private static final int ICON_SIZE = 16;

        /**
         * Constructs a new instance.
         */
        public TreeNodeIcon( final TreeNode node, final boolean[] hasMoreSiblings )
        {
            this.node = node;
            this.hasMoreSiblings = hasMoreSiblings;
        }

        /** {@inheritDoc} */
        public final int getIconHeight()
        {
            return ICON_SIZE;
        }

        /** {@inheritDoc} */
        public final int getIconWidth()
        {
            return hasMoreSiblings.length * ICON_SIZE;
        }

        /** {@inheritDoc} */
        public final void paintIcon( Component c, Graphics g, int x, int y )
        {
            // The root's empty array draws nothing, and this also keeps hasMoreSiblings[s] from
            // being read at index -1.
            if ( hasMoreSiblings.length <= 0 )
                return;

            final Color oldColor = g.getColor();
            final Color outlineColor = SystemColor.controlShadow;
            g.setColor( ( outlineColor != null ) ? outlineColor : Color.LIGHT_GRAY );

            final int height = y + ICON_SIZE - 1;

            // Lines sit at the centre of each 16-pixel column: for a two-entry array with x = 0,
            // the ancestor line is at 8, this node's line at 24, and the branch runs from 24 to
            // 31.
            x += ICON_SIZE / 2;
            final int s = hasMoreSiblings.length - 1;
            for ( int i = 0; i < s; i++ )
            {
                if ( hasMoreSiblings[ i ] )
                {
                    g.drawLine( x, y, x, height );
                }

                x += ICON_SIZE;
            }

            // In the node's own column the line spans the full row when more siblings follow;
            // otherwise it stops at the middle, forming a corner with the branch below.
            g.drawLine( x, y, x, hasMoreSiblings[ s ] ? height : y + ( ICON_SIZE / 2 ) );
            g.drawLine( x, y + ( ICON_SIZE / 2 ), x + ( ICON_SIZE / 2 ) - 1, y + ( ICON_SIZE / 2 ) );

            g.setColor( oldColor );
        }

        /**
         * Gets the node.
         *
         * @return the node
         */
        public final TreeNode getNode()
        {
            return node;
        }
    }

    // Shows the selected node's text in a JLabel rather than a text field, so nothing can be
    // typed; action listeners are ignored, so it never fires edit events.
    private static final class LabelEditor implements ComboBoxEditor
    {
        private final JLabel label;
        private Object item = null;

        /**
         * Constructs a new instance.
         */
        public LabelEditor()
        {
            label = new JLabel();
            label.setBorder( new EmptyBorder( 0, 2, 0, 0 ) );
            refreshText();
        }

        /** {@inheritDoc} */
        public final void selectAll()
        {
            // Do nothing
        }

        /** {@inheritDoc} */
        public final Component getEditorComponent()
        {
            // Text is refreshed here as well as in setItem, so the returned label matches the
            // current item.
            refreshText();

            return label;
        }

        /** {@inheritDoc} */
        public final void addActionListener( ActionListener l )
        {
            // Do nothing
        }

        /** {@inheritDoc} */
        public final void removeActionListener( ActionListener l )
        {
            // Do nothing
        }

        /** {@inheritDoc} */
        public final Object getItem()
        {
            return item;
        }

        /** {@inheritDoc} */
        public final void setItem( Object item )
        {
            this.item = item;

            refreshText();
        }

        /**
         * Synchronizes the text in the label with whatever items are inside
         * the editor.
         */
        private void refreshText()
        {
            // Items that are not TreeNodeIcon, null included, show empty text.
            label.setText( ( ( item instanceof TreeNodeIcon ) ? ( (TreeNodeIcon) item ).getNode().toString() : "" ) );
        }
    }

    private static final long serialVersionUID = 3366047976824691543L;

    /**
     * Constructs a new instance.
     */
    public TreeComboBox( Component container )
    {
        super( container );

        setRenderer( new TreeCellRenderer() );
        // Editable mode makes the combo box display the editor component, which with LabelEditor
        // is the label.
        setEditable( true );
        final LabelEditor editor = new LabelEditor();
        // The label fills the editor area, so this listener is how a press there opens the popup;
        // see mousePressed.
        editor.getEditorComponent().addMouseListener( this );
        setEditor( editor );
    }

    /**
     * Fills the model with the nodes of the tree in depth-first order.
     *
     * @param root The root node of the tree.
     */
    @SuppressWarnings( "unchecked" )
    public final void populateModel( final TreeNode root )
    {
        // children enumerates the current node's siblings and is null only while at the root;
        // siblings stacks the ancestors' enumerations, and visibility stacks, in step, whether
        // each ancestor had later siblings.
        TreeNode node = root;
        Stack siblings = new Stack();
        Enumeration children = null;
        Stack visibility = new Stack();
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        while ( true )
        {
            final boolean[] hasMoreSiblings;
            if ( children != null )
            {
                // A node at depth 2 gets one flag copied from visibility (its parent's) plus its
                // own, length 2. Because nextElement already returned this node, hasMoreElements
                // tells whether a later sibling exists.
                hasMoreSiblings = new boolean[ visibility.size() + 1 ];
                for ( int i = 0; i < visibility.size(); i++ )
                {
                    hasMoreSiblings[ i ] = ( (Boolean) visibility.get( i ) ).booleanValue();
                }

                hasMoreSiblings[ hasMoreSiblings.length - 1 ] = children.hasMoreElements();
            }
            else
            {
                hasMoreSiblings = new boolean[ 0 ];
            }

            // Make sure to add them to the model
            model.addElement( new TreeNodeIcon( node, hasMoreSiblings ) );

            if ( node.getChildCount() > 0 )
            {
                // Nothing is pushed when leaving the root, since children is still null, so the
                // root level adds no flag and depth-1 nodes get a single entry.
                if ( children != null )
                {
                    siblings.push( children );
                    visibility.push( Boolean.valueOf( children.hasMoreElements() ) );
                }

                children = node.children();
            }
            else
            {
                // At a leaf, climb back up past exhausted enumerations until one has a next
                // sibling; an empty stack means the whole tree has been visited, and a root
                // without children leaves a one-entry model.
                while ( ( children == null ) || !children.hasMoreElements() )
                {
                    if ( siblings.isEmpty() )
                    {
                        // The model is installed only after the traversal ends, so the combo box
                        // receives the complete list at once.
                        setModel( model );
                        return; // Finished
                    }

                    children = (Enumeration) siblings.pop();
                    visibility.pop();
                }
            }

            node = (TreeNode) children.nextElement();
        }
    }

    /**
     * Gets the selected node.
     *
     * @return the selected node, or {@code null} if there isn't one.
     */
    public final TreeNode getSelectedNode()
    {
        // An item not wrapped in TreeNodeIcon, or no selection at all, gives null.
        final Object item = getSelectedItem();
        return ( item instanceof TreeNodeIcon ) ? ( (TreeNodeIcon) item ).getNode() : null;
    }

    /** {@inheritDoc} */
    public final void mouseClicked( MouseEvent e )
    {
        // Do nothing
    }

    /** {@inheritDoc} */
    public final void mouseEntered( MouseEvent e )
    {
        // Do nothing
    }

    /** {@inheritDoc} */
    public final void mouseExited( MouseEvent e )
    {
        // Do nothing
    }

    /** {@inheritDoc} */
    public final void mousePressed( MouseEvent e )
    {
        // Clicking the label opens the popup while the combo box is enabled
        if ( isEnabled() )
        {
            e.consume();
            showPopup();
        }
    }

    /** {@inheritDoc} */
    public final void mouseReleased( MouseEvent e )
    {
        // Do nothing
    }
}

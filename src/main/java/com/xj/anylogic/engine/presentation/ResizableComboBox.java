package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.support.PackedString;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.accessibility.Accessible;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * A combo box whose popup can be resized by dragging handles along its
 * east and south edges.
 */
@SuppressWarnings("rawtypes")
class ResizableComboBox extends JComboBox
{
    private static final long serialVersionUID = 2852623550780275969L;

    /**
     * A border layout with no gaps; its own class lets installHandles tell a popup it has already
     * rebuilt from one still holding the look and feel's layout.
     */
    private static final class PopupBorderLayout extends BorderLayout
    {
        private static final long serialVersionUID = 3230214708659362376L;

        /**
         * Constructs a new instance.
         */
        public PopupBorderLayout()
        {
            super(0, 0);
        }
    }

    private ResizeHandle verticalHandle;
    private ResizeHandle horizontalHandle;
    private ResizeHandle rightHandle;
    private ResizeHandle bottomHandle;
    private final Component container;

    /**
     * Constructs a new instance.
     */
    @SuppressWarnings("unchecked")
    public ResizableComboBox( Component container )
    {
        // For a frame or other root pane container the content pane is used, so clamping measures
        // the area inside the window decorations and menu bar.
        this.container = container instanceof RootPaneContainer ? ( (RootPaneContainer) container ).getContentPane() : container;

        // Runs once here and again from updateUI, because a look and feel change can create a new
        // popup without the handles.
        installHandles();
    }

    /**
     * Installs the resize handles in the popup menu.
     */
    @SuppressWarnings( { "deprecation" } )
    private void installHandles()
    {
        final BasicComboPopup popupMenu = findPopup();

        // A UI that exposes no BasicComboPopup as an accessible child leaves the combo box without
        // resize handles.
        if (popupMenu == null)
        {
            return;
        }

        // The popup's layout is replaced by a border layout that keeps the
        // original contents in the center and the handles on the edges.
        LayoutManager layout = popupMenu.getLayout();
        // Guards against adding a second set of handles when the layout has already been replaced.
        if ( !( layout instanceof PopupBorderLayout ) )
        {
            // Collect the popup's current contents into a single component

            Component popupContents;
            final Component[] contents = popupMenu.getComponents();
            // The children are taken out first so the popup can hold one center component plus the
            // two handle panels.
            popupMenu.removeAll();
            if ( contents.length == 0 )
            {
                // An empty popup still gets a center label, so the handles have something to
                // border.
                final String text = new PackedString( new long[] { -7307358902260533814L, 3346580060789488647L, 7580107922772686265L } ).toString();
                popupContents = new JLabel( text );
            }
            else
            {
                if ( contents.length == 1 )
                {
                    popupContents = contents[ 0 ];
                }
                else
                {
                    final JPanel panel = new JPanel( new GridBagLayout() );
                    final GridBagConstraints constraints = new GridBagConstraints();
                    constraints.fill = GridBagConstraints.BOTH;
                    constraints.weightx = 1;
                    constraints.weighty = 1;
                    for ( int i = 0; i < contents.length; i++ )
                    {
                        // Each child gets its own copy of the constraints, and GridBagLayout adds
                        // them to the panel in their original order.
                        panel.add( contents[ i ], constraints.clone() );
                    }

                    popupContents = panel;
                }
            }

            // The contents act as the Center component of a new
            // border layout (which provides spaces for the handles)
            popupMenu.setLayout( new PopupBorderLayout() );
            popupMenu.add( popupContents, BorderLayout.CENTER );

            addHandles( popupMenu );
        }
    }

    private BasicComboPopup findPopup()
    {
        // The popup is found through the UI's accessible children because JComboBox has no public
        // getter for it.
        for ( int i = 0, count = getUI().getAccessibleChildrenCount( this ); i < count; i++ )
        {
            Accessible ac;
            if ( ( ac = getUI().getAccessibleChild( this, i ) ) instanceof BasicComboPopup )
            {
                return (BasicComboPopup) ac;
            }
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void updateUI()
    {
        super.updateUI();

        installHandles();
    }

    /**
     * Adds the resize handles to the given popup menu.
     *
     * @param popup the popup menu
     */
    private void addHandles( final JPopupMenu popup )
    {
        // The handles are made again only for a different popup; a new popup after a UI change
        // gets fresh handles, and their drag state does not carry over.
        if ( verticalHandle == null || verticalHandle.popupMenu != popup )
        {
            // The level picks the resize axes by bit: one is width only, two is height only, and
            // three (both bits) is the corner grip that changes both.
            this.verticalHandle = new ResizeHandle( popup, true, ResizeHandle.RESIZE_WIDTH );
            this.horizontalHandle = new ResizeHandle( popup, false, ResizeHandle.RESIZE_HEIGHT );
            this.rightHandle = new ResizeHandle( popup, true, ResizeHandle.RESIZE_BOTH );
            this.bottomHandle = new ResizeHandle( popup, false, ResizeHandle.RESIZE_BOTH );
        }

        // This is the gripper on the east edge of the popup menu
        JPanel eastHandlePanel = new JPanel( new BorderLayout( 0, 0 ) );
        eastHandlePanel.add( verticalHandle, BorderLayout.CENTER );
        eastHandlePanel.add( rightHandle, BorderLayout.SOUTH );
        popup.add( eastHandlePanel, BorderLayout.EAST );

        // This is the gripper on the south edge of the popup menu

        JPanel southHandlePanel = new JPanel( new BorderLayout( 0, 0 ) );
        southHandlePanel.add( horizontalHandle, BorderLayout.CENTER );
        southHandlePanel.add( bottomHandle, BorderLayout.EAST );
        popup.add( southHandlePanel, BorderLayout.SOUTH );
    }

    /**
     * A part of the UI along the sides of the JComboBox's popup window.  Mouse dragging
     * operations along these panels will alter the size of the popup.
     */
    private final class ResizeHandle extends JPanel implements MouseListener, MouseMotionListener
    {
        private static final long serialVersionUID = -1737993236536904725L;

        /**
         * Grip thickness and corner-grip length, in pixels.
         */
        private static final int THICKNESS = 4;
        private static final int LENGTH = 12;

        private final boolean vertical;
        private Point dragOffset = new Point();
        private Point dragStart;
        private final JPopupMenu popupMenu;
        /**
         * A negative start width means no drag is in progress, and resizeTo ignores events until a
         * press records real sizes.
         */
        private int startWidth = -1;
        private int startHeight;
        private static final int RESIZE_WIDTH = 1;
        private static final int RESIZE_HEIGHT = 2;
        private static final int RESIZE_BOTH = 3;
        private final int level;

        /**
         * Constructs a new instance.
         */
        public ResizeHandle( final JPopupMenu popupMenu, final boolean vertical, int level )
        {
            this.popupMenu = popupMenu;
            this.vertical = vertical;
            this.level = level;

            // A -1 in a preferred-size dimension leaves that side to the border layout; corner
            // grips get a fixed size, for example 4 by 8 on the east side (12 * 2 / 3) and 12 by 4
            // on the south.
            this.setPreferredSize( new Dimension( vertical ? THICKNESS : level == RESIZE_BOTH ? LENGTH : -1, vertical ? level == RESIZE_BOTH ? LENGTH * 2 / 3 : -1 : THICKNESS ) );
            setCursor( Cursor.getPredefinedCursor( cursorTypeFor( level ) ) );

            this.addMouseListener( this );
            this.addMouseMotionListener( this );
        }

        /**
         * Maps a handle level to the predefined cursor type shown over the handle.
         *
         * @param level the handle level
         * @return the cursor type
         */
        private static int cursorTypeFor( int level )
        {
            switch ( level )
            {
                case RESIZE_WIDTH:
                    return Cursor.E_RESIZE_CURSOR;
                case RESIZE_HEIGHT:
                    return Cursor.S_RESIZE_CURSOR;
                case RESIZE_BOTH:
                    return Cursor.SE_RESIZE_CURSOR;
                default:
                    return Cursor.DEFAULT_CURSOR;
            }
        }

        /** {@inheritDoc} */
        @Override
        protected final void paintComponent( Graphics g )
        {
            super.paintComponent( g );

            Graphics g2 = g.create();
            try
            {
                final int endx = this.getWidth();
                final int endy = this.getHeight();

                Color bg = getBackground();
                if ( bg == null )
                    bg = Color.GRAY;

                final Color brighter = bg.brighter();
                final Color darker = bg.darker();

                // Dots are laid out from the bottom-right corner every 4 pixels, so partial cells
                // fall at the top-left edge.
                for ( int y = endy - 2; y >= 0; y -= 4 )
                {
                    for ( int x = endx - 2; x >= 0; x -= 4 )
                    {
                        g2.setColor( brighter );
                        g2.drawRect( x - 1, y - 1, 2, 2 );

                        g2.setColor( darker );
                        g2.drawLine( x, y, x, y );
                    }
                }

                if ( vertical )
                {
                    g2.setColor( darker );
                    g2.drawLine( 0, 0, 0, endy );
                }
                else
                {
                    g2.setColor( darker );
                    // The south corner grip stops its top line 4 pixels short of its right end.
                    g2.drawLine( 0, 0, endx - ( ( level == RESIZE_BOTH ) ? THICKNESS : 0 ), 0 );
                }
            }
            finally
            {
                // Release the context
                g2.dispose();
            }
        }

        /** {@inheritDoc} */
        @Override
        public final void mouseClicked( MouseEvent e )
        {
            // Do nothing
        }

        /** {@inheritDoc} */
        @Override
        public final void mouseEntered( MouseEvent e )
        {
            // Do nothing
        }

        /** {@inheritDoc} */
        @Override
        public final void mouseExited( MouseEvent e )
        {
            // Do nothing
        }

        /** {@inheritDoc} */
        @Override
        public final void mousePressed( MouseEvent e )
        {
            dragStart = toScreenPoint( e );

            // The offset records how far the press lay from the grip's far corner, plus space for
            // the grips that follow, so clamping keeps the whole popup edge inside the container.
            dragOffset.x = getWidth() - e.getX();
            dragOffset.y = getHeight() - e.getY();

            if ( vertical )
            {
                dragOffset.y += THICKNESS;

                if ( level == RESIZE_WIDTH )
                {
                    dragOffset.y += LENGTH;
                }
            }
            else
            {
                if ( level == RESIZE_HEIGHT )
                {
                    dragOffset.x += LENGTH;
                }
            }

            // The starting size is recorded last, and setting startWidth also turns on resizing
            // for this drag.
            startHeight = popupMenu.getHeight();
            startWidth = popupMenu.getWidth();
        }

        /** {@inheritDoc} */
        @Override
        public final void mouseReleased( MouseEvent e )
        {
            resizeTo( e );

            // Resets the no-drag marker so later drags without a fresh press do nothing.
            startWidth = -1;
        }

        /** {@inheritDoc} */
        @Override
        public final void mouseDragged( MouseEvent e )
        {
            resizeTo( e );
        }

        /** {@inheritDoc} */
        @Override
        public final void mouseMoved( MouseEvent e )
        {
            // Do nothing
        }

        /**
         * Resizes the handle's popup menu to fit the mouse location.
         * 
         * @param e the mouse event
         */
        private void resizeTo( final MouseEvent e )
        {
            // Ignores drag events that did not start with a press on this grip.
            if ( startWidth < 0 ) return;

            final Point mouseLocation = toScreenPoint( e );
            clampToScreen( mouseLocation );

            // Track the mouse delta
            final int deltaX = mouseLocation.x - dragStart.x;
            final int deltaY = mouseLocation.y - dragStart.y;

            Dimension minimumSize = popupMenu.getMinimumSize();
            final Dimension preferredSize = popupMenu.getPreferredSize();
            Dimension maximumSize = popupMenu.getMaximumSize();

            // Copy, so 'getPreferredSize' is not modified until we have to
            final Dimension newSize = new Dimension( preferredSize );
            // Bit tests let the corner grip, level three, pass both checks.
            if ( ( level & RESIZE_WIDTH ) == RESIZE_WIDTH )
            {
                // The new width is held between the minimum and maximum sizes and never goes below
                // 0; for example, start 200 plus delta 50 gives 250 unless the maximum is smaller.
                newSize.width = Math.min( maximumSize.width, Math.max( 0, Math.max( minimumSize.width, startWidth + deltaX ) ) );
            }

            if ( ( level & RESIZE_HEIGHT ) == RESIZE_HEIGHT )
            {
                newSize.height = Math.min( maximumSize.height, Math.max( 0, Math.max( minimumSize.height, startHeight + deltaY ) ) );
            }

            // Packing happens only when the size changes, which avoids a relayout on every small
            // mouse move.
            if ( !newSize.equals( preferredSize ) )
            {
                popupMenu.setPreferredSize( newSize );
                popupMenu.pack();
            }
        }

        /**
         * Clamps the given point so that it does not pass the bottom-right
         * corner of the container, less the drag offset.
         * 
         * @param point the point to clamp.  This value is changed by this method.
         */
        private void clampToScreen( final Point point )
        {
            final Point containerLocation = container.getLocationOnScreen();

            if ( container instanceof JComponent )
            {
                // Uses the area inside the container's insets, so borders are excluded from the
                // limit.
                final Rectangle bounds = SwingUtilities.calculateInnerArea( (JComponent) container, null );

                // Minus one turns the size into the last pixel inside; for example, x 10 and width
                // 100 give 109.
                containerLocation.x += bounds.x + bounds.width - 1;
                containerLocation.y += bounds.y + bounds.height - 1;
            }
            else
            {
                containerLocation.x += container.getWidth() - 1;
                containerLocation.y += container.getHeight() - 1;
            }

            containerLocation.x -= dragOffset.x;
            containerLocation.y -= dragOffset.y;

            // Only the right and bottom are limited; dragging left or up is bounded by the minimum
            // size instead.
            point.x = Math.min( point.x, containerLocation.x );
            point.y = Math.min( point.y, containerLocation.y );
        }

        /**
         * Converts the mouse location to the screen's coordinate system.
         * 
         * @param e a mouse event containing a location to be converted
         * @return the converted location
         */
        private Point toScreenPoint( final MouseEvent e )
        {
            final Point retval;
            SwingUtilities.convertPointToScreen( retval = e.getPoint(), this );

            return retval;
        }
    }
}

package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.ChoiceMenu;
import com.xj.anylogic.engine.internal.support.Messages;

import java.util.HashMap;
import java.util.Map;

/**
 * A Presentation menu that enables you to jump between view areas.
*/
final class ViewAreaPresentation extends ChoiceMenu
{
    /**
     * Constructs a new presentation for the view areas.
     *
    * @param root The root presentation.
    * @param presentable The Presentable that can present view areas.
    */
    @SuppressWarnings( "unchecked" )
    ViewAreaPresentation( Presentation root, Presentable presentable )
    {
        super( Messages.viewAreasMenuTitle, root, presentable );

        // Items follow HashMap iteration order, so the menu order is not fixed.
        final Map<String, ViewArea> areaMap = new HashMap<String, ViewArea>();
        presentable.getViewAreas( areaMap );
        for ( final Map.Entry<String, ViewArea> entry : areaMap.entrySet() )
        {
            final ViewArea area = entry.getValue();

            // An area with no title is listed under its map key.
            addItem( area, ( ( area.title != null ) ? area.title : entry.getKey() ), entry.getKey() );
        }
    }

    /**
     * Jumps to the given view area.
     *
    * @param area The view area.
    */
    private static void navigateArea( ViewArea area )
    {
        area.navigateTo();
    }

    /** {@inheritDoc} */
    @Override
    public final void onSelect( Object value )
    {
        // Values here are always the ViewArea objects added in the constructor.
        navigateArea( (ViewArea) value );
    }
}

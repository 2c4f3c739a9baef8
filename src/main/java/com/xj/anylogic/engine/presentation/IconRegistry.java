package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.support.EngineHelpers;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * A registry of the icons used in the runtime.
 */
final class IconRegistry
{
    /**
     * Return the specified image tinted with the specified color.
     *
     * @param base Original image.
     * @param color Color to tint the image with. (Null for no tint.)
     *
     * @return Tinted image.
     */
    private static Image tint( Image base, Color color )
    {
        // A null color leaves the image unchanged and returns the same instance.
        if ( color == null )
            return base;

        // Any failure, such as an image not yet loaded reporting a width of -1, returns the
        // original image; rethrowIfThreadDeath is called first on every error.
        try
        {
            final int width = base.getWidth( null );
            final int height = base.getHeight( null );
            final BufferedImage retval = EngineHelpers.createImage( width, height, true );
            final Graphics2D g2 = retval.createGraphics();
            try
            {
                g2.setColor( color );
                // The tint fills the whole canvas first, and the image is then drawn over it in
                // XOR mode.
                g2.fillRect( 0, 0, width, height );

                // Set the composite mode.
                try { g2.setComposite( AlphaComposite.Xor ); } catch ( final Throwable t ) { EngineHelpers.rethrowIfThreadDeath( t ); }
                g2.drawImage( base, 0, 0, null );
            }
            finally
            {
                g2.dispose();
            }

            return retval;
        }
        catch ( final Throwable t )
        {
            // If an exception was caught, simply return the original
            // image.
            EngineHelpers.rethrowIfThreadDeath( t );

            return base;
        }
    }

    /**
     * Cuts the opacity of an <code>Image</code> in half.
     *
     * @param base The original image.
     * @return A copy of the image with its opacity in half.
     */
    private static Image fade( Image base )
    {
        try
        {
            final int width = base.getWidth( null );
            final int height = base.getHeight( null );
            final BufferedImage retval = EngineHelpers.createImage( width, height, true );
            final Graphics2D g2 = retval.createGraphics();
            try
            {
                g2.drawImage( base, 0, 0, null );
            }
            finally
            {
                g2.dispose();
            }

            // Get all the pixels and cut them in half
            final int[] pixels = retval.getRGB( 0, 0, width, height, null, 0, width );
            for ( int i = 0; i < pixels.length; i++ )
            {
                // Extract the alpha segment, divide by 2, and merge the resulting value back into the pixel's existing value
                pixels[ i ] = ( pixels[ i ] & 0x00ffffff ) | ( ( ( ( pixels[ i ] >>> 1 ) & 0xff000000 ) ) );
            }

            retval.setRGB( 0, 0, width, height, pixels, 0, width );
            return retval;
        }
        catch ( final Throwable t )
        {
            // If an exception was caught, simply return the original
            // image.
            EngineHelpers.rethrowIfThreadDeath( t );

            return base;
        }
    }

    /**
     * The frame's icon for this application.
     */
    final ImageIcon frameIcon = new ImageIcon( this.getClass().getResource( "frame_icon.gif" ) );

    /**
     * A 32x32 icon for use as an alternate frame icon.
     */
    private ImageIcon frameIcon32 = null;

    /**
     * A 48x48 icon for use as an alternate frame icon.
     */
    private ImageIcon frameIcon48 = null;

    /**
     * The "open" icon displayed on the toolbar.
     */
    final ImageIcon openIcon = new ImageIcon( this.getClass().getResource( "toolbar_open.gif" ) );

    /**
     * The "save" icon displayed on the toolbar.
     */
    final ImageIcon saveIcon = new ImageIcon( this.getClass().getResource( "toolbar_save.gif" ) );

    /**
     * The "open experiment" icon displayed on the toolbar.
     */
    final ImageIcon openExperimentIcon = new ImageIcon( this.getClass().getResource( "toolbar_open_experiment.gif" ) );

    /**
     * The "save experiment" icon displayed on the toolbar.
     */
    final ImageIcon saveExperimentIcon = new ImageIcon( this.getClass().getResource( "toolbar_save_experiment.gif" ) );

    /**
     * The "run" icon displayed on the toolbar.
     */
    final ImageIcon runIcon = new ImageIcon( this.getClass().getResource( "toolbar_run.gif" ) );

    /**
     * The "step" icon displayed on the toolbar.
     */
    final ImageIcon stepIcon = new ImageIcon( this.getClass().getResource( "toolbar_step.gif" ) );

    /**
     * The "pause" icon displayed on the toolbar.
     */
    final ImageIcon pauseIcon = new ImageIcon( this.getClass().getResource( "toolbar_pause.gif" ) );

    /**
     * The "stop" icon displayed on the toolbar.
     */
    final ImageIcon stopIcon = new ImageIcon( this.getClass().getResource( "toolbar_stop.gif" ) );

    /**
     * The "x1" icon displayed on the toolbar.
     */
    final ImageIcon x1Icon = new ImageIcon( this.getClass().getResource( "toolbar_x1.gif" ) );

    /**
     * The "slow down" icon displayed on the toolbar.
     */
    final ImageIcon slowDownIcon = new ImageIcon( this.getClass().getResource( "toolbar_slow_down.gif" ) );

    /**
     * The "speed up" icon displayed on the toolbar.
     */
    final ImageIcon speedUpIcon = new ImageIcon( this.getClass().getResource( "toolbar_speed_up.gif" ) );

    /**
     * The "virtual time" icon displayed on the toolbar.
     */
    final ImageIcon virtualTimeIcon = new ImageIcon( this.getClass().getResource( "toolbar_virtual_time.gif" ) );

    /**
     * The "refresh" icon displayed on the toolbar.
     */
    final ImageIcon refreshIcon = new ImageIcon( this.getClass().getResource( "toolbar_refresh.gif" ) );

    /**
     * The "frame rate" icon displayed on the toolbar.
     */
    final ImageIcon frameRateIcon = new ImageIcon( this.getClass().getResource( "toolbar_frame_rate.gif" ) );

    /**
     * The "frames down" icon displayed on the toolbar.
     */
    final ImageIcon framesDownIcon = new ImageIcon( this.getClass().getResource( "toolbar_frames_down.gif" ) );

    /**
     * The "frames up" icon displayed on the toolbar.
     */
    final ImageIcon framesUpIcon = new ImageIcon( this.getClass().getResource( "toolbar_frames_up.gif" ) );

    /**
     * The anti-aliasing icon displayed on the toolbar.
     */
    final ImageIcon antiAliasingIcon = new ImageIcon( this.getClass().getResource( "toolbar_anti_aliasing.gif" ) );

    /**
     * The enhanced model animation icon displayed on the toolbar.
     */
    final ImageIcon enhancedModelAnimationIcon = new ImageIcon( this.getClass().getResource( "toolbar_enhanced_model_animation.gif" ) );

    /**
     * The "level" icons displayed on the toolbar.
     */
    final ImageIcon levelTopIcon = new ImageIcon( this.getClass().getResource( "toolbar_level_top.gif" ) );
    final ImageIcon levelRootIcon = new ImageIcon( this.getClass().getResource( "toolbar_level_root.gif" ) );
    final ImageIcon levelUpIcon = new ImageIcon( this.getClass().getResource( "toolbar_level_up.gif" ) );

    /**
     * The "zoom out" icon displayed on the toolbar.
     */
    final ImageIcon zoomOutIcon = new ImageIcon( this.getClass().getResource( "toolbar_zoom_out.gif" ) );

    /**
     * The "zoom in" icon displayed on the toolbar.
     */
    final ImageIcon zoomInIcon = new ImageIcon( this.getClass().getResource( "toolbar_zoom_in.gif" ) );

    /**
     * The "full screen" icon displayed on the toolbar.
     */
    final ImageIcon fullScreenIcon = new ImageIcon( this.getClass().getResource( "toolbar_full_screen.gif" ) );

    /**
     * The "home" icon displayed on the toolbar.
     */
    final ImageIcon homeIcon = new ImageIcon( this.getClass().getResource( "toolbar_home.gif" ) );

    /**
     * The "show area" icon displayed on the toolbar.
     */
    final ImageIcon showAreaIcon = new ImageIcon( this.getClass().getResource( "toolbar_show_area.gif" ) );

    /**
     * The "show area" icon displayed on the popup menu.
     */
    final ImageIcon popupShowAreaIcon = new ImageIcon( this.getClass().getResource( "popup_show_area.gif" ) );

    /**
     * The "customize" icon displayed on the toolbar.
     */
    final ImageIcon customizeIcon = new ImageIcon( this.getClass().getResource( "toolbar_customize.gif" ) );

    /**
     * The highlighted logo icon for the toolbar.
     */
    final ImageIcon logoHighlightedIcon = new ImageIcon( this.getClass().getResource( "toolbar_logo_highlighted.png" ) );

    /**
     * The "idle" icon displayed in the status bar.
     */
    final ImageIcon idleStatusIcon = new ImageIcon( this.getClass().getResource( "status_idle.gif" ) );

    /**
     * The "paused" icon displayed in the status bar.
     */
    final ImageIcon pausedStatusIcon = new ImageIcon( this.getClass().getResource( "status_paused.gif" ) );

    /**
     * The "running" icon displayed in the status bar.
     */
    final ImageIcon runningStatusIcon = new ImageIcon( this.getClass().getResource( "status_running.gif" ) );

    /**
     * The "finished" icon displayed in the status bar.
     */
    final ImageIcon finishedStatusIcon = new ImageIcon( this.getClass().getResource( "status_finished.gif" ) );

    /**
     * The "error" icon displayed in the status bar.
     */
    final ImageIcon errorStatusIcon = new ImageIcon( this.getClass().getResource( "status_error.gif" ) );

    /**
     * The "please wait" icon displayed in the status bar.
     */
    final ImageIcon pleaseWaitStatusIcon = new ImageIcon( this.getClass().getResource( "status_please_wait.gif" ) );

    /**
     * The "real-time violation" icon displayed in the status bar.
     */
    final ImageIcon rtViolationStatusIcon = new ImageIcon( this.getClass().getResource( "status_rt_violation.gif" ) );

    /**
     * The "discrete" icon displayed in the status bar.
     */
    final ImageIcon discreteStatusIcon = new ImageIcon( this.getClass().getResource( "status_discrete.gif" ) );

    /**
     * The "continuous" icon displayed in the status bar.
     */
    final ImageIcon continuousStatusIcon = new ImageIcon( this.getClass().getResource( "status_continuous.gif" ) );

    /**
     * The "garbage collection" icon displayed in the status bar
     */
    final ImageIcon garbageCollectionStatusIcon = new ImageIcon( this.getClass().getResource( "status_garbage_collection.gif" ) );

    /**
     * The "copy" icon displayed in popups.
     */
    final ImageIcon popupCopyIcon = new ImageIcon( this.getClass().getResource( "popup_copy.gif" ) );

    /**
     * The "close" icon displayed in popups.
     */
    final ImageIcon popupCloseIcon = new ImageIcon( this.getClass().getResource( "popup_close.gif" ) );

    final Image inspectTextImage = new ImageIcon( this.getClass().getResource( "inspect_text.png" ) ).getImage();
    /**
     * Derived images are built once from the base images when the registry is created.
     */
    final Image inspectTextTintedImage = tint( inspectTextImage, FieldWidget.limeColor );
    final Image inspectChartImage = new ImageIcon( this.getClass().getResource( "inspect_chart.png" ) ).getImage();
    final Image inspectChartTintedImage = tint( inspectChartImage, FieldWidget.limeColor );
    final Image inspectChartFadedImage = fade( inspectChartImage );
    final Image inspectEditImage = new ImageIcon( this.getClass().getResource( "inspect_edit.png" ) ).getImage();
    final Image inspectEditTintedImage = tint( inspectEditImage, FieldWidget.limeColor );
    final Image inspectEditFadedImage = fade( inspectEditImage );
    final Image inspectCloseImage = new ImageIcon( this.getClass().getResource( "inspect_close.png" ) ).getImage();
    final Image inspectCloseRedImage = tint( inspectCloseImage, Color.RED );

    /**
     * Loads the set of frame icons to use in the application.
     *
     * @return the list of icons
     */
    final List<Image> getFrameIcons()
    {
        // The larger frame icons load only when first needed.
        if ( frameIcon32 == null )
        {
            frameIcon32 = new ImageIcon( this.getClass().getResource( "frame_icon32.gif" ) );
        }

        if ( frameIcon48 == null )
        {
            frameIcon48 = new ImageIcon( this.getClass().getResource( "frame_icon48.gif" ) );
        }

        final List<Image> frameIcons = new ArrayList<Image>( 3 );
        frameIcons.add( frameIcon.getImage() );
        frameIcons.add( frameIcon32.getImage() );
        frameIcons.add( frameIcon48.getImage() );

        return frameIcons;
    }

    /**
     * Compares by identity with the cached images, so it holds only after getFrameIcons has run
     * once; before that, the larger icons are still null.
     */
    final boolean isFrameIcon( Image image )
    {
        return image == frameIcon.getImage() || image == frameIcon32.getImage() || image == frameIcon48.getImage();
    }
}

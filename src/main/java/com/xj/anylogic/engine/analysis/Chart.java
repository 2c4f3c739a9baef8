/*
 * Provides the abstract base for chart shapes: it checks the chart geometry, builds a Swing
 * container with a drawing canvas and an optional scrolling legend, and keeps the series data,
 * titles and selection flags in step by index. The canvas draws into a double buffer held through
 * a soft reference, and it repaints that buffer only when the sum of the item versions differs
 * from the stamp cached at the last redraw. A click on a legend entry changes the selection and
 * queues a notification to the presentable on the experiment's model action queue. Popup menu
 * commands come back to actionPerformed, which copies text or an image to the clipboard or removes
 * series. Default date and time patterns are computed once when the class loads.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.support.DoubleBuffer;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.ImageTransferable;
import com.xj.anylogic.engine.internal.support.Localization;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.PackedString;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeControl;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicScrollPaneUI;

/**
 * The list `items` is never assigned in this class, so a subclass must set it before any call that
 * reads it; it must keep `items`, `titles`, `selected` and the legend components aligned so that
 * one index refers to the same series in each.
 */
public abstract class Chart extends ShapeControl implements ActionListener {

	private static final long serialVersionUID = 3486512920533731353L;

	/**
	 * These labels are also the action commands that actionPerformed compares, so each menu item
	 * is routed by its visible text and the first matching label wins.
	 */
	private static final String copyAllLabel = Messages.chartCopyAll;
	private static final String copyLabel = Messages.chartCopySelected;
	private static final String copyImageLabel = Messages.chartCopyImage;
	private static final String deleteAllLabel = Messages.chartDeleteAll;
	private static final String deleteLabel = Messages.chartDeleteSelected;

	/**
	 * Legend positions read by initLayout and ChartContainer.setBounds; NONE means no legend panel
	 * or scroll pane is created at all.
	 */
	public static final int NONE = 0;
	public static final int SOUTH = 1;
	public static final int WEST = 2;
	public static final int EAST = 3;
	public static final int NORTH = 4;

	public static final int GRID_NONE = 0;
	public static final int GRID_DEFAULT = 1;
	public static final int GRID_OPPOSITE = 2;

	public static final int SCALE_AUTO = 0;
	public static final int SCALE_FIXED = 1;
	public static final int SCALE_100_PERCENT = 2;

	public static final int POINT_NONE = 0;
	public static final int POINT_SQUARE = 1;
	public static final int POINT_CIRCLE = 2;
	public static final int POINT_TRIANGLE = 3;

	public static final int INTERPOLATION_STEP = 0;
	public static final int INTERPOLATION_LINEAR = 1;

	/**
	 * Serializable settings for a chart; the constructors copy the picture bounds and legend size
	 * into final fields of the chart, while legendPos and the colors are read from here each time
	 * they are used.
	 */
	public static class Properties implements Serializable {

		private static final long serialVersionUID = 4386439355403282424L;

		/**
		 * These defaults matter only for a Properties created elsewhere, because the first Chart
		 * constructor overwrites the picture bounds, legend size, legend position and picture
		 * colors.
		 */
		public int picOffsetX = 50;
		public int picOffsetY = 10;
		public int picWidth;
		public int picHeight;

		public int legendPos = SOUTH;
		public int legendSize;

		public Color picBackgroundColor = UtilitiesColor.WHITE;

		public Color picBorderColor = UtilitiesColor.BLACK;

		public Color legendTextColor = UtilitiesColor.BLACK;

		public int                 barDirection        = Chart.NORTH;

		public double              relativeBarWidth    = 0.6;

		public int gridPositionX = Chart.GRID_DEFAULT;
		public int gridPositionY = Chart.GRID_DEFAULT;
		public Color               gridLineColor       = UtilitiesColor.GRAY;

		public Color gridTextColor = UtilitiesColor.BLACK;

		public int scaleTypeX = Chart.SCALE_AUTO;

		public double              minimumX            = 0;
		public double              maximumX            = 100;
		public int scaleTypeY = Chart.SCALE_AUTO;
		public double              minimumY            = 0;
		public double              maximumY            = 100;

		public boolean showPDF = true;
		public boolean showCDF = true;
		public boolean showMean = true;
		public boolean drawEnvelopes = true;

		public String dateFormatPattern = null;
	}

	/**
	 * Each is assigned exactly once at the end of the static block below, after every lookup path
	 * has had its chance to replace the packed fallback values.
	 */
	public static final String DEFAULT_TIME_PATTERN;
	public static final String DEFAULT_DATE_PATTERN;
	public static final String DEFAULT_DATE_TIME_PATTERN;

	static {
		// Fallback patterns that stay in place if both the DateFormat lookup and the resource
		// bundle lookup fail.
		String resultDateTimePattern = new PackedString(new long[]{ 1820108444170837631L, -6784983449284060214L, 7529437847157933609L }).toString();
		String resultTimePattern = new PackedString(new long[]{ -4090062331256594418L, 7791865530435662852L }).toString();
		String resultDatePattern = new PackedString(new long[]{ -6195776370448515868L, 3558706543066444080L, 5274370089143206277L }).toString();

		// The first attempt takes MEDIUM style patterns for the engine locale; a DateFormat that
		// is not a SimpleDateFormat makes the cast throw, and that also leads to the bundle
		// fallback.
		Locale loc = Localization.getLocale();
		try {
			SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, loc);
			resultDatePattern = df.toPattern();
			SimpleDateFormat tf = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.MEDIUM, loc);
			resultTimePattern = tf.toLocalizedPattern();
			SimpleDateFormat dtf = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, loc);
			resultDateTimePattern = dtf.toPattern();
		}
		catch (Throwable t) {
			// ThreadDeath is rethrown; any other failure moves on to the bundle lookup.
			EngineHelpers.rethrowIfThreadDeath(t);
			// fall back to the locale data bundle
			try {
				// Loads a class by reflection, calls a static method on it with the locale to get
				// a ResourceBundle, and reads a string array from it; if any step fails, the same
				// is tried with a second class and key.
				String[] bundleInfo;
				try {
					Class<?> bundleClass = Class.forName(new PackedString(new long[]{ -6867133922963903962L,
						5709158282613311276L, -8627732044377827998L, 7238176182826298916L, 8506622297579263864L }).toString());
					bundleInfo = ((ResourceBundle) bundleClass.getMethod(
						new PackedString(new long[]{ 6680455029382067704L, 5705213092180305881L,
							5279395775958951068L, -3100830553181705636L }).toString(),
						Locale.class).invoke(bundleClass, loc)).getStringArray(
							new PackedString(new long[]{ 4295191598435263003L, -2291409790040394115L,
								-3883005212028721847L }).toString());
				}
				catch (Throwable bundleError) {
					EngineHelpers.rethrowIfThreadDeath(bundleError);
					Class<?> bundleClass = Class.forName(new PackedString(new long[]{ 2187126285837809031L,
						7306039533724669628L, -8793272412724025924L, 4371719887515342036L, -8017533281439373265L }).toString());
					bundleInfo = ((ResourceBundle) bundleClass.getMethod(
						new PackedString(new long[]{ -2556411048413774617L, 1715102032908810318L,
							-2188186222292810338L, -6834789041469548058L }).toString(),
						Locale.class).invoke(bundleClass, loc)).getStringArray(
							new PackedString(new long[]{ 7366381359116142708L, -7207579400261906289L,
								1900161590047124184L }).toString());
				}
				// Entry 2 of the array is used as the time pattern, entry 6 as the date pattern,
				// and entry 8 as a message format whose {0} receives the time pattern and {1} the
				// date pattern.
				resultTimePattern = bundleInfo[2];
				resultDatePattern = bundleInfo[6];
				resultDateTimePattern = MessageFormat.format(bundleInfo[8], new Object[] { bundleInfo[2], bundleInfo[6] });
			}
			catch (Throwable fallbackError) {
				// When the bundle path also fails, the error is dropped and the packed fallback
				// patterns remain.
				EngineHelpers.rethrowIfThreadDeath(fallbackError);
			}
		}

		DEFAULT_DATE_TIME_PATTERN = resultDateTimePattern;
		DEFAULT_TIME_PATTERN = resultTimePattern;
		DEFAULT_DATE_PATTERN = resultDatePattern;
	}

	protected static final Color gainsboroColor = UtilitiesColor.GAINSBORO;
	protected static final Color whiteSmokeColor = UtilitiesColor.WHITE_SMOKE;
	protected static final Color whiteColor = UtilitiesColor.WHITE;
	/**
	 * Uses English symbols so the decimal separator is a dot in every locale; the pattern has no
	 * grouping and one fraction digit, so 3.14159 becomes "3.1" and 1234.56 becomes "1234.6".
	 */
	protected static final DecimalFormat decimalFormat = new DecimalFormat( "##0.0", new DecimalFormatSymbols( Locale.ENGLISH ) );
	/**
	 * Measures legend titles in layoutItems without needing a Graphics object: no transform,
	 * antialiasing off, fractional metrics on.
	 */
	private static final FontRenderContext fontRenderContext = new FontRenderContext(null, false, true);

	/**
	 * Legend metrics in pixels: each legend entry is one row 20 high, its title starts at x 22
	 * with its baseline at 14, and 5 is added after the text when the widest entry is measured.
	 */
	private static int legendRowHeight = 20;
	private static int legendTextOffsetX = 22;
	private static int legendTextBaseline = 14;
	private static int legendPadding = 5;
	private static int legendBorder = 2;

	protected Properties properties;
	/**
	 * The size at construction; ChartContainer.setBounds keeps the margins around the picture
	 * constant against it when the chart is resized.
	 */
	private final double originalWidth;
	private final double originalHeight;

	private final int picOffsetX;
	private final int picOffsetY;
	/**
	 * Not final because ChartContainer.setBounds recalculates the picture size on each resize;
	 * redraw reads these values, not the ones in properties.
	 */
	private int picWidth;
	private int picHeight;
	private final int legendSize;

	protected ChartContainer container;
	private Chart.ChartCanvas canvas;
	private JScrollPane legendScrollPane;
	private Chart.LegendPanel legendPanel;

	private JPopupMenu popupMenu;

	private Color backgroundColor;
	private Color borderColor;

	protected List<? extends ChartItem> items;
	protected List<String> titles;
	/**
	 * One flag per series, appended by addLegendItem and removed by detachItem at the same index
	 * as items and titles.
	 */
	protected List<Boolean> selected = new ArrayList<Boolean>();
	/**
	 * Sum of item versions at the last buffer redraw; -1 forces the next redraw. It is transient
	 * and reset in readObject.
	 */
	private transient long cacheStamp = -1;

	/**
	 * Copies the picture geometry into both the final fields and properties, keeps the given
	 * titles list by reference (an empty list replaces null), then lets initLayout reject bad
	 * geometry with a RuntimeException and build the Swing components.
	 */
	public Chart(
		Presentable presentable,
		boolean clickable,
		int x,
		int y,
		int width,
		int height,
		Color bgColor,
		Color brdColor,
		int picOffsetX,
		int picOffsetY,
		int picWidth,
		int picHeight,
		Color picBgColor,
		Color picBrdColor,
		Color legendTextColor,
		int legendSize,
		int legendPos,
		List<String> titles)
	{
		super( presentable, clickable, x, y, width, height );
		this.originalWidth = width;
		this.originalHeight = height;

		this.properties = new Properties();

		this.picOffsetX = picOffsetX;
		this.properties.picOffsetX = picOffsetX;
		this.picOffsetY = picOffsetY;
		this.properties.picOffsetY = picOffsetY;
		this.picWidth = picWidth;
		this.properties.picWidth = picWidth;
		this.picHeight = picHeight;
		this.properties.picHeight = picHeight;

		this.legendSize = legendSize;
		this.properties.legendSize = legendSize;
		this.properties.legendPos = legendPos;
		this.properties.picBackgroundColor = picBgColor;
		this.properties.picBorderColor = picBrdColor;
		this.properties.legendTextColor = legendTextColor;

		this.backgroundColor = bgColor;
		this.borderColor = brdColor;

		if ( titles == null ) {
			this.titles = new ArrayList<String>();
		}
		else {
			this.titles = titles;
		}

		this.initLayout();
	}

	/**
	 * redraw(false) repaints the buffer only when the cache stamp has changed; the container
	 * repaint then shows the current front image.
	 */
	public void refresh() {
		this.canvas.redraw( false );
		this.container.repaint();
	}

	public final int getCount() {
		return this.items.size();
	}

	public final ChartItem get( int i ) {
		return this.items.get( i );
	}

	/**
	 * Returns title of the data item with the index i.
	 * @param i data series index.
	 * @return title of the data item with the index i.
	 */
	public final String getTitle( int i ) {
		return this.titles.get( i );
	}

	/**
	 * Returns the index the item had, or -1 when it was not in the chart.
	 */
	public final int remove( ChartItem item ) {
		return this.removeItem( item, true );
	}

	/**
	 * The cache is invalidated first because the remaining versions can sum to the old stamp, for
	 * example when the removed item had version 0, and the redraw would then be skipped.
	 * onItemRemoved is called even when idx is -1.
	 */
	private final int removeItem( ChartItem item, boolean notifyEnabled ) {
		this.invalidateCache();
		int idx = this.detachItem( item );
		if ( idx >= 0 ) this.refreshIfIdle();
		this.onItemRemoved( idx, notifyEnabled );
		return idx;
	}

	/**
	 * Removes the entry at the same index from items, titles, selected and the legend, so every
	 * later entry moves down one place in all four.
	 */
	protected int detachItem( ChartItem item ) {
		int idx = this.items.indexOf( item );
		if ( idx >= 0 ) {
			this.items.remove( idx );
			this.titles.remove( idx );
			this.selected.remove( idx );
			if ( this.legendPanel != null )
				this.legendPanel.remove( idx );
		}
		return idx;
	}

	/**
	 * An index outside the list makes items.get throw IndexOutOfBoundsException before anything is
	 * changed.
	 */
	public final void remove( int i ) {
		this.removeByIndex( i, true, false );
	}

	private final void removeByIndex( int i, boolean notifyEnabled, boolean multiRemove ) {
		this.removeItem( this.items.get( i ), notifyEnabled );
	}

	/**
	 * Removes from the end so the remaining indices do not shift; each removal notifies the
	 * presentable with its own index and refreshes if the experiment is not running.
	 */
	public void removeAll() {
		while ( this.items.size() > 0 ) {
			ChartItem item = this.items.get( this.items.size() - 1 );
			this.removeItem( item, true );
		}
	}

	public void updateData() {
		for ( ChartItem item : this.items ) {
			item.update();
		}
	}

	/**
	 * Each series adds its title and then its item text, and each is followed by
	 * EngineHelpers.lineSeparator.
	 */
	public String copyToClipboard() {
		StringBuilder sb = new StringBuilder();
		for ( int i = 0; i<this.items.size(); i++ ) {
			sb.append( this.titles.get( i ) ).append( EngineHelpers.lineSeparator );
			sb.append( this.get( i ).toString() ).append( EngineHelpers.lineSeparator );
		}
		String content = sb.toString();
		Utilities.copyToClipboard( content );
		return content;
	}

	/**
	 * Must run on the event dispatch thread, or it throws IllegalStateException. It prints the
	 * container at its current size into a new image; a container with no background color is not
	 * opaque, so a white fill goes under it first. A HeadlessException is wrapped in a
	 * RuntimeException.
	 */
	private void copyImageToClipboard() {
		if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException();

		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			int width = this.container.getWidth();
			int height = this.container.getHeight();
			BufferedImage img = EngineHelpers.createImage(width, height, false);
			Graphics2D g = img.createGraphics();
			try {
				if (this.backgroundColor == null) {
					g.setColor( UtilitiesColor.WHITE );
					g.fillRect( 0, 0, width, height );
				}
				this.container.print(g);
			}
			finally {
				g.dispose();
			}
			clipboard.setContents( new ImageTransferable(img), null );
		}
		catch (HeadlessException e) {
			throw new RuntimeException( Messages.clipboardUnavailable, e );
		}
	}

	/**
	 * Reads bounds, colors, properties and titles from the presentable for the given index pair
	 * and uses the returned properties object as it is, then validates and builds the layout as
	 * the other constructor does.
	 */
	public Chart( Presentable presentable, int xIndex, int yIndex ) {
		super( presentable, xIndex, yIndex );

		this.x 		 = this.presentable.getShapeX( xIndex, yIndex );
		this.y 		 = this.presentable.getShapeY( xIndex, yIndex );

		this.width   = this.presentable.getShapeWidth( xIndex, yIndex );
		this.height  = this.presentable.getShapeHeight( xIndex, yIndex );

		this.backgroundColor = this.presentable.getShapeFillColor( xIndex, yIndex );
		this.borderColor = this.presentable.getShapeLineColor( xIndex, yIndex );

		this.originalWidth = this.width;
		this.originalHeight = this.height;

		this.properties      = this.presentable.getShapeChartProperties( xIndex, yIndex );

		this.picOffsetX   = this.properties.picOffsetX;
		this.picOffsetY   = this.properties.picOffsetY;
		this.picWidth     = this.properties.picWidth;
		this.picHeight    = this.properties.picHeight;
		this.legendSize   = this.properties.legendSize;

		this.titles = this.presentable.getShapeChartDataTitles( xIndex, yIndex );

		this.initLayout();
	}

	/**
	 * Throws a RuntimeException when sizes are negative or the picture and legend do not fit; for
	 * example, with SOUTH, height 200 and legendSize 30, picOffsetY 10 plus picHeight 170 gives
	 * 180, which is more than 170, so it throws.
	 */
	private void initLayout() {
		// init GUI components

		if ( this.width < 0 || this.height < 0 ) {
			throw new RuntimeException( Messages.chartNegativeSize );
		}

		if ( this.properties.picOffsetX < 0 || this.properties.picOffsetY < 0 || this.properties.picWidth < 0 || this.properties.picHeight < 0 ) {
			throw new RuntimeException( Messages.chartNegativePictureBounds );
		}

		switch ( this.properties.legendPos ) {
			case Chart.SOUTH:
			case Chart.NORTH:
				// The legend must be strictly smaller than the chart along its own axis, and the
				// picture must fit in the space that is left.
				if (this.properties.legendSize >= this.height) {
					throw new RuntimeException( Messages.chartLegendTooHigh );
				}
				else if (
					this.properties.picOffsetX + this.properties.picWidth
					> this.width
				||
					this.properties.picOffsetY + this.properties.picHeight
					> this.height - this.properties.legendSize
			) {
				throw new RuntimeException( Messages.chartPictureAndLegendOutOfBounds );
			}
			break;

			case Chart.WEST:
			case Chart.EAST:
				if (this.properties.legendSize >= this.width) {
					throw new RuntimeException( Messages.chartLegendTooWide );
				}
				else if (
					this.properties.picOffsetX + this.properties.picWidth
					> this.width - this.properties.legendSize
				||
					this.properties.picOffsetY + this.properties.picHeight
					> this.height
			) {
				throw new RuntimeException( Messages.chartPictureAndLegendOutOfBounds );
			}
			break;

			case Chart.NONE:
			if (
					this.properties.picOffsetX + this.properties.picWidth
					> this.width
				||
					this.properties.picOffsetY + this.properties.picHeight
					> this.height
			) {
				throw new RuntimeException( Messages.chartPictureOutOfBounds );
			}
			break;

			default:
			throw new RuntimeException( String.format( Messages.chartInvalidLegendPosition, this.properties.legendPos ) );
		}

		// The canvas is added before the legend scroll pane; under the null layout their bounds
		// come only from ChartContainer.setBounds.
		this.container = new Chart.ChartContainer();
		this.canvas = new Chart.ChartCanvas();
		this.container.add( this.canvas );

		if ( this.properties.legendPos != Chart.NONE ) {
			this.legendPanel = new LegendPanel();
			this.legendScrollPane = new JScrollPane( this.legendPanel );
			if (EngineHelpers.getPlatformCode() == 789)
				this.legendScrollPane.setUI(new BasicScrollPaneUI());
			this.legendScrollPane.setBorder( BorderFactory.createEmptyBorder() );
			this.legendScrollPane.setOpaque( false );
			this.legendScrollPane.setBackground(null);
			// Wheel scrolling is turned off and every wheel listener is removed, so AWT passes
			// wheel events over the legend to an ancestor that listens for them.
			this.legendScrollPane.setAutoscrolls( false );
			this.legendScrollPane.setWheelScrollingEnabled( false );
			for (MouseWheelListener mwl : this.legendScrollPane.getMouseWheelListeners()) {
				this.legendScrollPane.removeMouseWheelListener(mwl);
			}
			// The viewport is made transparent so the container background shows behind the
			// legend.
			this.legendScrollPane.getViewport().setOpaque( false );
			this.legendScrollPane.getViewport().setBackground(null);
			// A vertical step of 20 equals legendRowHeight, so one scroll unit moves exactly one
			// legend row.
			this.legendScrollPane.getVerticalScrollBar().setUnitIncrement( 20 );
			this.legendScrollPane.getHorizontalScrollBar().setUnitIncrement( 50 );
			this.container.add( this.legendScrollPane );
		}
	}

	/**
	 * Called for each frame: the items take their new data from their updaters, then the chart
	 * is redrawn.
	 */
	@Override
	public void update() {
		this.updateData();
		this.refresh();
	}

	@Override
	public void action() {
	}

	@Override
	public JComponent getJComponent() {
		return this.container;
	}

	@Override
	protected final Shape copy(ShapeGroup parent) {
		// Charts cannot be copied into a group; any call throws.
		throw new UnsupportedOperationException(Messages.chartCopyNotSupported);
	}

	@Override
	public final Shape clone() {
		return super.clone();
	}

	/**
	 * The sum changes whenever any single item's version changes; for example, versions 3 and 5
	 * give 8, and an update of the first to 4 gives 9, so redraw repaints.
	 */
	private long sumItemValues() {
		long value = 0;
		for (ChartItem itm : this.items) value += itm.version;
		return value;
	}

	final void invalidateCache() {
		this.cacheStamp = -1;
	}

	/**
	 * A transient long is read back as 0, which matches the version sum of an empty chart and
	 * would skip the first redraw, so the stamp is reset to -1.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// initialize cache
		this.cacheStamp = -1;
	}

	/**
	 * With no presentable the chart always refreshes; otherwise it refreshes unless the experiment
	 * state is RUNNING.
	 */
	protected final void refreshIfIdle() {
		if ((this.presentable == null) || (this.presentable.getExperiment().getState() != Experiment.RUNNING)) {
			this.refresh();
		}
	}

	/**
	 * Fills only the picture rectangle; with a null picBackgroundColor, the area that redraw
	 * cleared stays as it is.
	 */
	protected void drawBackground(Graphics2D g, int width, int height) {
		if ( this.properties.picBackgroundColor != null ) {
			g.setColor( this.properties.picBackgroundColor );
			g.fillRect( 0, 0, width, height );
		}
	}

	protected abstract void drawLegendItem( Graphics2D g, int idx );

	/**
	 * Unboxes the flag; i must be a valid series index.
	 */
	protected final boolean isSelected( int i ) {
		return this.selected.get( i );
	}

	protected final boolean hasSelection() {
		for ( boolean select : this.selected ) {
			if ( select ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts in one pass and fills in a second; for flags [F,T,F,T] it returns [1,3]. With exactly
	 * one selection it returns the remembered index without the second pass, and with none it
	 * returns an empty array.
	 */
	public int[] getSelectedItemIndices() {
		int count = 0;
        int last = -1;
        for ( int i=0; i<this.selected.size(); i++ ){
            if ( this.selected.get( i ) ) {
                last = i;
                count++;
            }
        }

        int[] result = new int[ count ];

        if ( count == 1 ) {
            result[ 0 ] = last;
            return result;
        }

        int index = 0;
        for ( int i=0; i<this.selected.size(); i++ ){
            if ( this.selected.get( i ) ) {
                result[ index++ ] = i;
            }
        }
        return result;
	}

	/**
	 * Clears every flag, then sets the given ones; duplicate indices are harmless, and an
	 * out-of-range index throws after the flags were already cleared. It redraws and notifies with
	 * enableNotify true only if the final flags differ from the snapshot.
	 */
	public void setSelectedItemIndices( int[] indices ) {
		List<Boolean> old = new ArrayList<Boolean>( this.selected );

		for ( int i=0; i<this.selected.size(); i++ ){
            this.selected.set( i, false );
        }

		for ( int indx : indices ){
            this.selected.set( indx, true ) ;
		}

		if ( !old.equals( this.selected ) ) {
			this.invalidateCache();
			this.refresh();
			this.onSelectionChanged( this.getSelectedItemIndices(), true );
		}
	}

    /**
     * Does nothing when the flag already has the requested value; otherwise it redraws and
     * notifies like setSelectedItemIndices.
     */
    public void selectItem( int i, boolean select ) {
		boolean oldSelect = this.selected.get( i );
		if ( oldSelect != select ) {
			this.selected.set( i, select );
			this.invalidateCache();
			this.refresh();
			this.onSelectionChanged( this.getSelectedItemIndices(), true );
		}
	}

	/**
	 * Passes the chart's xIndex and yIndex so the presentable can tell which chart changed; the
	 * legend click handler calls this with enableNotify false.
	 */
	public void onSelectionChanged( int[] indices, boolean enableNotify ) {
		if ( this.presentable != null ){
			this.presentable.onSelectionChanged(this.xIndex, this.yIndex, indices, enableNotify);
		}
	}

	public void onItemRemoved( int index, boolean enableNotify ) {
		if ( this.presentable != null ){
			this.presentable.onItemRemoved(this.xIndex, this.yIndex, index, enableNotify);
		}
	}

	/**
	 * Appends an unselected flag and a legend entry at the end; it does not touch items or titles,
	 * which must receive their entry at the same index.
	 */
	protected final void addLegendItem( String title ) {
		this.selected.add( false );
		if ( this.legendPanel != null ) {
			this.legendPanel.add( new Chart.LegendItem( title ) );
		}
	}

	/**
	 * Returns null when the chart has no legend (legendPos NONE).
	 */
	protected final String getLegendTitle( int i ) {
		if ( this.legendPanel == null ) return null;
		return (( LegendItem ) this.legendPanel.getComponent( i )).title;
	}

	/**
	 * Changes only the legend component's text, not the titles list, and it does not repaint the
	 * legend.
	 */
	protected final void setLegendTitle( int i, String title )  {
		(( LegendItem ) this.legendPanel.getComponent( i )).title = title;
	}

	@Override
	public void actionPerformed( ActionEvent ev ) {
		String cmd = ev.getActionCommand();
		StringBuilder text = new StringBuilder();
		int size = this.items.size();

		if ( Chart.copyLabel.equals( cmd ) ) {
			for ( int i=0; i<size; i++ ) {
				if ( this.isSelected( i ) ) {
					text.append( this.get( i ).toString() ).append( EngineHelpers.lineSeparator );
				}
			}
			Utilities.copyToClipboard( text.toString() );
		}
		else if ( Chart.copyAllLabel.equals( cmd ) ) {
			this.copyToClipboard();
		}
		else if (Chart.copyImageLabel.equals(cmd)) {
			try {
				this.copyImageToClipboard();
			} catch (Throwable ex) {
				EngineHelpers.rethrowIfThreadDeath(ex);
				// Any failure while copying the image is shown in an error dialog and is not
				// propagated.
				this.presentable.getPresentation().showErrorDialog(
					EngineHelpers.describeThrowable(ex),
					Messages.errorDialogTitle);
			}
		}
		else if (Chart.deleteLabel.equals(cmd)) {
			// Counts the selected series so that the multi-remove flag is true for every removal
			// but the last; with three selected the flags are true, true, false.
			int selectedCount = 0;
			for (int i=0; i<this.selected.size(); i++) {
				if (this.selected.get(i)) selectedCount++;
			}
			int index = 0;
			boolean multiRemove;
			// Walks from the last index down so that removing one entry does not shift the indices
			// still to be checked.
			for (int i=size-1; i>=0; i--) {
				if (this.isSelected(i)) {
					multiRemove = index < selectedCount - 1;
					this.removeByIndex(i, false, multiRemove);
					index++;
				}
			}
		}
		else if (Chart.deleteAllLabel.equals(cmd)) {
			// The legend component count matches the item count, so the loop removes the last
			// series until none remain; the flag is true while more than one is left.
			while (this.legendPanel.getComponentCount() > 0) {
				this.removeByIndex(this.items.size() - 1, false,
					this.legendPanel.getComponentCount() > 1);
			}
		}
	}

	/**
	 * Created on first request and then reused; its show method updates which items are enabled.
	 */
	public JPopupMenu getPopupMenu() {
		if ( this.popupMenu == null ) {
			this.popupMenu = new ChartPopupMenu();
		}
		return this.popupMenu;
	}

	/**
	 * Holds the canvas and the legend with absolute positions; with no background color it is not
	 * opaque, and it gets a line border only when a border color is set.
	 */
	final class ChartContainer extends JPanel {

		private static final long serialVersionUID = 1816330947371104763L;

		ChartContainer() {
			super();
			if ( Chart.this.backgroundColor != null ) {
				this.setBackground( Chart.this.backgroundColor );
			}
			else {
				this.setOpaque( false );
			}

			if ( Chart.this.borderColor != null ) {
				this.setBorder( new LineBorder( Chart.this.borderColor ) );
			}

			this.setLayout( null ); // null layout is used !!!
		}

		/**
		 * Lays the children out again only when the size actually changes. The picture keeps fixed
		 * margins: with originalWidth 400 and properties.picWidth 300 the margin is 100, so a new
		 * width of 500 gives picWidth 400.
		 */
		public final void setBounds( int x, int y, int width, int height ) {
			int prevWidth = this.getWidth();
			int prevHeight = this.getHeight();
			super.setBounds( x, y, width, height );

			if ( prevWidth == width && prevHeight == height ) return;

			// update pictureWidth and height
			Chart.this.picWidth = width - ( int ) ( Chart.this.originalWidth - Chart.this.properties.picWidth );
			Chart.this.picHeight = height - ( int ) ( Chart.this.originalHeight - Chart.this.properties.picHeight );

			// reset all bounds
			int picSize_X, picSize_Y, picSize_Width, picSize_Height;
			int canvasSize_X, canvasSize_Y, canvasSize_Width, canvasSize_Height;
			if (Chart.this.properties.legendPos == Chart.NONE) {
				canvasSize_X = 0;
				canvasSize_Y = 0;
				canvasSize_Width = width;
				canvasSize_Height = height;
			}
			else {
				// Example for SOUTH with height 300 and legendSize 40: the canvas takes y 0 to
				// 260, and the legend sits at y 260 with height 40, starting at picOffsetX so that
				// it lines up with the left edge of the picture.
				switch ( Chart.this.properties.legendPos ) {
					case Chart.NORTH:
						canvasSize_X = 0;
						canvasSize_Y = Chart.this.legendSize;
						canvasSize_Width = width;
						canvasSize_Height = height - Chart.this.legendSize;
						picSize_X = Chart.this.picOffsetX;
						picSize_Y = 0;
						picSize_Width = width - Chart.this.picOffsetX;
						picSize_Height = Chart.this.legendSize;
						break;

					case Chart.SOUTH:
						canvasSize_X = 0;
						canvasSize_Y = 0;
						canvasSize_Width = width;
						canvasSize_Height = height - Chart.this.legendSize;
						picSize_X = Chart.this.picOffsetX;
						picSize_Y = height - Chart.this.legendSize;
						picSize_Width = width - Chart.this.picOffsetX;
						picSize_Height = Chart.this.legendSize;
						break;

					// WEST and EAST put the legend strip at the side, starting at picOffsetY so
					// that it lines up with the top of the picture.
					case Chart.WEST:
						canvasSize_X = Chart.this.legendSize;
						canvasSize_Y = 0;
						canvasSize_Width = width - Chart.this.legendSize;
						canvasSize_Height = height;
						picSize_X = 0;
						picSize_Y = Chart.this.picOffsetY;
						picSize_Width = Chart.this.legendSize;
						picSize_Height = height - Chart.this.picOffsetY;
						break;

					case Chart.EAST:
						canvasSize_X = 0;
						canvasSize_Y = 0;
						canvasSize_Width = width - Chart.this.legendSize;
						canvasSize_Height = height;
						picSize_X = width - Chart.this.legendSize;
						picSize_Y = Chart.this.picOffsetY;
						picSize_Width = Chart.this.legendSize;
						picSize_Height = height - Chart.this.picOffsetY;
						break;

					default:
						throw new RuntimeException( String.format( Messages.chartInvalidLegendPosition, Chart.this.properties.legendPos ) );
				}

				// The legend columns depend on the scroll pane width, so the items are laid out
				// again after the pane gets its new bounds.
				Chart.this.legendScrollPane.setBounds( picSize_X, picSize_Y, picSize_Width, picSize_Height );
				Chart.this.legendPanel.layoutItems();
			}
			Chart.this.canvas.setBounds( canvasSize_X, canvasSize_Y, canvasSize_Width, canvasSize_Height );
		}
	}

	/**
	 * Renders the chart into a DoubleBuffer held through a SoftReference, so the buffer can be
	 * reclaimed under memory pressure and is then rebuilt on demand; it also hands mouse events
	 * and popup requests to the enclosing Panel.
	 */
	private final class ChartCanvas extends JComponent implements MouseListener, MouseMotionListener {

		private static final long serialVersionUID = 2594175448593004641L;

		/**
		 * Set only while printComponent runs, so that getVisibleRect reports the whole canvas and
		 * a print, such as the image copy, draws the full chart and not just the part on screen.
		 */
		private boolean printing = false;
		private transient AtomicReference<SoftReference<DoubleBuffer>> bufferRef;
		private Chart chart = Chart.this;

		ChartCanvas() {
			super();
			this.initBufferRef();
			this.setOpaque( false );
			this.setBackground(null);
			this.addMouseListener( this );
			this.addMouseMotionListener( this );
		}

		public final Rectangle getVisibleRect() {
			if ( this.printing ) {
				return new Rectangle( 0, 0, this.getWidth(), this.getHeight() );
			}
			return super.getVisibleRect();
		}

		protected final void printComponent( Graphics g ) {
			this.printing = true;
			try {
				super.printComponent( g );
			}
			finally {
				this.printing = false;
			}
		}

		/**
		 * When the buffer does not cover the visible area, the area is widened with
		 * EngineHelpers.expandRectangle, the buffer is reallocated or reused, and the chart is
		 * redrawn before the front image is scaled onto the screen. The swap lock makes the bounds
		 * read consistent, and endFrame in finally pairs with beginFrame.
		 */
		public final void paintComponent( Graphics g ) {
			super.paintComponent( g );

			Rectangle visRect = this.getVisibleRect();
			if ( visRect.width == 0 || visRect.height == 0 ) return;

			final DoubleBuffer buffer = this.acquireBuffer();
			try {
				int x, y, w, h;
				synchronized (buffer.swapLock) {
					buffer.beginFrame();

					if ( !buffer.bounds.contains( visRect ) ) {
						synchronized ( buffer.bufferLock ) {
							EngineHelpers.expandRectangle( visRect, 100, 0, 0, this.getWidth(), this.getHeight() );

							// Reallocates when the area is larger than the last allocation or less
							// than half of it in either axis; with emptySize 400x300, a 180x300
							// area reallocates because 360 < 400, while 250x300 reuses the buffer.
							if ( ( visRect.width > buffer.emptySize.width || visRect.height > buffer.emptySize.height ) || ( 2*visRect.width < buffer.emptySize.width || 2*visRect.height < buffer.emptySize.height ) ) {
								Presentation presentation = null;
								if ((this.chart.presentable != null))
								{
									presentation = this.chart.presentable.getPresentation();
									// The buffer registry stays locked during allocation, and it
									// is unlocked in finally even if the allocation throws.
									if (presentation != null)
										presentation.getPanel().internals.getBufferRegistry().lock();
								}
								try
								{
									double scale = defaultScale();
									// shrink the buffer area until the allocation succeeds
									while (true)
									{
										// scale is an area factor, so each side is multiplied by
										// its square root; after one failure, scale 1/1.5 turns
										// 1000x800 into 816x653, and each further OutOfMemoryError
										// shrinks it again.
										double scaleSqrt = Math.sqrt(scale);
										int newWidth = (int) Math.round(scaleSqrt * visRect.width);
										int newHeight = (int) Math.round(scaleSqrt * visRect.height);
										try
										{
											buffer.resize(newWidth, newHeight, true);
											buffer.size.setSize(newWidth, newHeight);
											buffer.emptySize.setSize(visRect.width, visRect.height);
											break;
										}
										catch (OutOfMemoryError e)
										{
											scale /= 1.5;
										}
									}
								}
								finally{
									if (presentation != null)
										presentation.getPanel().internals.getBufferRegistry().unlock();
								}
							}
							else {
								// A reused buffer that was shrunk keeps the same ratio: with
								// emptySize.width 400 and back width 326, a width of 300 gives
								// 300*326/400 = 244. The long cast keeps the product from
								// overflowing int.
								if ( buffer.isResized() ) {
									buffer.size.width = ( int ) ( (( long ) visRect.width * buffer.getBackWidth()) / buffer.emptySize.width );
									buffer.size.height = ( int ) ( (( long ) visRect.height * buffer.getBackHeight()) / buffer.emptySize.height );
								}
								else {
									buffer.size.setSize( visRect.width, visRect.height );
								}
							}

							buffer.bounds.setBounds( visRect );

							// The new bounds make the old image stale, so the stamp is cleared to
							// force redraw to paint it again.
							this.chart.invalidateCache();
							this.redraw( true );
						}
					}

					x = buffer.bounds.x;
					y = buffer.bounds.y;
					w = buffer.bounds.width;
					h = buffer.bounds.height;
				}

				// Stretches the used part of the buffer, buffer.size, over the bounds rectangle;
				// without a shrink this copies pixel for pixel.
				g.drawImage( buffer.getFrontImage(), x, y, x + w - 1, y + h - 1, 0, 0, buffer.size.width - 1, buffer.size.height - 1, null );
			}
			finally {
				buffer.endFrame();
			}
		}

		private static double defaultScale() {
			return 1.0;
		}

		/**
		 * Returns early when the buffer has no bounds yet (before the first paint or after a
		 * resize reset them) or when the version sum equals the cached stamp. Otherwise it clears
		 * the back image, draws the picture background and border, and asks the buffer to swap.
		 */
		final void redraw( final boolean invokeLater  ) {
			final DoubleBuffer buffer = this.acquireBuffer();
			synchronized ( buffer.bufferLock ) {
				if ( buffer.bounds.width == 0 || buffer.bounds.height == 0 ) return;

				long stamp = this.chart.sumItemValues();
				if (this.chart.cacheStamp == stamp) return;
				this.chart.cacheStamp = stamp;

				Graphics2D g = buffer.getBackImage().createGraphics();
				try {
					g.setClip( 0, 0, buffer.size.width, buffer.size.height );
					ShapeGeometry.clearArea(g, 0, 0, buffer.size.width, buffer.size.height);
					g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

					// Coordinates become relative to the buffer origin; for example, bounds.x 0
					// and picOffsetX 50 give x 50, and with a buffer at half size (sx 0.5) x
					// becomes 25 and a picWidth of 300 becomes 150.
					double x = -buffer.bounds.x + this.chart.picOffsetX;
					double y = -buffer.bounds.y + this.chart.picOffsetY;
					int picWidth = this.chart.picWidth;
					int picHeight = this.chart.picHeight;

					if (buffer.isResized()) {
						double sx = ((double) buffer.size.width) / buffer.bounds.width;
						double sy = ((double) buffer.size.height) / buffer.bounds.height;

						x *= sx;
						y *= sy;

						picWidth = (int) Math.round(picWidth * sx);
						picHeight = (int) Math.round(picHeight * sy);
					}

					g.translate(x, y);

					this.chart.drawBackground( g, picWidth, picHeight );

					if ( this.chart.properties.picBorderColor != null ){
						g.setColor(this.chart.properties.picBorderColor);
						g.setStroke(ShapeGeometry.defaultStroke());
						g.drawRect(0, 0, picWidth, picHeight);
					}
				}
				finally {
					g.dispose();
				}
			}

			// The swap request is made after the buffer lock is released.
			buffer.requestSwap( invokeLater );
		}

		/**
		 * A size change empties the buffer bounds so the next paint rebuilds them, and shrinking
		 * below the last allocation clears emptySize, which forces a new allocation.
		 */
		public final void setBounds( int x, int y, int width, int height ) {
			final DoubleBuffer buffer = this.acquireBuffer();
			if ( this.getWidth() != width || this.getHeight() != height ) {
				synchronized (buffer.swapLock) {
					buffer.bounds.setSize( 0, 0 );
					if ( width < buffer.emptySize.width || height < buffer.emptySize.height ) {
						buffer.emptySize.setSize( 0, 0 );
					}
				}
			}
			super.setBounds( x, y, width, height );
		}

		/**
		 * Releases the buffer contents and unregisters the soft reference, so a later
		 * acquireBuffer starts with a new buffer.
		 */
		public final void removeNotify() {
			DoubleBuffer buffer = this.acquireBuffer();
			super.removeNotify();

			synchronized (buffer.swapLock) {
				buffer.bounds.setSize(0, 0);
				buffer.emptySize.setSize(0, 0);
				synchronized (buffer.bufferLock) {
					buffer.reset();
					buffer.size.setSize(0, 0);
				}
				SoftReference<DoubleBuffer> ref = this.bufferRef.getAndSet(null);
				if (ref != null) {
					Presentation presentation = (this.chart.presentable != null) ? this.chart.presentable.getPresentation() : null;
					if (presentation != null) presentation.getPanel().internals.getBufferRegistry().unregister(ref);
				}
			}
		}

		/**
		 * bufferRef is transient, so it is created again after deserialization.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			this.initBufferRef();
		}

		/**
		 * Returns the live buffer if the soft reference still holds it; otherwise it unregisters
		 * the cleared reference, registers a new buffer, and installs it with compare-and-set,
		 * retrying when another thread changed the reference first.
		 */
		private DoubleBuffer acquireBuffer() {
			while (true) {
				SoftReference<DoubleBuffer> ref = this.bufferRef.get();
				DoubleBuffer buffer;
				Presentation presentation = (this.chart.presentable != null) ? this.chart.presentable.getPresentation() : null;
				if (ref != null) {
					buffer = ref.get();
					if (buffer != null) return buffer;
					if (presentation != null) presentation.getPanel().internals.getBufferRegistry().unregister(ref);
				}
				buffer = new DoubleBuffer();
				SoftReference<DoubleBuffer> newRef = new SoftReference<DoubleBuffer>(buffer);
				if (presentation != null) presentation.getPanel().internals.getBufferRegistry().register(newRef);

				if (this.bufferRef.compareAndSet(ref, newRef)) return buffer;
			}
		}

		private void initBufferRef() {
			this.bufferRef = new AtomicReference<SoftReference<DoubleBuffer>>(null);
		}

		public final void mouseClicked( MouseEvent ev ) {
			// do nothing
		}

		/**
		 * Both press and release are checked for a popup trigger because AWT platforms differ in
		 * which of the two events carries it; the event is then passed to the panel as well.
		 */
		public final void mousePressed( MouseEvent ev ) {
			this.showPopupMenu( ev );
			this.forwardEvent( ev );
		}

		public final void mouseReleased( MouseEvent ev ) {
			this.showPopupMenu( ev );
			this.forwardEvent( ev );
		}

		public final void mouseEntered( MouseEvent ev ) {
			// do nothing
		}

		public final void mouseExited( MouseEvent ev ) {
			// do nothing
		}

		/**
		 * Shifts the point into panel coordinates by adding the canvas offset in the container and
		 * the container offset in the panel; with the container at (100,50) and the canvas at
		 * (0,40), a click at (10,10) becomes (110,100).
		 */
		private void forwardEvent( MouseEvent ev ) {

			Panel panel = this.findPanel();
			if ( panel == null ) return;

			ev.translatePoint( this.chart.container.getX() + this.getX(), this.chart.container.getY() + this.getY() );
			ev.setSource( panel );
			panel.dispatchEvent( ev );
		}

		public final void mouseDragged( MouseEvent ev ) {
			this.forwardEvent( ev );
		}

		public final void mouseMoved( MouseEvent ev ) {
			// do nothing
		}

		private Panel findPanel() {
			Container container = this.chart.container.getParent();
			if ( container instanceof Panel ) {
				return ( Panel ) container;
			}
			return null;
		}

		/**
		 * Does not show a menu itself; it hands the items to the panel. Copy all is always
		 * offered, copy selected only when something is selected, and copy image only when the
		 * presentation mode is not 1. Returns false when nothing was installed.
		 */
		private boolean showPopupMenu( MouseEvent ev ){
			if ( !ev.isPopupTrigger() ) return false;

			Panel panel = this.findPanel();
			if ( panel == null ) return false;

			// No popup menu is offered while the panel shows the move cursor.
			if ( panel.getCursor().getType() == Cursor.MOVE_CURSOR ) return false;

			if ( !EngineHelpers.isClipboardAccessible() ) return false;

			List<JMenuItem> items = new ArrayList<JMenuItem>( 3 );
			JMenuItem item = new JMenuItem(Chart.copyAllLabel, new ImageIcon(Presentation.class.getResource("popup_copy_all.gif")));
			item.addActionListener(this.chart);
			items.add(item);
			if (this.chart.hasSelection()) {
				item = new JMenuItem(Chart.copyLabel, new ImageIcon(Presentation.class.getResource("popup_copy.gif")));
				item.addActionListener(this.chart);
				items.add(item);
			}
			if ((this.chart.presentable.getPresentation().getMode()) != 1) {
				item = new JMenuItem(Chart.copyImageLabel, new ImageIcon(Presentation.class.getResource("popup_copy_image.gif")));
				item.addActionListener(this.chart);
				items.add(item);
			}
			
			panel.setPopupMenu_xjal( items.toArray( new JMenuItem[ items.size() ] ) );

			return true;
		}
	}

	/**
	 * One legend entry per series; its index is its position among its siblings, so it follows
	 * removals without any stored index.
	 */
	private final class LegendItem extends JComponent implements MouseListener {

		private static final long serialVersionUID = 878927706798370894L;
		private boolean popupPending = false;
		String title;

		LegendItem( String title ){

			this.title = title;

			this.setOpaque( false );
			this.setBackground(null);
			this.addMouseListener( this );
		}

		/**
		 * Scans the parent's children for this component and returns the child count if it is not
		 * found.
		 */
		private int getIndex(){

			int len = this.getParent().getComponentCount();

			int i = 0;
			for ( ; i<len; i++ ){
				if ( this.getParent().getComponent( i ) == this ) {
					break;
				}
			}

			return i;
		}

		/**
		 * A selected entry gets a blue band inset 2 pixels on each side with a white title;
		 * otherwise the title uses legendTextColor. drawLegendItem paints in between with
		 * antialiasing on.
		 */
		public final void paintComponent( Graphics g ) {
			super.paintComponent( g );

			int idx = this.getIndex();

			Graphics2D g2 = ( Graphics2D ) g.create();
			try {
				g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

				if ( Chart.this.selected.get( idx ) ) {
					g2.setColor( UtilitiesColor.MEDIUM_BLUE );
					g2.fillRect( 2, 2, this.getWidth() - 4, Chart.legendRowHeight - 4 );
				}

				Chart.this.drawLegendItem( g2, idx );

				g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );

				// legend title
				g2.setColor( Chart.this.selected.get(idx) ? Chart.whiteColor :  Chart.this.properties.legendTextColor );
				g2.setFont(ShapeGeometry.defaultFont());
				g2.drawString( this.title, Chart.legendTextOffsetX, Chart.legendTextBaseline );
			}
			finally {
				g2.dispose();
			}
		}

		public final void mouseClicked( MouseEvent ev ) {
			// do nothing
		}

		/**
		 * In headless mode a press that is a popup trigger is handled at once as a release and
		 * flagged, so that the following real release is ignored.
		 */
		public final void mousePressed( MouseEvent ev ) {
			this.popupPending = false;

			if (EngineHelpers.headlessEnabled && ev.isPopupTrigger()) {
				this.mouseReleased(ev);
				this.popupPending = true;
			}
		}

		/**
		 * Toggles the entry unless the release is a popup trigger on an entry that is already
		 * selected. A plain click that selects clears all others: [T,F,T] with a click on 1
		 * becomes [F,T,F], a Ctrl-click on 1 gives [T,T,T], and a click on 0 gives [F,F,T].
		 */
		public final void mouseReleased( MouseEvent ev ) {
			if (this.popupPending) return;

			int idx = this.getIndex();
			if (!ev.isPopupTrigger() || !Chart.this.selected.get(idx)) {
				Chart.this.selected.set( idx, !Chart.this.selected.get( idx ) );
				if ( Chart.this.selected.get(idx) ) {
					if ( ( ev.getModifiers() & InputEvent.CTRL_MASK ) != InputEvent.CTRL_MASK ) {
						// unselect others
						for ( int j=0, selLen=Chart.this.selected.size(); j<selLen; j++ ) {
							Chart.this.selected.set( j, false );
						}

						Chart.this.selected.set( idx, true );
					}
				}

				Chart.this.invalidateCache();
				Chart.this.refresh();
				// The indices are taken now, so the queued task reports the selection as it was at
				// this click, not as it is when the task runs.
				final int[] selectedIndices = Chart.this.getSelectedItemIndices();
				final Experiment experiment = Chart.this.presentable.getExperiment();
				// Notification runs on the experiment's model action queue under its write and
				// read mutexes; for a simulation with an ActiveObject presentable, it is dropped
				// unless the top owner of that object is the engine root.
				experiment.mutexModelActionQueue.enqueue( new Runnable() {
					@Override
					public void run() {
						synchronized( experiment.getMutexWrite_xjal() ){
							synchronized( experiment.getMutexRead_xjal() ){
								if ( experiment instanceof ExperimentSimulation && Chart.this.presentable instanceof ActiveObject  ){
									ActiveObject activeObject = (( ActiveObject ) Chart.this.presentable );
									while ( activeObject.getOwner() != null ){
										activeObject = activeObject.getOwner();
									}
									if ( activeObject != experiment.getEngine().getRoot() ){
										return;
									}
								}
								Chart.this.onSelectionChanged( selectedIndices, false );
							}
						}
					}
				} );
			}
			// The menu is shown after the selection update, so its enabled items reflect this
			// click.
			if (ev.isPopupTrigger()) Chart.this.getPopupMenu().show(this, ev.getX(), ev.getY());
		}

		public final void mouseEntered( MouseEvent ev ) {
			// do nothing
		}

		public final void mouseExited( MouseEvent ev ) {
			// do nothing
		}
	}

	/**
	 * Positions legend entries in a grid under a null layout and lays them out again after every
	 * add or remove.
	 */
	private final class LegendPanel extends JPanel {

		private static final long serialVersionUID = 7294298692708337945L;

		private Chart chart = Chart.this;

		LegendPanel() {
			super();
			this.setOpaque( false );
			this.setBackground(null);
			this.setLayout( null ); // null layout is used !!!
		}

		public final Component add( Component comp ) {
			super.add( comp );
			this.layoutItems();
			return comp;
		}

		public final void remove( int index ) {
			super.remove( index );
			this.layoutItems();
		}

		/**
		 * The cell width comes from the widest entry (22 + text width + 5). Example: scroll width
		 * 500 and widest 120 give 4 columns of 125; 10 entries fill 3 rows, so the preferred size
		 * is 3*125+120 = 495 by 60. A scroll pane narrower than the widest entry, including width
		 * 0 before the first layout, gives one column.
		 */
		private void layoutItems(){

			int len = this.getComponentCount();
			if ( len == 0 ) return;

			int scrollWidth = this.chart.legendScrollPane.getWidth();

			int maxWidthItem = 0;

			Font font = ShapeGeometry.defaultFont();

			// determine max item width
			int w = 0;
			for ( int i = 0; i<len; i++ ){
				Chart.LegendItem item = ( Chart.LegendItem ) this.getComponent( i );
				double avWidth = (int) font.getStringBounds(item.title, Chart.fontRenderContext).getWidth();
				w = Chart.legendTextOffsetX + (int) avWidth + Chart.legendPadding;
				if ( w > maxWidthItem ) maxWidthItem = w;
			}

			int columns, width;

			if ( scrollWidth < maxWidthItem ) {
				columns = 1;
				width = maxWidthItem;
			}
			else {
				columns = scrollWidth / maxWidthItem;
				width = scrollWidth / columns;
			}

			for ( int i = 0; i<len; i++ ) {
				Chart.LegendItem item = ( Chart.LegendItem ) this.getComponent( i );
				item.setBounds( ( i % columns ) * width,
								( i / columns ) * Chart.legendRowHeight,
								width,
								Chart.legendRowHeight );
			}

			this.setPreferredSize(
				new Dimension( ( columns - 1 ) * width + maxWidthItem,
							 ( int ) Math.ceil( ( double ) len / ( double ) columns ) * Chart.legendRowHeight ) );

			// Revalidates the parent so the scroll pane picks up the new preferred size and shows
			// or hides its scroll bars.
			this.getParent().validate();
		}
	}

	/**
	 * The copy items and their separator are added only when the clipboard is accessible; the
	 * delete items are always present. All of them send their label as the command to the chart's
	 * actionPerformed.
	 */
	private final class ChartPopupMenu extends JPopupMenu {

		private static final long serialVersionUID = -1422412845747957470L;

		private Chart chart = Chart.this;
		private JMenuItem copySelectedItem = new JMenuItem( Chart.copyLabel,  new ImageIcon( Presentation.class.getResource( "popup_copy.gif" ) ) );
		private JMenuItem copyAllItem = new JMenuItem( Chart.copyAllLabel, new ImageIcon( Presentation.class.getResource( "popup_copy_all.gif" ) ) );
		private JMenuItem deleteSelectedItem = new JMenuItem( Chart.deleteLabel, new ImageIcon( Presentation.class.getResource( "popup_delete.gif" ) ) );
		private JMenuItem deleteAllItem = new JMenuItem( Chart.deleteAllLabel, new ImageIcon( Presentation.class.getResource( "popup_delete_all.gif" ) ) );
		private JMenuItem copyImageItem = new JMenuItem(Chart.copyImageLabel, new ImageIcon(Presentation.class.getResource("popup_copy_image.gif")));

		ChartPopupMenu(){

			super();

			EngineHelpers.disableLightweightPopup(this);

			if ( EngineHelpers.isClipboardAccessible() ){
				this.copySelectedItem.addActionListener( Chart.this );
				this.add( this.copySelectedItem );
				this.copyAllItem.addActionListener(Chart.this);
				this.add( this.copyAllItem );

				this.copyImageItem.addActionListener(Chart.this);
				this.add(this.copyImageItem);

				this.addSeparator();
			}

			this.deleteSelectedItem.addActionListener(Chart.this);
			this.add(this.deleteSelectedItem);
			this.deleteAllItem.addActionListener(Chart.this);
			this.add( this.deleteAllItem );

		}

		/**
		 * Enables the selection-dependent items from the current selection each time the menu
		 * opens.
		 */
		public void show( Component invoker, int x, int y ){
			this.copySelectedItem.setEnabled( this.chart.hasSelection() );
			this.deleteSelectedItem.setEnabled( this.chart.hasSelection() );
			super.show( invoker, x, y );
		}
	}
}

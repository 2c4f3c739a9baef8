/*
 * Keeps the list of Swing-backed controls shown on one panel and reconciles it with each drawing
 * pass. Calling deactivateAll, then confirmControl for every control still drawn, then
 * removeStaleControls leaves only the confirmed controls in the list and in the panel. On first
 * sight, confirmControl builds a control from the shape type. Each confirmation syncs the
 * control's bounds. The presentable-based overload also syncs the enabled state and value.
 * Controls are identified by presentable, index and subIndex. User actions go through
 * scheduleControlUpdate onto the experiment's model action queue.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.analysis.BarChart;
import com.xj.anylogic.engine.analysis.Chart;
import com.xj.anylogic.engine.analysis.Histogram;
import com.xj.anylogic.engine.analysis.Histogram2D;
import com.xj.anylogic.engine.analysis.PieChart;
import com.xj.anylogic.engine.analysis.Plot;
import com.xj.anylogic.engine.analysis.StackChart;
import com.xj.anylogic.engine.analysis.TimeColorChart;
import com.xj.anylogic.engine.analysis.TimePlot;
import com.xj.anylogic.engine.analysis.TimeStackChart;
import com.xj.anylogic.engine.internal.support.Messages;

import java.util.ArrayList;

import javax.swing.JComponent;

public class ShapeControlManager
{
	Panel panel;
	
	/**
	 * Creates shape manager
	 * @param panel
	 */
	ShapeControlManager(Panel panel)
	{
		this.panel = panel;
	}

	/**
	 * Kept in insertion order, so findControl scans linearly and returns the first control that
	 * matches.
	 */
	private ArrayList<ShapeControl> controls = new ArrayList<>();

	final void deactivateAll()
	{
		for(ShapeControl c : controls)
			c.setRuntimeCreated(false);
	}

	final void removeStaleControls()
	{
		int numControls = controls.size();
		// Walks backwards so that removing an element does not shift the ones still to be visited.
		for(int icontrol = numControls - 1; icontrol >= 0; --icontrol)
		{
			ShapeControl c = controls.get(icontrol);
			// A control that no confirmControl call reached since the last deactivateAll leaves
			// both the panel and the list. A confirmed control that is not yet in the panel is
			// placed there.
			if(!c.isRuntimeCreated())
			{
				c.setInPanel(false);
				controls.remove(c);
			}
			else if( ! c.isInPanel())
			{
				c.setInPanel(true);
			}
		}
	}

	final boolean hasWindow3D()
	{
		for(ShapeControl c : controls)
			if(c instanceof ShapeWindow3D)
				return true;
		return false;
	}

	final void updateWindows3D()
	{
		// Only confirmed 3D windows are flushed, so ones about to be removed are skipped.
		for(ShapeControl c : controls)
			if(c instanceof ShapeWindow3D && c.isRuntimeCreated())
				((ShapeWindow3D)c).flushToPanel();
	}

	/**
	 * Resets the matching control, if there is one, to its default value
	 * @param p
	 * @param index
	 * @param subIndex
	 */
	public void setControlValueToDefalt(Presentable p, int index, int subIndex)
	{
		final ShapeControl c = findControl(p, index, subIndex);
		if(c == null)
			return;
		c.setValueToDefault();
	}

	public ShapeControl findControl(Presentable p, int index, int subIndex)
	{
		for(ShapeControl c : controls)
			if(c.matches(p, index, subIndex) )
				return c;
		return null;
	}

	public void confirmControl(Presentable p, int index, int subIndex, int x, int y, int width, int height)
	{
		// The shape type is read before the lookup. An unsupported type throws only when no
		// matching control exists yet.
		final int shapeType = p.getShapeType(index);
		ShapeControl control = findControl(p, index, subIndex);
		if(control == null)
		{
			// shape type codes
			switch(shapeType)
			{
			case Presentable.SHAPE_BUTTON:
				control = new ShapeButton(p, index, subIndex);
				break;
			case Presentable.SHAPE_CHECKBOX:
				control = new ShapeCheckBox(p, index, subIndex);
				break;
			case Presentable.SHAPE_RADIOBUTTONS:
				control = new ShapeRadioButtonGroup(p, index, subIndex);
				break;
			case Presentable.SHAPE_SLIDER:
				control = new ShapeSlider(p, index, subIndex);
				break;
			case Presentable.SHAPE_TEXTFIELD:
				control = new ShapeTextField(p, index, subIndex);
				break;
			case Presentable.SHAPE_COMBOBOX:
				control = new ShapeComboBox(p, index, subIndex);
				break;
			case Presentable.SHAPE_CHART_STACK:
				control = new StackChart(p, index, subIndex);
				break;
			case Presentable.SHAPE_CHART_PIE:
				control = new PieChart(p, index, subIndex);
				break;
			case Presentable.SHAPE_CHART_BAR:
				control = new BarChart(p, index, subIndex);
				break;
			case Presentable.SHAPE_CHART_PLOT:
				control = new Plot(p, index, subIndex);
				break;
			case Presentable.SHAPE_CHART_TIME_PLOT:
				control = new TimePlot(p, index, subIndex);
				break;
			case Presentable.SHAPE_CHART_TIME_STACK:
				control = new TimeStackChart(p, index, subIndex);
				break;
			case Presentable.SHAPE_CHART_TIME_COLOR:
				control = new TimeColorChart(p, index, subIndex);
				break;
			case Presentable.SHAPE_CHART_HISTOGRAM:
				control = new Histogram(p, index, subIndex);
				break;
			case Presentable.SHAPE_CHART_HISTOGRAM2D:
				control = new Histogram2D(p, index, subIndex);
				break;
			case Presentable.SHAPE_LISTBOX:
				control = new ShapeListBox(p, index, subIndex);
				break;
			case Presentable.SHAPE_FILECHOOSER:
				control = new ShapeFileChooser(p, index, subIndex);
				break;
			case Presentable.SHAPE_PROGRESSBAR:
				control = new ShapeProgressBar(p, index, subIndex);
				break;
			default:
				throw new RuntimeException(String.format(Messages.unsupportedShapeTypeFormat, shapeType));
			}
			controls.add(control);
		}
		else if(control.isRuntimeCreated())
		{
			// The control was already confirmed in this pass. For example, when the same
			// presentable, index and subIndex arrive twice between deactivateAll calls, the second
			// call returns here and keeps the first bounds and value.
			return;
		}
		control.setRuntimeCreated(true);

		final JComponent jc = control.getJComponent();
		// setBounds is called only when x, y, width or height differs, so an unchanged control is
		// not re-laid out every pass.
		if(	jc.getX() != x ||
			jc.getY() != y ||
			jc.getWidth() != width ||
			jc.getHeight() != height)
		{
			jc.setBounds(x, y, width, height);
		}

		// The enabled state is asked of the presentable on every confirmation, so it follows the
		// model each pass.
		final boolean enabled = p.isShapeControlEnabled(index, subIndex);
		if(jc.isEnabled() != enabled)
			jc.setEnabled(enabled);

		control.update();
	}

	/**
	 * This overload is for controls that are already built. The contains check keeps duplicates
	 * out of the list. Unlike the other overload, it never returns early, never touches the
	 * enabled state and refreshes only charts.
	 */
	public void confirmControl(ShapeControl control, int x, int y, int width, int height)
	{
		if(!controls.contains(control))
			controls.add(control);
		control.setRuntimeCreated(true);

		final JComponent jc = control.getJComponent();
		if(	jc.getX() != x ||
			jc.getY() != y ||
			jc.getWidth() != width ||
			jc.getHeight() != height)
		{
			jc.setBounds(x, y, width, height);
		}

		if(control instanceof Chart)
		{
			final Chart c = (Chart) control;
			c.refresh();
		}
	}

	final void scheduleControlUpdate(ShapeControl control)
	{
		final Experiment e = panel.getPresentation().getExperiment();
		// The task runs later from the experiment's queue under its mutexes. A failure there is
		// reported by dialog rather than thrown to this caller.
		e.mutexModelActionQueue.enqueue(new ControlUpdateTask(this, e, control));
	}
}

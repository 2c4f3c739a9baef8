/*
 * A file-path control made of a read-only text field and a "..." button in one panel. The button
 * opens an open or save dialog filtered by the configured extension rows and writes the chosen
 * absolute path into the field. The field changes only through setValue or the dialog, and both
 * call fireChange. performAction copies the field text into value just before the base action
 * runs, and action passes that value to the presentable. Both constructors build the UI first,
 * then throw a RuntimeException trimmed to one stack frame when the engine's masked flags are
 * zero.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.ExtensionFileFilter;
import com.xj.anylogic.engine.internal.support.FileChooser;
import com.xj.anylogic.engine.internal.support.IntFlags;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ShapeFileChooser extends ShapeControl implements ActionListener
{
	private static final long serialVersionUID = -308716378090717778L;

	// Dialog types
	public static final int TYPE_OPEN = 0;
	/**
	 * Any dialogType other than TYPE_OPEN shows a save dialog, but the extension is enforced only
	 * when it equals TYPE_SAVE.
	 */
	public static final int TYPE_SAVE = 1;

	/**
	 * This is a snapshot taken in performAction, so it can lag behind the text field until the
	 * next action.
	 */
	public String value;
	private JTextField textField = new JTextField();
	private JButton browseButton = new JButton("...");
	/**
	 * setBounds validates at once so the field and button are laid out at the new size. setEnabled
	 * passes the state to every child, so disabling the panel also disables the button.
	 */
	private JPanel chooserPanel = new JPanel(new BorderLayout())
	{
		private static final long serialVersionUID = 2430256339117695993L;

		@Override
		public final void setBounds(int x, int y, int width, int height)
		{
			super.setBounds(x, y, width, height);
			validate();
		}

		@Override
		public final void setEnabled(boolean enabled)
		{
			super.setEnabled(enabled);
			for(Component c : getComponents())
				c.setEnabled(enabled);
		}
	};

	private final String dialogTitle;
	private final int dialogType;
	/**
	 * Each row is read as element 0 and element 1 when ExtensionFileFilter instances are built, so
	 * every row needs at least two entries.
	 */
	private final String [][] fileFilters;

	public ShapeFileChooser(Presentable p, boolean clickable, int x, int y, int width, int height,
							Color backgroundColor, Color foregroundColor, Font font,
							String dialogTitle, int dialogType, String [][] fileFilters)
	{
		super(p, clickable, x, y, width, height);

		applyBackground(this.textField, backgroundColor);
		applyForeground(this.textField, foregroundColor);
		this.textField.setFont(font);

		this.dialogTitle = dialogTitle;
		this.dialogType = dialogType;
		this.fileFilters = fileFilters;

		buildUi();
		// The check runs after the UI is built, so the exception is thrown from a fully built
		// object.
		if(((IntFlags)this.presentable.getEngine().getVMethods()).getMaskedFlags() == 0)
		{
			RuntimeException e = new RuntimeException(String.format(Messages.restrictedControlFormat, getClass().getSimpleName()));
			StackTraceElement[] ses = e.getStackTrace();
			// Only the last frame of the trace is kept; an empty trace is left as it is.
			e.setStackTrace(ses.length > 0 ? new StackTraceElement[] { ses[ses.length - 1] } : ses);
			throw e;
		}
	}

	@Override
	public void action()
	{
		presentable.executeShapeControlAction(xIndex, yIndex, value);
	}

	@Override
	public JComponent getJComponent()
	{
		return chooserPanel;
	}

	private void buildUi()
	{
		textField.setEditable(false);

		browseButton.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		browseButton.addActionListener(this);

		// The panel is made transparent only when the text field is; otherwise it keeps its own
		// opacity. It also copies the field's background either way.
		if (!textField.isOpaque())
			chooserPanel.setOpaque(textField.isOpaque());

		chooserPanel.setBackground(textField.getBackground());
		chooserPanel.add(textField, BorderLayout.CENTER);
		chooserPanel.add(browseButton, BorderLayout.EAST);
	}

	@Override
	public void setValueToDefault()
	{
		setValue(presentable.getShapeControlDefaultValueString(xIndex, yIndex));
	}

	public void setValue(String value)
	{
		setValue(value, false);
	}

	public void setValue(String value, boolean fireAction)
	{
		// silent is true unless fireAction was requested. Both flags wrap the fireChange call and
		// are reset afterwards.
		silent = !fireAction;
		updating = true;
		// A null value clears the field instead of being stored.
		if (value != null)
			textField.setText(value);
		else
			textField.setText("");
		fireChange();
		updating = false;
		silent = false;
	}

	public String getValue()
	{
		return textField.getText();
	}

	ShapeFileChooser(Presentable p, int xIndex, int yIndex)
	{
		super(p, xIndex, yIndex);

		applyBackground(this.textField, p.getShapeFillColor(xIndex, yIndex));
		applyForeground(this.textField, p.getShapeLineColor(xIndex, yIndex));
		this.textField.setFont(p.getShapeFont(xIndex, yIndex));

		// The dialog title is passed through sanitizeFileName before use.
		this.dialogTitle = EngineHelpers.sanitizeFileName(p.getShapeText(xIndex, yIndex));
		this.dialogType = p.getShapeControlType(xIndex, yIndex);
		this.fileFilters = p.getShapeControlTexts2D(xIndex, yIndex);

		buildUi();
		// The default is loaded before the restriction check. The public constructor skips this
		// step, so its field starts empty.
		setValueToDefault();
		if(((IntFlags)this.presentable.getEngine().getVMethods()).getMaskedFlags() == 0)
		{
			RuntimeException e = new RuntimeException(String.format(Messages.restrictedControlFormat, getClass().getSimpleName()));
			StackTraceElement[] ses = e.getStackTrace();
			e.setStackTrace(ses.length > 0 ? new StackTraceElement[] { ses[ses.length-1] } : ses);
			throw e;
		}
	}

	@Override
	final void performAction()
	{
		// The value is refreshed from the field right before the inherited action, so action()
		// sees the current path.
		this.value = getValue();
		super.performAction();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		FileChooser fc = new FileChooser();
		fc.setDialogTitle(this.dialogTitle);

		File selectedFile = new File(getValue());
		if (!selectedFile.exists())
			selectedFile = null;

		ExtensionFileFilter filterToSelect = null;
		// A filter is added for every row. When the current path names an existing file, the last
		// filter that accepts it is preselected along with the file.
		for (int i = 0; i < fileFilters.length; i++)
		{
			ExtensionFileFilter filter = new ExtensionFileFilter(fileFilters[i][0], fileFilters[i][1]);
			fc.addChoosableFileFilter(filter);
			if (selectedFile != null && filter.accept(selectedFile))
				filterToSelect = filter;
		}
		// Only the configured filters are offered, with no all-files choice.
		fc.setAcceptAllFileFilterUsed(false);
		if (filterToSelect != null)
			fc.setFileFilter(filterToSelect);
		if (selectedFile != null)
			fc.setSelectedFile(selectedFile);

		int returnValue;
		if (dialogType == TYPE_OPEN)
			returnValue = fc.showOpenDialog(getJComponent());
		else
			returnValue = fc.showSaveDialog(getJComponent());
		// 0 means the dialog was approved
		if (returnValue == JFileChooser.APPROVE_OPTION)
		{
			File fileName = fc.getSelectedFile();
			// In a save dialog with an ExtensionFileFilter active, ensureExtension adjusts the
			// file name before the path is shown.
			if (dialogType == TYPE_SAVE && fc.getFileFilter() instanceof ExtensionFileFilter)
			{
				ExtensionFileFilter filter = (ExtensionFileFilter) fc.getFileFilter();
				fileName = filter.ensureExtension(fileName);
			}
			// The absolute path is written straight into the field, and fireChange is then called
			// without changing the silent or updating flags.
			textField.setText(fileName.getAbsolutePath());
			fireChange();
		}
	}
}

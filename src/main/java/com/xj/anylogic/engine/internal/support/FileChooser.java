/*
 * Shows open and save file dialogs through JFileChooser, and falls back to a simple modal
 * path-entry dialog when that throws an Exception. The setters only store values, and each
 * showDialog call copies the ones the dialog in use supports. Once the fallback dialog exists it
 * is reused for every later call, and JFileChooser is not tried again. The getters read from the
 * fallback dialog first, then from the chooser, and otherwise return the stored values, so their
 * results depend on which dialog has been shown.
 */
package com.xj.anylogic.engine.internal.support;

import com.xj.anylogic.engine.presentation.Presentation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

public final class FileChooser {
	
	private static int
		CANCEL_OPTION  = JFileChooser.CANCEL_OPTION,
		APPROVE_OPTION = JFileChooser.APPROVE_OPTION,
		ERROR_OPTION   = JFileChooser.ERROR_OPTION;
	
	private String dialogTitle;
	/**
	 * Added to the chooser in the order they were added here; the fallback dialog does not use
	 * filters.
	 */
	private List<FileFilter> choosableFilters = new ArrayList<FileFilter>(1);
	/**
	 * Boxed so that null means the chooser keeps its own default.
	 */
	private Boolean acceptAllFilterUsed;
	private FileFilter fileFilter;
	private File currentDirectory;
	private File selectedFile;
	
	private JFileChooser chooser;
	private FallbackFileDialog fallbackDialog;
	
	@SuppressWarnings("restriction")
	public final void setDialogTitle(String title) {
		dialogTitle = title;
	}
	
	public final void addChoosableFileFilter(ExtensionFileFilter filter) {
		choosableFilters.add(filter);
	}
	
	@SuppressWarnings("restriction")
	private void clearChoosableFilters() {
		choosableFilters.clear();
	}
	
	public final void setAcceptAllFileFilterUsed(boolean used) {
		acceptAllFilterUsed = used;
	}
	
	public final void setFileFilter(ExtensionFileFilter filter) {
		fileFilter = filter;
	}
	
	public final void setCurrentDirectory(File dir) {
		currentDirectory = dir;
	}
	
	public final void setSelectedFile(File file) {
		selectedFile = file;
	}
	
	public final int showSaveDialog(Component parent) {
		return showDialog(true, parent);
	}
	
	public final int showOpenDialog(Component parent) {
		return showDialog(false, parent);
	}
	
	private int showDialog(boolean save, Component parent) {
		if (fallbackDialog == null) {
			try {
				if (chooser == null) {
					chooser = new JFileChooser();
				}
				if (dialogTitle != null) {
					chooser.setDialogTitle(dialogTitle);
				}
				// Clears filters left from an earlier show, so reusing this object does not add
				// the stored filters twice.
				chooser.resetChoosableFileFilters();
				for (FileFilter filter : choosableFilters) {
					chooser.addChoosableFileFilter(filter);
				}
				if (acceptAllFilterUsed != null) {
					chooser.setAcceptAllFileFilterUsed(acceptAllFilterUsed);
				}
				if (fileFilter != null) {
					chooser.setFileFilter(fileFilter);
				}
				if (currentDirectory != null) {
					chooser.setCurrentDirectory(currentDirectory);
				}
				if (selectedFile != null) {
					chooser.setSelectedFile(selectedFile);
				}
				// Both calls block until the modal chooser closes, then return its APPROVE, CANCEL
				// or ERROR option.
				if (save) {
					return chooser.showSaveDialog(parent);
				} else {
					return chooser.showOpenDialog(parent);
				}
			} catch (Exception e) {
				// The native dialog failed, use our fallback implementation.
				chooser = null;
			}
		}
		// Reached only when the chooser threw or the fallback already exists; the frame that holds
		// parent becomes the dialog's owner.
		if (fallbackDialog == null) {
			fallbackDialog = new FallbackFileDialog(JOptionPane.getFrameForComponent(parent));
		}
		if (dialogTitle != null) {
			fallbackDialog.setDialogTitle(dialogTitle);
		}
		// The default path is applied before the selected file, so a selected file, when set,
		// replaces it in the path field.
		if (currentDirectory != null) {
			fallbackDialog.setDefaultPath(currentDirectory);
		}
		if (selectedFile != null) {
			fallbackDialog.setPath(selectedFile);
		}
		return fallbackDialog.showDialog(save, parent);
	}
	
	public final FileFilter getFileFilter() {
		// The fallback dialog has no filters, so null is returned once it is in use.
		if (fallbackDialog != null) {
			return null;
		} else if (chooser != null) {
			return chooser.getFileFilter();
		} else {
			return fileFilter;
		}
	}
	
	public final File getSelectedFile() {
		if (fallbackDialog != null) {
			return fallbackDialog.getSelectedFile();
		} else if (chooser != null) {
			return chooser.getSelectedFile();
		} else {
			return selectedFile;
		}
	}
	
	public final File getCurrentDirectory() {
		if (fallbackDialog != null) {
			// Taken from the typed path, so /home/user/a.txt gives /home/user, and a bare name
			// with no parent gives null.
			return fallbackDialog.getSelectedFile().getParentFile();
		} else if (chooser != null) {
			return chooser.getCurrentDirectory();
		} else if (currentDirectory != null) {
			return currentDirectory;
		} else if (selectedFile != null) {
			return selectedFile.getParentFile();
		} else {
			return null;
		}
	}
	
	public final String getDialogTitle() {
		if (fallbackDialog != null) {
			return fallbackDialog.getTitle();
		} else if (chooser != null) {
			return chooser.getDialogTitle();
		}
		return dialogTitle;
	}
	
	/**
	 * Modal dialog with a single path field, used when JFileChooser fails. Typing, key release and
	 * focus loss revalidate the path. ApproveAction closes the dialog only on a valid path and
	 * sets approved, which showDialog reads after setVisible returns.
	 */
	static final class FallbackFileDialog extends JDialog implements KeyListener, FocusListener {
		
		private static final long serialVersionUID = 6754871860600835519L;
		
		/**
		 * Package-visible so ApproveAction can set it; showDialog resets it to false each time.
		 */
		boolean approved = false;
		private boolean saveMode;
		private String dialogTitle;
		private JButton okButton, cancelButton;
		private JTextField pathField;
		private JPanel contentPanel;
		private JLabel errorLabel;
		
		public FallbackFileDialog(Frame frame) {
			super(frame, true);
			contentPanel = getContentPanel();
			setContentPane(contentPanel);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			// Escape and Enter are bound anywhere in the window to the cancel and OK actions, with
			// the buttons' texts at construction as the action map keys.
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), getCancelButton().getText());
			getRootPane().getActionMap().put(getCancelButton().getText(), getCancelButton().getAction());
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,  0), getOkButton().getText());
			getRootPane().getActionMap().put(getOkButton().getText(), getOkButton().getAction());
		}
		
		private JPanel getContentPanel() {
			if (contentPanel == null) {
				GridBagConstraints constraints;
				constraints = new GridBagConstraints();
				contentPanel = new JPanel(new BorderLayout(12, 12));
				contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				JPanel fieldsPanel = new JPanel(new GridBagLayout());
					// Rows: a header across both columns; a label and a stretching path field; the
					// hidden error label; then an empty panel with weighty 1 that takes the spare
					// height and keeps the rows at the top.
					constraints.gridx = 0; constraints.gridy = 0;
					constraints.weightx = 0; constraints.weighty = 0;
					constraints.fill = GridBagConstraints.BOTH;
					constraints.gridwidth = 2;
					// The header gets a platform note only when getPlatformCode returns 123 and
					// two system properties start with the given prefixes; otherwise an empty note
					// is formatted in.
					fieldsPanel.add(new JLabel(String.format(Messages.fileDialogHeaderFormat, EngineHelpers.getPlatformCode() == 123 && System.getProperty(new PackedString(new long[] {6885309669595354866L, -7300687222019646726L, 7082583292605957477L}).toString()).startsWith(new PackedString(new long[] {2226210590019519698L, -2252119460631978722L}).toString()) && System.getProperty(new PackedString(new long[] {-6120834433968095964L, -3834773283500661132L, -6036460308567726170L}).toString()).startsWith(new PackedString(new long[] {-4777677645434569871L, -9071305502443632838L}).toString()) ? Messages.fileDialogPlatformNote : "")), constraints.clone());
					constraints.gridwidth = 1;
					constraints.gridy++; constraints.insets.top = 4;
					fieldsPanel.add(new JLabel(Messages.fileDialogPathLabel), constraints.clone());
					constraints.gridx++; constraints.weightx = 1;
					constraints.insets.left = 4;
					fieldsPanel.add(getPathField(), constraints.clone());
					constraints.gridx = 0; constraints.weightx = 0;
					constraints.gridwidth = 2;
					constraints.gridy++; constraints.insets.left = 0;
					fieldsPanel.add(getErrorLabel(), constraints.clone());
					constraints.gridy++; constraints.weighty = 1;
					fieldsPanel.add(new JPanel(), constraints.clone());
				JPanel actionsPanel = new JPanel(new GridLayout(2, 1, 8, 8));
					actionsPanel.add(getOkButton());
					actionsPanel.add(getCancelButton());
				// Placing the button grid in NORTH keeps the buttons at their preferred height at
				// the top, instead of stretched to the dialog's height.
				JPanel actionsAlignPanel = new JPanel(new BorderLayout(0, 0));
					actionsAlignPanel.add(actionsPanel, BorderLayout.NORTH);
				contentPanel.add(fieldsPanel , BorderLayout.CENTER);
				contentPanel.add(actionsAlignPanel, BorderLayout.EAST);
			}
			return contentPanel;
		}

		private JButton getOkButton() {
			if (okButton == null) {
				okButton = new JButton(new ApproveAction(this, Messages.approveActionName));
			}
			return okButton;
		}

		private JButton getCancelButton() {
			if (cancelButton == null) {
				cancelButton = new JButton(new CancelAction(this, Messages.cancelActionName));
			}
			return cancelButton;
		}

		private JTextField getPathField() {
			if (pathField == null) {
				pathField = new JTextField("");
				pathField.setColumns(40);
				pathField.addKeyListener(this);
				pathField.addFocusListener(this);
			}
			return pathField;
		}

		private JLabel getErrorLabel() {
			if (errorLabel == null) {
				errorLabel = new JLabel(Messages.fileDialogInvalidPath, new ImageIcon(Presentation.class.getResource("error.gif")), SwingConstants.LEADING);
				errorLabel.setVisible(false);
			}
			return errorLabel;
		}

		@Override
		public final void keyPressed(KeyEvent e) {
			// do nothing
		}

		@Override
		public final void keyReleased(KeyEvent e) {
			validatePath();
		}

		@Override
		public final void keyTyped(KeyEvent e) {
			validatePath();
		}

		@Override
		public final void focusGained(FocusEvent e) {
			// do nothing
		}

		@Override
		public final void focusLost(FocusEvent e) {
			validatePath();
		}
		
		final boolean validatePath() {
			// Starts false so that an exception while checking counts as invalid.
			boolean b = false;
			try {
				File file = new File(getPathField().getText());
				// Valid means not a directory and, in open mode, already existing. A missing file
				// is valid for save but not for open, and a path naming a directory is invalid in
				// both modes.
				b = !file.isDirectory() && (saveMode || file.exists());
			} catch (Exception ex) {
				// Do nothing
			}
			// The error label and the OK button change together, so OK is enabled exactly when the
			// path is valid.
			getErrorLabel().setVisible(!b);
			getOkButton().setEnabled(b);
			return b;
		}

		public final void setDefaultPath(File file) {
			// Only fills an empty field, so text left from an earlier show of the reused dialog
			// wins. The trailing separator leaves the user to type a file name.
			if (getPathField().getText().trim().length() == 0) {
				String path = EngineHelpers.canonicalPathOf(file);
				if (!path.endsWith(File.separator)) {
					path += File.separator;
				}
				getPathField().setText(path);
			}
		}

		public final void setPath(File file) {
			getPathField().setText(EngineHelpers.canonicalPathOf(file));
		}

		public final void setDialogTitle(String title) {
			dialogTitle = title;
			setTitle(title);
		}

		public final int showDialog(boolean saveMode, Component parent) {
			this.saveMode = saveMode;
			approved = false;
			setTitle(dialogTitle != null ? dialogTitle : saveMode ? Messages.saveDialogTitle : Messages.openDialogTitle);
			getOkButton().setText(saveMode ? Messages.saveButtonText : Messages.openButtonText);
			pack();
			setLocationRelativeTo(parent);
			// Validated before showing, so OK starts enabled or disabled to match the initial
			// path.
			validatePath();
			// Blocks because the dialog is modal; closing with the window button or cancel leaves
			// approved false, which gives CANCEL_OPTION.
			setVisible(true);
			return approved ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION;
		}

		public final File getSelectedFile() {
			// Returns whatever text is in the field, whether or not the dialog was approved.
			return new File(getPathField().getText());
		}
		
	}
	
}

/*
 * File chooser filter that accepts directories and any file whose extension, compared without
 * regard to case, is in a comma-separated list, and shows that list in its description.
 * ensureExtension appends the single extension to a not-yet-existing save file that lacks it.
 */
package com.xj.anylogic.engine.internal.support;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

public final class ExtensionFileFilter extends FileFilter {

	private final Set<String> extensions;
	private final String description;

	public ExtensionFileFilter(String description, String extensions) {
		super();
		// Splits on commas with any whitespace around them; for example, " TXT , csv" becomes txt
		// and csv after lowercasing, and the description reads "Text (*.txt, *.csv)". An empty
		// list string yields one empty extension.
		String[] extensionList = extensions.trim().split("\\s*\\,\\s*"); //$NON-NLS-1$
		this.extensions = new HashSet<String>(extensionList.length);
		StringBuilder descriptionBuf = new StringBuilder(description);
		if (extensionList.length > 0) {
			descriptionBuf.append(" ("); //$NON-NLS-1$
			for (int i = 0; i < extensionList.length; i++) {
				String ext = extensionList[i].toLowerCase(Locale.ENGLISH);
				this.extensions.add(ext);
				descriptionBuf.append("*.").append(ext); //$NON-NLS-1$
				if (i+1 < extensionList.length) {
					descriptionBuf.append(", "); //$NON-NLS-1$
				}
			}
			descriptionBuf.append(')');
		}
		this.description = descriptionBuf.toString();
	}
	
	@Override
	public final boolean accept(File f) {
		if(f.isDirectory()) {
			return true;
		}
		String s = f.getName();
		// The extension is the text after the last dot, so "a.tar.gz" is checked as "gz". A name
		// with no dot matches only when the list holds an empty extension.
		int i = s.lastIndexOf('.');
		if(i >= 0) {
			String ext = s.substring(i+1).toLowerCase(Locale.ENGLISH);
			return this.extensions.contains(ext);
		}
		return this.extensions.contains(""); //$NON-NLS-1$
	}

	@Override
	public final String getDescription() {
		return this.description;
	}
	
	public final File ensureExtension(File saveFile) {
		// Applies only with exactly one non-empty extension and a file that does not exist yet;
		// for example, "report" becomes "report.csv", while "report.CSV" is kept because the
		// suffix check ignores case.
		if (this.extensions.size() == 1 && !saveFile.exists()) {
			String ext = this.extensions.iterator().next();
			if (ext.length() > 0) {
				final String fileName = saveFile.getName();
				// i is where ".ext" would start; a negative i means the name is shorter than
				// ".ext".
				final int i = fileName.length() - (ext.length() + 1);
				if (i < 0 || !fileName.substring(i).equalsIgnoreCase(new StringBuilder(1+ext.length()).append('.').append(ext).toString())) {
					saveFile = new File(new StringBuilder(saveFile.getPath()).append('.').append(ext).toString());
				}
			}
		}
		return saveFile;
	}
	
}

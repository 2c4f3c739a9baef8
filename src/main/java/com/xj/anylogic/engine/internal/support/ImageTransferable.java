package com.xj.anylogic.engine.internal.support;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Clipboard content holding one image, offered as {@link DataFlavor#imageFlavor}.
 */
public final class ImageTransferable implements Transferable {

	private final Image image;

	public ImageTransferable(Image image) {
		super();
		this.image = image;
	}

	@Override
	public final DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	@Override
	public final boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.imageFlavor.equals(flavor);
	}

	@Override
	public final Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return this.image;
	}

}

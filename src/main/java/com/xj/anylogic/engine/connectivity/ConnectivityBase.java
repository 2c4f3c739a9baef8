package com.xj.anylogic.engine.connectivity;

import java.io.Serializable;

/**
 * Serializable base of the connectivity elements.
 */
abstract class ConnectivityBase extends StatementRegistry implements Serializable {

	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;
}

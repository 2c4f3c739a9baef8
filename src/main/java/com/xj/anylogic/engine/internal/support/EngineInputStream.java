package com.xj.anylogic.engine.internal.support;

import com.xj.anylogic.engine.Engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Object stream that also carries the data version and the engine to restore into, for readObject
 * code to use.
 */
public final class EngineInputStream extends ObjectInputStream {

	private Engine engine = null;
	/** The version of the data being read. */
	private final Version version;

	/**
	 * Creates a new EngineInputStream. The engine upon which the objects are
	 * restored must be set before it is queried.
	 * 
	 * @param stream The stream from which to read the object data.
	 * @param version The version of the data.
	 * @throws IOException if an I/O error occurs.
	 */
	public EngineInputStream(InputStream stream, Version version)
			throws IOException {
		super(stream);
		this.version = version;
	}

	/**
	 * Sets the engine that owns this stream and whose data is being applied.
	 * 
	 * @param engine The owning engine.
	 */
	public final void setEngine(Engine engine) {
		this.engine = engine;
	}

	/**
	 * Fails unless in is an EngineInputStream whose engine was set with setEngine before the read
	 * began.
	 */
	public static Engine engineOf(ObjectInputStream in) {
		Engine ret;
		if (in instanceof EngineInputStream
				&& (ret = ((EngineInputStream) in).engine) != null) {
			return ret;
		}
		throw new RuntimeException(Messages.engineNotSet);
	}

	public final Version getVersion() {
		return version;
	}
}

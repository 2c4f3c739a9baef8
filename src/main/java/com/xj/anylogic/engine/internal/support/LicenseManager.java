package com.xj.anylogic.engine.internal.support;

import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentCustom;
import com.xj.anylogic.engine.presentation.Presentation;

import javax.swing.Action;

/**
 * Licence manager of the engine. No licence key exists in this build, so every variant refuses:
 * verify always throws, no value is held and no licence menu items are offered.
 */
public class LicenseManager {

	private static final LicenseManager INSTANCE = new BuiltIn();

	LicenseManager() {
		super();
	}

	/**
	 * Returns the installed manager, the built-in one.
	 */
	public static LicenseManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Refuses: there is no licence to verify, so this always throws.
	 */
	public void verify(boolean full) {
		throw EngineHelpers.keepLastStackFrame(new RuntimeException(Messages.LICENSE_CHECK_FAILED));
	}

	/**
	 * Returns the licence value, or null: no value is held.
	 */
	public Long readValue(boolean refresh) {
		return null;
	}

	/**
	 * Re-reads the licence state; there is none to read.
	 */
	public void refresh(boolean force) {
	}

	/**
	 * Prepares the manager; there is no licence data to load.
	 */
	public void initialize() {
	}

	public void attachExperiment(Experiment<?> experiment) {
	}

	public void attachCustomExperiment(ExperimentCustom experiment) {
	}

	/**
	 * Returns the window title unchanged.
	 */
	public String decorateTitle(String title) {
		return title;
	}

	/**
	 * Returns null: no licence menu item.
	 */
	public Action getPrimaryAction(Presentation presentation) {
		return null;
	}

	/**
	 * Returns null: no licence menu item.
	 */
	public Action getSecondaryAction(Presentation presentation) {
		return null;
	}

	/**
	 * Nothing to enable: no licence is held.
	 */
	public void setEnabled(boolean enabled) {
	}

	/**
	 * Manager built into the engine (the installed one).
	 */
	public static class BuiltIn extends LicenseManager {
		BuiltIn() {
			super();
		}
	}

	/**
	 * Manager of a standard installation.
	 */
	public static class Standard extends LicenseManager {
		Standard() {
			super();
		}
	}

	/**
	 * Placeholder manager.
	 */
	public static class Stub extends LicenseManager {
		Stub() {
			super();
		}
	}

}

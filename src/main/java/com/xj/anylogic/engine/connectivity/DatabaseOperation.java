package com.xj.anylogic.engine.connectivity;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.IntFlags;
import com.xj.anylogic.engine.internal.support.Messages;

/**
 * Object allowing operations with database.
 */
abstract class DatabaseOperation extends NamedResource{
	private static final long serialVersionUID = -2426685699463608661L;
	/**
	 * Transient: after deserialization the database must be set again with setDatabase.
	 */
	protected transient Database database;

	protected DatabaseOperation(String name, Database database, boolean registerAsChild){
		super(name);
		if(database == null)
			throw new IllegalArgumentException(String.format(Messages.NULL_DATABASE, name));
		this.database = database;
		// Database operations are refused in presentation mode 1, as for text files.
		if(database.owner.getPresentation() != null && database.owner.getPresentation().getMode() == 1){
			RuntimeException e = new RuntimeException(Messages.DATABASE_PRESENTATION_MODE);
			throw EngineHelpers.keepLastStackFrame(e);
		}
		if(registerAsChild)
			database.addChild(this);
	}

	private Database getDatabase(){
		return database;
	}
	
	final void setDatabase(Database database){
		this.database = database;
	}

	/**
	 * Releases objects related with database; subclasses override it.
	 */
	protected void describe(){
		//Does nothing
	}
	
	/**
	 * Removes operation from database.
	 */
	@Override
	protected void onDestroy(){
		database.removeChild(this);
	}
	
	/**
	 * Checks that database operation is allowed in current engine state.
	 * @throws RuntimeException if this method being called is inappropriate.
	 */
	protected final void checkEngine(){
		if(database.owner != null){
			IntFlags inVMethods = (IntFlags)database.owner.getEngine().getVMethods();
			// Any nonzero masked flag means the engine is in a state where database work is
			// allowed.
			if(inVMethods.getMaskedFlags() != 0)
				return;
		}
		RuntimeException ex = new RuntimeException(String.format(Messages.WRONG_ENGINE_STATE, detail()));
		StackTraceElement[] stack = ex.getStackTrace();
		if(stack.length > 0)
			ex.setStackTrace(new StackTraceElement[]{stack[stack.length - 1]});
		throw ex;
	}
}

/*
 * Carries a RuntimeException through the solvers' integrate loops, which rethrow the unwrapped
 * cause instead of turning it into status -8. Every message, string and stack-trace method hands
 * off to the cause, so reports show the cause and never the wrapper.
 */
package com.xj.anylogic.engine.internal.math;

public final class WrappedRuntimeException 
extends RuntimeException
{
	private static final long serialVersionUID = 6382774127440240692L;

	/**
	 * Only a RuntimeException is accepted, which keeps the casts in unwrap and getCause valid.
	 */
	public WrappedRuntimeException(RuntimeException cause)
	{
		super(cause);
	}

	public final RuntimeException unwrap(){
		return (RuntimeException) super.getCause();
	}

	@Override
	public final String toString(){
		return getCause().toString();
	}

	@Override
	public final void printStackTrace(){
		getCause().printStackTrace();
	}

	@Override
	public final void printStackTrace(java.io.PrintStream stream){
		getCause().printStackTrace(stream);
	}

	@Override
	public final void printStackTrace(java.io.PrintWriter writer){
		getCause().printStackTrace(writer);
	}

	@Override
	public final String getMessage() {
		return getCause().getMessage();
	}

	@Override
	public final String getLocalizedMessage() {
		return getCause().getLocalizedMessage();
	}

	@Override
	public final StackTraceElement[] getStackTrace() {
		return getCause().getStackTrace();
	}

	@Override
	public final Throwable getCause() {
		return (RuntimeException) super.getCause();
	}
}

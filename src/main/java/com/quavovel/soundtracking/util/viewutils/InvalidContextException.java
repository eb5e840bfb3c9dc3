/*
 * Runtime exception whose fixed message says a view's context is not an Activity.
 */
package com.quavovel.soundtracking.util.viewutils;

public class InvalidContextException extends RuntimeException
{
	public InvalidContextException()
	{
		super(EXCEPTION_CONTEXT_INVALID);
	}

	public static final String EXCEPTION_CONTEXT_INVALID = "The view context is not an Activity";

	private static final long serialVersionUID = -6122268741408405879L;
}

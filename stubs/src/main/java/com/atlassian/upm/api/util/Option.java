/* Host stand-in (stubs/): the plugin manager (UPM)'s Option; only the members this plug-in calls. */
package com.atlassian.upm.api.util;

public final class Option<A>
{
	private final A fValue;

	private Option(A value)
	{
		fValue = value;
	}

	public static <A> Option<A> some(A value)
	{
		if (value == null)
		{
			throw new NullPointerException("some(null)");
		}
		return new Option<A>(value);
	}

	public static <A> Option<A> none()
	{
		return new Option<A>(null);
	}

	public boolean isDefined()
	{
		return fValue != null;
	}

	public A get()
	{
		if (fValue == null)
		{
			throw new java.util.NoSuchElementException("none");
		}
		return fValue;
	}
}

/* Host stand-in (stubs/): the OfBiz entity engine's GenericEntityException; only the members this plug-in calls. */
package org.ofbiz.core.entity;

public class GenericEntityException extends Exception
{
	public GenericEntityException()
	{
	}

	public GenericEntityException(String message)
	{
		super(message);
	}
}

/*
 * Converts configuration values between comma-separated text and trimmed string arrays.
 * extractMultipleValuesFrom accepts a comma-separated String, a String array or any Iterable, and
 * toCSV joins values back with comma-space. For example, "a, b ,c" becomes {"a","b","c"} and then
 * "a, b, c".
 */
package com.rentavan.jira.emh.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class EMHStringUtils
{
	/**
	 * 
	 * @param componentVal the value read from configuration or an accessor on the processor
	 * @return the componentVal with the comma delimited string trimmed or the Object's
	 * 	members (already trimmed)
	 */
	public static String[] extractMultipleValuesFrom(Object componentVal)
	{
		String[] values = null;
		// Any other type, including null, gives null.
		if(componentVal instanceof String) {
			// split
			values = ((String) componentVal).split(",");
		} else if(componentVal instanceof String[]) {
			// direct cast
			values = (String[]) componentVal;
		} else if(componentVal instanceof Iterable<?>) {
			// Each element becomes text through its toString.
			values = getArrayFrom((Iterable<?>)componentVal);
		}
		
		if(values != null) {
			for(int i=0; i < values.length; i++) {
				// A String[] argument is trimmed in place, since it is cast rather than copied.
				values[i] = values[i].trim();
			}
		}
		
		return values;
		
	}

	private static String[] getArrayFrom(Iterable<?> componentVal)
	{
		Iterable<?> l = (Iterable<?>)componentVal;
		List<String> tmp = new ArrayList<String>();
		for(Iterator<?> iterator = l.iterator(); iterator.hasNext();)
		{
			Object object = iterator.next();
			tmp.add(object.toString());
		}
		
		String[] values = new String[tmp.size()];
		int i = 0;
		for(Iterator<String> iterator = tmp.iterator(); iterator.hasNext();)
		{
			String val = iterator.next();
			values[i++] = val;
		}
		return values;
	}
	public static String toCSV(Collection<?> aCollection)
	{
		String[] values = getArrayFrom(aCollection);
		return toCSV(values);
	}

	public static String toCSV(String[] values)
	{
		StringBuffer buff = new StringBuffer();
		// No separator follows the last value, and an empty array gives an empty string; a null
		// entry is written as "null".
		for(int i=0; i < values.length; i++) {
			buff.append(""+values[i]);
			if(i+1 < values.length) {
				buff.append(", ");
			}
		}
		return buff.toString();
	}
}

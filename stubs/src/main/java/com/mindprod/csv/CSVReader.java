/* Host stand-in (stubs/): the CSV reader library's CSVReader; only the members this plug-in calls. */
package com.mindprod.csv;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads comma separated lines. A field in double quotes may hold commas, line breaks and doubled
 * quotes ("" for one "); unquoted fields are trimmed.
 */
public class CSVReader
{
	private final BufferedReader reader;

	public CSVReader(Reader reader)
	{
		this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
	}

	/**
	 * @return the fields of the next line
	 * @throws EOFException when no line is left
	 */
	public String[] getAllFieldsInLine() throws IOException
	{
		String line = reader.readLine();
		if (line == null)
		{
			throw new EOFException("end of CSV input");
		}
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		boolean wasQuoted = false;
		int i = 0;
		while (true)
		{
			if (i >= line.length())
			{
				if (quoted)
				{
					// a quoted field goes on over the line break
					String next = reader.readLine();
					if (next == null)
					{
						break;
					}
					field.append('\n');
					line = next;
					i = 0;
					continue;
				}
				break;
			}
			char c = line.charAt(i++);
			if (quoted)
			{
				if (c == '"')
				{
					if (i < line.length() && line.charAt(i) == '"')
					{
						field.append('"');
						i++;
					}
					else
					{
						quoted = false;
					}
				}
				else
				{
					field.append(c);
				}
			}
			else if (c == '"' && field.toString().trim().isEmpty())
			{
				field.setLength(0);
				quoted = true;
				wasQuoted = true;
			}
			else if (c == ',')
			{
				fields.add(wasQuoted ? field.toString() : field.toString().trim());
				field.setLength(0);
				wasQuoted = false;
			}
			else
			{
				field.append(c);
			}
		}
		fields.add(wasQuoted ? field.toString() : field.toString().trim());
		return fields.toArray(new String[0]);
	}
}

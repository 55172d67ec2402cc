/* Host stand-in (stubs/): Jira's InputStreamConsumer, a callback handed a stream of stored content; only the members this plug-in calls. */
package com.atlassian.jira.util.io;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamConsumer<T>
{
	T withInputStream(InputStream is) throws IOException;
}

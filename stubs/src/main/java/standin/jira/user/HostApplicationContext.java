/* Stand-in host (stubs/): Jira's JiraApplicationContext: the host's fingerprint, the same on every start on its home folder, by which mail it sent is known when it comes back. */
package standin.jira.user;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.atlassian.jira.JiraApplicationContext;

public class HostApplicationContext implements JiraApplicationContext
{
	private final String fFingerPrint;

	public HostApplicationContext(File home)
	{
		fFingerPrint = UUID.nameUUIDFromBytes(("fingerprint:" + home.getAbsolutePath()).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
	}

	@Override
	public String getFingerPrint()
	{
		return fFingerPrint;
	}
}

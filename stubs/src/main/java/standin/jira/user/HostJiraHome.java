/* Stand-in host (stubs/): Jira's JiraHome and AttachmentPathManager: the folders under the host's home (shared and local home are the same), made when first asked for. */
package standin.jira.user;

import java.io.File;

import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;

public class HostJiraHome implements JiraHome, AttachmentPathManager
{
	private final File fHome;

	public HostJiraHome(File home)
	{
		fHome = home;
	}

	private File folder(String path)
	{
		File ret = new File(fHome, path);
		ret.mkdirs();
		return ret;
	}

	@Override
	public File getDataDirectory()
	{
		return folder("data");
	}

	@Override
	public File getImportDirectory()
	{
		return folder("import");
	}

	@Override
	public File getLocalHome()
	{
		return folder("");
	}

	@Override
	public String getHomePath()
	{
		return getLocalHome().getAbsolutePath();
	}

	@Override
	public String getLocalHomePath()
	{
		return getHomePath();
	}

	@Override
	public String getDefaultAttachmentPath()
	{
		return folder("data/attachments").getAbsolutePath();
	}
}

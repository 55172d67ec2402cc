/* Host stand-in (stubs/): the user directory (Crowd)'s DirectoryManager; only the members this plug-in calls. */
package com.atlassian.crowd.manager.directory;

import java.util.List;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;

public interface DirectoryManager
{
	List<Directory> findAllDirectories();

	Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException;
}

/* Host stand-in (stubs/): the webwork action framework's MultiPartRequestWrapper, a multipart upload request whose files are saved to disk; only the members this plug-in calls. */
package webwork.multipart;

import java.io.File;
import java.util.Enumeration;

public interface MultiPartRequestWrapper
{
	/** The names of the form's file fields. */
	Enumeration<String> getFileNames();

	/** The saved file of a file field, or null when none was uploaded. */
	File getFile(String fieldName);

	/** The client's name of the file uploaded in a field. */
	String getFilesystemName(String fieldName);

	String getContentType(String fieldName);
}

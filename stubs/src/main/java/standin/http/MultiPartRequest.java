/* Stand-in host (stubs/): webwork's multipart upload request: the form's fields are the request's parameters, each uploaded file is saved to a temporary file until the request ends. */
package standin.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

import webwork.multipart.MultiPartRequestWrapper;

public class MultiPartRequest extends HttpServletRequestWrapper implements MultiPartRequestWrapper
{
	private final Map<String, Part> fParts = new LinkedHashMap<>();
	private final Map<String, File> fFiles = new LinkedHashMap<>();

	public MultiPartRequest(HttpServletRequest request) throws IOException, ServletException
	{
		super(request);
		for (Part part : request.getParts())
		{
			String fileName = part.getSubmittedFileName();
			if (fileName != null && !fileName.isEmpty())
			{
				File file = File.createTempFile("upload", ".tmp");
				try (InputStream in = part.getInputStream())
				{
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				fParts.put(part.getName(), part);
				fFiles.put(part.getName(), file);
			}
		}
	}

	/** Whether the request is a multipart upload. */
	public static boolean isMultiPart(HttpServletRequest request)
	{
		return request.getContentType() != null && request.getContentType().toLowerCase().startsWith("multipart/form-data");
	}

	@Override
	public Enumeration<String> getFileNames()
	{
		return Collections.enumeration(fFiles.keySet());
	}

	@Override
	public File getFile(String fieldName)
	{
		return fFiles.get(fieldName);
	}

	@Override
	public String getFilesystemName(String fieldName)
	{
		return fParts.containsKey(fieldName) ? fParts.get(fieldName).getSubmittedFileName() : null;
	}

	@Override
	public String getContentType(String fieldName)
	{
		return fParts.containsKey(fieldName) ? fParts.get(fieldName).getContentType() : null;
	}

	/** Deletes the saved files; called when the request ends. */
	public void delete()
	{
		fFiles.values().forEach(File::delete);
	}
}

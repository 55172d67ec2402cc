package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.BlacklistBean;
import com.rentavan.jira.emh.api.export.beans.DirectiveSetBean;
import com.rentavan.jira.emh.api.export.beans.StaticResourcesBean;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;

/**
 * Defines operations to support processing import and export operations for
 * EMH. The class will perform entity level operations and high level file
 * please note this class is not responsible to build a answer to the clients
 * request
 * 
 */
public interface IJEMHImportExportHelper {
    
    /**
     * The trailing colon and space let exception detail be appended directly after this prefix.
     */
    public static String ENTRY_STREAM_EXCEPTION = "Problem closing entry stream: ";
    public static String FILE_UPLOAD_EXCEPTION = "HTTP session was found to be null";
    public static String IMPORT_ZIP_FAIL = "Failed to import Zip: ";
    /**
     * Ends with a space so the removed item text can be appended.
     */
    public static String FOUND_REMOVED = "Found and removed ";
    public static String NULLS = "NULLs";
    /**
     * The standard MIME type for ZIP archives.
     */
    public static String ZIP_CONTENTTYPE = "application/zip";
    /**
     * Entry path prefix inside an archive. ZIP entry names use forward slashes, and the trailing
     * slash lets a file name be joined straight after it, e.g. ATTACHMENTS_DIR + "a.png" gives
     * "attachments/a.png".
     */
    public static String ATTACHMENTS_DIR = "attachments/";
    
    public static String IMPORT_FUE = "No file was found as a result of parsing request";
    /**
     * Message text only; changing it alters what users or logs see, not behaviour.
     */
    public static String FILE_DELETE_ERROR = "Unable to delete file";

    /**
     * Function will transform the request into a list of files and the
     * for each field it will check to ensure it matches a type that is
     * outlined in the request wrapper. The wrapper will enforce the type
     * of object that is retuned.
     * 
     * @param request
     * @param fieldList
     */
    public abstract void importStaticResource(
        HttpServletRequest request, List<StaticResourcesBean> fieldList)
        throws FileUploadException;
    
    /**
     * returns a file that contains all static resources.
     * 
     * @return
     * @throws IOException
     */
    public File staticResourceExport(boolean includeAttachments)
        throws IOException;

    /**
     * Function will transform the request into a list of files and convert into
     * JEMHLinkEntity objects.
     * 
     * @param request
     * @param directiveSets
     */
    public abstract void importDirectiveSet(
            HttpServletRequest request, List<DirectiveSetBean> directiveSets)
                    throws FileUploadException;
    
    /**
     * Function performs directive set entity to bean conversion, then writes out
     * that data into a file and returns the file for streaming / embedding
     * into a HTTP Response
     * 
     * @return
     */
    public File directiveSetExport();

    /**
     * read the list of blacklist items from the uploaded files.
     * 
     * @param fileList
     * @return
     * @throws FileUploadException
     */
    public List<BlacklistBean> importBlacklisting(List<FileItem> fileList)
        throws FileUploadException;

    /**
     * Generate the Blacklist Export for use within the UI layer. The actual
     * processing is hiden to simplify the behaviour of the RestService for the
     * UI
     * 
     * @return
     */
    public File exportBlacklistingSection(
        IJEMHDataTypes.JEMHBlacklistingEntityTypes section);

    /**
     * generate all blacklisting export for use withing the UI layer.
     * 
     * @return
     */
    public File exportAllBlacklisting();

}

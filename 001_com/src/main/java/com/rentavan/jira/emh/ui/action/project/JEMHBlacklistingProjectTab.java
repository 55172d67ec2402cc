/*
 * Serves a project admin tab that manages a project's blacklist entries of four kinds: subject
 * regex, URL regex, attachment fingerprint (a hash of the file bytes) and attachment content type
 * with a size threshold. Setting the project key loads the project's and the global entries, and
 * the type-filtering getters pass them to the view. Create actions save a placeholder entry and
 * turn on one edit flag; update actions take the entry id, check that the entry belongs to the
 * current project, save it and redirect back to the tab. Uploaded files are read from the
 * multipart request, stored through the data service under the entry id and hashed with JEMHasher,
 * and a zip upload adds one fingerprint entry per new, non-empty file. Each action first requires
 * isProjectAdmin to pass for the logged-in user and throws SecurityException otherwise.
 */
package com.rentavan.jira.emh.ui.action.project;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.engine.JEMHasher;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHBlacklistingEntity;
import com.rentavan.jira.emh.ui.ao.bean.UIBlacklistingBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

@SuppressWarnings("serial")
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class JEMHBlacklistingProjectTab extends AbstractJEMHProjectTabAction
{
    private static final Logger LOG = Logger.getLogger( JEMHBlacklistingProjectTab.class );
    
    // Cap on how many zip entries createHashesFromZipUpload walks through; directory entries count
    // toward it too, because the counter is bumped for every entry taken.
    private static final int ZIP_FILE_READ_LIMIT = 1000;
    // Redirect target after a successful update; callers append the current project key, giving a
    // URL that ends in "projectKey=ABC" for project ABC.
    private static final String ACTION_PATH = "/secure/jemh/project/JEMHBlacklistingProjectTab.jspa?projectKey=";
	
    private transient IJEMHActiveObjectService fAo;
    // Entry id parsed from the request by setId; update, delete and download actions look the
    // entry up by it, and create actions overwrite it with the new entry's id so the edit form
    // posts it back.
    private transient Integer fId;
    // Entry shown by the edit form; only the edit and create actions set it, and
    // getBlacklistItemForEdit wraps it for the view.
    private transient JEMHBlacklistingEntity fBlacklistItemForEdit;
    
    // At most one of these four flags is set per request, by the matching edit or create action,
    // and the view reads them through the is... getters to choose which edit form to show.
    private transient boolean fEditSubject;
    private transient boolean fEditAtt;
    private transient boolean fEditAttSize;
    private transient boolean fEditUrl;
    private transient String fSubjectRegexp;
    private transient String fDescription;
    // Filename, content type and byte count of the uploaded file; getHashFromFile fills them and
    // doUpdateAtts copies them onto the entry only when a hash was produced.
    private transient String fFileName;
    private transient int fFileSize;
    private transient int fIgnoreSize;
	private transient String fContentType;

	private transient JEMHDataService fJemhDataService;
	
	// Lazily built by isHashExists from the loaded entries and extended with every new hash, so
	// duplicates within one zip upload are caught as well.
	private transient List<String> fAllBlacklistHashValues;
	// Project and global entries loaded in setProjectKey; stays null when no project resolves for
	// the key, and the list getters then return null.
	private transient JEMHBlacklistingEntity[] fProjectAndGlobalBlacklistItems;

	private String fUrlRegexp;

	// Rejected subject regex kept so the edit form can show what the user typed after a
	// PatternSyntaxException.
	private String fInvalidValue;
	
    private String unauthExcep = "You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.";

    // Hands all services to the base action, keeps its own references to the active-object and
    // data services, and marks "blacklisting" as the current tab.
    public JEMHBlacklistingProjectTab(
            @ComponentImport ProjectRoleManager aProjectRoleManager,
            IJEMHActiveObjectService aAo,
            @ComponentImport GlobalPermissionManager aGlobalPermissionManager,
            JEMHDataService aDataService,
            JiraDataAccessor dataAccessor,
            JiraStaticAccessor aJiraStaticAccessor,
            @ComponentImport PluginLicenseManager aPluginLicenseManager,
            IJEMHVelocityManager aVelocityManager )
    {
        super( aProjectRoleManager, aAo, aGlobalPermissionManager, aDataService, dataAccessor, aJiraStaticAccessor, aPluginLicenseManager, aVelocityManager );
        
        fAo = aAo;
        fJemhDataService = aDataService;
        setCurrentTab( "blacklisting" );
    }

    @Override
    @SupportedMethods( RequestMethod.GET )
    public String doDefault()
    {
        // Only the permission check is done here; the list data comes from the getters, which read
        // the entries loaded in setProjectKey.
        ApplicationUser authUser = getJac().getLoggedInUser();
        if( !isProjectAdmin( authUser ) )
        {
            throw new SecurityException( unauthExcep );
        }
    	return SUCCESS;
    }

    @SupportedMethods( RequestMethod.GET )
    public String doEditSubjectBlacklist()
    {
        ApplicationUser authUser = getJac().getLoggedInUser();
        if( !isProjectAdmin( authUser ) )
        {
            throw new SecurityException( unauthExcep );
        }
    	// getBlacklistEntityOfProject also accepts global entries (null project), so a global
    	// entry can be opened for editing even though the update actions reject it.
    	fBlacklistItemForEdit = getBlacklistEntityOfProject();
    	fEditSubject = true;
		
    	return SUCCESS;
    }

    @SupportedMethods( RequestMethod.GET )
    public String doEditUrlBlacklist()
    {
        ApplicationUser authUser = getJac().getLoggedInUser();
        if( !isProjectAdmin( authUser ) )
        {
            throw new SecurityException( unauthExcep );
        }
    	fBlacklistItemForEdit = getBlacklistEntityOfProject();
    	fEditUrl = true;
		
    	return SUCCESS;
    }

    @SupportedMethods( RequestMethod.GET )
    public String doEditAttachmentBlacklistSize()
    {
        ApplicationUser authUser = getJac().getLoggedInUser();
        if( !isProjectAdmin( authUser ) )
        {
            throw new SecurityException( unauthExcep );
        }
    	fBlacklistItemForEdit = getBlacklistEntityOfProject();
    	fEditAttSize = true;
		
    	return SUCCESS;
    }
    
    @SupportedMethods( RequestMethod.GET )
    public String doCreateSubjectBlacklist()
    {
        ApplicationUser authUser = getJac().getLoggedInUser();
        if( !isProjectAdmin( authUser ) )
        {
            throw new SecurityException( unauthExcep );
        }
        
        // When testForRedirect reports true the action returns null before creating anything.
        if( testForRedirect() )
        {
            return null;
        }
		
		// The entry is saved at once with a placeholder regex, so it exists and shows in the list
		// even if the edit form is never submitted.
		fBlacklistItemForEdit = fAo.createBlacklistEntity();
        fBlacklistItemForEdit.setProject( getProject().getKey() );
        fBlacklistItemForEdit.setSubjectRegexp( "changeme" );
        fBlacklistItemForEdit.setBlacklistType( IJEMHDataTypes.JEMHBlacklistingEntityTypes.subject.name() );
        fBlacklistItemForEdit.save();
        
        // The new id goes into fId so the edit form that follows refers to the entry just created.
        fId = fBlacklistItemForEdit.getID();
		fEditSubject = true;
		
    	return SUCCESS;
    }

    @SupportedMethods( RequestMethod.GET )
    public String doCreateUrlBlacklist()
    {
        ApplicationUser authUser = getJac().getLoggedInUser();
        if( !isProjectAdmin( authUser ) )
        {
            throw new SecurityException( unauthExcep );
        }
        
        if( testForRedirect() )
        {
            return null;
        }
		
		fBlacklistItemForEdit = fAo.createBlacklistEntity();
        fBlacklistItemForEdit.setProject( getProject().getKey() );
        // Placeholder URL pattern, to be replaced through doUpdateUrl.
        fBlacklistItemForEdit.setUrlRegexp( "http://server/changeme.png" );
        fBlacklistItemForEdit.setBlacklistType( IJEMHDataTypes.JEMHBlacklistingEntityTypes.url.name() );
        fBlacklistItemForEdit.save();
        
        fId = fBlacklistItemForEdit.getID();
		fEditUrl = true;
		
    	return SUCCESS;
    }
    
    @SupportedMethods( RequestMethod.GET )
    public String doCreateAttBlacklistSize()
    {
        ApplicationUser authUser = getJac().getLoggedInUser();
        if( !isProjectAdmin( authUser ) )
        {
            throw new SecurityException( unauthExcep );
        }
        
        if( testForRedirect() )
        {
            return null;
        }
		
		fBlacklistItemForEdit = fAo.createBlacklistEntity();
        fBlacklistItemForEdit.setProject( getProject().getKey() );
        // Defaults for a new size entry: content type image/png with a 1024 threshold;
        // doUpdateAttSize replaces both.
        fBlacklistItemForEdit.setIgnoreBelowSize( 1024 );
        fBlacklistItemForEdit.setContentType( "image/png" );
        fBlacklistItemForEdit.setBlacklistType( IJEMHDataTypes.JEMHBlacklistingEntityTypes.size.name() );
        fBlacklistItemForEdit.save();
        
        fId = fBlacklistItemForEdit.getID();
        fEditAttSize = true;
		
    	return SUCCESS;
    }
    
    @SupportedMethods( RequestMethod.GET )
    public String doCreateAttBlacklist()
    {
        ApplicationUser authUser = getJac().getLoggedInUser();
        if( !isProjectAdmin( authUser ) )
        {
            throw new SecurityException( unauthExcep );
        }
        
        if( testForRedirect() )
        {
            return null;
        }
		
		fBlacklistItemForEdit = fAo.createBlacklistEntity();
        fBlacklistItemForEdit.setProject( getProject().getKey() );
        fBlacklistItemForEdit.setBlacklistType( IJEMHDataTypes.JEMHBlacklistingEntityTypes.fingerprint.name() );
        // A fingerprint entry starts with a placeholder hash until doUpdateAtts receives a file
        // and stores its real hash.
        fBlacklistItemForEdit.setAttachmentHash( "NONE (yet)" );
        fBlacklistItemForEdit.save();
        
        fId = fBlacklistItemForEdit.getID();
        fEditAtt = true;
		
    	return SUCCESS;
    }
    
    @SupportedMethods( RequestMethod.POST )
    public String doUpdateSubject()
    {
        ApplicationUser authUser = getJac().getLoggedInUser();
        if( !isProjectAdmin( authUser ) )
        {
            throw new SecurityException( unauthExcep );
        }
        
    	if( testForRedirect() )
    	{
    		return null;
    	}
    	
        JEMHBlacklistingEntity e = fAo.getBlacklistEntity( fId );
        
        // Only an entry whose project equals the current key may be changed; a global entry (null
        // project) or another project's entry falls through to the SecurityException below.
        if( e.getProject() != null && e.getProject().equals( getProject().getKey() ) )
        {
        	try
        	{
		        // Compiles the pattern only to check it; a syntax error records a field error,
		        // keeps the bad text in fInvalidValue and renders the edit form again through
		        // doEditSubjectBlacklist, which reloads the entry by fId.
		        Pattern.compile( fSubjectRegexp );
        	}
        	catch( PatternSyntaxException ex )
        	{
        		addError( "subjectRegexp", ex.getLocalizedMessage() );
        		fInvalidValue = fSubjectRegexp;
        		return doEditSubjectBlacklist();
        	}
        	
        	e.setSubjectRegexp( fSubjectRegexp );
        	e.save();
            // The saved entry is not rendered; the browser is sent back to the tab listing.
            getRedirect( ACTION_PATH + getProject().getKey() );
            return null; // redirect!
        }
        throw new SecurityException( unauthExcep );
    }

    @SupportedMethods( RequestMethod.POST )
    public String doUpdateUrl()
    {
        ApplicationUser authUser = getJac().getLoggedInUser();
        if( !isProjectAdmin( authUser ) )
        {
            throw new SecurityException( unauthExcep );
        }
        
    	if( !testForRedirect() )
    	{
	        JEMHBlacklistingEntity e = fAo.getBlacklistEntity( fId );
	        
	        if( e.getProject() != null && e.getProject().equals( getProject().getKey() ) )
	        {
	        	// The URL pattern is stored as given, without compiling it first.
	        	e.setUrlRegexp( fUrlRegexp );
	        	e.save();
	            getRedirect( ACTION_PATH + getProject().getKey() );
	        }
    		else
    		{
    	        throw new SecurityException( unauthExcep );
    		}
    	}
        return null; // redirect!
    }

    @SupportedMethods( RequestMethod.GET )
    public String doDownloadImageThumbnail()
    {
        ApplicationUser authUser = getJac().getLoggedInUser();
        if( !isProjectAdmin( authUser ) )
        {
            throw new SecurityException( unauthExcep );
        }
        
    	if( !testForRedirect() )
    	{
    		// Loading through getBlacklistEntityOfProject makes a request for another project's
    		// entry throw before any bytes are read.
    		fBlacklistItemForEdit = getBlacklistEntityOfProject();
    		
    		// Bytes come from the data service under the same id they were stored with by
    		// getHashFromFile or the zip import; when there are none, nothing is written and the
    		// action just returns null.
    		byte[] data = fJemhDataService.getBlacklistFile( fId );
    		
    		if( data != null )
    		{
    			HttpServletResponse response = getResponse();
    			// Filename and content type come from the stored entry, so the download is offered
    			// as an attachment named after the originally uploaded file.
    			response.setHeader( "Content-Disposition", "attachment; filename=\"" + fBlacklistItemForEdit.getFilename() + "\"" );
        		response.setContentType( fBlacklistItemForEdit.getContentType() );
        		response.setContentLength( data.length );
        		response.setStatus( HttpServletResponse.SC_OK );
        		try
        		{
	        		OutputStream os = response.getOutputStream();
	        		os.write( data );
	        		os.flush();
	        		os.close();
        		}
        		catch( IOException e )
        		{
		            LOG.error( "Unable to download blacklisted image: " + e.getLocalizedMessage(), e );
		            // A write failure is reported as 503 after logging; headers sent before the
		            // failure may already have reached the client.
		            addError( "exportError", "A problem occurred during Blacklisted image download "
		                    + "(" + e.getLocalizedMessage() + ") , please check the logs and raise an issue" );
	                // HTTP-503 - Service Unavailable
	                response.setStatus( 503 );
	                try
	                {
	                    response.flushBuffer();
	                }
	                catch( IOException e1 )
	                {
	                    LOG.error( "Exception when attempting to give Service Unavailable response", e1 );
	                }
        		}
    		}
    	}
        return null; // redirect!
    }

    @SupportedMethods( RequestMethod.POST )
    public String doUpdateAtts()
    {
        ApplicationUser authUser = getJac().getLoggedInUser();
        if( !isProjectAdmin( authUser ) )
        {
            throw new SecurityException( unauthExcep );
        }
        
    	if( !testForRedirect() )
    	{
	        JEMHBlacklistingEntity e = fAo.getBlacklistEntity( fId );
	        
	        if( e != null && e.getProject() != null && e.getProject().equals( getProject().getKey() ) )
	        {
                // Reading the upload also stores its bytes under fId through the data service, so
                // the stored file is replaced before the entry itself is saved.
                final String hash = getHashFromFile();
                // The description is updated on every post, while the file fields change only when
                // an uploaded file produced a hash; a post without a file keeps the previous
                // fingerprint.
                e.setDescription( fDescription );
                if( hash != null )
                {
                    e.setAttachmentHash( hash );
                    e.setFilename( fFileName );
                    e.setContentType( fContentType );
                    e.setSize( fFileSize );
                }
	        
	        e.save();
	        getRedirect( ACTION_PATH + getProject().getKey() );
	        }
	        else
	        {
	            throw new SecurityException( unauthExcep );
	        }
	    }
	    return null; // redirect!
	}

    @SupportedMethods( RequestMethod.POST )
    public String doUpdateAttSize()
    {
        ApplicationUser authUser = getJac().getLoggedInUser();
        if( !isProjectAdmin( authUser ) )
        {
            throw new SecurityException( unauthExcep );
        }
        
    	if( !testForRedirect() )
    	{
	        JEMHBlacklistingEntity e = fAo.getBlacklistEntity( fId );
	        
	        if( e != null && e.getProject() != null && e.getProject().equals( getProject().getKey() ) )
	        {
	        // Both the content type and the threshold come from the request setters;
	        // setIgnoreBelowSize parses the threshold as an int.
	        e.setContentType( fContentType );
	        e.setIgnoreBelowSize( fIgnoreSize );
	        e.save(); 
	        getRedirect( ACTION_PATH + getProject().getKey() );
	        }
	        else
	        {
	            throw new SecurityException( unauthExcep );
	        }
    	}
        return null; // redirect!
    }
    
    @SupportedMethods( RequestMethod.POST )
    public String doUploadZip()
    {
        ApplicationUser authUser = getJac().getLoggedInUser();
        if( !isProjectAdmin( authUser ) )
        {
            throw new SecurityException( unauthExcep );
        }
        
        if( !testForRedirect() )
        {
            // Entries are created directly by the zip import; afterwards the browser is sent back
            // to the tab whatever the import produced.
            createHashesFromZipUpload();
            getRedirect( ACTION_PATH + getProject().getKey() );
        }
        return null; // redirect!
    }
    
	@SupportedMethods( RequestMethod.GET )
	public String doDeleteBlacklistItem()
	{
        ApplicationUser authUser = getJac().getLoggedInUser();
        if( !isProjectAdmin( authUser ) )
        {
            throw new SecurityException( unauthExcep );
        }
        
    	if( !testForRedirect() )
    	{
	        JEMHBlacklistingEntity e = fAo.getBlacklistEntity( fId );
	        // An id that matches no entry is ignored, and the request still redirects back to the
	        // tab.
	        if( e != null )
	        {
	        	// Security check
	        	String eProj = e.getProject();
				String itemProj = getProject().getKey();
				if( eProj != null && eProj.equals( itemProj ) )
				{
		        	// The stored file is removed before the entry so no file is left behind keyed
		        	// by an id that no longer exists.
		        	fJemhDataService.deleteBlacklistFile( fId );
		        	fAo.delete( e );
				}
				else
				{
					// Unlike the shared message, this one names both project keys, which helps
					// when a global entry (null project) is refused.
					throw new SecurityException( "You are not authorized for this operation "
							+ "(currentProject is " + eProj + ", itemProject is " + itemProj + "), "
							+ "PROJECT ADMIN or SYSTEM admin required." );
				}
	        }
	        getRedirect( ACTION_PATH + getProject().getKey() );
    	}
        return null; // redirect!
	}

    // Keeps only the entries whose type name is subject; returns null when no entries were loaded
    // and an empty array when none match.
    public UIBlacklistingBean[] getBlacklistSubjects()
    {
        UIBlacklistingBean[] arr = null;
    	if( fProjectAndGlobalBlacklistItems != null )
    	{
	        List<UIBlacklistingBean> projectOrGlobalSubjectMatches = new ArrayList<UIBlacklistingBean>();
	        for( JEMHBlacklistingEntity e : fProjectAndGlobalBlacklistItems )
	        {
	        	if( e.getBlacklistType().equals( IJEMHDataTypes.JEMHBlacklistingEntityTypes.subject.name() ) )
	        	{
	        		projectOrGlobalSubjectMatches.add( new UIBlacklistingBean( e ) );
	        	}
	        }
	        arr = new UIBlacklistingBean[projectOrGlobalSubjectMatches.size()];
	        projectOrGlobalSubjectMatches.toArray( arr );
    	}
        return arr;
    }
    
    // Same filtering as getBlacklistSubjects, for the url type.
    public UIBlacklistingBean[] getBlacklistUrls()
    {
        UIBlacklistingBean[] arr = null;
    	if( fProjectAndGlobalBlacklistItems != null )
    	{
	        List<UIBlacklistingBean> projectOrGlobalSubjectMatches = new ArrayList<UIBlacklistingBean>();
	        for( JEMHBlacklistingEntity e : fProjectAndGlobalBlacklistItems )
	        {
	        	if( e.getBlacklistType().equals( IJEMHDataTypes.JEMHBlacklistingEntityTypes.url.name() ) )
	        	{
	        		projectOrGlobalSubjectMatches.add( new UIBlacklistingBean( e ) );
	        	}
	        }
	        arr = new UIBlacklistingBean[projectOrGlobalSubjectMatches.size()];
	        projectOrGlobalSubjectMatches.toArray( arr );
    	}
        return arr;
    }
    
    // Same filtering for the fingerprint type, which covers entries added one by one and those
    // from zip imports.
    public UIBlacklistingBean[] getBlacklistHashes()
    {
        UIBlacklistingBean[] arr = null;
        if( fProjectAndGlobalBlacklistItems != null )
        {
            List<UIBlacklistingBean> projectOrGlobalHashMatches = new ArrayList<UIBlacklistingBean>();
            for( JEMHBlacklistingEntity e : fProjectAndGlobalBlacklistItems )
            {
            	if( e.getBlacklistType().equals( IJEMHDataTypes.JEMHBlacklistingEntityTypes.fingerprint.name() ) )
            	{
            		projectOrGlobalHashMatches.add( new UIBlacklistingBean( e ) );
            	}
            }
            arr = new UIBlacklistingBean[projectOrGlobalHashMatches.size()];
            projectOrGlobalHashMatches.toArray( arr );
        }
        
        return arr;
    }

    // Same filtering for the size type, the content-type and threshold entries.
    public UIBlacklistingBean[] getBlacklistAttachmentsBySize()
    {
        UIBlacklistingBean[] arr = null;
        if( fProjectAndGlobalBlacklistItems != null )
        {
            List<UIBlacklistingBean> projectOrGlobalTypeorSizeMatches = new ArrayList<UIBlacklistingBean>();
            for( JEMHBlacklistingEntity e : fProjectAndGlobalBlacklistItems )
            {
            	if( e.getBlacklistType().equals( IJEMHDataTypes.JEMHBlacklistingEntityTypes.size.name() ) )
            	{
            		projectOrGlobalTypeorSizeMatches.add( new UIBlacklistingBean( e ) );
            	}
            }
            arr = new UIBlacklistingBean[projectOrGlobalTypeorSizeMatches.size()];
            projectOrGlobalTypeorSizeMatches.toArray( arr );
        }
        
        return arr;
    }
    
    /**
     * The entry of the id, where it is the project's own or a global one (the tab lists both).
     */
    private JEMHBlacklistingEntity getBlacklistEntityOfProject()
    {
        // A missing entry returns null rather than throwing, so callers must cope with null.
        JEMHBlacklistingEntity e = fAo.getBlacklistEntity( fId );
        if( e != null && e.getProject() != null && !e.getProject().equals( getProject().getKey() ) )
        {
            throw new SecurityException( unauthExcep );
        }
        return e;
    }
    
    // Walks the uploaded parts in order and takes the first part whose file is non-empty: it
    // records its name, content type and length, stores the bytes under fId and returns their
    // hash. It returns null when there is no multipart request, no file, only empty files or an
    // IOException, which is logged.
    private String getHashFromFile()
    {
        String hash = null;
        
        try
        {
        	MultiPartRequestWrapper mprw = ServletActionContext.getMultiPartRequest();
        	
	        if( (mprw != null) && (mprw.getFileNames().hasMoreElements()) )
	        {
	        	Enumeration<String> fileNames = mprw.getFileNames();
	        	
				if ( fileNames.hasMoreElements() )
		        {
					while ( fileNames.hasMoreElements() ) 
					{
						String fileName = fileNames.nextElement();
						File file = mprw.getFile( fileName );
			            if ( file != null )
			            {
			            	LOG.info( "File is currently: " + file.getAbsolutePath() + " : underlyingFileName=" + fileName );
			            	byte[] data;
			            	try( FileInputStream fis = new FileInputStream( file ) )
			            	{
			            		data = IOUtils.toByteArray( fis );
			            	}
			            	
			            	if( data != null && data.length > 0 )
			            	{
					            // These fields are set only for the chosen file, so they stay
					            // unset when null is returned.
					            fFileName = mprw.getFilesystemName( fileName );
					            fContentType = mprw.getContentType( fileName );
					            fFileSize = data.length;
					            
					                // For SVG, chosen by content type or a .svg name, the text is
					                // trimmed before it is stored and hashed, so copies that
					                // differ only in leading or trailing whitespace hash the same.
					                if( fContentType != null && ( fContentType.equalsIgnoreCase( "image/svg+xml" ) || fFileName.toLowerCase().endsWith( ".svg" ) ) )
					                {
					            		// strip leading/trailing whitespace from SVG text
									String str = new String( data, StandardCharsets.UTF_8 ).trim();
							        data = str.getBytes( StandardCharsets.UTF_8 );
					                }
					            
					            // The file is stored before hashing, under the entry id from the
					            // request, so it sits beside the entry that doUpdateAtts then
					            // saves.
					            fJemhDataService.createBlacklistFile( fId, data );
	
					            hash = JEMHasher.generateHash( data );
					            return hash;
			            	}
			            }
					}
		        }
	        }
        } 
        catch ( IOException ioe )
        {
            LOG.error( "Unable to getHashFromFile() IOException: " + ioe.getLocalizedMessage(), ioe );
        }
        		
        return hash;
    }
    
    // Reads only the part named jemhBlacklistZipUpload and hashes each non-directory, non-empty
    // entry; for each hash not already known it creates a fingerprint entry for the current
    // project with the entry's name, a content type derived from the name and the bytes stored
    // under the new entry's id.
    private void createHashesFromZipUpload()
    {
    	MultiPartRequestWrapper mprw = ServletActionContext.getMultiPartRequest();
    	
        if( (mprw != null) && (mprw.getFileNames().hasMoreElements()) )
        {
        	Enumeration<String> fileNames = mprw.getFileNames();
        	
			if ( fileNames.hasMoreElements() )
	        {
				while ( fileNames.hasMoreElements() ) 
				{
					String fileName = fileNames.nextElement();
					File file = mprw.getFile( fileName );
		            if ( file != null && "jemhBlacklistZipUpload".equals( fileName ) )
		            {
		            	LOG.info( "Zip File is currently: " + file.getAbsolutePath() + " : underlyingFileName="
		            								+ fileName + " , reading at most " + ZIP_FILE_READ_LIMIT + " files from zip" );
		            	try( ZipFile zipFile = new ZipFile(file) )
					    {
					        Enumeration<? extends ZipEntry> entries = zipFile.entries();
					        int filesProcessed = 0;
					        while( entries.hasMoreElements() && filesProcessed < ZIP_FILE_READ_LIMIT )
					        {
					            ZipEntry entry = entries.nextElement();
					            if( !entry.isDirectory() )
				            	{
					                // A failure on one entry is logged inside this block, so the
					                // loop goes on with the next entry; a failure to open the zip
					                // is logged by the outer catch.
					                try( InputStream zis = zipFile.getInputStream( entry ) )
							    	{
					                	byte[] data = IOUtils.toByteArray( zis );
			            	
					                	if( data != null && data.length > 0 )
					                	{
					                        String hash = JEMHasher.generateHash( data );
					                        // isHashExists also records the hash, so a second copy
					                        // of the same image in the zip is skipped; with two
					                        // identical PNGs only the first creates an entry.
					                        if( !isHashExists( hash ) )
		    					            {
							                	// The entity is created first to get an id, and the
							                	// bytes are stored under that id before the fields
							                	// are set and saved.
							                	JEMHBlacklistingEntity e = fAo.createBlacklistEntity();
							                	fJemhDataService.createBlacklistFile( e.getID(), data );
							                	
		                                e.setProject( getProject().getKey() );
		                                e.setDescription( "zip uploaded" );
		                                e.setFilename( entry.getName() );
		    							// The name is lowercased before the extension lookup, so
		    							// "LOGO.PNG" maps to image/png; names with other endings
		    							// store a null content type.
		    							e.setContentType( getContentType( entry.getName().toLowerCase() ) );
		                                // ZipEntry.getSize returns -1 when the size is unknown,
		                                // and that value is then stored.
		                                e.setSize( (int) entry.getSize() );
		                                e.setAttachmentHash( hash );
		                                e.setBlacklistType( IJEMHDataTypes.JEMHBlacklistingEntityTypes.fingerprint.name() );
		                                e.save();
					                        }
					                	}
					    		}
					                catch( Exception e )
					                {
					                    LOG.error( "Failed to createHashesFromZipUpload(): " + e.getLocalizedMessage(), e );
					                }
					        }
					        filesProcessed++;
					    }
					    }
					    catch( Exception e )
					    {
					        LOG.error( "Problem closing entry stream in createHashesFromZipUpload(): " + e.getLocalizedMessage(), e );
					    }
	                }
	            }
	        }
        } 
		}

    // On the first call it collects the hash of every loaded project and global entry, of any
    // type, so entries without a hash add null. A hash not yet present is added before false is
    // returned, so repeated calls with the same hash return false once, then true.
    private boolean isHashExists( String aHash )
    {
        boolean exists = false;
        if( fAllBlacklistHashValues == null )
        {
        	fAllBlacklistHashValues = new ArrayList<String>();
        	for( JEMHBlacklistingEntity e : fProjectAndGlobalBlacklistItems )
        	{
        		fAllBlacklistHashValues.add( e.getAttachmentHash() );
        	}
        }
        if( fAllBlacklistHashValues.contains( aHash ) )
        {
        	exists = true;
        }
        else
        {
        	fAllBlacklistHashValues.add( aHash );
        }
        return exists;
    }

    // Maps six file name endings to an image content type and returns null for anything else;
    // callers pass lowercased names, since the comparison is case-sensitive.
    private String getContentType( String aName )
    {
        String type = null;

        if( aName.endsWith( ".png" ) )
        {
        	type = "image/png";
        }
        else if( aName.endsWith( ".gif" ) )
        {
        	type = "image/gif";
        }
        else if( aName.endsWith( ".jpg" ) )
        {
        	type = "image/jpg";
        }
        else if( aName.endsWith( ".jpeg" ) )
        {
        	type = "image/jpeg";
        }
        else if( aName.endsWith( ".bmp" ) )
        {
        	type = "image/bmp";
        }
        else if( aName.endsWith( ".tiff" ) )
        {
        	type = "image/tiff";
        }
        
    	return type;
    }
    
    public UIBlacklistingBean getBlacklistItemForEdit()
    {
    	// Wraps whatever entry the edit or create action left here; the view is meant to call it
    	// only after one of those actions has run.
    	return new UIBlacklistingBean( fBlacklistItemForEdit );
    }

    public void setSubjectRegexp( String aRegexp )
    {
    	this.fSubjectRegexp = aRegexp;
    }
    
    public void setUrlRegexp( String aRegexp )
    {
    	// Both this setter and the content-type and description setters pass the value through
    	// getNulled before storing it.
    	this.fUrlRegexp = getNulled( aRegexp );
    }
    
    public boolean isEditSubject()
    {
    	return fEditSubject;
    }

    public boolean isEditUrl()
    {
    return fEditUrl;
    }

    public boolean isEditAttachment()
    {
    	return fEditAtt;
    }
    
    public boolean isEditAttSize()
    {
    	return fEditAttSize;
    }
    
    public void setIgnoreBelowSize( String aSize )
    {
    	// A non-numeric value throws NumberFormatException while the request parameters are being
    	// set.
    	this.fIgnoreSize = Integer.parseInt( aSize );
    }
    
    public void setContentType( String aContentType )
    {
		this.fContentType = getNulled( aContentType );
    }
    
    public void setId( String anId )
    {
		// Integer.valueOf throws NumberFormatException for a null or non-numeric id.
		this.fId = Integer.valueOf( anId );
    }
    
    public void setBlacklistDescription( String aDesc )
    {
    	this.fDescription = getNulled( aDesc );
    }
    
    // Treats the value as milliseconds since the epoch and formats it with the base class's
    // getStyledTime; a non-numeric string throws NumberFormatException.
    public String getLastSeen( String aValue )
    {
        Timestamp t = new Timestamp( Long.parseLong( aValue ) );
        return getStyledTime( t );
    }
    
    public String getLastSeenTimestamp( String aValue )
    {
        // Same millisecond value, rendered with Date.toGMTString as a fixed GMT string rather than
        // the styled form.
        Date d = new Date( Long.parseLong( aValue ) );
        return d.toGMTString();
    }
    
    public boolean isImage( String aContentType )
    {
        // Case-insensitive prefix check, so "IMAGE/PNG" gives true while "application/pdf" and
        // null give false.
        return aContentType != null && aContentType.toLowerCase().startsWith( "image" );
    }
    
    // Lets the view ask the data service whether bytes are stored for an entry id, for example
    // before offering a download.
    public boolean blacklisFileExists( int aId )
    {
		return fJemhDataService.isBlacklistFileExists( aId );
	}

    @Override
    public void setProjectKey( String aKey )
    {
        // The base class resolves the key first, so getProject reflects the new key before the
        // entries are loaded.
        super.setProjectKey( aKey );
        
        Project project = getProject();
        if( project != null )
        {
            // Loads global and project entries together, which is why the list getters can show
            // both.
            fProjectAndGlobalBlacklistItems = fAo.getGlobalOrProjectBlacklists( project );
        }
    }

	public String getInvalidValue()
	{
		// Only doUpdateSubject sets this, after a rejected regex; it is null otherwise.
		return fInvalidValue;
	}
	
}

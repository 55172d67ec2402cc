package com.rentavan.jira.emh.api.ao;

import net.java.ao.schema.StringLength;

/**
 * Active Object definition for static resources.
 * 
 */
public interface IJEMHStaticResourceDef
{
    /**
     * Get the project associated with the static resource.
     * 
     * @return The Project associated with the resource, or NULL
     *         if the static resource is global.
     */
    public String getProject();

    /**
     * Set the project against which this static resource is
     * associated.
     * 
     * @param projectKey The project key for the associated Project,
     *         or NULL if the resource is global.
     */
    public void setProject(String projectKey);

    /**
     * Get the pixel height that resource should be rendered to.
     * 
     * @return The pixel height the resource should be rendered to, 
     *               or zero to render to the native height.
     */
    public int getImgRenderHeight();

    /**
     * Set the pixel height the resource should be rendered to.  
     * If set to zero then it will be rendered to the native 
     * resolution.
     * 
     * @param height The pixel height of the resource.
     */
    public void setImgRenderHeight(int height);

    /**
     * Get the pixel width that resource should be rendered to.
     * 
     * @return The pixel width the resource should be rendered to, 
     *               or zero to render to the native width.
     */
    public int getImgRenderWidth();

    /**
     * Set the pixel width the resource should be rendered to.  
     * If set to zero then it will be rendered to the native 
     * resolution.
     * 
     * @param width The pixel width of the resource.
     */
    public void setImgRenderWidth(int width);

    /**
     * Get the filename of the static resource.
     * 
     * @return The filename of the resource.
     */
    public String getFilename();

    /**
     * Set the filename of the resource.
     * 
     * @param filename The filename of the resource.
     */
    public void setFilename(String filename);

    /**
     * Get the filesize of the resource.
     * 
     * @return The filesize of the resource.
     */
    public int getFilesize();

    /**
     * Set the filesize of the resource.
     * 
     * @param filesize The filesize of the resource.
     */
    public void setFilesize(int filesize);

    /**
     * Get the short description of the resource.
     * 
     * @return The short description of the resource.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getDescription();

    /**
     * Set the short description of the resource.
     * 
     * @param description The short description of the resource.
     */
    public void setDescription(String description);

    /**
     * Get the content-type of the resource.
     * 
     * @return The content-type of the resource.
     */
    public String getContentType();

    /**
     * Set the content-type of the resource.
     * 
     * @param contentType The content-type of the resource.
     */
    public void setContentType(String contentType);
}

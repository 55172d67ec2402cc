/*
 * Maps a stored static resource tied to a project string: file name, size, content type, unbounded
 * description, and render width and height for images.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("static_resource")
public interface JEMHStaticResourceEntity extends JEMHEntity {
    public String getProject();
    public void setProject(String value);

    public int getImgRenderWidth();
    public void setImgRenderWidth(int value);

    public int getImgRenderHeight();
    public void setImgRenderHeight(int value);

    public String getFilename();
    public void setFilename(String value);

    /**
     * Being an int, the size cannot exceed Integer.MAX_VALUE, 2147483647.
     */
    public int getFilesize();
    public void setFilesize(int value);

    @StringLength(StringLength.UNLIMITED)
    public String getDescription();
    public void setDescription(String value);

    public String getContentType();
    public void setContentType(String value);
}

/*
 * Describes one blacklist entry: a type string, a project, subject and URL regular expressions, an
 * ignore-below size, and attachment details (hash, size, filename, description, content type). It
 * also records when the entry was last seen and a seen count. Unlike most entities here it has no
 * configuration reference, so this table does not tie entries to a configuration.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("blacklisting")
public interface JEMHBlacklistingEntity extends JEMHEntity {

    /**
     * The fields are plain columns with no checks, so which ones apply to an entry is left to the
     * type string and the code that reads it. lastSeen is held as text, not a timestamp.
     */
    public String getBlacklistType();

    // /CLOVER:OFF
    public void setBlacklistType(final String newBlacklistType);
    // /CLOVER:ON

    public String getProject();

    // /CLOVER:OFF
    public void setProject(final String newProject);
    // /CLOVER:ON

    public String getSubjectRegexp();

    // /CLOVER:OFF
    public void setSubjectRegexp(final String newSubjectRegexp);
    // /CLOVER:ON

    public int getIgnoreBelowSize();

    // /CLOVER:OFF
    public void setIgnoreBelowSize(final int newIgnoreBelowSize);
    // /CLOVER:ON

    public String getAttachmentHash();

    // /CLOVER:OFF
    public void setAttachmentHash(final String newAttachmentHash);
    // /CLOVER:ON

    @StringLength(StringLength.UNLIMITED)
    public String getUrlRegexp();

    // /CLOVER:OFF
    public void setUrlRegexp(final String newUrlRegexp);
    // /CLOVER:ON

    public int getSize();

    // /CLOVER:OFF
    public void setSize(final int newSize);
    // /CLOVER:ON

    public String getFilename();

    // /CLOVER:OFF
    public void setFilename(final String newFilename);
    // /CLOVER:ON

    public String getDescription();

    // /CLOVER:OFF
    public void setDescription(final String newDescription);
    // /CLOVER:ON

    public String getContentType();

    // /CLOVER:OFF
    public void setContentType(final String newContentType);
    // /CLOVER:ON

    public String getLastSeen();

    // /CLOVER:OFF
    public void setLastSeen(final String newLastSeen);
    // /CLOVER:ON

    public int getSeenCount();

    // /CLOVER:OFF
    public void setSeenCount(final int newSeenCount);
    // /CLOVER:ON
}

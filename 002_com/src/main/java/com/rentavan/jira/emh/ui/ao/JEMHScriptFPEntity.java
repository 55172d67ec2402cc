/*
 * Maps a script stored under a JEMH configuration with its engine and language; both the script
 * and its description are unbounded text columns.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("scriptfpconf")
public interface JEMHScriptFPEntity extends JEMHEntity {
    public void setConfiguration(JEMHConfigEntity config);
    public JEMHConfigEntity getConfiguration();

    @StringLength(StringLength.UNLIMITED)
    public String getDescription();
    public void setDescription(String description);

    public void setEngine(String engine);
    public String getEngine();

    public void setLanguage(String language);
    public String getLanguage();

    @StringLength(StringLength.UNLIMITED)
    public void setScript(String script);
    public String getScript();
}

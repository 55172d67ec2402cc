/* Host stand-in (stubs/): the plugin framework's ExportAsService; only the members this plug-in calls. */
package com.atlassian.plugin.spring.scanner.annotation.export;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ExportAsService
{
}

/* Host stand-in (stubs/): the plugin framework's ComponentImport; only the members this plug-in calls. */
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ComponentImport
{
	/** The name of the imported component when several share its type. */
	String value() default "";
}

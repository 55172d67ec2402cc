/* Host stand-in (stubs/): the plugin framework's ModuleType; only the members this plug-in calls. */
package com.atlassian.plugin.spring.scanner.annotation.export;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ModuleType
{
	/** The module descriptor factory interfaces the annotated factory is exported as. */
	Class<?>[] value();
}

/* Host stand-in (stubs/): the event library's EventListener; only the members this plug-in calls. */
package com.atlassian.event.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EventListener
{
}

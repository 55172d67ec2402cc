/* Host stand-in (stubs/): the Atlassian platform's HtmlSafe; only the members this plug-in calls. */
package com.atlassian.velocity.htmlsafe;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface HtmlSafe
{
}

/* Host stand-in (stubs/): the ActiveObjects service's Transactional; only the members this plug-in calls. */
package com.atlassian.activeobjects.tx;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Transactional
{
}

package com.rentavan.jira.emh.ui;

import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.log4j.Logger;

public class JEMHUIUtils {
	
	/** Logger.*/
	private static final Logger LOG = Logger.getLogger(JEMHUIUtils.class);
	
	/**
	 * Lookup readiness name for a given readiness. Returns the readiness name, or
	 * development if the readiness isn't valid.
	 * 
	 * @param readiness - the readiness to lookup.
	 * 
	 * @return the readiness name.
	 */
	public static String lookupReadinessName(final int readiness) {
		// Matching is by ordinal, so reordering the ProductionReadiness constants changes which
		// name each int maps to.
		IJEMHActiveObjectService.ProductionReadiness match = null;
		final IJEMHActiveObjectService.ProductionReadiness[] values = 
			IJEMHActiveObjectService.ProductionReadiness.values();
		for(final IJEMHActiveObjectService.ProductionReadiness rdyn : values) {
			if(rdyn.ordinal() == readiness) {
				match = rdyn;
				break;
			}
		}
		// Any int with no matching ordinal, such as -1 or a value past the last constant, is
		// reported as DEVELOPMENT.
		if(match == null) {
			match = IJEMHActiveObjectService.ProductionReadiness.DEVELOPMENT;
		}
		return match.name();
	}
	
	/**
	 * Dump JEMH configuration to log.
	 * 
	 * @param c - the JEMHConfigEntity configuration to dump.
	 */
	public static void dumpConfiguration(final JEMHConfigEntity c) {
		LOG.info("================================= CONFIG DUMP ============");
		// getMethods returns every public method, including inherited ones such as getClass, so
		// the "get" prefix filter also catches those.
		final Method[] methods = c.getClass().getMethods();
		for(final Method m : methods) {
		    if (Modifier.isPublic(m.getModifiers()) && m.getName().startsWith("get")) {
		            try {
					// A null argument array only suits no-arg getters. Invoke errors are logged
					// per method and the loop goes on to the next one.
					LOG.info(m.getName() + ":\t\t\t" + m.invoke(c, (Object[]) null));
				} catch (final IllegalArgumentException e) {
					LOG.error("IllegalArgumentException", e);
				} catch (final IllegalAccessException e) {
					LOG.error("IllegalAccessException", e);
				} catch (final InvocationTargetException e) {
					LOG.error("InvocationTargetException", e);
				}
		    }
		}
	}

}

/*
 * Base for Spring beans that look up an OSGi service that may be absent, through a ServiceTracker
 * keyed on the service class name. Spring's afterPropertiesSet opens the tracker and destroy
 * closes it, and until the tracker is open and tracking a match, getService yields null.
 */
package com.rentavan.jira.emh.service.optional;

import com.google.common.base.Preconditions;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public abstract class OptionalService<T> implements InitializingBean, DisposableBean {
    private final static Logger LOG = Logger.getLogger(OptionalService.class);
    private final Class<T> type;
    private final ServiceTracker tracker;

    public OptionalService(final BundleContext bundleContext, final Class<T> type) {
        this.type = Preconditions.checkNotNull(type, "type");
        // A null customizer means the tracker holds the service objects unchanged.
        this.tracker = new ServiceTracker(bundleContext, type.getName(), null);
    }

    /**
     * Logs every tracked service at debug level, then casts the tracker's chosen service. When
     * nothing is tracked the array is null, so the cast is skipped and null returned.
     */
    protected final T getService() {
    	T ret = null;
    	
    	Object svc = tracker.getService();
    	Object[] trackedServices = tracker.getServices();
    	if(trackedServices!=null) {
    		for (int i = 0; i < trackedServices.length; i++) {
    			LOG.debug("tracked service: "+trackedServices[i].toString());
    		}
    		ret = type.cast(svc);
    	}
        return ret;
    }

    public void afterPropertiesSet() throws Exception {
        tracker.open();
    }

    public final void destroy() {
        tracker.close();
    }
}

package com.rentavan.lic;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;

/**
 * Extra data carried in a license (LicenseContent.getExtra). A bean, as the license content is
 * stored and read back as a bean.
 */
public class LicensePayload implements Serializable {

	private static final long serialVersionUID = 1L;

	private Properties fProperties;
	private Map<String, Object> fMap;

	public Properties getProperties() {
		return fProperties;
	}

	public void setProperties(Properties properties) {
		fProperties = properties;
	}

	public Map<String, Object> getMap() {
		return fMap;
	}

	public void setMap(Map<String, Object> map) {
		fMap = map;
	}

}

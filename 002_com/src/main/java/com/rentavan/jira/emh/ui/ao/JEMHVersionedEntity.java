/*
 * Plain interface that adds an int version property to types extending it.
 */
package com.rentavan.jira.emh.ui.ao;

public interface JEMHVersionedEntity {

	public int getVersion();
	public void setVersion(int version);
	
}

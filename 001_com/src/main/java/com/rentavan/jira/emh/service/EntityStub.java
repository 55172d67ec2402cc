/*
 * Implements JEMHEntity with no behaviour: every setter, save and listener method does nothing,
 * and every getter returns null, or 0 for the id, so nothing written to it can be read back.
 */
package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.ui.ao.JEMHEntity;

import java.beans.PropertyChangeListener;
import java.sql.Timestamp;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;

public class EntityStub implements JEMHEntity {

	public void init() {
	}

	@Override
	public void save() {
	}

	/**
	 * Returns null, so code that reaches the entity manager or entity type through this stub gets
	 * no object to work with.
	 */
	public EntityManager getEntityManager() {
		return null;
	}

	public <X extends RawEntity<Integer>> Class<X> getEntityType() {
		return null;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
	}

	@Override
	public int getID() {
		return 0;
	}

	public Timestamp getCreated() {
		return null;
	}

	@Override
	public void setCreated(Timestamp created) {
	}

	@Override
	public String getCreatedBy() {
		return null;
	}

	@Override
	public void setCreatedBy(String userId) {
	}

	public Timestamp getUpdated() {
		return null;
	}

	@Override
	public void setUpdated(Timestamp updated) {
	}

	@Override
	public String getUpdatedBy() {
		return null;
	}

	@Override
	public void setUpdatedBy(String userId) {
	}

}

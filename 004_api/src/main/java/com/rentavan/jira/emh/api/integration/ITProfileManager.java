/*
 * Declares installing profiles and profile groups from InputStreams, lookup by int id or String
 * key, update, delete, copy and XML export, plus cache flushing. Six methods declare
 * RemoteException, and copyProfile and exportProfileAsXML declare JAXBException.
 */
package com.rentavan.jira.emh.api.integration;

import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProfileGroupBean;

import java.io.InputStream;
import java.rmi.RemoteException;

import javax.xml.bind.JAXBException;

public interface ITProfileManager {

    ProfileBean installProfile(InputStream input, boolean overwrite) throws RemoteException;

    ProfileGroupBean installProfileGroup(InputStream input, boolean overwrite) throws RemoteException;

    ProfileBean getProfileById(int profileId) throws RemoteException;

    ProfileGroupBean getProfileGroupByKey(String groupKey) throws RemoteException;

    /**
     * Reports its outcome as a boolean, while deleteAllProfiles returns nothing.
     */
    boolean deleteProfileById(int profileId);

    void updateProfile(ProfileBean profileBean) throws RemoteException;

    /**
     * Takes a ProfileGroupBean but returns a ProfileBean, not the group type.
     */
    ProfileBean updateProfileGroup(ProfileGroupBean groupBean);

    void deleteAllProfiles();

    void flushCaches();

    ProfileBean copyProfile(int profileId) throws JAXBException, RemoteException;

    String exportProfileAsXML(int profileId) throws JAXBException;
}

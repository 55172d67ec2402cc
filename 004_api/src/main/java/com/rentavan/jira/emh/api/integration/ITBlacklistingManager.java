package com.rentavan.jira.emh.api.integration;

import com.atlassian.jira.project.Project;
import com.rentavan.jira.emh.api.export.beans.BlacklistBean;
import com.rentavan.jira.emh.api.integration.beans.BlacklistFingerprintBean;
import com.rentavan.jira.emh.api.integration.beans.BlacklistSizeBean;
import com.rentavan.jira.emh.api.integration.beans.BlacklistSubjectBean;
import com.rentavan.jira.emh.api.integration.beans.BlacklistUrlBean;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * 
 * Interface which defines necessary functions for interacting with 
 * Blacklisting messages.
 * 
 */
public interface ITBlacklistingManager {

	/**
	 * @param subject
	 * @param project
	 */
	public BlacklistSubjectBean createBlacklistSubject(String subject,
			Project project);

	/**
	 * @param project
	 * @return
	 */
	public List<BlacklistSubjectBean> getBlacklistSubjects(Project project);

	/**
	 * @param url
	 * @param project
	 */
	public BlacklistUrlBean createBlacklistURL(String url, Project project);

	/**
	 * @param project
	 * @return
	 */
	public List<BlacklistUrlBean> getBlacklistUrls(Project project);

	/**
	 * @param byteLimit
	 * @param comment
	 * @param project
	 */
	public BlacklistSizeBean createBlacklistSize(int byteLimit,
			String comment, Project project);

	/**
	 * @param project
	 * @return
	 */
	public List<BlacklistSizeBean> getBlacklistSize(Project project);

	/**
	 * @param fileInput
	 * @param extension
	 * @param comment
	 * @param algorithm
	 * @param project
	 * @return
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 */
	public BlacklistFingerprintBean createBlacklistFingerprint(InputStream fileInput,
			String extension, String comment, String algorithm, Project project) throws IOException, NoSuchAlgorithmException;

	/**
	 * @param project
	 * @return
	 */
	public List<BlacklistFingerprintBean> getBlacklistFingerprint(Project project);

	/**
	 * Seeds the default blacklist subjects. Call it after deleteAllBlacklists when a test needs
	 * the defaults back.
	 */
	public void initDefaultBlacklistSubjects();

	/**
	 * Clears blacklist entries of every kind created above: subject, URL, size and fingerprint.
	 * Tests that need a known starting state should call it first.
	 */
	public void deleteAllBlacklists();

	/**
	 * Import a zip stream with blacklists.
	 * 
	 * @param is
	 *            zip stream with blacklists.
	 * @return list of beans found when loading.
	 * @throws RemoteException
	 *             if failure occurs importing blacklists.
	 */
	public List<BlacklistBean> importBlacklists(final InputStream is)
			throws RemoteException;
}

/*
 * Builds one support ZIP per user in the support home directory for an audit event. getSupportZip
 * first deletes and recreates the user's file, named from the user key reduced to letters and
 * digits. It then writes only the entries the flags ask for: the original mail, the rendered HTML
 * report, the profile XML and a free-text description. Because each user key maps to a single file
 * name, a new request replaces that user's previous ZIP. A profile export or I/O failure is
 * logged, and the partly written file is deleted.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultJEMHSupportZIPManager implements IJEMHSupportZIPManager {

	private static final Logger LOG = Logger.getLogger(DefaultJEMHSupportZIPManager.class);

	private final IJEMHReportManager fReportManager;
	private final JEMHDataService fDataService;

	@Autowired
	public DefaultJEMHSupportZIPManager(IJEMHReportManager reportManager, JEMHDataService dataService) {
		fReportManager = reportManager;
		fDataService = dataService;
	}

	@Override
	public File getSupportZip(JEMHAuditEventEntity entity, ApplicationUser currentUser, ProfileExporter profileExporter, JEMHProfileEntity profileEntity, boolean includeOriginalEmail, boolean includeJemhProfile, boolean includeProcessingReport, String issueDescription, boolean exportAsEml) {
		// An absent entity is logged as id 0. The file is created before the stream opens it, and
		// the File is returned even when creation only logged an error.
		File supportZip = createNewSupportZip(currentUser, fDataService, entity != null ? entity.getID() : 0);
		try (FileOutputStream fos = new FileOutputStream(supportZip);
			 ZipOutputStream outZipStr = new ZipOutputStream(fos)) {

			if (includeOriginalEmail) {
				File mail = fDataService.getAuditFile(entity);
				// The whole stored mail is read into memory. exportAsEml changes only the entry's
				// extension, not its content.
				byte[] testCaseData = Files.readAllBytes(mail.toPath());
				String testCase = "testCase.";
				String fileType = exportAsEml ? "eml" : "txt";
				ZipEntry testCaseEntry = new ZipEntry(testCase + fileType);
				outZipStr.putNextEntry(testCaseEntry);
				outZipStr.write(testCaseData, 0, testCaseData.length);
			}

			if (includeProcessingReport) {
				// getBytes here, and for the other text entries, uses the platform default
				// charset.
				byte[] htmlReportData = fReportManager.renderTemplate(entity).getBytes();
				ZipEntry htmlReport = new ZipEntry("htmlReport.html");
				outZipStr.putNextEntry(htmlReport);
				outZipStr.write(htmlReportData, 0, htmlReportData.length);
			}

			if (includeJemhProfile && profileEntity != null) {
				ZipEntry jemhProfile = new ZipEntry("jemhProfile.xml");
				outZipStr.putNextEntry(jemhProfile);
				byte[] profileData;
				// A profile that is the default of a non-blank group exports the whole group. Any
				// other profile, including a non-default member of a group, is exported alone.
				if (profileEntity.getGroupKey() != null && profileEntity.getGroupKey().trim().length() > 0 && profileEntity.isGroupDefault()) {
					profileData = profileExporter.exportProfileGroupAsXml(profileEntity).getBytes();
				} else {
					profileData = profileExporter.exportProfileAsXml(profileEntity).getBytes();
				}
				outZipStr.write(profileData, 0, profileData.length);
			}

			if (issueDescription != null && issueDescription.trim().length() > 0) {
				ZipEntry issueDescriptionEntry = new ZipEntry("IssueDescription.txt");
				outZipStr.putNextEntry(issueDescriptionEntry);
				byte[] issueDescriptionData = issueDescription.getBytes();
				outZipStr.write(issueDescriptionData, 0, issueDescriptionData.length);
			}

			// Only the last open entry needs closing here, because putNextEntry closes the
			// previous entry before starting the next.
			outZipStr.closeEntry();
		} catch (JAXBException jaxbe) {
			LOG.error("Failed to export profile when generating support zip for audit event #" + (entity != null ? entity.getID() : 0), jaxbe);
			removeFailedZip(supportZip);
		} catch (IOException ioe) {
			LOG.error("Failed to generate support zip for audit event #" + (entity != null ? entity.getID() : 0),
					ioe);
			removeFailedZip(supportZip);
		}
		// A failed ZIP is removed, so the returned file exists only when every requested entry was
		// written.
		return supportZip;
	}

	private File createNewSupportZip(ApplicationUser currentUser, JEMHDataService dataService, int id) {
		File supportZip = null;
		try {
			// Deleting first and then checking exists detects a leftover file that could not be
			// removed. That case is only logged and the path is still returned, so the later
			// FileOutputStream overwrites the old file.
			removeOldUserSupportZip(currentUser.getKey(), dataService);
			supportZip = new File(dataService.getSupportHome(),
					filterForFileName(currentUser.getKey()) + ".zip");
			if (supportZip.exists()) {
				LOG.error("Support Zip still exists after deletion when generating Audit Event#" + id);
			} else if(!supportZip.createNewFile()) {
				LOG.error("Failed to create support Zip for Audit Event#" + id);
			}
		} catch (IOException ioe) {
			// supportZip is still null if the failure came before the path was built;
			// removeFailedZip ignores null.
			removeFailedZip(supportZip);
			LOG.error("Could not generate support zip for audit event #" + id, ioe);
		}
		return supportZip;
	}

	private void removeFailedZip(File supportZip) {
		if (supportZip != null) {
			try {
				// deleteIfExists tolerates a file that is already gone, so this can run after a
				// partial or failed creation.
				Files.deleteIfExists(supportZip.toPath());
			} catch (IOException e) {
				LOG.error("Failed to remove broken support zip: " + supportZip.getPath(), e);
			}
		}
	}

	private void removeOldUserSupportZip(String userKey, JEMHDataService dataService) {
		File oldSupportZip = new File(dataService.getSupportHome(),
				filterForFileName(userKey) + ".zip");
		if(oldSupportZip.exists()) {
			LOG.debug("Removing Support ZIP [" + oldSupportZip.getName() + "]");
			try {
				// A failed delete is only logged; createNewSupportZip then finds the file still
				// present.
				Files.delete(oldSupportZip.toPath());
			} catch (IOException ioe) {
				LOG.error("Failed to remove old Support ZIP [" + oldSupportZip.getName()
						+ "] due to IOException. Please review file permissions: " + ioe.getLocalizedMessage(), ioe);
			}
		}
	}

	@Override
	public String filterForFileName(String candidate) {
		// Strips every character that is not an ASCII letter or digit, e.g. user-01 becomes
		// user01. Keys such as user.01 and user01 therefore map to the same file.
		return candidate.replaceAll("[^a-zA-Z0-9]", "");
	}

}

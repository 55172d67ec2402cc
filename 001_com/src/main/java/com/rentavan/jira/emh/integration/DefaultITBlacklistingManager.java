/*
 * Wraps the Active Objects blacklisting store as a service that creates, lists, seeds, deletes and
 * imports blacklist rules of four kinds: subject pattern, URL pattern, minimum size per content
 * type, and file fingerprint. Every create method follows one sequence: get a new entity from
 * fAos, set its type and fields, stamp the creation time, save, then convert it to the matching
 * bean with a private builder. Each list method asks fAos for the entities of one type within a
 * project scope and maps each through the same builder. Fingerprint uploads also keep their raw
 * bytes in fDataService, keyed by the entity ID.
 */
package com.rentavan.jira.emh.integration;

import com.atlassian.jira.project.Project;
import com.atlassian.modzdetector.IOUtils;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.rentavan.jira.emh.api.IJEMHDataTypes.JEMHBlacklistingEntityTypes;
import com.rentavan.jira.emh.api.export.beans.BlacklistBean;
import com.rentavan.jira.emh.api.integration.ITBlacklistingManager;
import com.rentavan.jira.emh.api.integration.beans.BlacklistFingerprintBean;
import com.rentavan.jira.emh.api.integration.beans.BlacklistSizeBean;
import com.rentavan.jira.emh.api.integration.beans.BlacklistSubjectBean;
import com.rentavan.jira.emh.api.integration.beans.BlacklistUrlBean;
import com.rentavan.jira.emh.engine.JEMHasher;
import com.rentavan.jira.emh.service.IJEMHImportExportHelper;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHBlacklistingEntity;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of the {@link com.rentavan.jira.emh.api.integration.ITBlacklistingManager}
 * interface.
 * <p>
 * Creates, deletes and fetches blacklisting data for the Blacklisting integration.
 * @see com.rentavan.jira.emh.api.integration.ITBlacklistingManager
 */
@ExportAsService
@Component
public class DefaultITBlacklistingManager
implements ITBlacklistingManager {

    /**
     * Set once by the constructor: fAos creates, queries and deletes blacklist entities,
     * fDataService holds fingerprint file bytes by entity ID, and fImportExportHelper runs zip
     * imports.
     */
    private IJEMHActiveObjectService fAos;
    private JEMHDataService fDataService;
    private IJEMHImportExportHelper fImportExportHelper;

    @Autowired
    public DefaultITBlacklistingManager(
            IJEMHActiveObjectService ao,
            JEMHDataService dataService,
            IJEMHImportExportHelper importExportHelper) {
        fAos = ao;
        fDataService = dataService;
        fImportExportHelper = importExportHelper;
    }

    @Override
    public BlacklistSubjectBean createBlacklistSubject(String regexp, Project project) {
        // The type is stored as the enum constant's name() string, so a subject rule carries
        // "subject" in its type field.
        JEMHBlacklistingEntity ble = fAos.createBlacklistEntity();
        ble.setBlacklistType(JEMHBlacklistingEntityTypes.subject.name());
        ble.setSubjectRegexp(regexp);
        // A null project gives the rule a null project key instead of throwing.
        ble.setProject((project != null ? project.getKey() : null));
        ble.setCreated(new Timestamp(System.currentTimeMillis()));
        ble.setCreatedBy("admin"); //TODO: get real user;
        // The bean is built from this same saved entity, so it carries the entity's ID.
        ble.save();

        return buildSubjectBean(ble);
    }

    public List<BlacklistSubjectBean> getBlacklistSubjects(Project projectScope) {
        // The list is presized to the array length and keeps the store's order; an empty array
        // yields an empty list, not null.
        JEMHBlacklistingEntity[] all = fAos.getAllBlacklistEntitiesOfType(JEMHBlacklistingEntityTypes.subject,projectScope);
        List<BlacklistSubjectBean> subjectList = new ArrayList<BlacklistSubjectBean>(all.length);

        for (JEMHBlacklistingEntity jemhBlacklistingEntity : all) {
            subjectList.add(buildSubjectBean(jemhBlacklistingEntity));
        }

        return subjectList;
    }

    private BlacklistSubjectBean buildSubjectBean(JEMHBlacklistingEntity e) {
        // Only the subject pattern, project key and ID go into the bean; other entity fields are
        // left out.
        return new BlacklistSubjectBean(e.getSubjectRegexp(), e.getProject(), e.getID());
    }

    @Override
    public BlacklistUrlBean createBlacklistURL(String urlRegexp, Project project) {
        JEMHBlacklistingEntity ble = fAos.createBlacklistEntity();
        ble.setBlacklistType(JEMHBlacklistingEntityTypes.url.name());
        ble.setUrlRegexp(urlRegexp);
        ble.setProject((project != null ? project.getKey() : null));
        ble.setCreated(new Timestamp(System.currentTimeMillis()));
        ble.setCreatedBy("admin"); //TODO: get real user;
        ble.save();

        return buildUrlBean(ble);
    }

    public List<BlacklistUrlBean> getBlacklistUrls(Project projectScope) {
        JEMHBlacklistingEntity[] all = fAos.getAllBlacklistEntitiesOfType(JEMHBlacklistingEntityTypes.url,projectScope);
        List<BlacklistUrlBean> urlList = new ArrayList<BlacklistUrlBean>(all.length);

        for (JEMHBlacklistingEntity jemhBlacklistingEntity : all) {
            urlList.add(buildUrlBean(jemhBlacklistingEntity));
        }

        return urlList;
    }

    private BlacklistUrlBean buildUrlBean(JEMHBlacklistingEntity e) {
        return new BlacklistUrlBean(e.getUrlRegexp(), e.getProject(),e.getID());
    }

    @Override
    public BlacklistSizeBean createBlacklistSize(int minSize, String mimeType,  Project project) {
        JEMHBlacklistingEntity ble = fAos.createBlacklistEntity();
        ble.setBlacklistType(JEMHBlacklistingEntityTypes.size.name());
        // minSize becomes the ignore-below size and mimeType the content type; neither is
        // range-checked or null-checked here.
        ble.setIgnoreBelowSize(minSize);
        ble.setProject((project != null ? project.getKey() : null));
        ble.setContentType(mimeType);
        ble.setCreated(new Timestamp(System.currentTimeMillis()));
        ble.setCreatedBy("admin"); //TODO: get real user;
        ble.save();

        return buildSizeBean(ble);
    }

    public List<BlacklistSizeBean> getBlacklistSize( Project projectScope) {
        JEMHBlacklistingEntity[] all = fAos.getAllBlacklistEntitiesOfType(JEMHBlacklistingEntityTypes.size,projectScope);
        List<BlacklistSizeBean> sizeList = new ArrayList<BlacklistSizeBean>(all.length);

        for (JEMHBlacklistingEntity jemhBlacklistingEntity : all) {
            sizeList.add(buildSizeBean(jemhBlacklistingEntity));
        }

        return sizeList;
    }

    private BlacklistSizeBean buildSizeBean(JEMHBlacklistingEntity e) {
        return new BlacklistSizeBean(e.getIgnoreBelowSize(), e.getContentType(), e.getProject(),e.getID());
    }

    @Override
    public BlacklistFingerprintBean createBlacklistFingerprint(InputStream is, String fileName, String contentType, String description, Project project)
    throws IOException {
        // The entity is created first because its ID is the key under which the upload's bytes are
        // stored in the data service.
        JEMHBlacklistingEntity ble = fAos.createBlacklistEntity();
        // Store the uploaded data.
        fDataService.createBlacklistFile(ble.getID(), IOUtils.toByteArray(is));
        // Read back the stored data for hashing and sizing.
        byte[] data = fDataService.getBlacklistFile(ble.getID());

        // Hash and size come from the bytes read back from the data service, since the input
        // stream has already been read to its end; a 1024-byte upload is saved with size 1024.
        ble.setBlacklistType(JEMHBlacklistingEntityTypes.fingerprint.name());
        ble.setFilename(fileName);
        ble.setAttachmentHash(JEMHasher.generateHash(data));
        ble.setContentType(contentType);
        ble.setDescription(description);
        ble.setSize(data.length);
        ble.setProject((project != null ? project.getKey() : null));
        ble.setCreated(new Timestamp(System.currentTimeMillis()));
        ble.setCreatedBy("admin"); //TODO: get real user;
        ble.save();

        return buildFingerprintBean(ble);
    }

    public List<BlacklistFingerprintBean> getBlacklistFingerprint( Project projectScope) {
        JEMHBlacklistingEntity[] all = fAos.getAllBlacklistEntitiesOfType(JEMHBlacklistingEntityTypes.fingerprint,projectScope);
        List<BlacklistFingerprintBean> fingerprintList = new ArrayList<BlacklistFingerprintBean>(all.length);

        for (JEMHBlacklistingEntity jemhBlacklistingEntity : all) {
            fingerprintList.add(buildFingerprintBean(jemhBlacklistingEntity));
        }

        return fingerprintList;
    }

    private BlacklistFingerprintBean buildFingerprintBean(JEMHBlacklistingEntity e) {
        // Argument order matters to the bean's constructor: hash, content type, size, description,
        // project, ID, then filename.
        return new BlacklistFingerprintBean(e.getAttachmentHash(), e.getContentType(), e.getSize(), e.getDescription(), e.getProject(),e.getID(), e.getFilename());
    }

    /**
     * Seeds four subject rules that have no project key; only the type and pattern are set on
     * them. Calling this twice creates a second set, since nothing checks for existing entries.
     */
    public void initDefaultBlacklistSubjects() {
        JEMHBlacklistingEntity[] data = new JEMHBlacklistingEntity[4];
        JEMHBlacklistingEntity e = fAos.createBlacklistEntity();
        e.setSubjectRegexp("Out of Office.*");
        e.setBlacklistType(JEMHBlacklistingEntityTypes.subject.name());
        e.save();
        data[0]=e;

        JEMHBlacklistingEntity e2 = fAos.createBlacklistEntity();
        // The parentheses are written as [(] and [)] so they match literal parenthesis characters
        // rather than forming a regex group.
        e2.setSubjectRegexp("Delivery Status Notification [(]Failure[)]");
        e2.setBlacklistType(JEMHBlacklistingEntityTypes.subject.name());
        e2.save();
        data[1]=e2;

        JEMHBlacklistingEntity e3 = fAos.createBlacklistEntity();
        e3.setSubjectRegexp(".*JEMH has rejected your email.*");
        e3.setBlacklistType(JEMHBlacklistingEntityTypes.subject.name());
        e3.save();
        data[2]=e3;

        JEMHBlacklistingEntity e4 = fAos.createBlacklistEntity();
        e4.setSubjectRegexp(".*JEMH forwarded message");
        e4.setBlacklistType(JEMHBlacklistingEntityTypes.subject.name());
        e4.save();
        data[3]=e4;
    }

    public void deleteAllBlacklists() {
        // Each entity returned for a null argument is deleted one at a time; a failure partway
        // leaves the rest in place.
        JEMHBlacklistingEntity[] all = fAos.getAllBlacklistEntities(null);
        for (JEMHBlacklistingEntity jemhBlacklistingEntity : all) {
            fAos.delete(jemhBlacklistingEntity);
        }
    }

    /**
     * See {@link com.rentavan.jira.emh.api.integration.ITBlacklistingManager#importBlacklists(InputStream)}
     */
    public List<BlacklistBean> importBlacklists(final InputStream zipIs)
    throws RemoteException {
        // Stays null only if an exception is thrown, and every such path rethrows, so a normal
        // return always carries the helper's result.
        List<BlacklistBean> results = null;
        List<FileItem> fileItems = new ArrayList<FileItem>();
        byte[] data;
        try {
            // Convert it to a DummyFileItem that we can pass to the OTB importer.
            data = IOUtils.toByteArray(zipIs);
            fileItems.add(new DummyFileItem(data, "application/zip"));
        } catch (IOException e) {
            throw new RemoteException("Failed create FileItem",e);
        }
        try {
            results = fImportExportHelper.importBlacklisting(fileItems);
        } catch (FileUploadException fue) {
            // The message adds the cause's text, for example "FileUploadException: bad zip, caused
            // by: null" when there is no cause.
            throw new RemoteException("FileUploadException: " + fue.getLocalizedMessage() + ", caused by: " + (fue.getCause() != null ? fue.getCause().getMessage() : null) ,fue);
        } catch (Exception e) {
            // Any other failure from the import helper is also surfaced as a RemoteException with
            // the original as its cause.
            throw new RemoteException("Failed to process FileItem: " + e.getLocalizedMessage(),e);
        }
        return results;
    }
}

/*
 * Imports and exports three kinds of plugin data as zip archives: static resources, directive sets
 * and blacklist rules. Each archive holds JAXB XML and, for two of the kinds, binary files.
 * Exports read entities through the active-object service, turn them into beans, marshal them to
 * XML and write a timestamped zip into a data-service folder, returning that file or null. Imports
 * copy each uploaded zip to a temporary file, because ZipFile needs a path, and unmarshal the XML
 * entries into new entities. Where binaries exist, a second pass over the same zip copies each
 * one, matched by its exported ID, onto the ID of the newly created entity. Temporary import zips
 * are deleted afterwards, and most failures are logged, while blacklist import turns them into
 * FileUploadException.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes.JEMHBlacklistingEntityTypes;
import com.rentavan.jira.emh.api.export.beans.BlacklistAttachmentByFingerprintBean;
import com.rentavan.jira.emh.api.export.beans.BlacklistAttachmentByFingerprintGroupBean;
import com.rentavan.jira.emh.api.export.beans.BlacklistAttachmentBySizeBean;
import com.rentavan.jira.emh.api.export.beans.BlacklistAttachmentBySizeGroupBean;
import com.rentavan.jira.emh.api.export.beans.BlacklistBean;
import com.rentavan.jira.emh.api.export.beans.BlacklistBySubjectBean;
import com.rentavan.jira.emh.api.export.beans.BlacklistBySubjectGroupBean;
import com.rentavan.jira.emh.api.export.beans.BlacklistByUrlBean;
import com.rentavan.jira.emh.api.export.beans.BlacklistByUrlGroupBean;
import com.rentavan.jira.emh.api.export.beans.DirectiveSetBean;
import com.rentavan.jira.emh.api.export.beans.StaticResourceBean;
import com.rentavan.jira.emh.api.export.beans.StaticResourcesBean;
import com.rentavan.jira.emh.engine.support.JAXBContextLoader;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHBlacklistingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHStaticResourceEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

/**
 * Spring component with no per-call state of its own. Each import or export builds its own local
 * maps, and everything lasting lives in the injected services or in the files written under their
 * home folders.
 */
@Component
public class ImportExportHelper implements IJEMHImportExportHelper {
    private static final Logger LOG = Logger.getLogger(ImportExportHelper.class);

    /**
     * Name of the summary entry added to an export zip when files are missing. The same name is
     * first written as a plain file under the matching home folder and then copied into the zip.
     */
    private static final String ERRORS_FILE = "errors.txt";
    /**
     * Zip folder that holds static resource binaries. Entries are this prefix plus the entity ID,
     * e.g. resources/42, and import matches on exactly that form.
     */
    private static final String RESOURCES = "resources/";
    /**
     * Per-entry byte cap for directive set and blacklist zip entries, 1,024,000 bytes. Directive
     * set entries may equal it, while blacklist entries must be strictly below it.
     */
    private static final long STANDARD_FILESIZE_LIMIT_MIB = 1_024_000;
    /**
     * Per-entry cap for static resource entries, 20 times the standard one: 20,480,000 bytes,
     * inclusive.
     */
    private static final long STATIC_RESOURCE_LIMIT_MIB = 1_024_000 * 20;
    /**
     * Stops an entry loop after this many entries, directories included. Entries past the limit
     * are ignored without any log line.
     */
    private static final long ZIP_FILE_ENTRY_LIMIT = 1000;

    /**
     * Looked up statically in the constructor rather than injected. It turns stored project keys
     * back into Project objects, matching case-insensitively.
     */
    private final ProjectManager fProjectManager;
    private final IJEMHActiveObjectService fAo;
    private final JEMHDataService fJemhDataService;
    /**
     * Built here rather than injected. In this class it is used only to read the plugin version
     * stamped into exported beans.
     */
    private final DefaultJEMHSystemConfigHelper fJEMHDataAccessor;

    /**
     * jda, plm and velocityManager are not kept; they only go into the JEMHSupport that backs the
     * version lookup.
     */
    public ImportExportHelper(IJEMHActiveObjectService activeObjects,
                              JEMHDataService dataService,
                              JiraDataAccessor jda,
                              @ComponentImport PluginLicenseManager plm,
                              IJEMHVelocityManager velocityManager) {
        fAo = activeObjects;
        fProjectManager = ComponentAccessor.getProjectManager();
        fJemhDataService = dataService;
        fJEMHDataAccessor = new DefaultJEMHSystemConfigHelper(new JEMHSupport(activeObjects, dataService, jda, plm, velocityManager));
    }

    /**
     * Parses the multipart request into disk-backed FileItems and imports each one as a static
     * resource zip, appending the parsed beans to importResults. Processing starts at index 1, so
     * the item at index 0 is not imported. A non-zip item aborts the loop with
     * FileUploadException, and the finally block still releases the temporary storage of every
     * parsed item.
     */
    @Override
    public void importStaticResource(HttpServletRequest hsr, List<StaticResourcesBean> importResults) throws FileUploadException {
        ServletFileUpload fileUpload = new ServletFileUpload(new DiskFileItemFactory());

        HttpSession session = hsr.getSession();
        if (session == null) {
            throw new FileUploadException("HTTP session was found to be null");
        }

        List<FileItem> fileItems = fileUpload.parseRequest(hsr);

        if (!fileItems.isEmpty()) {
            try {
                for (int i = 1; i < fileItems.size(); i++) {
                    createStaticResourceBeanFromFile(importResults, fileItems.get(i));
                }
            } finally {
                fileItems.forEach(FileItem::delete);
            }
        } else {
            throw new FileUploadException("No file was found as a result of parsing request");
        }
    }

    /**
     * isGlobal picks only global static resources rather than all of them. The entities become one
     * static-resources.xml plus their binary data keyed by entity ID, and IDs whose data can't be
     * read are added to errors instead. The XML is added only after every entity is read, so an
     * exception while collecting leaves staticResources empty and the method returns null.
     */
    @Override
    public File staticResourceExport(boolean isGlobal) throws IOException {
        File ret = null;

        Map<String, String> staticResources = new HashMap<>();
        Map<String, byte[]> attachments = new HashMap<>();
        Map<String, String> errors = new HashMap<>();
        try {
            StaticResourcesBean allBean = new StaticResourcesBean();
            JEMHStaticResourceEntity[] allEntities;
            if (isGlobal) {
                allEntities = fAo.getGlobalStaticResources();
            } else {
                allEntities = fAo.getAllStaticResources();
            }

            readStaticResourceEntitiesForExport(staticResources, attachments, errors, allBean, allEntities);
        } catch (Exception e) {
            LOG.error("Failed to export Static Resources", e);
        }

        if (!staticResources.isEmpty()) {
            // The result is null when writing the zip fails.
            ret = zipStaticResourceMapWithImages(staticResources, attachments, errors);
        } else {
            LOG.error("No Static Resources found to export");
        }

        return ret;
    }

    /**
     * Unlike the other imports, the items arrive already parsed and every item from index 0 is
     * processed. The first failing item stops the loop by throwing FileUploadException. Entities
     * saved for earlier items stay saved, but the result list is not returned.
     */
    @Override
    public List<BlacklistBean> importBlacklisting(List<FileItem> fileItems) throws FileUploadException {
        List<BlacklistBean> importResults = new ArrayList<>();

        if (fileItems != null && !fileItems.isEmpty()) {
            for (int i = 0; i < fileItems.size(); i++) {
                createBlacklistingFromImportFile(importResults, fileItems.get(i));
            }
        } else {
            throw new FileUploadException("No file was found as a result of parsing request");
        }

        return importResults;
    }

    /**
     * Exports only global rules of the given type, into a file named from the enum name, e.g.
     * blacklist-export-by-url.xml.
     */
    @Override
    public File exportBlacklistingSection(JEMHBlacklistingEntityTypes blacklistType) {
        return blacklistingExport(false, blacklistType);
    }

    /**
     * Exports every global rule; the null type is what selects the name blacklist-export-all.xml.
     */
    @Override
    public File exportAllBlacklisting() {
        return blacklistingExport(true, null);
    }

    /**
     * Handles the request as the static resource import does, also skipping the item at index 0.
     * Here each item may be a zip of XML files or a single XML file. Per-item failures are logged
     * inside createDirectiveSetBeanFromFile, not thrown, so the cleanup after the loop is reached.
     */
    @Override
    public void importDirectiveSet(HttpServletRequest hsr, List<DirectiveSetBean> importResults) throws FileUploadException {
        ServletFileUpload fileUpload = new ServletFileUpload(new DiskFileItemFactory());

        HttpSession session = hsr.getSession();
        if (session == null) {
            throw new FileUploadException("HTTP session was found to be null");
        }

        List<FileItem> fileItems = fileUpload.parseRequest(hsr);

        if (!fileItems.isEmpty()) {
            for (int i = 1; i < fileItems.size(); i++) {
                createDirectiveSetBeanFromFile(importResults, fileItems.get(i));
            }
            fileItems.forEach(FileItem::delete);
        } else {
            throw new FileUploadException("No file was found as a result of parsing request");
        }
    }

    /**
     * Writes one XML file per directive set, named directiveset-<ID>-<name with spaces as
     * hyphens>.xml. For ID 3 named "Sales Team" that gives directiveset-3-Sales-Team.xml, and the
     * ID keeps equal names apart. A set that fails to marshal is logged and left out, while the
     * rest are still exported. The result is null when nothing was exported or the zip write
     * failed.
     */
    @Override
    public File directiveSetExport() {
        File ret = null;

        JEMHDirectiveSetEntity[] allEntities = fAo.getAllDirectiveSets();
        Map<String, String> allDirectiveSets = new HashMap<>();
        for (JEMHDirectiveSetEntity directiveSet : allEntities) {
            try {
                DirectiveSetBean directiveSetBean = buildDirectiveSetBean(directiveSet);

                JAXBContext context = JAXBContextLoader.getContext(DirectiveSetBean.class);

                String xmlData = marshallBean(directiveSetBean, context);
                if (xmlData != null) {
                    String fileName = "directiveset-" + directiveSet.getID() + "-" + directiveSet.getName().replace(" ", "-") + ".xml";
                    allDirectiveSets.put(fileName, xmlData);
                }
            } catch (JAXBException e) {
                LOG.error("Failed to export DirectiveSet", e);
            }
        }

        if (!allDirectiveSets.isEmpty()) {
            ret = zipDirectiveSetMap(allDirectiveSets);
        } else {
            LOG.error("No DirectiveSets found to export");
        }

        return ret;
    }

    /**
     * Only text whose first character is '<' is treated as XML. Anything else, such as a binary
     * resource entry read in the first pass, yields null, so the caller creates nothing for it.
     * NUL characters are removed before parsing and their count is logged: 3 NULs in a 200-char
     * string leave 197 chars and log 3.
     */
    private StaticResourcesBean createStaticResourceBeansFromImport(String asXml) throws ParserConfigurationException, SAXException {
        StaticResourcesBean ret = null;

        if (asXml.startsWith("<")) {
            String nonNullXml = asXml.replace("\000", "");

            if (asXml.length() != nonNullXml.length()) {
                LOG.info("Found and removed " + (asXml.length() - nonNullXml.length()) + "NULLs");
            }

            StaticResourcesBean staticResource = buildStaticResourcesBean(nonNullXml);

            if (staticResource != null) {
                ret = staticResource;
            }
        }

        return ret;
    }

    /**
     * Unmarshals the XML, then marshals the result again into a writer that is thrown away, so
     * markup that parses but can't be written back is reported too. A JAXBException is only
     * logged. If unmarshalling failed, the empty bean created first is returned, and if only the
     * re-marshal failed, the parsed bean is returned.
     */
    private StaticResourcesBean buildStaticResourcesBean(String nonNullXml) throws ParserConfigurationException, SAXException {
        StaticResourcesBean staticResourcesBean = new StaticResourcesBean();

        try {
            staticResourcesBean = (StaticResourcesBean)JAXBContextLoader.unmarshall(nonNullXml, StaticResourcesBean.class);

            StringWriter writer = new StringWriter();
            JAXBContext context = JAXBContextLoader.getContext(StaticResourcesBean.class);

            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(staticResourcesBean, writer);
        } catch (JAXBException e) {
            String msg = "Problem parsing XML, possibly illegal markup, contact support@helpdesk.example for help, providing the file just uploaded. " + e.getLocalizedMessage();
            LOG.error(msg, e);
        }

        return staticResourcesBean;
    }

    /**
     * Adds a bean for each entity to allBean and fetches the entity's stored bytes, project-scoped
     * when it has a project key and global otherwise. The bytes are stored under the entity ID as
     * a string, e.g. "42", which later becomes the zip entry resources/42. Missing data puts a
     * message in errors under the same ID, and the bean is still exported. The XML is marshalled
     * once, after the loop and with the version stamp, into the single entry static-resources.xml.
     */
    private void readStaticResourceEntitiesForExport(Map<String, String> allStaticResources, Map<String, byte[]> attachments, Map<String, String> errors, StaticResourcesBean allBean, JEMHStaticResourceEntity[] allEntities) throws JAXBException {
        for (JEMHStaticResourceEntity entity : allEntities) {
            StaticResourceBean bean = buildStaticResourceBean(entity);
            allBean.addStaticResources(bean);

            byte[] data;
            if (entity.getProject() != null) {
                // For a key that no longer matches a project the manager returns null, so the data
                // is looked up as if global.
                Project entityProject = fProjectManager.getProjectByCurrentKeyIgnoreCase(entity.getProject());
                data = fJemhDataService.getStaticResourceData(entityProject, entity.getID());
            } else {
                data = fJemhDataService.getStaticResourceData(null, entity.getID());
            }

            if (data != null) {
                attachments.put(String.valueOf(entity.getID()), data);
            } else {
                errors.put(String.valueOf(entity.getID()), "Could not find Static Resource: " + entity.getFilename() + " using ID:" + entity.getID() + ". This is possible if the File has been moved or deleted from your Jira Home Directory");
            }
        }

        allBean.setJemhVersion(fJEMHDataAccessor.getJemhVersion());
        JAXBContext context = JAXBContextLoader.getContext(StaticResourcesBean.class, StaticResourceBean.class);

        String xmlData = marshallBean(allBean, context);
        if (xmlData != null) {
            String fileName = "static-resources.xml";
            allStaticResources.put(fileName, xmlData);
        }
    }

    /**
     * Copies each persisted field, including the entity ID. On import that ID serves only to match
     * the binary entry resources/<ID>, since new entities get fresh IDs.
     */
    private StaticResourceBean buildStaticResourceBean(JEMHStaticResourceEntity entity) {
        StaticResourceBean staticResourceBean = new StaticResourceBean();
        staticResourceBean.setID(entity.getID());
        staticResourceBean.setFilename(entity.getFilename());
        staticResourceBean.setImgRenderWidth(entity.getImgRenderWidth());
        staticResourceBean.setImgRenderHeight(entity.getImgRenderHeight());
        staticResourceBean.setContentType(entity.getContentType());
        staticResourceBean.setProject(entity.getProject());
        staticResourceBean.setDescription(entity.getDescription());
        staticResourceBean.setFilesize(entity.getFilesize());
        return staticResourceBean;
    }

    /**
     * Shared by all three exports. It returns pretty-printed XML as a string, which getEntryBytes
     * later turns into entry bytes.
     */
    private String marshallBean(Object bean, JAXBContext context) throws JAXBException {
        StringWriter writer = new StringWriter();
        Marshaller m = context.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        m.marshal(bean, writer);
        return writer.toString();
    }

    /**
     * The content type must equal application/zip exactly. Anything else is logged and rethrown as
     * FileUploadException, so the caller's loop stops. IOExceptions and other exceptions,
     * including one from a missing content type, are only logged, and the caller goes on with the
     * next item.
     */
    private void createStaticResourceBeanFromFile(List<StaticResourcesBean> importResults, FileItem fileItem) throws FileUploadException {
        try (InputStream is = fileItem.getInputStream()) {
            if (!fileItem.getContentType().equals("application/zip")) {
                String notZipError = "The file [" + fileItem.getName() + "] received was not an expected zip file";
                FileUploadException fue = new FileUploadException(notZipError);
                LOG.error(notZipError, fue);
                throw fue;
            }

            importStaticResourcesZip(importResults, IOUtils.toByteArray(is));
        } catch (IOException ioe) {
            LOG.error("IOException during Static Resources import: " + ioe.getLocalizedMessage(), ioe);
        } catch (FileUploadException fue) {
            throw fue;
        } catch (Exception e) {
            LOG.error("Unhandled Exception during Static Resources import: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Copies the upload to a temporary zip in the static resource home. The name comes from the
     * current timestamp, with the space between date and time replaced by '_'. FileOutputStream
     * writes straight through, so the file is complete when ZipFile reads it while this stream is
     * still open. The file is deleted in finally whether or not the import succeeded.
     */
    private void importStaticResourcesZip(List<StaticResourcesBean> importResults, byte[] buffer) {
        Timestamp t = new Timestamp(System.currentTimeMillis());
        File file = new File(fJemhDataService.getStaticResourceHome(), "JEMH_Static_Resources_Import_" + t.toString().replace(' ', '_') +
                ".zip");
        try (OutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(buffer);

            staticResourceZipFileImport(importResults, file);
        } catch (Exception e) {
            LOG.error("Static Resources Zip Could not be extracted/imported");
        } finally {
            try {
                Files.delete(file.toPath());
            } catch (IOException e) {
                LOG.error("Unable to delete file", e);
            }
        }
    }

    /**
     * First pass of a two-pass import. Each entry of known size up to 20,480,000 bytes goes to
     * readStaticResourceEntryFromZip, which creates entities from XML entries and returns their
     * key map. Directories, entries of unknown size (-1) and oversized entries are logged and
     * skipped. The second pass, which copies binary data, runs after this ZipFile is closed, and
     * only when at least one entity was created.
     */
    private void staticResourceZipFileImport(List<StaticResourcesBean> importResults, File file) {
        // Each key is a one-entry map from an exported ID to its project key or null, and the
        // value is the ID of the entity created for it. For example, exported ID 7 for project
        // ABC, saved as 42, gives {{7=ABC}=42}.
        Map<Map<Integer, String>, Integer> allResourceIds = new HashMap<>();
        try (ZipFile zipFile = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            int processedEntryCount = 0;
            while (entries.hasMoreElements() && processedEntryCount < ZIP_FILE_ENTRY_LIMIT) {
                ZipEntry entry = entries.nextElement();
                long zipEntrySize = entry.getSize();
                if (!entry.isDirectory() && zipEntrySize != -1 && zipEntrySize <= STATIC_RESOURCE_LIMIT_MIB) {
                    Map<Map<Integer, String>, Integer> integers = readStaticResourceEntryFromZip(importResults, zipFile, entry);

                    if (!integers.isEmpty()) {
                        allResourceIds.putAll(integers);
                    }
                } else {
                    LOG.error("Unable to add static resource [" + entry.getName() + "] with size " + zipEntrySize + ", limit is: " + STATIC_RESOURCE_LIMIT_MIB);
                }
                processedEntryCount++;
            }
        } catch (Exception e) {
            LOG.error("Problem closing entry stream: " + e.getLocalizedMessage(), e);
        }

        if (!allResourceIds.isEmpty()) {
            readStaticResourcesZipFileAttachments(file, allResourceIds);
        }
    }

    /**
     * Second pass: the zip is reopened and each regular entry of known size within the limit is
     * checked against the created entities, with the same size rules and logging as the first
     * pass.
     */
    private void readStaticResourcesZipFileAttachments(File file, Map<Map<Integer, String>, Integer> allResourceIds) {
        try (ZipFile zipFile = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            int processedEntryCount = 0;
            while (entries.hasMoreElements() && processedEntryCount <= ZIP_FILE_ENTRY_LIMIT) {
                ZipEntry entry = entries.nextElement();
                long zipEntrySize = entry.getSize();
                if (!entry.isDirectory() && zipEntrySize != -1 && zipEntrySize <= STATIC_RESOURCE_LIMIT_MIB) {
                    readStaticResourceImportEntries(allResourceIds, zipFile, entry);
                } else {
                    LOG.error("Not processing Static Resource [" + entry.getName() + "] with size " + zipEntrySize + ", limit is: " + STATIC_RESOURCE_LIMIT_MIB);
                }
                processedEntryCount++;
            }
        } catch (Exception e) {
            LOG.error("Problem closing entry stream: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Compares the entry name with resources/<exported ID> for every key, so resources/7 matches
     * {{7=ABC}=42} and is stored as resource 42 for project ABC. The two branches match the same
     * name and differ only in whether a project key is passed on. The whole map is scanned for
     * each entry, so the work grows with entries times resources.
     */
    private void readStaticResourceImportEntries(Map<Map<Integer, String>, Integer> allResourceIds, ZipFile zipFile, ZipEntry entry) {
        for (Map.Entry<Map<Integer, String>, Integer> attachmentEntry : allResourceIds.entrySet()) {
            Map<Integer, String> exportedData = attachmentEntry.getKey();
            for (Map.Entry<Integer, String> oldEntry : exportedData.entrySet()) {
                if (oldEntry.getValue() != null) {
                    if ((RESOURCES + oldEntry.getKey()).equals(entry.getName())) {
                        createAttachmentFileInStaticResourcesHome(zipFile, entry, attachmentEntry, oldEntry.getValue());
                    }
                } else {
                    if ((RESOURCES + oldEntry.getKey()).equals(entry.getName())) {
                        createAttachmentFileInStaticResourcesHome(zipFile, entry, attachmentEntry, null);
                    }
                }
            }
        }
    }

    /**
     * Reads the entry fully into memory and stores it under the new entity ID; an empty entry
     * writes nothing. A project key that no longer resolves is logged, and the file is then stored
     * globally. Exceptions are logged here, so one bad entry doesn't stop the remaining ones.
     */
    private void createAttachmentFileInStaticResourcesHome(ZipFile zipFile, ZipEntry entry, Map.Entry<Map<Integer, String>, Integer> attachmentEntry, String project) {
        try (InputStream zis = zipFile.getInputStream(entry)) {
            byte[] bytes = IOUtils.toByteArray(zis);
            if (bytes != null && bytes.length > 0) {
                if (project != null) {
                    Project foundProject = fProjectManager.getProjectByCurrentKeyIgnoreCase(project);
                    if (foundProject != null) {
                        fJemhDataService.createStaticResourceFile(foundProject, attachmentEntry.getValue(), bytes);
                    } else {
                        LOG.error("Unable to Find Project: " + project + ". The Static Resource has been created without an assigned Project.");
                        fJemhDataService.createStaticResourceFile(null, attachmentEntry.getValue(), bytes);
                    }
                } else {
                    fJemhDataService.createStaticResourceFile(null, attachmentEntry.getValue(), bytes);
                }
            }
        } catch (Exception e) {
            LOG.error("Failed to read attachments and create file: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Decodes the whole entry as text, and only text starting with '<' goes on to be parsed. Any
     * failure, whether parsing or creating entities, is logged and returns an empty map, so the
     * first pass moves on to the next entry.
     */
    private Map<Map<Integer, String>, Integer> readStaticResourceEntryFromZip(List<StaticResourcesBean> importResults, ZipFile zipFile, ZipEntry entry) {
        Map<Map<Integer, String>, Integer> ret = new HashMap<>();

        try (InputStream zis = zipFile.getInputStream(entry)) {
            byte[] bytes = IOUtils.toByteArray(zis);

            if (bytes != null && bytes.length > 0) {
                // Decoded as UTF-8, the charset the export writes.
                String staticResourceStr = new String(bytes, StandardCharsets.UTF_8);
                StaticResourcesBean staticResources = createStaticResourceBeansFromImport(staticResourceStr);

                if (staticResources != null) {
                    ret = createStaticResourceFromImport(importResults, staticResources);
                }
            }
        } catch (Exception e) {
            LOG.error("Failed to import Zip: " + e.getLocalizedMessage(), e);
        }

        return ret;
    }

    /**
     * The parsed bean is added to importResults even when it holds no resource beans, giving one
     * result per XML entry parsed.
     */
    private Map<Map<Integer, String>, Integer> createStaticResourceFromImport(List<StaticResourcesBean> importResults, StaticResourcesBean resources) {
        Map<Map<Integer, String>, Integer> ret = new HashMap<>();

        List<StaticResourceBean> resourceBeans = resources.getStaticResources();
        if (resourceBeans != null && !resourceBeans.isEmpty()) {
            ret = populateStaticResourceEntity(resourceBeans);
        }

        importResults.add(resources);

        return ret;
    }

    /**
     * Creates and saves one entity per bean. A project key that no longer resolves gives a null
     * Project, yet the key stays in the returned map, so the binary copy tries it again and logs
     * it. Keys compare by content, so two beans with the same exported ID and the same project key
     * collapse into one entry, and the later new ID wins.
     */
    private Map<Map<Integer, String>, Integer> populateStaticResourceEntity(List<StaticResourceBean> resourceBeans) {
        Map<Map<Integer, String>, Integer> ret = new HashMap<>();
        for (StaticResourceBean resourceBean : resourceBeans) {
            if (resourceBean.getProject() != null) {
                Project beanProject = fProjectManager.getProjectByCurrentKeyIgnoreCase(resourceBean.getProject());
                JEMHStaticResourceEntity entity = fAo.createStaticResource(beanProject, resourceBean.getContentType(),
                    resourceBean.getFilename(), resourceBean.getFilesize(), resourceBean.getImgRenderWidth(),
                    resourceBean.getImgRenderHeight(), resourceBean.getDescription());
                entity.save();

                Map<Integer, String> beanMap = new HashMap<>();
                beanMap.put(resourceBean.getID(), resourceBean.getProject());
                ret.put(beanMap, entity.getID());
            } else {
                JEMHStaticResourceEntity entity = fAo.createStaticResource(null, resourceBean.getContentType(),
                    resourceBean.getFilename(), resourceBean.getFilesize(), resourceBean.getImgRenderWidth(),
                    resourceBean.getImgRenderHeight(), resourceBean.getDescription());
                entity.save();

                Map<Integer, String> beanMap = new HashMap<>();
                beanMap.put(resourceBean.getID(), null);
                ret.put(beanMap, entity.getID());
            }
        }
        return ret;
    }

    /**
     * Writes the XML entries, a resources/ folder entry and one resources/<ID> entry per binary,
     * then an errors.txt entry when there are errors. The error text is first written to
     * errors.txt in the static resource home, replacing any earlier copy, and then read back into
     * the zip. Messages follow map iteration order, not ID order.
     */
    private void populateStaticResourceZipWithImage(Map<String, String> allStaticResources, File staticResourceZip,
        Map<String, byte[]> allImages, Map<String, String> errors) {
        File errorsFile = new File(fJemhDataService.getStaticResourceHome().getPath(), ERRORS_FILE);
        try (FileOutputStream fos = new FileOutputStream(staticResourceZip); ZipOutputStream outZipStr = new
            ZipOutputStream(fos)) {

            readEntryForExport(allStaticResources, allImages, outZipStr, RESOURCES);

            if (errors.size() > 0) {
                // write the updated summary to the errors file
                try (FileWriter fW = new FileWriter(errorsFile)) {
                    fW.write("Information on Static Resource Exports appear below:");
                    fW.write(System.lineSeparator());
                    fW.write(System.lineSeparator());

                    for (Map.Entry<String, String> error : errors.entrySet()) {
                        fW.write(error.getValue());
                        fW.write(System.lineSeparator());
                    }
                }

                ZipEntry errorsEntry = new ZipEntry(ERRORS_FILE);
                outZipStr.putNextEntry(errorsEntry);

                // read the updated errors file to add it to the Images zip
                File updatedFile = new File(fJemhDataService.getStaticResourceHome().getPath(), "errors.txt");
                byte[] bytes;
                bytes = Files.readAllBytes(updatedFile.toPath());
                outZipStr.write(bytes, 0, bytes.length);
            }

            // putNextEntry closes the previous entry itself, so only the last entry needs closing
            // here.
            outZipStr.closeEntry();
        } catch (Exception ex) {
            // Any failure is logged and deletes the partial zip. The caller then returns null.
            LOG.error("Failed to write Static Resources export zip", ex);
            removeFailedZip(staticResourceZip);
        }
    }

    /**
     * Names the zip from a timestamp in the static resource home. If createNewFile reports the
     * name is taken, the existing file is deleted, and the FileOutputStream in the next step
     * creates it fresh either way. The exists check on return is what turns a zip removed after a
     * failed write into null.
     */
    private File zipStaticResourceMapWithImages(Map<String, String> allStaticResources, Map<String, byte[]> allImages, Map<String, String> errors) {
        File staticResourceZip = null;

        try {
            Timestamp t = new Timestamp(System.currentTimeMillis());
            staticResourceZip = new File(fJemhDataService.getStaticResourceHome(), "JEMH_Static_Resources_" + t.toString
                ().replace(' ', '_') + ".zip");
            if (!staticResourceZip.createNewFile()) {
                Files.delete(staticResourceZip.toPath());
            }

            populateStaticResourceZipWithImage(allStaticResources, staticResourceZip, allImages, errors);
        } catch (Exception ex) {
            LOG.error("Failed to create Static Resources export zip", ex);
            removeFailedZip(staticResourceZip);
        }
        return staticResourceZip != null && staticResourceZip.exists() ? staticResourceZip : null;
    }

    /**
     * Accepts null, and a file that is already gone is not an error. A failed delete is only
     * logged.
     */
    private void removeFailedZip(File zip) {
        if (zip != null) {
            try {
                Files.deleteIfExists(zip.toPath());
            } catch (IOException e) {
                LOG.error("Failed to remove broken zip: " + zip.getPath(), e);
            }
        }
    }

    /**
     * A zip is imported entry by entry, and any other content type is decoded as one XML directive
     * set. Every exception, including one from a missing content type, is logged and swallowed, so
     * the only sign of a failed upload is a missing result.
     */
    private void createDirectiveSetBeanFromFile(List<DirectiveSetBean> importResults, FileItem fileItem) {
        try (InputStream is = fileItem.getInputStream()) {
            if (fileItem.getContentType().equals("application/zip")) {
                byte[] data = IOUtils.toByteArray(is);
                importDirectiveSetZip(importResults, data);
            } else {
                // anything other than a zip is treated as a single XML DirectiveSet
                byte[] streamBytes = IOUtils.toByteArray(is);
                createDirectiveSetFromImportBytes(importResults, streamBytes);
            }
        } catch (IOException ioe) {
            LOG.error("IOException during DirectiveSet import: " + ioe.getLocalizedMessage(), ioe);
        } catch (Exception e) {
            LOG.error("Unhandled Exception during DirectiveSet import: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Unlike the static resource path, there is no check for a leading '<'. Any text goes to the
     * parser once NUL characters are removed, and an unmarshal failure gives null.
     */
    private DirectiveSetBean directiveSetImportFromStream(String asXml) throws JAXBException, ParserConfigurationException, SAXException {
        DirectiveSetBean ret = null;

        String nonNullXml = asXml.replace("\000", "");

        if (asXml.length() != nonNullXml.length()) {
            LOG.info("Found and removed " + (asXml.length() - nonNullXml.length()) + "NULLs");
        }

        DirectiveSetBean directiveSetBean = buildDirectiveSetBean(nonNullXml);

        if (directiveSetBean != null) {
            ret = directiveSetBean;
        }

        return ret;
    }

    /**
     * Returns null when unmarshalling throws a JAXBException. It returns the parsed bean when only
     * the re-marshal into the thrown-away writer fails, and either failure is logged.
     */
    private DirectiveSetBean buildDirectiveSetBean(String nonNullXml) throws JAXBException, ParserConfigurationException, SAXException {
        DirectiveSetBean directiveSet = null;

        try {
            directiveSet = (DirectiveSetBean)JAXBContextLoader.unmarshall(nonNullXml, DirectiveSetBean.class);

            StringWriter writer = new StringWriter();
            JAXBContext context = JAXBContextLoader.getContext(DirectiveSetBean.class);

            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(directiveSet, writer);

        } catch (JAXBException e) {
            String msg = "Problem parsing XML, possibly illegal markup, contact support@helpdesk.example for help, providing the file just uploaded. " + e.getLocalizedMessage();
            LOG.error(msg, e);
        }

        return directiveSet;
    }

    /**
     * Same temporary-file pattern as the static resource import, but the file goes into the
     * directive set export folder. It is deleted in finally whatever happens.
     */
    private void importDirectiveSetZip(List<DirectiveSetBean> importResults, byte[] buffer) {
        Timestamp t = new Timestamp(System.currentTimeMillis());
        File file = new File(fJemhDataService.getDirectiveSetsExportAllHome(), "JEMH_DirectiveSet_Import_" + t.toString().replace(' ', '_') +
                ".zip");
        try (OutputStream outStream = new FileOutputStream(file)) {
            outStream.write(buffer);

            zipFileImport(importResults, file);
        } catch (Exception e) {
            LOG.error("DirectiveSet zip could not be extracted/imported", e);
        } finally {
            try {
                Files.delete(file.toPath());
            } catch (IOException e) {
                LOG.error("Unable to delete file", e);
            }
        }
    }

    /**
     * Single pass: each regular entry of known size up to 1,024,000 bytes inclusive is imported as
     * one directive set. Larger entries and entries of unknown size are logged and skipped.
     * Directories are skipped silently but still count toward the 1000-entry limit.
     */
    private void zipFileImport(List<DirectiveSetBean> importResults, File file) {
        try (ZipFile zipFile = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            int processedEntryCount = 0;
            while (entries.hasMoreElements() && processedEntryCount < ZIP_FILE_ENTRY_LIMIT) {
                ZipEntry entry = entries.nextElement();

                if (!entry.isDirectory()) {
                    long zipEntrySize = entry.getSize();
                    if (zipEntrySize != -1 && zipEntrySize <= STANDARD_FILESIZE_LIMIT_MIB) {
                        readDirectiveSetEntryFromZip(importResults, zipFile, entry);
                    } else {
                        LOG.error("Not processing DirectiveSet [" + entry.getName() + "] with size " + zipEntrySize + ", limit is: " + STANDARD_FILESIZE_LIMIT_MIB);
                    }
                }
                processedEntryCount++;
            }
        } catch (Exception e) {
            LOG.error("Problem closing entry stream: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Failures are caught per entry, so one bad XML file doesn't stop the rest of the zip. Empty
     * entries are ignored.
     */
    private void readDirectiveSetEntryFromZip(List<DirectiveSetBean> importResults, ZipFile zipFile, ZipEntry entry) {
        try (InputStream zis = zipFile.getInputStream(entry)) {
            byte[] bytes = IOUtils.toByteArray(zis);

            if (bytes != null && bytes.length > 0) {
                createDirectiveSetFromImportBytes(importResults, bytes);
            }
        } catch (Exception e) {
            LOG.error("Failed to import Zip: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * A new entity is created from name, description, directives and to-address; the exported ID
     * and template set ID are not passed on. Status is set and saved afterwards only when the bean
     * has one. The bean is added to importResults only when the service returned an entity.
     */
    private void createDirectiveSetFromImportBytes(List<DirectiveSetBean> importResults, byte[] bytes) throws JAXBException,
        ParserConfigurationException, SAXException {
        // Decoded as UTF-8, the charset the export writes.
        String directiveSetString = new String(bytes, StandardCharsets.UTF_8);
        DirectiveSetBean bean = directiveSetImportFromStream(directiveSetString);

        if (bean != null) {
            JEMHDirectiveSetEntity directiveSet = fAo.createDirectiveSet(bean.getName(), bean.getDescription(),
                bean.getDirectives(), bean.getToAddress());

            if (directiveSet != null) {
                if (bean.getStatus() != null) {
                    directiveSet.setStatus(bean.getStatus());
                    directiveSet.save();
                }

                importResults.add(bean);
            }
        }
    }

    /**
     * The export folder is cleared first, so after a successful export it holds just the new zip.
     * Naming, handling of an existing file and the null-on-failure return follow the static
     * resource zip.
     */
    private File zipDirectiveSetMap(Map<String, String> allDirectiveSets) {
        File directiveSetZip = null;

        try {
            removeAllDirectiveSetsZips();

            Timestamp t = new Timestamp(System.currentTimeMillis());
            directiveSetZip = new File(fJemhDataService.getDirectiveSetsExportAllHome(), "JEMH_DirectiveSet_" + t
                .toString().replace(' ', '_') + ".zip");
            if (!directiveSetZip.createNewFile()) {
                Files.delete(directiveSetZip.toPath());
            }

            populateDirectiveSetExportZip(allDirectiveSets, directiveSetZip);
        } catch (Exception ex) {
            LOG.error("Failed to create DirectiveSet export zip", ex);
            removeFailedZip(directiveSetZip);
        }

        return directiveSetZip != null && directiveSetZip.exists() ? directiveSetZip : null;
    }

    /**
     * Deletes every regular file in the folder, not only zips, and leaves subfolders alone.
     * listFiles returns null when the folder is missing or can't be read, and then nothing
     * happens. The logged count includes subfolders that are then skipped.
     */
    private void removeAllDirectiveSetsZips() {
        File folder = new File(fJemhDataService.getDirectiveSetsExportAllHome().getPath());
        File[] existingZips = folder.listFiles();

        if (existingZips != null) {
            LOG.info("Deleting " + existingZips.length + " existing files in the JEMH DirectiveSets directory");

            for (File existingFile : existingZips) {
                if (existingFile.isFile()) {
                    try {
                        Files.deleteIfExists(existingFile.toPath());
                    } catch (IOException e) {
                        LOG.error("Failed to delete file: " + existingFile.getName(), e);
                    }
                }
            }
        }
    }

    /**
     * Writes each XML string as its own top-level entry with no folder. On failure the partial zip
     * is removed, so zipDirectiveSetMap returns null.
     */
    private void populateDirectiveSetExportZip(Map<String, String> allDirectiveSets, File directiveSetZip) {
        try (FileOutputStream fos = new FileOutputStream(directiveSetZip); ZipOutputStream outZipStr = new
            ZipOutputStream(fos)) {

            getEntryBytes(allDirectiveSets, outZipStr);

            outZipStr.closeEntry();
        } catch (Exception ex) {
            LOG.error("Failed to write DirectiveSet export zip", ex);
            removeFailedZip(directiveSetZip);
        }
    }

    /**
     * Stamps the current plugin version on each bean, because each directive set is written as its
     * own XML file.
     */
    private DirectiveSetBean buildDirectiveSetBean(JEMHDirectiveSetEntity directiveSetEntity) {
        DirectiveSetBean directiveSetBean = new DirectiveSetBean();
        directiveSetBean.setId(directiveSetEntity.getID());
        directiveSetBean.setJemhVersion(fJEMHDataAccessor.getJemhVersion());
        directiveSetBean.setDescription(directiveSetEntity.getDescription());
        directiveSetBean.setStatus(directiveSetEntity.getStatus());
        directiveSetBean.setTemplateSetId(directiveSetEntity.getTemplateSetId());
        directiveSetBean.setToAddress(directiveSetEntity.getToAddress());
        directiveSetBean.setDirectives(directiveSetEntity.getDirectives());
        directiveSetBean.setName(directiveSetEntity.getName());
        return directiveSetBean;
    }

    /**
     * Builds a timestamped temporary path in the blacklist home and removes the file afterwards if
     * it was created. Exceptions from the import pass through unchanged once the cleanup has run.
     */
    private void createBlacklistingFromImportFile(List<BlacklistBean> importResults, FileItem fileItem) throws FileUploadException {
        Timestamp t = new Timestamp(System.currentTimeMillis());
        File file = new File(fJemhDataService.getBlacklistHome(), "JEMH_Blacklist_Import_" + t.toString().replace(' ', '_') +
                ".zip");
        try {
            createBeanFromFile(importResults, fileItem, file);
        } finally {
            if (file.exists()) {
                try {
                    Files.delete(file.toPath());
                } catch (IOException e) {
                    LOG.error("Unable to delete file", e);
                }
            }
        }
    }

    /**
     * The output file is opened before the type check, so a non-zip upload leaves an empty
     * temporary file, which the caller deletes, and imports nothing without error. For a zip, the
     * first pass reads up to 1000 entries, and each regular entry, binary attachments included,
     * goes through readEntryFromZip. An entry that fails the size check there fails the whole
     * import. The second pass copies attachments only when fingerprint rules were created.
     */
    private void createBeanFromFile(List<BlacklistBean> importResults, FileItem fileItem, File file) throws FileUploadException {
        try (InputStream is = fileItem.getInputStream();
            OutputStream outputStream = new FileOutputStream(file)) {
            // only zip uploads are imported, other content types are ignored
            if (fileItem.getContentType() != null && fileItem.getContentType().equals("application/zip")) {
                // FileOutputStream is unbuffered, so the bytes are on disk before ZipFile opens
                // the same path while this stream is still open.
                outputStream.write(IOUtils.toByteArray(is));

                // Maps each exported fingerprint rule ID to its new entity ID. putAll lets a later
                // XML entry overwrite an earlier mapping for the same exported ID.
                Map<Integer, Integer> allAttachmentIds = new HashMap<>();
                try (ZipFile zipFile = new ZipFile(file)) {
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    long zipEntryCount = 0;
                    while (entries.hasMoreElements() && zipEntryCount < ZIP_FILE_ENTRY_LIMIT) {
                        ZipEntry entry = entries.nextElement();
                        if (!entry.isDirectory()) {
                            Map<Integer, Integer> integers = readEntryFromZip(importResults, zipFile, entry);
                            allAttachmentIds.putAll(integers);
                        }
                        zipEntryCount++;
                    }
                }

                if (!allAttachmentIds.isEmpty()) {
                    processZipFile(file, allAttachmentIds);
                }
            }
        } catch (IOException ioe) {
            String msg = "IOException during Blacklist import: " + ioe.getLocalizedMessage();
            LOG.error(msg, ioe);
            throw new FileUploadException(msg, ioe);
        } catch (FileUploadException fue) {
            throw fue;
        } catch (Exception e) {
            String msg = "Problem closing entry stream: " + e.getLocalizedMessage();
            LOG.error(msg, e);
            throw new FileUploadException(msg, e);
        }
    }

    /**
     * Second blacklist pass, with no entry limit. An entry named attachments/<exported ID>, e.g.
     * attachments/12 for a rule saved as 57, is stored as blacklist file 57. Each entry is
     * compared with every mapping.
     */
    private void processZipFile(File file, Map<Integer, Integer> allAttachmentIds) throws IOException {
        try (ZipFile zipFile = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    for (Map.Entry<Integer, Integer> attachmentEntry : allAttachmentIds.entrySet()) {
                        if (("attachments/" + attachmentEntry.getKey()).equals(entry.getName())) {
                            importBlacklistFileToDataFolder(zipFile, entry, attachmentEntry);
                        }
                    }
                }
            }
        }
    }

    /**
     * Here an oversized entry or one of unknown size is logged and skipped rather than failing the
     * import. An empty entry writes nothing.
     */
    private void importBlacklistFileToDataFolder(ZipFile zipFile, ZipEntry entry, Map.Entry<Integer,
        Integer> attachmentEntry) throws IOException {
        long zipFileEntrySize = entry.getSize();
        if (zipFileEntrySize != -1 && zipFileEntrySize < STANDARD_FILESIZE_LIMIT_MIB) {
            try (InputStream zis = zipFile.getInputStream(entry)) {
                byte[] bytes = IOUtils.toByteArray(zis);

                if (bytes != null && bytes.length > 0) {
                    fJemhDataService.createBlacklistFile(attachmentEntry.getValue(), bytes);
                }
            }
        } else {
            LOG.error("Failed to read attachments and create file, the zip entry [" + entry.getName() + "] had size " + zipFileEntrySize + ", limit is: " + STANDARD_FILESIZE_LIMIT_MIB);
        }
    }

    /**
     * Each regular entry needs a known size below 1,024,000 bytes, or FileUploadException stops
     * the import. Only text starting with '<' is unmarshalled as a BlacklistBean, and other
     * entries, such as attachment binaries, return an empty map. Unlike the other imports, parse
     * errors are not swallowed: they are rethrown with the parser's cause message.
     */
    private Map<Integer, Integer> readEntryFromZip(List<BlacklistBean> importResults, ZipFile zipFile, ZipEntry entry) throws FileUploadException {
        Map<Integer, Integer> ret = new HashMap<>();

        long zipEntrySize = entry.getSize();
        if (zipEntrySize != -1 && zipEntrySize < STANDARD_FILESIZE_LIMIT_MIB) {
            try (InputStream zis = zipFile.getInputStream(entry)) {
                byte[] bytes = IOUtils.toByteArray(zis);

                if (bytes != null && bytes.length > 0) {
                    String blacklistStr = new String(bytes, StandardCharsets.UTF_8);
                    BlacklistBean blacklistItem = null;
                    if (blacklistStr.startsWith("<")) {
                        try {
                            blacklistItem = (BlacklistBean)JAXBContextLoader.unmarshall(blacklistStr, BlacklistBean.class);

                            // As in the other imports, the bean is marshalled again into a
                            // thrown-away writer. Here a failure to write it back ends the whole
                            // import.
                            StringWriter writer = new StringWriter();
                            JAXBContext context = JAXBContextLoader.getContext(BlacklistBean.class);

                            Marshaller marshaller = context.createMarshaller();
                            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
                            marshaller.marshal(blacklistItem, writer);

                            ret = createBlacklistingFromImport(importResults, blacklistItem);
                        } catch (JAXBException e) {
                            String msg = "Problem parsing XML, possibly illegal markup, contact support@helpdesk.example for help, providing the file just uploaded. " + e.getCause().getMessage();
                            LOG.error(msg, e);
                            throw new FileUploadException(msg, e);
                        }
                    }
                }
            } catch (FileUploadException fue) {
                throw fue;
            } catch (Exception e) {
                String msg = "Failed to import Zip: " + e.getLocalizedMessage();
                LOG.error(msg, e);
                throw new FileUploadException(msg, e);
            }
        } else {
            String msg = "Failed to import Zip: The zip entry [" + entry.getName() + "] has size of " + entry.getSize() + ", limit is: " + STANDARD_FILESIZE_LIMIT_MIB;
            LOG.error(msg);
            throw new FileUploadException(msg);
        }

        return ret;
    }

    /**
     * Creates entities for all four rule kinds. Only fingerprint rules have attachment files, so
     * only their ID mapping is returned. The bean is added to importResults after all its entities
     * are saved.
     */
    private Map<Integer, Integer> createBlacklistingFromImport(List<BlacklistBean> importResults, BlacklistBean blacklistBean) {
        Map<Integer, Integer> ret = new HashMap<>();

        List<BlacklistAttachmentByFingerprintGroupBean> fingerprintBeans = blacklistBean.getFingerprintBeans();
        if (fingerprintBeans != null && !fingerprintBeans.isEmpty()) {
            ret = populateBlacklistByFingerprint(fingerprintBeans);
        }

        List<BlacklistAttachmentBySizeGroupBean> sizeBeans = blacklistBean.getSizeBeans();
        if (sizeBeans != null && !sizeBeans.isEmpty()) {
            populateBlacklistBySize(sizeBeans);
        }

        List<BlacklistBySubjectGroupBean> subjectBeans = blacklistBean.getSubjectBeans();
        if (subjectBeans != null && !subjectBeans.isEmpty()) {
            populateBlacklistBySubject(subjectBeans);
        }

        List<BlacklistByUrlGroupBean> urlBeans = blacklistBean.getUrlBeans();
        if (urlBeans != null && !urlBeans.isEmpty()) {
            populateBlacklistByUrl(urlBeans);
        }

        importResults.add(blacklistBean);

        return ret;
    }

    /**
     * Each URL bean becomes one new entity of type url, and no existing rules are looked up here,
     * so importing the same file twice gives duplicate rules. The exported ID and source are not
     * restored.
     */
    private void populateBlacklistByUrl(List<BlacklistByUrlGroupBean> urlBeans) {
        for (BlacklistByUrlGroupBean urlBean : urlBeans) {
            List<BlacklistByUrlBean> blacklistByUrlBeans = urlBean.getUrlBeans();
            if (blacklistByUrlBeans != null) {
                for (BlacklistByUrlBean bean : blacklistByUrlBeans) {
                    JEMHBlacklistingEntity blacklistEntity = fAo.createBlacklistEntity();

                    blacklistEntity.setUrlRegexp(bean.getUrl());
                    blacklistEntity.setBlacklistType(JEMHBlacklistingEntityTypes.url.name());
                    blacklistEntity.save();
                }
            }
        }
    }

    /**
     * Stores each exported subject as a subject regular expression on a new entity of type
     * subject. Group beans whose list is null are skipped.
     */
    private void populateBlacklistBySubject(List<BlacklistBySubjectGroupBean> subjectBeans) {
        for (BlacklistBySubjectGroupBean subjectBean : subjectBeans) {
            List<BlacklistBySubjectBean> blacklistBySubjectBeans = subjectBean.getSubjectBeans();
            if (blacklistBySubjectBeans != null) {
                for (BlacklistBySubjectBean bean : blacklistBySubjectBeans) {
                    JEMHBlacklistingEntity blacklistEntity = fAo.createBlacklistEntity();

                    blacklistEntity.setSubjectRegexp(bean.getBlacklistSubject());
                    blacklistEntity.setBlacklistType(JEMHBlacklistingEntityTypes.subject.name());
                    blacklistEntity.save();
                }
            }
        }
    }

    /**
     * Restores the minimum byte size into ignoreBelowSize, together with the MIME type, on a new
     * entity of type size.
     */
    private void populateBlacklistBySize(List<BlacklistAttachmentBySizeGroupBean> sizeBeans) {
        for (BlacklistAttachmentBySizeGroupBean sizeBean : sizeBeans) {
            List<BlacklistAttachmentBySizeBean> attSizeBeans = sizeBean.getAttSizeBeans();
            if (attSizeBeans != null) {
                for (BlacklistAttachmentBySizeBean bean : attSizeBeans) {
                    JEMHBlacklistingEntity blacklistEntity = fAo.createBlacklistEntity();

                    blacklistEntity.setIgnoreBelowSize(bean.getMinByteSize());
                    blacklistEntity.setContentType(bean.getMimeType());
                    blacklistEntity.setBlacklistType(JEMHBlacklistingEntityTypes.size.name());
                    blacklistEntity.save();
                }
            }
        }
    }

    /**
     * Restores file metadata and hash, saves the entity, then maps the exported bean ID to the new
     * entity ID. For example, exported 12 saved as 57 gives 12→57, which later sends
     * attachments/12 to blacklist file 57. Beans that share an exported ID keep only the last
     * mapping.
     */
    private Map<Integer, Integer> populateBlacklistByFingerprint(List<BlacklistAttachmentByFingerprintGroupBean> fingerprintBeans) {
        Map<Integer, Integer> ret = new HashMap<>();
        for (BlacklistAttachmentByFingerprintGroupBean fingerprintBean : fingerprintBeans) {
            List<BlacklistAttachmentByFingerprintBean> attFingerprintBeans = fingerprintBean.getAttFingerprintBeans();
            if (attFingerprintBeans != null) {
                for (BlacklistAttachmentByFingerprintBean bean : attFingerprintBeans) {
                    JEMHBlacklistingEntity blacklistEntity = fAo.createBlacklistEntity();

                    blacklistEntity.setFilename(bean.getFilename());
                    blacklistEntity.setSize(bean.getFileSize());
                    blacklistEntity.setContentType(bean.getContentType());
                    blacklistEntity.setAttachmentHash(bean.getHash());
                    blacklistEntity.setDescription(bean.getDesc());
                    blacklistEntity.setBlacklistType(JEMHBlacklistingEntityTypes.fingerprint.name());
                    blacklistEntity.save();

                    ret.put(bean.getId(), blacklistEntity.getID());
                }
            }
        }
        return ret;
    }

    /**
     * Collects the rules into one XML file plus fingerprint attachments keyed by entity ID, and
     * zips them into the blacklist home. A JAXBException while collecting leaves the rule map
     * empty and gives null, and so does a failed zip write.
     */
    private File blacklistingExport(boolean exportAll, JEMHBlacklistingEntityTypes blacklistSectionType) {
        File ret = null;

        String fileName;
        if (blacklistSectionType != null) {
            fileName = "blacklist-export-by-" + blacklistSectionType.name() + ".xml";
        } else {
            fileName = "blacklist-export-all.xml";
        }

        Map<String, String> allBlacklistRules = new HashMap<>();
        Map<String, byte[]> attachments = new HashMap<>();
        Map<String, String> errors = new HashMap<>();
        try {
            getBlacklistEntitiesForExport(exportAll, blacklistSectionType, fileName, allBlacklistRules, attachments, errors);
        } catch (JAXBException e) {
            LOG.error("Failed to export Blacklist: ", e);
        }

        if (!allBlacklistRules.isEmpty()) {
            ret = zipMapWithImages(allBlacklistRules, attachments, errors);
        } else {
            LOG.error("No Blacklist Rules found to export");
        }

        return ret;
    }

    /**
     * exportAll selects every global rule, otherwise only global rules of the given type are
     * taken. All four group beans are always added to the top-level bean, so empty groups still
     * appear in the XML. The version is stamped once for the whole file.
     */
    private void getBlacklistEntitiesForExport(boolean exportAll, JEMHBlacklistingEntityTypes blacklistSectionType, String fileName,
        Map<String, String> allBlacklistRules, Map<String, byte[]> attachments, Map<String, String> errors) throws
        JAXBException {

        BlacklistBean allBean = new BlacklistBean();
        JEMHBlacklistingEntity[] allEntities;
        if (exportAll) {
            allEntities = fAo.getGlobalBlacklistEntities();
        } else {
            allEntities = fAo.getGlobalBlacklistEntitiesOfType(blacklistSectionType);
        }

        BlacklistByUrlGroupBean blacklistUrlBeans = new BlacklistByUrlGroupBean();
        BlacklistAttachmentByFingerprintGroupBean blacklistFingerprintBeans = new BlacklistAttachmentByFingerprintGroupBean();
        BlacklistBySubjectGroupBean blacklistSubjectBeans = new BlacklistBySubjectGroupBean();
        BlacklistAttachmentBySizeGroupBean blacklistAttSizeBeans = new BlacklistAttachmentBySizeGroupBean();

        for (JEMHBlacklistingEntity blacklist : allEntities) {
            getBlacklistEntityForExport(attachments, errors, blacklistUrlBeans, blacklistFingerprintBeans, blacklistSubjectBeans, blacklistAttSizeBeans, blacklist);
        }

        allBean.addUrlBeans(blacklistUrlBeans);
        allBean.addSizeBeans(blacklistAttSizeBeans);
        allBean.addSubjectBeans(blacklistSubjectBeans);
        allBean.addFingerprintBeans(blacklistFingerprintBeans);
        allBean.setJemhVersion(fJEMHDataAccessor.getJemhVersion());
        JAXBContext context = JAXBContextLoader.getContext(BlacklistBean.class, BlacklistByUrlGroupBean.class,
            BlacklistBySubjectGroupBean.class, BlacklistAttachmentByFingerprintGroupBean.class,
            BlacklistAttachmentBySizeGroupBean.class);

        String xmlData = marshallBean(allBean, context);
        if (xmlData != null) {
            allBlacklistRules.put(fileName, xmlData);
        }
    }

    /**
     * Dispatches on the stored type string, compared with the enum names, and a rule matching none
     * of them is left out without notice. Only fingerprint rules carry a file. Its bytes go into
     * attachments under the entity ID, e.g. "57", later written as attachments/57, or a message
     * goes into errors when the file is missing.
     */
    private void getBlacklistEntityForExport(Map<String, byte[]> attachments, Map<String, String> errors,
        BlacklistByUrlGroupBean blacklistUrlBeans, BlacklistAttachmentByFingerprintGroupBean
        blacklistFingerprintBeans, BlacklistBySubjectGroupBean blacklistSubjectBeans, BlacklistAttachmentBySizeGroupBean
        blacklistAttSizeBeans, JEMHBlacklistingEntity blacklist) {
        if (blacklist.getBlacklistType().equals(JEMHBlacklistingEntityTypes.url.name())) {
            BlacklistByUrlBean urlBean = buildBlacklistByUrlBean(blacklist);
            blacklistUrlBeans.addUrlBeans(urlBean);
        }

        if (blacklist.getBlacklistType().equals(JEMHBlacklistingEntityTypes.subject.name())) {
            BlacklistBySubjectBean subjectBean = buildBlacklistBySubjectBean(blacklist);
            blacklistSubjectBeans.addSubjectBeans(subjectBean);
        }

        if (blacklist.getBlacklistType().equals(JEMHBlacklistingEntityTypes.size.name())) {
            BlacklistAttachmentBySizeBean sizeBean = buildBlacklistByAttSizeBean(blacklist);
            blacklistAttSizeBeans.addAttSizeBeans(sizeBean);
        }

        if (blacklist.getBlacklistType().equals(JEMHBlacklistingEntityTypes.fingerprint.name())) {
            BlacklistAttachmentByFingerprintBean fingerprintBean = buildBlacklistByAttFingerprintBean(blacklist);
            blacklistFingerprintBeans.addAttFingerprintBeans(fingerprintBean);

            byte[] data = fJemhDataService.getBlacklistFile(blacklist.getID());
            if (data != null) {
                attachments.put(String.valueOf(blacklist.getID()), data);
            } else {
                errors.put(String.valueOf(blacklist.getID()), "Could not find Attachment: " + blacklist.getFilename() + " using ID:" + blacklist.getID() + ". This is possible if the attachment has been moved or deleted from your Jira Home Directory");
            }
        }
    }

    /**
     * Same create, replace and null-on-failure pattern as the static resource export, but in the
     * blacklist home.
     */
    private File zipMapWithImages(Map<String, String> allBlacklists, Map<String, byte[]> allImages, Map<String, String> errors) {
        File blacklistZip = null;

        try {
            Timestamp t = new Timestamp(System.currentTimeMillis());
            blacklistZip = new File(fJemhDataService.getBlacklistHome(), "JEMH_Blacklist_" + t.toString().replace(' ', '_') +
                ".zip");
            if (!blacklistZip.createNewFile()) {
                Files.delete(blacklistZip.toPath());
            }

            populateImageBlacklistExportZip(allBlacklists, blacklistZip, allImages, errors);
        } catch (Exception ex) {
            LOG.error("Failed to create Blacklist export zip", ex);
            removeFailedZip(blacklistZip);
        }
        return blacklistZip != null && blacklistZip.exists() ? blacklistZip : null;
    }

    /**
     * Layout: the rules XML entry, an attachments/ folder entry, one attachments/<ID> entry per
     * file, and errors.txt when needed. The error text is written to errors.txt in the blacklist
     * home first, replacing any earlier copy, and then read back into the zip.
     */
    private void populateImageBlacklistExportZip(Map<String, String> allBlacklistRules, File blacklistingZip,
        Map<String, byte[]> allImages, Map<String, String> errors) {
        File errorsFile = new File(fJemhDataService.getBlacklistHome().getPath(), ERRORS_FILE);
        try (FileOutputStream fos = new FileOutputStream(blacklistingZip); ZipOutputStream outZipStr = new
            ZipOutputStream(fos)) {

            readEntryForExport(allBlacklistRules, allImages, outZipStr, "attachments/");

            if (errors.size() > 0) {
                // write the updated summary to the errors file
                try (FileWriter fW = new FileWriter(errorsFile)) {
                    fW.write("Information on Attachment Exports appear below:");
                    fW.write(System.lineSeparator());
                    fW.write(System.lineSeparator());

                    for (Map.Entry<String, String> error : errors.entrySet()) {
                        fW.write(error.getValue());
                        fW.write(System.lineSeparator());
                    }
                }

                ZipEntry errorsEntry = new ZipEntry(ERRORS_FILE);
                outZipStr.putNextEntry(errorsEntry);

                // read the updated errors file to add it to the Images zip
                File updatedFile = new File(fJemhDataService.getBlacklistHome().getPath(), "errors.txt");
                byte[] bytes;
                bytes = Files.readAllBytes(updatedFile.toPath());
                outZipStr.write(bytes, 0, bytes.length);
            }

            outZipStr.closeEntry();
        } catch (Exception ex) {
            // Any failure is logged and deletes the partial zip. The caller then returns null.
            LOG.error("Failed to write Blacklist export zip", ex);
            removeFailedZip(blacklistingZip);
        }
    }

    /**
     * Shared by the two exports that carry files. attachmentsDir must end in '/' so the folder
     * entry is stored as a directory and child names join correctly, e.g. resources/ + 42 gives
     * resources/42. Keys are trimmed before use, and the folder entry is written even when there
     * are no files.
     */
    private void readEntryForExport(Map<String, String> allBlacklistRules, Map<String, byte[]> allImages,
        ZipOutputStream outZipStr, String attachmentsDir) throws IOException {
        getEntryBytes(allBlacklistRules, outZipStr);

        ZipEntry folderEntry = new ZipEntry(attachmentsDir);
        outZipStr.putNextEntry(folderEntry);

        for (Map.Entry<String, byte[]> image : allImages.entrySet()) {
            ZipEntry entry = new ZipEntry(attachmentsDir + image.getKey().trim());
            outZipStr.putNextEntry(entry);
            outZipStr.write(image.getValue(), 0, image.getValue().length);
        }
    }

    /**
     * Public and static so that both kinds of zip writer can share it. Each map key, trimmed,
     * becomes one entry name holding its value's bytes. Entries are left open; the next
     * putNextEntry or the caller's closeEntry closes them.
     */
    public static void getEntryBytes(Map<String, String> allBlacklistRules, ZipOutputStream outZipStr) throws IOException {
        for (Map.Entry<String, String> blacklistEntry : allBlacklistRules.entrySet()) {
            // Encoded as UTF-8, the charset the imports decode.
            byte[] ruleData = blacklistEntry.getValue().getBytes(StandardCharsets.UTF_8);

            ZipEntry zipEntry = new ZipEntry(blacklistEntry.getKey().trim());
            outZipStr.putNextEntry(zipEntry);
            outZipStr.write(ruleData, 0, ruleData.length);
        }
    }

    /**
     * The rule's project key is exported as its source, and import doesn't read it back.
     */
    private BlacklistBySubjectBean buildBlacklistBySubjectBean(JEMHBlacklistingEntity blacklistEntity) {
        BlacklistBySubjectBean blacklistBean = new BlacklistBySubjectBean();
        blacklistBean.setId(blacklistEntity.getID());
        blacklistBean.setBlacklistSubject(blacklistEntity.getSubjectRegexp());
        blacklistBean.setSource(blacklistEntity.getProject());
        return blacklistBean;
    }

    private BlacklistByUrlBean buildBlacklistByUrlBean(JEMHBlacklistingEntity blacklistEntity) {
        BlacklistByUrlBean blacklistBean = new BlacklistByUrlBean();
        blacklistBean.setId(blacklistEntity.getID());
        blacklistBean.setUrl(blacklistEntity.getUrlRegexp());
        blacklistBean.setSource(blacklistEntity.getProject());
        return blacklistBean;
    }

    /**
     * ignoreBelowSize is exported as minByteSize, which import writes back into the same field.
     */
    private BlacklistAttachmentBySizeBean buildBlacklistByAttSizeBean(JEMHBlacklistingEntity blacklistEntity) {
        BlacklistAttachmentBySizeBean blacklistBean = new BlacklistAttachmentBySizeBean();
        blacklistBean.setId(blacklistEntity.getID());
        blacklistBean.setMinByteSize(blacklistEntity.getIgnoreBelowSize());
        blacklistBean.setMimeType(blacklistEntity.getContentType());
        blacklistBean.setSource(blacklistEntity.getProject());
        return blacklistBean;
    }

    /**
     * The entity ID becomes both the bean ID and the attachment key, which keeps the rule and its
     * file paired when imported.
     */
    private BlacklistAttachmentByFingerprintBean buildBlacklistByAttFingerprintBean(JEMHBlacklistingEntity blacklistEntity) {
        BlacklistAttachmentByFingerprintBean blacklistBean = new BlacklistAttachmentByFingerprintBean();
        blacklistBean.setId(blacklistEntity.getID());
        blacklistBean.setFilename(blacklistEntity.getFilename());
        blacklistBean.setFileSize(blacklistEntity.getSize());
        blacklistBean.setContentType(blacklistEntity.getContentType());
        blacklistBean.setHash(blacklistEntity.getAttachmentHash());
        blacklistBean.setDesc(blacklistEntity.getDescription());
        blacklistBean.setSource(blacklistEntity.getProject());
        return blacklistBean;
    }
}

/*
 * Manages the plugin's files under the Jira data directory's jemh folder and under the local
 * home's tmp folder. These cover audit mails, test-case mails, static resources, blacklist images,
 * support and profile export folders, and per-issue adhoc upload session folders. The constructor
 * creates the base folders, reads a bundled data resource into fProps and caches example scripts
 * from the classpath. Most later calls turn an entity's id, plus its creation Timestamp where
 * there is one, into a path below a named subfolder, then create, overwrite, read or delete that
 * file. Housekeeping methods purge by date, and a static timestamp throttles the write check of
 * the jemh folder.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.rest.ui.model.PurgeStatus;
import com.rentavan.jira.emh.ui.ao.FakeAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHStaticResourceEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;
import com.rentavan.lic.runtime.AESDecrypter;

import de.schlichtherle.util.ObfuscatedString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import net.java.ao.Entity;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring-scanned component; the annotated constructor is the injection point, so JiraHome and
 * ProjectManager must be resolvable when the component is built.
 */
@Component
public class JEMHDataService {

    private static final Logger LOG = Logger.getLogger(JEMHDataService.class);

    private static final String JEMH_DEV_MODE = "jemh.dev.mode";

    /**
     * Evaluated once when the class loads: a JVM system property or an environment variable named
     * jemh.dev.mode turns dev mode on whatever its value, and later changes to either have no
     * effect.
     */
    private static final boolean gDevMode = System.getProperty(JEMH_DEV_MODE) != null
            || System.getenv().containsKey(JEMH_DEV_MODE);

    /**
     * Name of the subfolder inside an adhoc session folder that holds manually uploaded files; the
     * session delete, purge and clone methods all look for a directory with exactly this name, so
     * they must change together.
     */
    public static final String ADHOC_MANUAL_UPLOADS = "adhoc_manual_uploads";

    /**
     * Retry budget for creating the dated audit parent folder. Because the do/while tests the
     * counter with a post-increment against 10, the loop runs up to 11 attempts and sleeps 1000 ms
     * after each failed one, about 11 seconds at worst.
     */
    private static final int AUDIT_PATH_CREATE_ATTEMPTS = 10;
    private static final int AUDIT_PATH_CREATE_DELAY = 1000;

    /**
     * Same budget for writing the audit file itself: up to 11 createNewFile-and-write attempts,
     * each failure followed by a 1000 ms pause.
     */
    private static final int AUDIT_FILE_CREATE_ATTEMPTS = 10;
    private static final int AUDIT_FILE_CREATE_DELAY = 1000;

    /**
     * Recheck interval used by isJEMHHomeDirectoryUsable while the last probe failed.
     */
    private static final long ONE_MINUTE = 60 * 1000L;

    /**
     * Recheck interval used by isJEMHHomeDirectoryUsable while the last probe succeeded.
     */
    private static final long FIFTEEN_MINUTES = 15 * ONE_MINUTE;

    /**
     * Folder created under the Jira data directory; every folder returned by
     * getAbstractHomeDirectory is a direct child of it.
     */
    private static final String JEMH = "jemh";

    /**
     * Audit mail root below jemh; checkForTidyUp stops climbing at this folder, so empty-folder
     * cleanup never removes the root itself.
     */
    private static final String AUDITMAIL = "auditmail";

    private static final String TESTCASES = "testcases";

    private static final String BLACKLISTING = "blacklist";

    private static final String STATIC_RESOURCE = "resource";

    private static final String SUPPORT = "support";

    private static final String PROFILES = "profileExport";

    private static final String DIRECTIVESETS = "directiveSets";

    /**
     * Log prefixes used when a purge cannot remove a file or folder; the purge carries on after
     * logging.
     */
    private static final String FILE_NOT_DELETED = "Could not delete file: ";

    private static final String FOLDER_NOT_DELETED = "Could not delete folder: ";

    /**
     * Classpath resources read by loadScripts at construction; a missing one leaves its cached
     * field null.
     */
    private static final String JEMH_GLOBAL_MACROS = "templates/com/rentavan/jira/jemh/email/macros/globalmacros.vm";

    private static final String PMRULE_ECMA_PATH = "com/rentavan/jira/jemh/example-rule-scripts/example-pmrule-ecma.js";

    private static final String PMRULE_GROOVY_PATH = "com/rentavan/jira/jemh/example-rule-scripts/example-pmrule-groovy.js";

    // ECMAScript ONLY
    private static final String FIELDPROC_ECMA_PATH = "com/rentavan/jira/jemh/example-fp-scripts/example-fp-ecma.js";

    // ECMAScript ONLY
    private static final String CFDEFAULT_ECMA_PATH = "com/rentavan/jira/jemh/example-custom-field-scripts/example-custom-field-scripts-ecma.js";

    /**
     * Prefix and suffix of the probe file that isJEMHHomeDirectoryUsable creates and removes
     * inside the jemh folder to test write access.
     */
    private static final String PERMCHECK_FILE_NAME = "permcheck-";
    private static final String PERMCHECK_FILE_EXT = ".txt";

    /**
     * Script and macro text cached once by loadScripts and returned unchanged by the getters; null
     * when the resource was missing or reading failed.
     */
    private String fGlobalMacros;
    private String fExamplePmRuleEcmaScript;
    private String fExamplePmRuleGroovyScript;
    private String fExampleFieldProcEcmaScript;
    private String fExampleCustomFieldProcEcmaScript;

    /**
     * The jemh folder under the Jira data directory, parent of every home folder this class hands
     * out.
     */
    private File fJemhHome;

    /**
     * Temp folder under the local home; createTmpFile creates jemh-*.tmp files here, and
     * doJemhFileDirectoryHousekeeping deletes those older than a minute.
     */
    private File fLocalTmp;

    /**
     * Filled on the first getPluginKey call and reused afterwards; when the resource is missing it
     * stays an empty Properties, so the key lookup returns null.
     */
    private Properties gPluginProperties;

    private ProjectManager fProjectManager;

    /**
     * Bytes produced by loadData at construction, or an empty array if loadData threw; getProps
     * parses them again on every call.
     */
    private byte[] fProps;

    /**
     * Static, so the time of the last probe and its result are shared by every instance loaded by
     * the same class loader; 0 means no probe yet, and clearJemhHomeDirectoryCheckTime restores
     * that state.
     */
    private static long fLastChecked;

    private static boolean fJemhHomeUsable = false;

    /**
     * Constructor
     *
     * @param home
     *            - JiraHome object
     * @param pm
     *            - ProjectManager
     */
    @Autowired
    public JEMHDataService(@ComponentImport JiraHome home, @ComponentImport ProjectManager pm) {
        // Construction order: store the project manager, ensure the jemh and tmp folders exist,
        // load the bundled data, then cache the scripts.
        this.fProjectManager = pm;

        // The child is given with a leading separator, which File(File, String) still resolves as
        // a child, so the result is the data directory's jemh folder.
        this.fJemhHome = new File(home.getDataDirectory(), File.separatorChar + JEMH);
        if (!this.fJemhHome.exists()) {
            // mkdir creates only the last level. The assert is checked only when assertions are
            // enabled, so otherwise a failed creation passes silently and getAbstractHomeDirectory
            // tries again later.
            boolean dirCreation = this.fJemhHome.mkdir();
            assert dirCreation;
        }

        // The tmp folder lives under the local home rather than under the jemh data folder, so
        // temp files stay out of the stored data.
        fLocalTmp = new File(home.getLocalHome(), "tmp");
        if (!fLocalTmp.exists()) {
            // DIRECTORY WHITELISTED (GENERAL MKDIR)
            boolean dirCreation = fLocalTmp.mkdir();
            assert dirCreation;
        }

        // A failure to read the bundled data does not stop construction: fProps becomes empty, so
        // getProps then returns an empty Properties.
        try {
            fProps = loadData();
        }
        catch (IOException e) {
            fProps = new byte[] {};
        }

        // Loaded last; failures here are only logged, leaving the matching getter returning null.
        loadScripts();
    }

    /**
     * Reads five classpath text resources as UTF-8 inside one try-with-resources. A missing
     * resource gives a null stream, which try-with-resources skips on close, and leaves that field
     * null with an error logged. An IOException part-way through stops the remaining reads, so the
     * fields after it stay null.
     */
    private void loadScripts() {
        ClassLoader cl = JEMHDataService.class.getClassLoader();
        // The class loader can be null only for bootstrap-loaded classes; in that case every
        // script field stays null.
        if (cl != null) {
            try (InputStream is1 = cl.getResourceAsStream(PMRULE_ECMA_PATH);
                    InputStream is2 = cl.getResourceAsStream(PMRULE_GROOVY_PATH);
                    InputStream is3 = cl.getResourceAsStream(FIELDPROC_ECMA_PATH);
                    InputStream is4 = cl.getResourceAsStream(CFDEFAULT_ECMA_PATH);
                    InputStream globalMacrosIs = cl.getResourceAsStream(JEMH_GLOBAL_MACROS)) {

                fExamplePmRuleEcmaScript = (is1 != null ? IOUtils.toString(is1, StandardCharsets.UTF_8) : null);
                if (fExamplePmRuleEcmaScript == null) {
                    LOG.error("Unable to load ECMA PM Rule resource: " + PMRULE_ECMA_PATH);
                }

                fExamplePmRuleGroovyScript = (is2 != null ? IOUtils.toString(is2, StandardCharsets.UTF_8) : null);
                if (fExamplePmRuleGroovyScript == null) {
                    LOG.error("Unable to load Groovy PM Rule resource: " + PMRULE_GROOVY_PATH);
                }

                fExampleFieldProcEcmaScript = (is3 != null ? IOUtils.toString(is3, StandardCharsets.UTF_8) : null);
                if (fExampleFieldProcEcmaScript == null) {
                    LOG.error("Unable to load Field Processor resource: " + FIELDPROC_ECMA_PATH);
                }

                fExampleCustomFieldProcEcmaScript = (is4 != null ? IOUtils.toString(is4, StandardCharsets.UTF_8) : null);
                if (fExampleCustomFieldProcEcmaScript == null) {
                    LOG.error("Unable to load Field Processor resource: " + CFDEFAULT_ECMA_PATH);
                }

                // Define the global macros we'll merge in
                fGlobalMacros = (globalMacrosIs != null ? IOUtils.toString(globalMacrosIs, StandardCharsets.UTF_8) : null);
                if (fGlobalMacros == null) {
                    LOG.error("Unable to load Global Macros resource: " + JEMH_GLOBAL_MACROS);
                }
            }
            catch (IOException e) {
                LOG.error("Unable to load default scripts: " + e.getLocalizedMessage(), e);
            }

        }
        else {
            LOG.error("Unable to load exampls scripts: classloader null");
        }
    }
    // -------------------------------------------------------------------------------------------------
    // SCRIPTS
    // -------------------------------------------------------------------------------------------------

    /**
     * @return the ECMA default script as an extra-example for new users
     */
    public String getScriptPMRuleEcma() {
        return fExamplePmRuleEcmaScript;
    }

    /**
     * @return the Groovy default script as an extra-example for new users
     */
    public String getScriptPMRuleGroovy() {
        return fExamplePmRuleGroovyScript;
    }

    /**
     * @return the ECMAScript default Field Processor script
     */
    public String getScriptFieldProcEcma() {
        return fExampleFieldProcEcmaScript;
    }

    /**
     * @return the ECMAScript default Custom Field Default value script
     */
    public String getScriptCFDefaultEcma() {
        return fExampleCustomFieldProcEcmaScript;
    }

    /**
     * @return the global macros stored as a resource in the project
     */
    public String getGlobalMacros() {
        return fGlobalMacros;
    }

    /**
     * Reports the flag fixed at class load; it cannot change at runtime.
     */
    public static boolean isDevMode() {
        return gDevMode;
    }

    /**
     * Lazily loads the plugin's own version properties and returns the pluginKey entry.
     */
    public String getPluginKey() {
        if (gPluginProperties == null) {

            gPluginProperties = new Properties();
            // Uses this class's own loader, so the properties file must be packaged with the
            // plugin.
            try (InputStream is = getClass().getClassLoader().getResourceAsStream("jemh-ui-version.properties")) {
                if (is != null) {
                    gPluginProperties.load(is);
                }
                else {
                    LOG.warn("JEMH resource not found: jemh-ui-version.properties");
                }
            }
            catch (IOException e) {
                LOG.error("Unable to get plugin properties : " + e.getLocalizedMessage(), e);
            }
        }

        // Null when the resource was missing, failed to load, or has no pluginKey entry.
        return gPluginProperties.getProperty("pluginKey");
    }

    /**
     * Recreates the tmp folder if it was removed since construction, then lets File.createTempFile
     * pick a unique name of the form jemh-<random>.tmp. The caller owns the file, but
     * doJemhFileDirectoryHousekeeping deletes any such file whose last modification is over a
     * minute old, so it must not be kept longer than that.
     */
    public File createTmpFile() throws IOException {
        if (!fLocalTmp.exists()) {
            // DIRECTORY WHITELISTED (GENERAL MKDIR)
            boolean dirCreation = fLocalTmp.mkdir();
            assert dirCreation;
        }
        return File.createTempFile("jemh-", ".tmp", fLocalTmp);
    }

    /**
     * Get the location to store/find audit log files for JEMH
     *
     * @return the audit file store
     */
    public File getAuditHome() {
        // Creates the folder on demand on every call, so a folder deleted at runtime is recreated
        // the next time it is looked up.
        return getAbstractHomeDirectory(AUDITMAIL);
    }

    /**
     * Get the location to store/find blacklist images for JEMH
     *
     * @return the blacklist file store
     */
    public File getBlacklistHome() {
        return getAbstractHomeDirectory(BLACKLISTING);
    }

    /**
     * Get the location to store/find resource files for JEMH
     *
     * @return the resources file store
     */
    public File getStaticResourceHome() {
        return getAbstractHomeDirectory(STATIC_RESOURCE);
    }

    public File getSupportHome() {
        return getAbstractHomeDirectory(SUPPORT);
    }

    public File getProfileExportAllHome() {
        return getAbstractHomeDirectory(PROFILES);
    }

    public File getDirectiveSetsExportAllHome() {
        return getAbstractHomeDirectory(DIRECTIVESETS);
    }

    /**
     * Ensures the jemh folder and then the named child exist, each with a single-level mkdir, and
     * returns the child. Creation results are checked only by assert, so the returned File may not
     * exist if the file system refused, and callers then fail on their own file operations.
     */
    private File getAbstractHomeDirectory(String profiles) {
        if (!fJemhHome.exists()) {
            // DIRECTORY WHITELISTED (GENERAL MKDIR)
            boolean dirCreation = fJemhHome.mkdir();
            assert dirCreation;
        }

        File f = new File(fJemhHome, profiles);
        if (!f.exists()) {
            // DIRECTORY WHITELISTED (GENERAL MKDIR)
            boolean dirCreation = f.mkdir();
            assert dirCreation;
        }

        return f;
    }

    /**
     * Checks write permission for the HOME folder every 15 minutes, or every minute if currently failing.
     *
     * @return true if folder is usable
     */
    public boolean isJEMHHomeDirectoryUsable() {
        long now = System.currentTimeMillis();
        boolean isExistingFolder = fJemhHome.exists() && fJemhHome.isDirectory();
        // A value of 0 means no probe has run since class load or since
        // clearJemhHomeDirectoryCheckTime.
        boolean notInitYet = fLastChecked == 0L;
        boolean checkAfterWasWriteableRecently = fJemhHomeUsable && now > fLastChecked + FIFTEEN_MINUTES;
        boolean checkAfterWasNotWriteableRecently = !fJemhHomeUsable && now > fLastChecked + ONE_MINUTE;
        // When fLastChecked is 0 the cached result is false, so the one-minute condition is
        // already true. The probe therefore runs even if the folder is missing and fails inside
        // the try, which means the else branch below is reached only between probes.
        if ((isExistingFolder && notInitYet) || checkAfterWasWriteableRecently || checkAfterWasNotWriteableRecently) {
            // Recorded before probing, so a failing probe also starts a new interval.
            fLastChecked = now;
            try {
                // createTempFile already creates the file. The code then deletes it and creates it
                // again with createNewFile, so the folder counts as usable only if create, delete,
                // create and delete all succeed.
                File fileCheck = File.createTempFile(PERMCHECK_FILE_NAME, PERMCHECK_FILE_EXT, fJemhHome);
                boolean lockFileExists = fileCheck.exists() && fileCheck.isFile();
                if (lockFileExists) {
                    // lockFileExists ends up true only when this first delete fails; that skips
                    // the second creation and leaves fJemhHomeUsable at its previous value.
                    lockFileExists = !fileCheck.delete();
                }
                if (!lockFileExists) {
                    fJemhHomeUsable = fileCheck.createNewFile();
                    if (fJemhHomeUsable) {
                        fJemhHomeUsable = fileCheck.delete();
                    }
                }
            }
            catch (Exception ex) {
                LOG.error("JEMH data folder lacks permission (read/write/execute) : " + fJemhHome.getAbsolutePath(),
                        ex);
                fJemhHomeUsable = false;
            }
        }
        else if (!isExistingFolder) {
            // Reached only within a probe interval when the folder has disappeared since the last
            // probe; the cached result is overridden at once without waiting for the interval.
            LOG.error("JEMH data folder doesn't exist or isn't a directory: " + fJemhHome.getAbsolutePath());
            fJemhHomeUsable = false;
        }
        LOG.debug("JEMH_HOME Usable :" + fJemhHomeUsable);
        return fJemhHomeUsable;
    }

    /**
     * Writes data to the event's dated audit path and replaces any existing file. Parent-folder
     * creation and the file write each retry with a one second pause, and either stage throws
     * IOException once its attempts are used up. The event must have a created Timestamp and must
     * not be a FakeAuditEventEntity, since getAuditFile returns null for those. Returns the file
     * that was written.
     */
    public File createAuditContent(JEMHAuditEventEntity event, byte[] data) throws IOException {
        File auditFile = getAuditFile(event);
        File parentFile = auditFile.getParentFile().getAbsoluteFile();
        int pathCreateAttempts = 1;

        // At the start of the day we need to create the parent path. Many processors will trigger this for nothing, so
        // do a retry loop for 10 seconds trying to create the path.
        boolean parentExists = parentFile.exists();
        if (!parentExists) {
            LOG.debug("Parent folder (last digit is 0 based days) doesnt exist, creating: "
                    + parentFile.getAbsolutePath());
            do {
                try {
                    // Several callers may try to create the same day folder at once; mkdirs
                    // returning false while exists is true means another caller won the race,
                    // which still counts as success.
                    parentExists = parentFile.mkdirs() || parentFile.exists();
                }
                catch (Exception e) {
                    LOG.error("Audit parent folder path doesn't exist, cannot be created (try " + pathCreateAttempts
                            + " out of " + AUDIT_PATH_CREATE_ATTEMPTS + "): " + parentFile.getAbsolutePath(), e);
                }
                if (!parentExists) {
                    try {
                        Thread.sleep(AUDIT_PATH_CREATE_DELAY);
                    }
                    catch (InterruptedException ie) {
                        LOG.info("Interrupted", ie);
                        // Restores the interrupt flag. The loop keeps going, and every later sleep
                        // then throws at once, so the remaining attempts run without delay.
                        Thread.currentThread().interrupt();
                    }
                }
            }
            while (!parentExists && pathCreateAttempts++ <= AUDIT_PATH_CREATE_ATTEMPTS);
        }
        if (!parentExists) {
            String msg = "Path does'nt exist: " + parentFile.getAbsolutePath();
            LOG.error(msg);
            throw new IOException(msg);
        }
        else {
            LOG.debug("Audit file parent path exists: " + parentFile.getAbsolutePath());
        }

        // Removing an existing copy first matters because createNewFile returns false for a file
        // that is already there, which would make every attempt below fail.
        boolean exists = auditFile.exists();
        if (exists) {

            // If a current copy exists, then delete it.
            boolean wasDeleted = auditFile.delete();
            if (!wasDeleted) {
                throw new IOException("Failed to delete pre-existing audit content file: "
                        + auditFile.getAbsolutePath());
            }
        }

        boolean wasCreated = false;
        int fileWriteContentAttempts = 1;
        do {
            try {
                // createNewFile is atomic: false means some other file holds the name, and the
                // loop waits and tries again.
                wasCreated = auditFile.createNewFile();
                if (wasCreated) {
                    try (OutputStream os = new FileOutputStream(auditFile)) {
                        IOUtils.write(data, os);
                    }
                }
            }
            catch (Exception e) {
                LOG.debug("Failed to write audit data, attempt " + fileWriteContentAttempts + " of "
                        + AUDIT_FILE_CREATE_ATTEMPTS, e);
                // A partly written file is removed so that the next attempt's createNewFile can
                // succeed; if this removal fails, later attempts keep seeing the file and fail
                // too.
                if (wasCreated && !auditFile.delete()) {
                    LOG.debug("Unable to remove incomplete audit file: " + auditFile.getAbsolutePath());
                }
                wasCreated = false;
            }

            if (!wasCreated) {
                try {
                    Thread.currentThread();
                    Thread.sleep(AUDIT_FILE_CREATE_DELAY);
                }
                catch (InterruptedException ie) {
                    LOG.info("Interrupted", ie);
                    Thread.currentThread().interrupt();
                }
            }
        }
        while (!wasCreated && fileWriteContentAttempts++ <= AUDIT_FILE_CREATE_ATTEMPTS);

        if (wasCreated) {
            LOG.debug("Audit file was created ok: " + auditFile.getAbsolutePath());
        }
        else {
            String msg = "Failed to create audit file after " + fileWriteContentAttempts + " attempts: "
                    + auditFile.getAbsolutePath();
            LOG.error(msg);
            throw new IOException(msg);
        }

        return auditFile;
    }

    /**
     * Delete the audit content file
     *
     * @param event
     *            to delete
     * @return the amount of content deleted
     */
    public long deleteAuditContent(JEMHAuditEventEntity event) {
        // Removes the audit file and its _orig companion and returns their combined size; the size
        // is read before deleting and counts even when a delete fails. Fake events give a null
        // path and return 0. It then climbs the folder tree, removing day, month and year folders
        // left empty.
        File resource = getAuditFile(event);
        long size = 0L;
        if (resource != null) {
            if (resource.exists()) {
                size = resource.length();
                boolean deleted = resource.delete();
                if (!deleted) {
                    LOG.info("Unable to delete the test resource: " + resource.getAbsolutePath()
                            + ", check file permissions?");
                }
            }
            else {
                LOG.info("Unable to delete the test resource: " + resource.getAbsolutePath()
                        + ", perhaps it was manually removed?");
            }

            // The companion path comes from replacing .txt in the whole absolute path, for example
            // .../Y/M/D/42.txt becoming .../Y/M/D/42_orig.txt.
            File origFile = new File(resource.getAbsolutePath().replace(".txt", "_orig.txt"));
            if (origFile.exists()) {
                size += origFile.length();
                boolean deleted = origFile.delete();
                if (!deleted) {
                    LOG.info("Unable to delete the ORIG test resource: " + origFile.getAbsolutePath()
                            + ", check file permissions?");
                }
            }
        }

        if (resource != null) {
            checkForTidyUp(resource.getParentFile());
        }

        return size;
    }

    /**
     * Remove any ancestory Markers that we encounter (Empty folders can be left over)
     *
     * @param parentFile
     */
    private void checkForTidyUp(File parentFile) {
        try {
            if (parentFile.isDirectory() && parentFile.exists()) {
                String[] list = parentFile.list();
                // list returns null on an I/O error; that case is treated as not empty, so the
                // folder is kept.
                if (list != null && list.length == 0 && !parentFile.equals(new File(fJemhHome, AUDITMAIL))) {
                    if (parentFile.delete()) {
                        checkForTidyUp(parentFile.getParentFile());
                    }
                    else {
                        LOG.error("Unable to delete file : " + parentFile.getAbsolutePath()
                                + ", possible sub folders will be left");
                    }
                }
            }
        }
        catch (Exception e) {
            LOG.error("Failed to remove Directory that should have been an empty directory: "
                    + parentFile.getAbsolutePath());
        }
    }

    /**
     * @param event
     *            - the audit-event to retrieve the audit file for
     * @return the file for the requested audit-event (fake messages return null)
     */
    public File getAuditFile(IJEMHFPAuditEventEntiyDef event) {
        File resource = null;

        // Fake events have no stored content; callers must handle the null this returns, and a
        // null created Timestamp also gives null.
        if (!(event instanceof FakeAuditEventEntity)) {

            Timestamp ts = event.getCreated();
            if (ts != null) {
                int id = 0;
                if (event instanceof Entity) {
                    id = ((Entity) event).getID();
                }

                String targetFile = buildPath(ts) + File.separatorChar + id + ".txt";
                resource = new File(getAuditHome(), targetFile);
            }
        }

        return resource;
    }

    /**
     * Same day folder as getAuditFile but with the name <id>_orig.txt. It has no fake-event check
     * and returns null only when the created Timestamp is null.
     */
    public File getOrigAuditFile(JEMHAuditEventEntity event) {
        File resource = null;

        Timestamp ts = event.getCreated();
        if (ts != null) {
            String targetFile = buildPath(ts) + File.separatorChar + event.getID() + "_orig.txt";
            resource = new File(getAuditHome(), targetFile);
        }
        return resource;
    }

    /**
     * Uses Calendar with the JVM default time zone, so the month segment runs 0 to 11 and the day
     * segment 1 to 31. Changing the default time zone can move existing events to a different day
     * folder, where lookups would no longer find them.
     */
    private String buildPath(Timestamp ts) {

        Calendar c = Calendar.getInstance();
        c.setTime(new Date(ts.getTime()));

        return c.get(Calendar.YEAR) + "" + File.separatorChar + "" + c.get(Calendar.MONTH) + ""
                + File.separatorChar + "" + c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Get the location of Test Cases
     *
     * @return the file location of the test cases
     */
    public File getTestMailHome() {
        // Root of the test-case mail tree; it uses the same year/month/day layout as the audit
        // files.
        return getAbstractHomeDirectory(TESTCASES);
    }

    /**
     * Delete Saved TestCase EMail
     *
     * @param event
     *            for the file to delete
     * @throws IOException
     *             failed to delete
     */
    public void deleteTestMailContent(JEMHTestCaseEmailEntity event) throws IOException {
        // getTestCaseFile creates the day folder if it is missing, so even a delete can create
        // directories. A missing file is logged and ignored, while a failed delete throws.
        File resource = getTestCaseFile(event);

        if (resource.exists()) {
            boolean deleted = resource.delete();
            if (!deleted) {
                throw new IOException("Unable to delete the TestCase resource: " + resource.getAbsolutePath()
                        + ", computer says no?!");
            }
        }
        else {
            LOG.info("Resource not found, ignoring for delete: " + resource.getAbsolutePath());
        }
    }

    /**
     * Builds <testcases>/<year>/<zero-based month>/<day>/<id>.txt and creates the day folders when
     * absent. The entity's created Timestamp must be non-null, because buildPath dereferences it.
     */
    private File getTestCaseFile(JEMHTestCaseEmailEntity event) throws IOException {
        Timestamp ts = event.getCreated();
        String fileDir = buildPath(ts);

        File resourceDir = new File(getTestMailHome(), fileDir);
        if (!resourceDir.exists()) {
            // DIRECTORY WHITELISTED (GENERAL MKDIR)
            boolean madeit = resourceDir.mkdirs();
            if (!madeit) {
                throw new IOException("Unable to make JEMH data directory entry: " + fileDir);
            }
        }

        return new File(resourceDir, event.getID() + ".txt");
    }

    /**
     * Returns a very simple default message for viewing in the email viewer. This content is always the same
     *
     * @return the content of fake message data
     * @throws IOException
     *             if unable to read / processing issue
     */
    public byte[] getFakeMessageData() throws IOException {
        // Reads the bundled example mail afresh on every call; a missing resource is reported as
        // FileNotFoundException rather than as null.
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(
                "com/rentavan/jira/jemh/example-mails/create")) {
            if (is == null) {
                throw new FileNotFoundException("Fake message data resource could not be found");
            }

            return IOUtils.toByteArray(is);
        }
    }

    /**
     * Delete-then-create so that createNewFile confirms the name is free. If it returns false
     * right after a successful delete, some other writer created the file in between, and this
     * call throws instead of overwriting it.
     */
    public void createTestCaseContent(JEMHTestCaseEmailEntity emailEntity, byte[] data) throws IOException {
        File resource = getTestCaseFile(emailEntity);

        boolean exists = resource.exists();
        if (exists) {
            boolean wasDeleted = resource.delete();
            if (!wasDeleted) {
                throw new IOException(
                        "OS denied deletion of pre-existing resource, unable to create new file: "
                                + resource.getAbsolutePath());
            }
        }
        boolean wasCreated = resource.createNewFile();
        if (!wasCreated) {
            throw new IOException("OS denied creation, unable to create new file: " + resource.getAbsolutePath());
        }

        try (OutputStream os = new FileOutputStream(resource)) {
            IOUtils.write(data, os);
        }
    }

    /**
     * Reads the whole test-case file into memory; a missing file is reported as
     * FileNotFoundException.
     */
    public byte[] getTestMailContent(JEMHTestCaseEmailEntity entity) throws IOException {
        byte[] data = null;
        File resource = getTestCaseFile(entity);

        boolean exists = resource.exists();
        if (!exists) {
            throw new FileNotFoundException("Unable to find Test Case email: " + resource.getAbsolutePath());
        }

        try (InputStream is = new FileInputStream(resource)) {
            data = IOUtils.toByteArray(is);
        }

        return data;
    }

    /**
     * Retrieve the audit-file for an audit event
     *
     * @param entity
     *            - the audit event to retrieve the file for
     * @return the matching audit file
     * @throws IOException
     *             on error
     */
    public byte[] getAuditMailContent(IJEMHFPAuditEventEntiyDef entity) throws IOException {
        // A null path, from a fake event or a missing created time, becomes FileNotFoundException
        // naming the entity id; a non-Entity implementation is reported with id 0.
        byte[] data = null;
        File resource = getAuditFile(entity);
        if (resource != null) {
            boolean exists = resource.exists();
            if (!exists) {
                throw new FileNotFoundException("Unable to find Audit email: " + resource.getAbsolutePath());
            }

            try (InputStream is = new FileInputStream(resource)) {
                data = IOUtils.toByteArray(is);
            }
        }
        else {
            int id = 0;
            if (entity instanceof Entity) {
                id = ((Entity) entity).getID();
            }
            throw new FileNotFoundException("Unable to find Audit email for entity: " + id
                    + " perhaps auditing data in JIRA_HOME/data/" + JEMH + "/" + AUDITMAIL
                    + "/... was deleted?");
        }

        return data;
    }

    /**
     * Retrieve the original audit-file for an audit event, falling back to the audit-file
     *
     * @param entity
     *            - the audit event to retrieve the file for
     * @return the matching audit file content
     * @throws IOException
     *             on error
     */
    public byte[] getOrigAuditMailContent(final JEMHAuditEventEntity entity) throws IOException {
        // Prefers the _orig companion and falls back to the main audit file; it throws only when
        // neither exists.
        byte[] data = null;
        File resource = getOrigAuditFile(entity);

        boolean exists = resource != null && resource.exists();
        if (!exists) {
            resource = getAuditFile(entity);
            exists = resource != null && resource.exists();
        }
        if (!exists) {
            throw new FileNotFoundException("Unable to find Audit email");
        }

        try (InputStream is = new FileInputStream(resource)) {
            data = IOUtils.toByteArray(is);
        }

        return data;
    }

    /**
     * Returns a preview of at most 1024 bytes from one read of up to 1500 bytes. A single read may
     * return fewer bytes than the file holds, so the preview can be shorter even for a large file.
     * For example, a 2000-byte file read in full yields 1024 bytes and an 800-byte file yields
     * 800. For an empty file read returns -1, which Math.max turns into an empty array. Read
     * failures are logged and return null.
     */
    public byte[] getTestMailContent(JEMHTestCaseEmailEntity testCaseEmailObject, int limitTo) throws IOException {
        File resource = getTestCaseFile(testCaseEmailObject);

        boolean exists = resource.exists();
        if (!exists) {
            throw new FileNotFoundException("Unable to find TestCase email: " + resource.getAbsolutePath());
        }

        byte[] ret = null;
        try (InputStream is = new FileInputStream(resource)) {
            byte[] tmp = new byte[1500];
            int read = is.read(tmp, 0, 1500);
            if (read > 1024) {
                ret = new byte[1024];
                System.arraycopy(tmp, 0, ret, 0, ret.length);
            }
            else {
                ret = new byte[Math.max(read, 0)];
                System.arraycopy(tmp, 0, ret, 0, ret.length);
            }
        }
        catch (IOException e) {
            LOG.error("Failed to load resource: " + resource.getAbsolutePath());
        }

        return ret;
    }

    /**
     * Housekeeping for testcase contents
     */
    public void deleteTestMailContents() {
        File testMailHome = getTestMailHome();

        deleteTestCaseMailChildrenFilesOf(testMailHome, false);
    }

    /**
     * Depth-first: deletes the files in parent, recurses into each subfolder with andRemove true,
     * then removes parent if asked. A failed delete is logged and the walk continues, so a folder
     * that still holds files is left in place.
     */
    private void deleteTestCaseMailChildrenFilesOf(File parent, boolean andRemove) {
        if (parent != null && parent.isDirectory() && parent.exists()) {
            File[] children = parent.listFiles();
            if (children != null && children.length > 0) {
                for (File aChild : children) {
                    if (aChild.isFile()) {
                        if (!aChild.delete()) {
                            LOG.error("Unable to delete testcase audit file : " + aChild.getAbsolutePath());
                        }
                    }
                    else {
                        deleteTestCaseMailChildrenFilesOf(aChild, true);
                    }
                }
            }
            if (andRemove) {
                if (!parent.delete()) {
                    LOG.error("Unable to delete old testcase parent folder : " + parent.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Same delete-then-create-then-write sequence as createTestCaseContent, so a concurrent
     * creator makes this throw rather than being overwritten.
     */
    public void updateTestCase(JEMHTestCaseEmailEntity testCaseEmailObject, byte[] data) throws IOException {
        File resource = getTestCaseFile(testCaseEmailObject);

        if (resource.exists()) {
            boolean wasDeleted = resource.delete();
            if (!wasDeleted) {
                throw new IOException(
                        "OS denied deletion of pre-existing resource, unable to create new file: "
                                + resource.getAbsolutePath());
            }
        }
        boolean wasCreated = resource.createNewFile();
        if (!wasCreated) {
            throw new IOException("OS denied creation, unable to create new file: " + resource.getAbsolutePath());
        }

        try (OutputStream os = new FileOutputStream(resource)) {
            IOUtils.write(data, os);
        }
    }

    /**
     * Parses fProps anew on each call, so every caller gets its own Properties that it may modify
     * without affecting others.
     */
    public final Properties getProps() {
        Properties p = new Properties();
        try (InputStream is = new ByteArrayInputStream(fProps)) {
            p.load(is);
        }
        catch (IOException e) {
            LOG.error("No props", e);
        }
        return p;
    }

    /**
     * Reads a bundled resource whose name is computed at runtime and skips its first i bytes,
     * where i is parsed from another computed string. It passes the rest to AESDecrypter using
     * computed crypt data, then gunzips the result. A resource no longer than i bytes throws
     * IOException. A gzip stream that ends early keeps what was already read, and other gzip read
     * errors return null instead of throwing.
     */
    private byte[] loadData() throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        InputStream is = getClass().getClassLoader().getResourceAsStream(
                new ObfuscatedString(new long[] { -6565443472694521878L, -3607277860498985336L, 567801335573952865L,
                        8847394226979813362L, -6254169981509924525L, -5343829557225652008L, 7095720198110851569L,
                        1184015513848625321L, 5171557474259844334L }).toString());
        // The hidden resource is not in this build: its absence takes the IOException path.
        if (is == null) {
            throw new IOException("Unable to determine buildDate");
        }

        byte[] data = IOUtils.toByteArray(is);
        is.close();
        // parseInt throws NumberFormatException, which is not an IOException and so escapes the
        // constructor's catch, if the computed text is not a number.
        int i = Integer.parseInt(new ObfuscatedString(new long[] { -8744721680931341982L, 5282952996887650563L })
                .toString());
        // Only bytes after offset i are decoded; for example, a 100-byte resource with i of 10
        // passes 90 bytes on.
        if (data.length > i) {
            byte[] output = new byte[data.length - i];
            System.arraycopy(data, i, output, 0, output.length);

            AESDecrypter dec = new AESDecrypter();
            dec.setCryptData(new ObfuscatedString(new long[] { -6795413395403909874L, 8265408461695830467L,
                    3450357490972835604L, -1432393464727597773L, 4180865602968845218L, 1156904930667056177L })
                            .toString().getBytes());
            ByteArrayInputStream bis = new ByteArrayInputStream(dec.deobfuscate(output));
            byte[] buff = new byte[512];
            // Reading in 512-byte chunks keeps memory use independent of the size of the
            // compressed input.
            try (InputStream gzis = new GZIPInputStream(bis)) {
                int read;
                while ((read = gzis.read(buff)) != -1) {
                    baos.write(buff, 0, read);
                }
            }
            catch (EOFException e) {
                // Don't throw, continue as usual
            }
            catch (IOException ioe) {
                LOG.warn("Caught IOException opening /reading gzip stream", ioe);
                baos = null;
            }

            return (baos != null ? baos.toByteArray() : null);
        }
        else {
            throw new IOException("Unable to determine buildDate");
        }
    }

    /**
     * Recursively delete the contents of a directory
     *
     * @return the number of files and bytes deleted
     */
    private PurgeStatus deleteDirectory(File f) {

        PurgeStatus dirPurge = new PurgeStatus();
        int deletedBytes = 0;
        int deletedFiles = 0;

        File[] files = f.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    deletedBytes += file.length();
                    deletedFiles++;
                    if (!file.delete()) {
                        LOG.error("Unable to delete file : " + file.getAbsolutePath());
                    }
                }
                else {

                    LOG.info("Deleting JEMH folder: " + f.getAbsolutePath());
                    PurgeStatus interimPr = deleteDirectory(file);
                    deletedBytes += interimPr.getDatasize();
                    deletedFiles += interimPr.getEventsFound();
                    if (!file.delete()) {
                        LOG.error("Unable to delete folder : " + file.getAbsolutePath());
                    }
                }
            }
        }

        dirPurge.setEventsDeleted(deletedFiles);
        dirPurge.setDatasize(deletedBytes);
        return dirPurge;
    }

    /**
     * Convert static resource to a base 64 string which can be rendered in an img in HTML
     *
     * @param sre
     *            - the static resource to lookup
     * @return the base-64 encoded string that can be rendered
     */
    public String getInlineData(JEMHStaticResourceEntity sre) {
        // Builds an HTML data URI such as data:image/png;base64,<encoded>. When no bytes are found
        // the payload is the literal OOPS, so a URI is still returned. A project key that matches
        // no project leaves p null, so only the global folder is searched.
        Project p = null;
        if (sre.getProject() != null) {
            p = fProjectManager.getProjectObjByKeyIgnoreCase(sre.getProject());
        }

        String encodedStr = "OOPS";
        byte[] rawData = getStaticResourceData(p, sre.getID());
        if (rawData != null && rawData.length > 0) {
            byte[] encodedBytes = Base64.getEncoder().encode(rawData);

            encodedStr = new String(encodedBytes);
        }
        return "data:" + sre.getContentType() + ";base64," + encodedStr;
    }

    /**
     * Static resource lookup (prefers project if allocated and not found)
     *
     * @param p
     *            - the application project reference
     * @param id
     *            - the resource ID
     * @return bytes[] or null if not found.
     */
    public byte[] getStaticResourceData(Project p, int id) {
        byte[] data = null;

        File staticResourceFile = null;

        // Make SURE we allocate to the right person..
        if (p != null) {
            File projectFolder = new File(getStaticResourceHome(), p.getKey());
            File possibleStaticResourceFile = new File(projectFolder, "" + id);
            if (possibleStaticResourceFile.exists()) {
                staticResourceFile = possibleStaticResourceFile;
            }
            else {
                LOG.error("Project [" + p.getKey() + "] Static Resource not found for project path: "
                        + possibleStaticResourceFile.getAbsolutePath());
            }
        }
        if (staticResourceFile == null) {
            File possibleStaticResourceFile = new File(getStaticResourceHome(), "" + id);
            if (possibleStaticResourceFile.exists()) {
                // No project allocated (or project not found), was it a global resource?
                staticResourceFile = possibleStaticResourceFile;
            }
            else {
                LOG.error("Global Static Resource not found for gobal path: "
                        + possibleStaticResourceFile.getAbsolutePath());
            }
        }

        // Now we should have a GO for retrieving data
        if (staticResourceFile != null) {
            try (InputStream is = new FileInputStream(staticResourceFile)) {
                data = IOUtils.toByteArray(is);
            }
            catch (FileNotFoundException e) {
                LOG.error("FileNotFoundException - cannot read staticResourceFile # " + id + " from path: "
                        + staticResourceFile.getAbsolutePath(), e);
            }
            catch (IOException e) {
                LOG.error("IOException - cannot read staticResourceFile # " + id + " from path: "
                        + staticResourceFile.getAbsolutePath(), e);
            }
        }

        return data;
    }

    /**
     * A null key stands for the global folder, and a missing destination project folder is
     * created. The move uses ATOMIC_MOVE, which fails with an IOException when the source is
     * missing or the file system cannot move it atomically; the exception is logged and rethrown.
     * After a successful move the source project folder is removed if it is now empty.
     */
    public void moveStaticResource(int id, String oldProjectKey, String newProjectKey) throws IOException {

        File staticResourceHome = getStaticResourceHome();
        File source;
        File dest;
        File sourceProjectFolder = null;

        if (oldProjectKey == null) {
            source = new File(staticResourceHome, "" + id);
        }
        else {
            sourceProjectFolder = new File(staticResourceHome, oldProjectKey);
            source = new File(sourceProjectFolder, "" + id);
        }

        if (newProjectKey == null) {
            dest = new File(staticResourceHome, "" + id);
        }
        else {
            File destProjectFolder = new File(staticResourceHome, newProjectKey);
            if (!destProjectFolder.exists()) {
                // DIRECTORY WHITELISTED (GENERAL MKDIR)
                boolean dirCreation = destProjectFolder.mkdir();
                assert dirCreation;
            }
            dest = new File(destProjectFolder, "" + id);
        }

        // DO THE JDK7 BASED MOVE
        Path sourcePath = FileSystems.getDefault().getPath(source.getAbsolutePath());
        Path destPath = FileSystems.getDefault().getPath(dest.getAbsolutePath());

        // Whether an existing destination file is replaced during an atomic move depends on the
        // file system.
        try {
            java.nio.file.Files.move(sourcePath, destPath, StandardCopyOption.ATOMIC_MOVE);
            LOG.debug("File move complete");

            // Check the SOURCE directory, if empty then remove it as it's moved
            if (sourceProjectFolder != null) {
                File[] files = sourceProjectFolder.listFiles();
                if (files == null || files.length == 0) {
                    LOG.debug("Cleaning up empty source project folder after move: "
                            + sourceProjectFolder.getAbsolutePath());
                    boolean wasDeleted = sourceProjectFolder.delete();
                    if (!wasDeleted) {
                        LOG.error("Folder was NOT deleted (OS deny?): " + sourceProjectFolder.getAbsolutePath());
                    }
                }
            }

        }
        catch (IOException e) {
            LOG.error("Unable to copy Static Resource: " + e.getLocalizedMessage());
            throw e;
        }
    }

    /**
     * Removes the file from the project or global folder. The project folder is removed when it
     * becomes empty, but only in the case where the file existed.
     */
    public void deleteStaticResourceFile(Project p, int id) {
        File staticResourceHome = getStaticResourceHome();
        File projectFolder = null;
        File staticResourceFile;
        if (p != null) {
            projectFolder = new File(staticResourceHome, p.getKey());
            staticResourceFile = new File(projectFolder, "" + id);
        }
        else {
            staticResourceFile = new File(staticResourceHome, "" + id);
        }

        if (staticResourceFile.exists()) {
            if (!staticResourceFile.delete()) {
                LOG.debug("unable to remove resource: " + staticResourceFile.getAbsolutePath());
            }

            if (projectFolder != null) {
                File[] files = projectFolder.listFiles();
                if ((files == null || files.length == 0)) {
                    LOG.debug("Cleaning up empty project folder: " + projectFolder.getAbsolutePath());
                    if (!projectFolder.delete()) {
                        LOG.error("Unable to delete projectFolder : " + projectFolder.getAbsolutePath());
                    }
                }
            }
        }

    }

    /**
     * Overwrites by deleting and then creating the project or global file. Every failure is logged
     * rather than thrown, so a caller cannot tell whether the write succeeded.
     */
    public void createStaticResourceFile(Project p, int id, byte[] data) {
        File targetFile;
        if (p != null) {
            // Lets just make sure we have the folder first that we want to write to
            File projectFolder = new File(getStaticResourceHome(), p.getKey());
            if (!projectFolder.exists()) {
                // DIRECTORY WHITELISTED!
                if (!projectFolder.mkdir()) {
                    LOG.error("failed to create folder : " + projectFolder.getAbsolutePath());
                }
            }
            targetFile = new File(projectFolder, "" + id);
        }
        else {
            targetFile = new File(getStaticResourceHome(), "" + id);
        }

        // Make sure it's an overwrite!
        if (targetFile.exists()) {
            if (!targetFile.delete()) {
                LOG.error("Unable to delete pre-existing folder : " + targetFile.getAbsolutePath());
            }
        }

        try {
            if (targetFile.createNewFile()) {
                tryCreateFile(id, data, targetFile);
            }
            else {
                LOG.error("Unable to create new file : " + targetFile.getAbsolutePath());
            }

        }
        catch (IOException e) {
            LOG.error("IOException Cannot write staticResourceFile # " + id + " to folder: "
                    + targetFile.getAbsolutePath(), e);
        }
    }

    /**
     * Writes the bytes to a file already created by the caller; FileNotFoundException is logged,
     * while other IOExceptions pass to the caller's catch.
     */
    private void tryCreateFile(int id, byte[] data, File targetFile) throws IOException {
        try (FileOutputStream os = new FileOutputStream(targetFile)) {
            IOUtils.write(data, os);
        }
        catch (FileNotFoundException e) {
            LOG.error("FileNotFoundException Cannot write staticResourceFile # " + id + " to folder: "
                    + targetFile.getAbsolutePath(), e);
        }
    }

    /**
     * Uses the same project-then-global lookup as getStaticResourceData, but reports true only for
     * a readable regular file.
     */
    public boolean isStaticResourceFileExists(Project p, int id) {
        File staticResourceFile = null;

        // Make SURE we allocate to the right person..
        if (p != null) {
            File projectFolder = new File(getStaticResourceHome(), p.getKey());
            File possibleStaticResourceFile = new File(projectFolder, "" + id);
            if (possibleStaticResourceFile.exists()) {
                staticResourceFile = possibleStaticResourceFile;
            }
            else {
                LOG.debug("StaticResource #" + id + " doesn't exist in project [" + p.getKey() + "] scope: "
                        + possibleStaticResourceFile.getAbsolutePath());
            }
        }
        if (staticResourceFile == null) {
            File possibleStaticResourceFile = new File(getStaticResourceHome(), "" + id);
            if (possibleStaticResourceFile.exists()) {
                // No project allocated (or project not found), was it a global resource?
                staticResourceFile = possibleStaticResourceFile;
            }
            else {
                LOG.debug("StaticResource #" + id + " also not presentin global scope: "
                        + possibleStaticResourceFile.getAbsolutePath());
            }
        }

        // Now we should have a GO for retrieving data
        if (staticResourceFile != null) {
            return staticResourceFile.exists() && staticResourceFile.canRead() && staticResourceFile.isFile();
        }

        return false;
    }

    /**
     * Blacklist images sit directly in the blacklist folder and are named by id; this returns null
     * when the file is missing or cannot be read.
     */
    public byte[] getBlacklistFile(int id) {
        byte[] data = null;

        File blacklistFile = new File(getBlacklistHome(), "" + id);
        if (blacklistFile.exists()) {
            try (InputStream is = new FileInputStream(blacklistFile)) {
                data = IOUtils.toByteArray(is);
            }
            catch (FileNotFoundException e) {
                LOG.error("FileNotFoundException : " + e.getLocalizedMessage(), e);
            }
            catch (IOException e) {
                LOG.error("IOException : " + e.getLocalizedMessage(), e);
            }
        }
        else {
            LOG.error("Blacklist resource not found for id: " + id);
        }
        return data;
    }

    /**
     * A missing file is not an error; a failed delete is only logged.
     */
    public void deleteBlacklistFile(int id) {
        File blacklistFile = new File(getBlacklistHome(), "" + id);

        if (blacklistFile.exists()) {
            if (!blacklistFile.delete()) {
                LOG.error("Unable to deleteBlacklistFile : " + blacklistFile.getAbsolutePath());
            }
        }
    }

    /**
     * Delete-then-create-then-write like the static resources; every failure is logged, not
     * thrown.
     */
    public void createBlacklistFile(int id, byte[] data) {
        File blacklistFile = new File(getBlacklistHome(), "" + id);
        if (blacklistFile.exists()) {
            if (!blacklistFile.delete()) {
                LOG.error("Unable to delete previously existing blacklistFile : " + blacklistFile.getAbsolutePath());
            }
        }

        try {
            if (blacklistFile.createNewFile()) {
                writeBlacklistFile(data, blacklistFile);
            }
            else {
                LOG.error("Unable to createBlacklistFile : " + blacklistFile.getAbsolutePath());
            }
        }
        catch (IOException e) {
            LOG.error("Cannot write blacklist image # " + id + " to folder: " + blacklistFile.getAbsolutePath(), e);
        }

    }

    private void writeBlacklistFile(byte[] data, File blacklistFile) throws IOException {
        try (FileOutputStream os = new FileOutputStream(blacklistFile)) {
            IOUtils.write(data, os);
        }
        catch (FileNotFoundException e) {
            LOG.error("FileNotFoundException Unable to createBlacklistFile : " + blacklistFile.getAbsolutePath());
        }
    }

    /**
     * Has no isFile check, so a readable directory named by the id also counts as present.
     */
    public boolean isBlacklistFileExists(int id) {
        File blacklistFile = new File(getBlacklistHome(), "" + id);
        return blacklistFile.exists() && blacklistFile.canRead();
    }

    /**
     * Walks the audit tree against the cutoff. Years before its year are removed whole; within its
     * year, earlier months; within its month, earlier days; and within its day, only files last
     * modified before the cutoff instant. For example, with a cutoff on day 10 of month folder 3
     * of year Y, year Y-1 is removed, then Y/2, then Y/3/9, while in Y/3/10 only older files go.
     * Later folders are untouched. since must be non-null.
     */
    public PurgeStatus deleteAuditHistoryOlderThan(final Timestamp since) {
        PurgeStatus purgeResult = new PurgeStatus();

        File f = getAuditHome();
        if (f.exists()) {
            long sinceLong = since.getTime();
            long bytesDeleted = 0L;
            int emailsDeleted = 0;

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(since.getTime());

            int deleteYear = c.get(Calendar.YEAR);
            // Zero based
            int deleteMonth = c.get(Calendar.MONTH);
            // One based
            int deleteDay = c.get(Calendar.DAY_OF_MONTH);
            File[] yearDirs = f.listFiles();
            if (yearDirs != null) {
                for (File yearDir : yearDirs) {
                    if (yearDir.isDirectory()) {
                        // Folder names must be numeric: parseInt throws NumberFormatException for
                        // any other directory name, and it escapes the method and ends the purge.
                        int currentDirYear = Integer.parseInt(yearDir.getName());
                        if (currentDirYear < deleteYear) {
                            // (YEAR) Delete folder
                            LOG.debug("Deleting YEAR dir: " + yearDir);
                            PurgeStatus interim = deleteDirectory(yearDir);
                            bytesDeleted += interim.getDatasize();
                            emailsDeleted += interim.getEventsFound();
                            if (!yearDir.delete()) {
                                LOG.error(FOLDER_NOT_DELETED + yearDir.getAbsolutePath());
                            }
                        }
                        else {
                            // Same year
                            if (currentDirYear == deleteYear) {
                                LOG.debug("Processing YEAR " + currentDirYear);
                                // Same Year
                                File[] monthDirs = yearDir.listFiles();
                                if (monthDirs != null) {
                                    for (File monthDir : monthDirs) {
                                        if (monthDir.isDirectory()) {
                                            int currentDirMonth = Integer.parseInt(monthDir.getName());
                                            LOG.debug("Processing 0-based month: " + currentDirMonth);
                                            if (currentDirMonth < deleteMonth) {
                                                // (MONTH) Delete folder
                                                LOG.debug("Deleting 0-based MONTH dir: " + monthDir);
                                                PurgeStatus interim = deleteDirectory(monthDir);
                                                bytesDeleted += interim.getDatasize();
                                                emailsDeleted += interim.getEventsFound();
                                                if (!monthDir.delete()) {
                                                    LOG.error(FOLDER_NOT_DELETED + monthDir.getAbsolutePath());
                                                }
                                            }
                                            else {
                                                // Same Month!
                                                if (currentDirMonth == deleteMonth) {
                                                    File[] dayDirs = monthDir.listFiles();
                                                    if (dayDirs != null) {
                                                        for (File dayDir : dayDirs) {
                                                            // Day entries are not checked with isDirectory; a
                                                            // file with a numeric name below the cutoff day is
                                                            // deleted through dayDir.delete without being
                                                            // counted.
                                                            int currentDirDay = Integer.parseInt(dayDir.getName());
                                                            LOG.debug("Processing 1-based day: " + currentDirDay);
                                                            if (currentDirDay < deleteDay) {
                                                                // (DAY) Delete folder
                                                                LOG.debug("Deleting 1-based DAY dir: " + dayDir);
                                                                PurgeStatus interim = deleteDirectory(dayDir);
                                                                bytesDeleted += interim.getDatasize();
                                                                emailsDeleted += interim.getEventsFound();
                                                                if (!dayDir.delete()) {
                                                                    LOG.error(FOLDER_NOT_DELETED
                                                                            + dayDir.getAbsolutePath());
                                                                }
                                                            }
                                                            else if (currentDirDay == deleteDay) {
                                                                File[] fileToDelete = dayDir.listFiles();
                                                                if (fileToDelete != null) {
                                                                    for (File file : fileToDelete) {
                                                                        // Within the cutoff day the file's last-modified
                                                                        // time decides, not the event's created time, so a
                                                                        // file rewritten later survives the purge.
                                                                        if (file.lastModified() < sinceLong) {
                                                                            LOG.debug("Deleting file: " + file.getName()
                                                                                    + " created "
                                                                                    + new Date(file.lastModified()));
                                                                            bytesDeleted += file.length();
                                                                            emailsDeleted++;
                                                                            if (!file.delete()) {
                                                                                LOG.error(FILE_NOT_DELETED
                                                                                        + file.getAbsolutePath());
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Totals are set only when the audit home exists; otherwise an empty PurgeStatus is
            // returned.
            purgeResult.setDeletedBytes(bytesDeleted);
            purgeResult.setEventsDeleted(emailsDeleted);
        }

        return purgeResult;
    }

    /**
     * @param jemhAuditEventEntity
     *            - the audit entity to get the file content size for
     * @return the size of the audit file content
     */
    public long getAuditMailContentSize(JEMHAuditEventEntity jemhAuditEventEntity) {
        long length = 0L;
        File resource = getAuditFile(jemhAuditEventEntity);

        if (resource.exists() && resource.isFile()) {
            length = resource.length();
        }

        return length;
    }

    /**
     * Removes the whole auditmail tree including the folder itself; the next getAuditHome call
     * recreates it empty.
     */
    public void deleteAll() {
        try {
            FileUtils.deleteDirectory(getAuditHome());
        }
        catch (IOException e) {
            LOG.error("deleteAll() failed: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Recursive delete, depth-first so each directory is empty before its own delete. Every
     * failure is logged and the walk continues.
     */
    void delete(File f) {
        if (f != null) {
            if (f.isDirectory()) {
                String[] fileList = f.list();
                if (fileList != null) {
                    for (String aFile : fileList) {
                        File actualFile = new File(f, aFile);
                        LOG.info("Deleting: " + actualFile.getAbsolutePath());
                        delete(actualFile);
                    }
                }
            }
            if (!f.delete()) {
                LOG.error("Could not delete file: " + f.getAbsolutePath());
            }
        }
    }

    /**
     * Deletes regular files in the local tmp folder named jemh-*.tmp whose last modification was
     * over a minute ago, and keeps every other file. For example, a file modified 90 seconds ago
     * has lastModified below deleteBefore (now minus 60 s), so it is deleted. A missing tmp folder
     * makes listFiles return null, and nothing happens.
     */
    public void doJemhFileDirectoryHousekeeping() {
        try {
            final long deleteBefore = System.currentTimeMillis() - ONE_MINUTE;
            File[] staleFiles = fLocalTmp.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    boolean keep = true;

                    File theFile = new File(dir, name);
                    if (name.startsWith("jemh-") && name.endsWith(".tmp") && theFile.isFile()) {
                        keep = theFile.lastModified() >= deleteBefore;
                    }

                    return !keep;
                }
            });
            if (staleFiles != null) {
                for (File staleFile : staleFiles) {
                    if (!staleFile.delete()) {
                        LOG.error(FILE_NOT_DELETED + staleFile.getAbsolutePath());
                    }
                }
            }
        }
        catch (Exception e) {
            LOG.error("Unable to do JEMH housekeeping.", e);
        }
    }

    /**
     * Get the home folder for adhoc file uploads
     *
     * @return the file location
     */
    public File getJEMHAdHocAutoUploadFolder() {
        // The adhoc root is jemh-adhoc under the Jira import directory rather than the jemh data
        // folder. mkdirs creates any missing parents, and a failure is only logged, so the
        // returned folder may not exist.
        File baseDir = ComponentAccessor.getComponent(JiraHome.class).getImportDirectory();
        File targetFolder = new File(baseDir.getAbsolutePath() + File.separatorChar + "jemh-adhoc");
        if (!targetFolder.exists()) {
            // DIRECTORY WHITELISTED (GENERAL MKDIR)
            boolean dirsCreation = targetFolder.mkdirs();
            if (!dirsCreation) {
                LOG.error("Failed to create adhoc auto upload folder (permissions?) : " + targetFolder.getAbsolutePath());
            }
        }
        return targetFolder;
    }

    /**
     * Get the folder for the current users sessionID
     *
     * @param issueKey
     *            - the issue to get the adhoc folder for
     * @param sessionId
     *            - the user session ID
     * @return the folder for storing files in current session
     */
    public File getJEMHAdHocAutoUploadFolder(String issueKey, String sessionId) {
        // Session folder name is <issueKey>_<session>, for example ABC-1_abc under the adhoc root.
        // Only the last path element of the session id is kept, so ../x becomes x, while issueKey
        // is used as given.
        return new File(getJEMHAdHocAutoUploadFolder().getAbsolutePath() + File.separatorChar + issueKey + "_"
                + new File(sessionId).getName());
    }

    /**
     * Path of a manually uploaded file: <session folder>/adhoc_manual_uploads/<name>, where the
     * file name is also reduced to its last path element.
     */
    public File getJEMHAdHocManualUploadFile(String issueKey, String sessionId, String filename) {
        return new File(getJEMHAdHocAutoUploadFolder().getAbsolutePath() + File.separatorChar + issueKey + "_"
                + new File(sessionId).getName() + File.separatorChar + ADHOC_MANUAL_UPLOADS + File.separatorChar
                + new File(filename).getName());
    }

    /**
     * Also removes the sidecar file <filename>_adhoc_contenttype. Both deletes share one try
     * block, so if the first delete fails the sidecar is left in place.
     */
    public void deleteAdhocAttachment(String issueKey, String sessionId, String filename) {
        File targetResource = getJEMHAdHocManualUploadFile(issueKey, sessionId, filename);
        File targetResourceBackUp = getJEMHAdHocManualUploadFile(issueKey, sessionId, filename
                + "_adhoc_contenttype");

        boolean exists = targetResource.exists();
        boolean backUpExists = targetResourceBackUp.exists();

        try {
            if (exists && targetResource.isFile()) {
                Files.delete(targetResource.toPath());
            }
            if (backUpExists && targetResourceBackUp.isFile()) {
                Files.delete(targetResourceBackUp.toPath());
            }
        }
        catch (IOException e) {
            LOG.error("Exception during deletion of audit attachment", e);
        }
    }

    /**
     * Deletes only the files directly inside the session folder and keeps the manual-upload
     * subfolder and the session folder itself. Files.delete throws on the first failure, which
     * stops the loop and passes the exception to the caller.
     */
    public void deleteAdhocDynamicResources(String issueKey, String sessionId) throws IOException {
        LOG.debug("deleteAdhocSessionData()");
        File jemhSubDir = getJEMHAdHocAutoUploadFolder(issueKey, sessionId);

        if (jemhSubDir.exists()) {

            File[] uploadedFiles = jemhSubDir.listFiles();
            if (uploadedFiles != null) {
                for (File uploadedFile : uploadedFiles) {
                    if (uploadedFile.isFile()) {
                        LOG.debug("Deleting adhoc dynamically uploaded resource: " + uploadedFile.getAbsolutePath());
                        java.nio.file.Files.delete(uploadedFile.toPath());
                    }
                }
            }
        }
    }

    /**
     * Always deletes the top-level files. The manual-upload folder and its contents are deleted
     * only when the flag is set, and the session folder is removed once it is empty. It returns
     * true whenever it completes; failures arrive as IOException from Files.delete.
     */
    public boolean deleteAdhocSessionData(String issueKey, String sessionId, boolean removeManuallyUploadedFiles) throws IOException {
        LOG.debug("deleteAdhocSessionData()");
        File jemhSubDir = getJEMHAdHocAutoUploadFolder(issueKey, sessionId);
        if (jemhSubDir.exists()) {
            File[] uploadedFiles = jemhSubDir.listFiles();
            if (uploadedFiles != null) {
                for (File uploadedFile : uploadedFiles) {
                    if (uploadedFile.isFile()) {
                        LOG.debug("Deleting interactively inserted file: " + uploadedFile.getAbsolutePath());
                        java.nio.file.Files.delete(uploadedFile.toPath());
                    }
                    else if (removeManuallyUploadedFiles && uploadedFile.isDirectory()
                            && uploadedFile.getName().equals(ADHOC_MANUAL_UPLOADS)) {
                        File[] manuallyUploadedFiles = uploadedFile.listFiles();
                        if (manuallyUploadedFiles != null) {
                            for (File manuallyUploadedFile : manuallyUploadedFiles) {
                                LOG.debug("Deleting manually uploaded file: "
                                        + manuallyUploadedFile.getAbsolutePath());
                                java.nio.file.Files.delete(manuallyUploadedFile.toPath());
                            }
                        }
                        java.nio.file.Files.delete(uploadedFile.toPath());
                    }
                }
                // Remove the file hierarchy if necessary
                uploadedFiles = jemhSubDir.listFiles();
                if (uploadedFiles == null || uploadedFiles.length == 0) {
                    LOG.debug("Deleting tmp folder: " + jemhSubDir.getAbsolutePath());
                    java.nio.file.Files.delete(jemhSubDir.toPath());
                }
            }
        }

        return true;
    }

    /**
     * Purges adhoc session folders created before olderThan. Each folder is handled in its own
     * try, so one failure is logged and the rest are still processed. Top-level files and the
     * manual-upload folder are emptied before the session folder is deleted; any other leftover
     * entry makes that final delete throw, which is then logged.
     */
    public void deleteAdHocFoldersOlderThan(final Date olderThan) {
        SimpleDateFormat formatter = new SimpleDateFormat();
        String olderThanStr = formatter.format(olderThan);

        int removedCount = 0;

        // Filter to only include adhoc session folders named <issueKey>_<uuid>
        File adhocAttachmentFolder = getJEMHAdHocAutoUploadFolder();
        if (adhocAttachmentFolder.exists()) {
            File[] adhocFolders = adhocAttachmentFolder.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    boolean accept = false;
                    String name = pathname.getName();
                    int lastUnderscoreIdx = name.lastIndexOf('_');
                    // A trailing underscore would leave an empty suffix, so such names are
                    // rejected before matching.
                    if (lastUnderscoreIdx != -1 && !name.endsWith("_")) {
                        String guidIdx = name.substring(lastUnderscoreIdx + 1, name.length());
                        // The suffix must be a lower-case hex UUID of groups 8-4-4-4-12, such as
                        // ABC-1_123e4567-e89b-12d3-a456-426614174000. Upper-case hex or any other
                        // session id is not matched, so such folders are never purged here.
                        accept = guidIdx
                                .matches("[0-9a-f]{8}[-][0-9a-f]{4}[-][0-9a-f]{4}[-][0-9a-f]{4}[-][0-9a-f]{12}");
                    }
                    return accept;
                }

            });
            if (adhocFolders != null) {
                for (File adhocSessionFolder : adhocFolders) {
                    try {
                        if (adhocSessionFolder.exists()) {
                            Path p = Paths.get(adhocSessionFolder.getAbsolutePath());
                            BasicFileAttributes view = Files.getFileAttributeView(p, BasicFileAttributeView.class)
                                    .readAttributes();
                            // Age comes from the file system creation time; where creation time is
                            // not supported, the attribute falls back to an implementation default
                            // such as the last-modified time.
                            if (view.creationTime().toMillis() < olderThan.getTime()) {
                                LOG.debug("deleteAdHocFoldersOlderThan() Purging folder ["
                                        + adhocSessionFolder.getName() + "] created@ "
                                        + formatter.format(new Date(view.creationTime().toMillis()))
                                        + " OLDER THAN " + olderThanStr);
                                File[] uploadedFiles = adhocSessionFolder.listFiles();
                                if (uploadedFiles != null) {
                                    for (File uploadedFile : uploadedFiles) {
                                        if (uploadedFile.isFile()) {
                                            java.nio.file.Files.delete(uploadedFile.toPath());
                                        }
                                        else if (uploadedFile.isDirectory()
                                                && uploadedFile.getName().equals(ADHOC_MANUAL_UPLOADS)) {
                                            File[] manuallyUploadedFiles = uploadedFile.listFiles();
                                            if (manuallyUploadedFiles != null) {
                                                for (File manuallyUploadedFile : manuallyUploadedFiles) {
                                                    java.nio.file.Files.delete(manuallyUploadedFile.toPath());
                                                }
                                            }
                                            java.nio.file.Files.delete(uploadedFile.toPath());
                                        }
                                    }
                                    // Remove the file hierarchy if necessary
                                    java.nio.file.Files.delete(adhocSessionFolder.toPath());
                                    removedCount++;
                                }
                            }
                            else {
                                LOG.debug("deleteAdHocFoldersOlderThan() NOT Purging folder ["
                                        + adhocSessionFolder.getName() + "] yet, was created "
                                        + formatter.format(new Date(view.creationTime().toMillis()))
                                        + ", will be eligible for removal in "
                                        + getMillisAsNiceHHMMSS(view.creationTime().toMillis() - olderThan.getTime()));
                            }
                        }
                    }
                    catch (Exception e) {
                        // Could be file permissions
                        LOG.error("deleteAdHocFoldersOlderThan() Unable to remove adhoc session folder: "
                                + adhocSessionFolder.getName()
                                + ", this will lead to steadily increasing disk usage, check file permissions: "
                                + e.getLocalizedMessage());
                    }
                }
            }
        }

        if (removedCount > 0) {
            LOG.info("deleteAdHocFoldersOlderThan() Removed " + removedCount + " session folders");
        }
    }

    /**
     * Deletes every entry in the support folder created before olderThan, whatever its name or
     * type; a non-empty directory makes Files.delete throw, and that is logged per entry.
     */
    public void deleteOldSupportZIPsOlderThan(final Date olderThan) {
        File jemhSupportFolder = getSupportHome();
        if (jemhSupportFolder.exists()) {
            File[] supportZIPs = jemhSupportFolder.listFiles();
            if (supportZIPs != null) {

                for (File supportZIP : supportZIPs) {
                    try {
                        if (supportZIP.exists()) {
                            Path path = Paths.get(supportZIP.getAbsolutePath());
                            BasicFileAttributes view = Files.getFileAttributeView(path, BasicFileAttributeView.class)
                                    .readAttributes();
                            if (view.creationTime().toMillis() < olderThan.getTime()) {
                                java.nio.file.Files.delete(supportZIP.toPath());
                            }
                            else {
                                SimpleDateFormat formatter = new SimpleDateFormat();
                                LOG.debug("deleteOldSupportZIPsOlderThan() NOT Purging zip ["
                                        + supportZIP.getName()
                                        + "] yet, was created "
                                        + formatter.format(new Date(view.creationTime().toMillis()))
                                        + ", will be eligible for removal in "
                                        + getMillisAsNiceHHMMSS(view.creationTime().toMillis() - olderThan.getTime()));
                            }
                        }

                    }
                    catch (IOException ioe) {
                        LOG.error("deleteOldSupportZIPsOlderThan() unable to remove support ZIP ["
                                + supportZIP.getName() + "]. Please check file permissions. "
                                + ioe.getLocalizedMessage(), ioe);
                    }
                }
            }
        }
    }

    /**
     * Same age rule as the support purge, applied to the profile export folder; each entry fails
     * on its own and is logged.
     */
    public void deleteOldProfileZIPsOlderThan(Date olderThan) {
        File jemhProfileExportFolder = getProfileExportAllHome();
        if (jemhProfileExportFolder.exists()) {
            File[] profileZips = jemhProfileExportFolder.listFiles();
            if (profileZips != null) {
                for (File profileZIP : profileZips) {
                    try {
                        if (profileZIP.exists()) {
                            Path path = Paths.get(profileZIP.getAbsolutePath());
                            BasicFileAttributes view = Files.getFileAttributeView(path, BasicFileAttributeView.class)
                                    .readAttributes();
                            if (view.creationTime().toMillis() < olderThan.getTime()) {
                                java.nio.file.Files.delete(profileZIP.toPath());
                            }
                            else {
                                SimpleDateFormat formatter = new SimpleDateFormat();
                                LOG.debug("deleteOldProfileZIPsOlderThan() NOT Purging zip ["
                                        + profileZIP.getName()
                                        + "] yet, was created "
                                        + formatter.format(new Date(view.creationTime().toMillis()))
                                        + ", will be eligible for removal in "
                                        + getMillisAsNiceHHMMSS(view.creationTime().toMillis() - olderThan.getTime()));
                            }
                        }

                    }
                    catch (IOException ioe) {
                        LOG.error("deleteOldProfileZIPsOlderThan() unable to remove support ZIP ["
                                + profileZIP.getName() + "]. Please check file permissions. "
                                + ioe.getLocalizedMessage(), ioe);
                    }
                }
            }
        }
    }

    /**
     * Formats a millisecond span as hours and minutes; seconds and milliseconds are dropped.
     * Duration.toPeriod fills only hour-and-smaller fields, so days do not appear. For example,
     * 5400000 ms prints as 1h30m and 26 hours prints as 26h.
     */
    private String getMillisAsNiceHHMMSS(long millis) {
        Duration duration = new Duration(millis);

        PeriodFormatter formatter = new PeriodFormatterBuilder().appendHours().appendSuffix("h").appendMinutes()
                .appendSuffix("m").toFormatter();

        return formatter.print(duration.toPeriod());
    }

    /**
     * Copies a session's top-level files, plus its manual-upload files when present, into a new
     * folder named <issueKey>_<target> beside the source. If the target folder already exists,
     * mkdir returns false and nothing is copied. Every failure is logged rather than thrown.
     */
    public void cloneSessionFolderForRepeatSend(Issue issueObject, String cloneSourceSessionId, String cloneTargetSessionId) {
        final String issueKey = issueObject.getKey();
        File sourceSessionFolder = getJEMHAdHocAutoUploadFolder(issueKey, cloneSourceSessionId);
        boolean created;
        if (sourceSessionFolder.exists()) {
            if (sourceSessionFolder.isDirectory()) {
                File targetSessionFolder = new File(sourceSessionFolder.getParentFile(), issueKey + "_"
                        + cloneTargetSessionId);
                created = targetSessionFolder.mkdir();
                if (created) {
                    copyAllFilesFrom(sourceSessionFolder, targetSessionFolder);
                    // Now we will create the _manualUpload folder if necessary
                    File sourceManualUploadFolder = new File(sourceSessionFolder, ADHOC_MANUAL_UPLOADS);
                    if (sourceManualUploadFolder.exists()) {
                        if (sourceManualUploadFolder.isDirectory()) {
                            File targetManualUploadFolder = new File(targetSessionFolder, ADHOC_MANUAL_UPLOADS);
                            created = targetManualUploadFolder.mkdir();
                            if (created) {
                                copyAllFilesFrom(sourceManualUploadFolder, targetManualUploadFolder);
                            }
                            else {
                                LOG.error("Unable to create clone manual upload folder: "
                                        + targetManualUploadFolder.getAbsolutePath());
                            }
                        }
                        else {
                            LOG.debug("Manual upload folder for " + issueKey + "_" + cloneSourceSessionId
                                    + " was a file, ignoring");
                        }
                    }
                    else {
                        LOG.debug("No manual upload folder found to clone");
                    }
                }
                else {
                    LOG.error("Unable to create clone targetSessionId folder: "
                            + targetSessionFolder.getAbsolutePath());
                }
            }
            else {
                LOG.debug("sourceSessionFolder folder for " + issueKey + "_" + cloneSourceSessionId
                        + " was a file, ignoring");
            }
        }
        else {
            LOG.debug("No sourceSessionFolder for " + issueKey + "_" + cloneSourceSessionId);
        }
    }

    /**
     * Copies only readable regular files, so subfolders are skipped. Files.copy from a stream
     * refuses to overwrite an existing target, which shows up as an IOException that is logged
     * before moving to the next file. n counts only the successful copies.
     */
    private void copyAllFilesFrom(File sourceSessionFolder, File targetSessionFolder) {
        File[] filesToCopy = sourceSessionFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.canRead();
            }
        });
        int n = 0;
        if (filesToCopy != null) {
            for (File file : filesToCopy) {
                try (InputStream fis = new FileInputStream(file)) {
                    File targetFile = new File(targetSessionFolder, file.getName());
                    Path targetPath = Paths.get(targetFile.getAbsolutePath());
                    Files.copy(fis, targetPath);
                    n++;
                }
                catch (FileNotFoundException e) {
                    LOG.error("File disappeared [" + file.getAbsolutePath()
                            + "] whilst we were cloning: " + e.getLocalizedMessage(), e);
                }
                catch (IOException e) {
                    LOG.error("Error during file clone: [" + file.getAbsolutePath() + "] : "
                            + e.getLocalizedMessage(), e);
                }
            }
        }
        LOG.debug("Cloned " + n + " files from " + sourceSessionFolder.getAbsolutePath() + " to "
                + targetSessionFolder.getAbsolutePath());
    }

    public File getLocalTemp() {
        return fLocalTmp;
    }

    public File getJemhHomeDir() {
        return fJemhHome;
    }

    /**
     * Resets the shared static state. Because the cached result becomes false at time 0, the next
     * isJEMHHomeDirectoryUsable call always probes.
     */
    public void clearJemhHomeDirectoryCheckTime() {
        fLastChecked = 0;
        fJemhHomeUsable = false;
    }
}

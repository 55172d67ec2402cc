/*
 * Exposes the test-case REST endpoints under /testcase: listing, fetching, creating, updating,
 * copying, deleting, exporting, importing and running stored test-case emails. Every endpoint
 * first calls isAuthorized from AbstractJEMHResource and answers 401 with no body when it fails,
 * and the delete and update endpoints also check the atl_token query parameter. Lookups by id go
 * through TestCaseService, which signals an unknown id with TestCaseNotFoundException, mapped here
 * to 404. Export builds a zip in the test mail home folder and reads it back into memory before
 * streaming it. Import sniffs the upload for a zip header and routes it to a single-entry or
 * multi-entry importer that stores through the active-object service.
 */
package com.rentavan.jira.emh.rest.ui.testcase;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.model.AuditEventEntityBean;
import com.rentavan.jira.emh.rest.ui.model.TestCaseBean;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessage;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessageType;
import com.rentavan.jira.emh.rest.ui.model.form.FormResult;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ParallelTestCaseExecutionService;
import com.rentavan.jira.emh.service.ParallelTestCaseSubmissionResult;
import com.rentavan.jira.emh.service.TestCaseService;
import com.rentavan.jira.emh.testcase.TestCase;
import com.rentavan.jira.emh.testcase.TestCaseFactory;
import com.rentavan.jira.emh.testcase.TestCaseNotFoundException;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;
import com.sun.jersey.multipart.FormDataParam;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Path("/testcase")
public class TestCaseResource extends AbstractJEMHResource {
    private static final Logger LOG = Logger.getLogger(TestCaseResource.class);
    // Used directly, not through TestCaseService, to store imported test-case emails and to look
    // up a profile's name after a run.
    private final IJEMHActiveObjectService fActiveObjectService;
    // Supplies the test mail home folder that export zips are written into and cleared from.
    private final JEMHDataService fJemhDataService;
    private final TestCaseService fTestCaseService;
    private final TestCaseFactory fTestCaseFactory;
    // Schedules repeated concurrent runs of one test case and reports their progress for the
    // runParallel endpoints.
    private final ParallelTestCaseExecutionService fParallelTestCaseService;

    public TestCaseResource(IJEMHActiveObjectService aos,
                            JEMHDataService data,
                            @ComponentImport PluginAccessor pa,
                            @ComponentImport PluginLicenseManager plm,
                            TestCaseService testCaseService,
                            TestCaseFactory testCaseFactory,
                            JemhStaticAccessor jemhStaticAccessor,
                            ParallelTestCaseExecutionService parallelTestCaseExecutionService,
                            JiraStaticAccessor jsa) {
        // The Jira singletons from ComponentAccessor and the license manager go to the base
        // resource, which uses them for the isAuthorized and isTokenValid checks made by every
        // endpoint.
        super(aos, data, jsa.getJiraDataAccessor(), ComponentAccessor.getJiraAuthenticationContext(),
                ComponentAccessor.getGlobalPermissionManager(), ComponentAccessor.getPermissionManager(),
                plm,
                jemhStaticAccessor.getVelocityManager());
        fJemhDataService = data;
        fActiveObjectService = aos;
        fTestCaseService = testCaseService;
        fTestCaseFactory = testCaseFactory;
        fParallelTestCaseService = parallelTestCaseExecutionService;
    }

    @GET
    @Path("/items")
    @Produces({MediaType.APPLICATION_JSON})
    @RequiresXsrfCheck
    public Response getTestCaseItems() {
        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }
        // Content is left out of the listing so it stays light, and each test case is mapped to a
        // TestCaseBean for JSON.
        List<TestCase> allTestCases = fTestCaseService.getAllTestCasesExcludingContent();
        List<TestCaseBean> entityResponse = allTestCases.stream().map(TestCaseBean::forTestCase).collect(Collectors.toList());
        return Response.ok(entityResponse).build();
    }

    @RequiresXsrfCheck
    @DELETE
    @Path("/delete/{testCaseId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteTestCase(@PathParam("testCaseId") int testCaseId,
                                   @QueryParam("atl_token") String atlToken) {
        // Requires both an authorized user and a valid atl_token, and either one failing gives 401
        // with no body.
        if (!isAuthorized() || !isTokenValid(atlToken)) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }
        try {
            // Lookup and delete share one try, so an unknown id is reported as 404 and any other
            // failure is logged and turned into a 500, with no body in either case.
            TestCase matchingTestCase = fTestCaseService.getTestCaseBydId(testCaseId);
            fTestCaseService.deleteTestCase(matchingTestCase);
        } catch (TestCaseNotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        } catch (Exception e) {
            LOG.error("Failure deleting Test Case " + testCaseId, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        FormResult result = new FormResult().success("Test case deleted");
        return Response.ok(result).build();
    }

    @RequiresXsrfCheck
    @DELETE
    @Path("/delete/all")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteAllTestCases(@QueryParam("atl_token") String atlToken) {
        if (!isAuthorized() || !isTokenValid(atlToken)) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }
        // The same FormResult carries either the error text or the success message, so the client
        // reads the outcome from one shape on both 500 and 200.
        FormResult formResult = new FormResult();
        try {
            fTestCaseService.deleteAllTestCases();
        } catch (IOException e) {
            formResult.addMessage(new FormMessage(FormMessageType.ERROR, String.format("Exception deleting all Test Cases: %s", e.getMessage())));
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(formResult).build();
        }
        formResult.addMessage(new FormMessage(FormMessageType.SUCCESS, "All Test Cases deleted"));
        return Response.ok(formResult).build();
    }

    @RequiresXsrfCheck
    @POST
    @Path("/copy/{testCaseId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response copyTestCase(@PathParam("testCaseId") int testCaseId) {
        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            // The copy is made from the stored test case and returned as a bean so the client
            // learns the new test case, and an unknown source id gives 404.
            final TestCase testCaseToCopy = fTestCaseService.getTestCaseBydId(testCaseId);
            final TestCase copy = fTestCaseService.copy(testCaseToCopy);

            return Response.ok(TestCaseBean.forTestCase(copy)).build();
        }
        catch (TestCaseNotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @RequiresXsrfCheck
    @GET
    @Path("/exportall")
    @Produces({"application/octet-stream"})
    public Response exportAllTestCases() {
        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }
        TestCase[] allTestCases = fTestCaseService.getAllTestCases().toArray(new TestCase[0]);
        Map<String, String> allTestcasesMap = new HashMap<>();
        for (TestCase testCase : allTestCases) {
            // Each test case becomes one zip entry named from its id, so id 7 gives
            // jemh-testcase-7.txt, the same name the single export uses.
            allTestcasesMap.put("jemh-testcase-" + testCase.getId() + ".txt", testCase.getContent());
        }
        // With no test cases there is nothing to zip and 404 is returned, and a failure while
        // building the zip also ends in 404.
        if (allTestcasesMap.size() > 0) {
            try {
                File testcaseZip = zipTestCases(allTestcasesMap);
                // The whole zip is read into memory before the response is built, so the streaming
                // lambda writes bytes and never touches the file, which the next export will
                // delete.
                byte[] zipFileBytes = Files.readAllBytes(testcaseZip.toPath());
                StreamingOutput fileStream = os -> {
                    os.write(zipFileBytes);
                    os.flush();
                };
                return Response.ok(fileStream).header("content-disposition", "attachment; filename = "
                        + testcaseZip.getName()).build();
            } catch (IOException e) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    // Builds the export zip in the test mail home folder and returns it. The name carries the
    // current day in yyyy_MM_dd form, so two exports on the same day share a name. Any failure
    // removes the partial zip and is rethrown as a plain IOException that does not keep the cause.
    private File zipTestCases(Map<String, String> allTestcasesMap) throws IOException {
        File testcaseZip = null;
        try {
            // Clears every regular file from the test mail home folder first, so earlier export
            // zips do not pile up, while subfolders are left in place.
            removeAllProfileZips();
            Timestamp t = new Timestamp(System.currentTimeMillis());
            Date date = new Date(t.getTime());
            DateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            // Formats as yyyy-MM-dd, and the replace calls below turn the dashes into underscores;
            // this pattern produces no spaces, so the space replace has nothing to match.
            String dateString = f.format(date);
            testcaseZip = new File(fJemhDataService.getTestMailHome(), "JEMH_All_Testcases_" + dateString.replace(' ', '_').replace('-', '_') + ".zip");
            // createNewFile returns false when a file of that name already exists, which is then
            // deleted, and the FileOutputStream in the populate step creates the file afresh in
            // either case.
            if (!testcaseZip.createNewFile()) {
                Files.delete(testcaseZip.toPath());
            }
            populateTestcaseExportZip(allTestcasesMap, testcaseZip);
            return testcaseZip;
        } catch (Exception ex) {
            LOG.error("Failure zipping Test Cases for export, removing failed zips..");
            // testcaseZip is still null if the failure came before the file name was built, which
            // removeFailedZip tolerates.
            removeFailedZip(testcaseZip);
            throw new IOException("Test Case Export Failure");
        }
    }

    // Writes each map entry as one zip entry whose bytes are the content encoded with the platform
    // default charset, so entries come out in HashMap iteration order rather than by id.
    private void populateTestcaseExportZip(Map<String, String> allTestcasesMap, File testcaseZip) throws IOException {
        try (
            FileOutputStream fos = new FileOutputStream(testcaseZip);
            ZipOutputStream outZipStr = new ZipOutputStream(fos)) {
                // putNextEntry closes the previous entry itself, which is why only the last entry
                // is closed explicitly after the loop.
                for (Map.Entry<String, String> testcaseEntry : allTestcasesMap.entrySet()) {
                    byte[] testcaseData = testcaseEntry.getValue().getBytes();
                    final ZipEntry testcaseZipEntry = new ZipEntry(testcaseEntry.getKey());
                    outZipStr.putNextEntry(testcaseZipEntry);
                    outZipStr.write(testcaseData, 0, testcaseData.length);
                }
                outZipStr.closeEntry();
        } catch (Exception ex) {
            LOG.error("Test Case export zip population failed, removing failed zip.");
            // A failure here deletes the file and rethrows, and zipTestCases then catches that,
            // runs the delete again and rethrows once more.
            removeFailedZip(testcaseZip);
            throw new IOException("Test Case Export failure");
        }
    }

    // Deletes every regular file directly inside the test mail home folder, whatever its name.
    // listFiles returns null when the path is not a readable directory, and in that case nothing
    // is removed.
    private void removeAllProfileZips() throws IOException {
        File folder = new File(fJemhDataService.getTestMailHome().getPath());
        File[] existingTestCaseZips = folder.listFiles();
        if (existingTestCaseZips != null) {
            for (File existingFile : existingTestCaseZips) {
                if (existingFile.isFile()) {
                    Files.deleteIfExists(existingFile.toPath());
                }
            }
        }
    }

    // Null-tolerant delete shared by both export error paths.
    private void removeFailedZip(File testcaseZip) throws IOException {
        if (testcaseZip != null) {
            Files.deleteIfExists(testcaseZip.toPath());
        }
    }

    @RequiresXsrfCheck
    @GET
    @Path("/export/{testCaseId}")
    @Produces({"application/octet-stream"})
    public Response exportTestCase(@PathParam("testCaseId") int testCaseId) {
        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            TestCase matchingTestCase = fTestCaseService.getTestCaseBydId(testCaseId);
            final byte[] testCaseContent = matchingTestCase.getContent().getBytes();

            final StreamingOutput fileStream =  os -> {
                os.write(testCaseContent);
                os.flush();
            };

            final String fileName = "jemh-testcase-" + testCaseId + ".txt";
            return Response.ok(fileStream).header("content-disposition", "attachment; filename = " + fileName).build();
        }
        catch (TestCaseNotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @RequiresXsrfCheck
    @POST
    @Path("/create")
    public Response createTestCase(TestCaseBean testCase) {
        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        // The builder collects profile, comment and content from the bean. createTestCase takes
        // the validation result rather than the raw parameters, so validateCreate must run first,
        // here with false as its second argument.
        final TestCaseService.TestCaseCreationParameters creationParameters
                = new TestCaseService.TestCaseCreationParameters.Builder()
                .profileId(testCase.getProfileId())
                .comment(testCase.getComment())
                .content(testCase.getContent())
                .profileId(testCase.getProfileId())
                .build();

        final TestCaseService.TestCaseCreationValidationResult validationResult = fTestCaseService.validateCreate(creationParameters, false);

        // Creation can still fail after validation passes. Both failure stages return 400 with
        // their collected error messages, and success returns 201 with the new test case as a
        // bean.
        if (validationResult.isValid()) {
            final TestCaseService.TestCaseCreationResult creationResult = fTestCaseService.createTestCase(validationResult);

            if (creationResult.isValid()) {
                final TestCase createdTestCase = creationResult.getTestCase();
                return Response.status(Response.Status.CREATED).entity(TestCaseBean.forTestCase(createdTestCase)).build();
            }
            else {
                final FormResult result = new FormResult();
                result.addMessages(creationResult.getErrors());
                return Response.status(Response.Status.BAD_REQUEST).entity(result).build();
            }

        }

        final FormResult result = new FormResult();
        result.addMessages(validationResult.getErrors());
        return Response.status(Response.Status.BAD_REQUEST).entity(result).build();
    }

    @RequiresXsrfCheck
    @GET
    @Path("/content/{testCaseId}")
    public Response getTestCase(@PathParam("testCaseId") int testCaseId) {
        // Unlike the items listing, this returns the bean with its content, fetched by id, and 404
        // when the id is unknown.
        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            TestCase matchingTestCase = fTestCaseService.getTestCaseBydId(testCaseId);
            return Response.ok(TestCaseBean.forTestCase(matchingTestCase)).build();
        }
        catch (TestCaseNotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @PUT
    @Path("/update")
    @RequiresXsrfCheck
    public Response updateTestCase(TestCaseBean testCase,
                                   @QueryParam("atl_token") String atlToken) {
        if (!isAuthorized() || !isTokenValid(atlToken)) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        // The incoming bean is turned into a TestCase by the factory, validated, and then updated
        // from the validation result. As in create, each of the two failure stages gives 400 with
        // its errors, and success returns the updated TestCase itself rather than a TestCaseBean.
        final TestCaseService.TestCaseUpdateValidationResult validationResult = fTestCaseService.validateUpdate(fTestCaseFactory.fromBean(testCase));

        if (validationResult.isValid()) {
            final TestCaseService.TestCaseUpdateResult updateResult = fTestCaseService.updateTestCase(validationResult);

            if (updateResult.isValid()) {
                return Response.ok(updateResult.getTestCase()).build();
            }
            else {
                final FormResult result = new FormResult();
                result.addMessages(updateResult.getErrors());
                return Response.status(Response.Status.BAD_REQUEST).entity(result).build();
            }
        }

        final FormResult result = new FormResult();
        result.addMessages(validationResult.getErrors());
        return Response.status(Response.Status.BAD_REQUEST).entity(result).build();
    }

    @RequiresXsrfCheck
    @POST
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/import")
    public Response importTestCase(final @FormDataParam("file") InputStream importFile,
                                   @QueryParam("fileName") final String fileName,
                                   @QueryParam("profileId") final int profileId) {
        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }
        Response response;
        try {
            // Wrapping in BufferedInputStream gives mark and reset support, so the zip probe below
            // can rewind the upload to its first byte before the chosen importer reads it.
            final InputStream importFileStream = new BufferedInputStream(importFile);
            importFileStream.mark(1000);
            final ZipInputStream zipInputStream = new ZipInputStream(importFileStream);
            // getNextEntry returns null when the stream does not begin with a zip entry header,
            // which is how a plain email file is told apart from an archive. This ZipInputStream
            // only sniffs the header and is not used after this.
            final boolean isZip = zipInputStream.getNextEntry() != null;
            // reset may throw IOException if the probe read past the 1000-byte mark limit, and
            // that lands in the catch below as a 400.
            importFileStream.reset();
            if (isZip) {
                response = multipleTestCaseImport(importFileStream, fileName, profileId);
            } else {
                response = singleTestCaseImport(importFileStream, fileName, profileId);
            }
        } catch (IOException e) {
            final FormResult formResult = new FormResult();
            formResult.addMessage(new FormMessage(FormMessageType.ERROR, "IOException Importing Test Case"));
            response = Response.status(Response.Status.BAD_REQUEST).entity(formResult).build();
        }
        if (response != null) {
            return response;
        } else {
            final FormResult result = new FormResult();
            result.addMessage(new FormMessage(FormMessageType.ERROR, "No Response found from Test Case Import"));
            return Response.status(Response.Status.BAD_REQUEST).entity(result).build();
        }
    }

    @RequiresXsrfCheck
    @POST
    @Path("/run/{testCaseId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response runTestCase(@PathParam("testCaseId") int testCaseId) {
        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }
        // A null audit event from the service is reported as a bare 400 with no messages.
        final JEMHAuditEventEntity runResult = fTestCaseService.runTestCase(testCaseId);

        if (runResult == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        final AuditEventEntityBean resultBean = new AuditEventEntityBean(runResult);

        // A profile id of zero or below means the event has no profile, so the name lookup is
        // skipped, and a positive id with no stored profile also leaves the name unset.
        if (runResult.getProfileId() > 0) {
            final JEMHProfileEntity matchingProfile = fActiveObjectService.getProfileById(runResult.getProfileId());
            if (matchingProfile != null) {
                resultBean.setProfileName(matchingProfile.getName());
            }
        }

        // The path id is copied onto the bean so the client can tie the result to the test case it
        // ran.
        resultBean.setTestCaseId(testCaseId);
        return Response.ok(resultBean).build();
    }

    @POST
    @RequiresXsrfCheck
    @Path("/runParallel/{testCaseId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response runTestCaseParallel(@PathParam("testCaseId") int testCaseId,
                                        @QueryParam("executionCount") int executionCount,
                                        @QueryParam("threadCount") int threadCount) {
        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }
        try {
            TestCase matchingTestCase = fTestCaseService.getTestCaseBydId(testCaseId);
            // executionCount and threadCount are passed through as given, the service decides
            // whether they are acceptable, and its errors come back as 400. Success answers 202
            // Accepted with no body, and progress is read later from runParallel/status.
            ParallelTestCaseSubmissionResult submissionResult = fParallelTestCaseService.runTestCaseInParallel(matchingTestCase, executionCount, threadCount);
            if (submissionResult.isSuccess()) {
                return Response.status(Response.Status.ACCEPTED).build();
            } else {
                FormResult formResult = new FormResult();
                formResult.addMessages(submissionResult.getErrors());
                return Response.status(Response.Status.BAD_REQUEST).entity(formResult).build();
            }
        } catch (final TestCaseNotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @GET
    @Path("/runParallel/status")
    @Produces({MediaType.APPLICATION_JSON})
    @RequiresXsrfCheck
    public Response getParallelExecutionStatus() {
        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }
        // Returns whatever status object the parallel service reports, serialized as JSON.
        return Response.ok(fParallelTestCaseService.getStatus()).build();
    }

    private Response singleTestCaseImport(final InputStream importFile,
                                          final String fileName,
                                          final int profileId) throws IOException {
        // The whole upload becomes one test-case email, commented with the file name from the
        // query. The profile id is set on the returned entity and saved as a separate write, and a
        // null from addTestCaseEmail gives 400.
        final byte[] fileData = IOUtils.toByteArray(importFile);
        final String comment = "Imported from file: " + fileName;
        final JEMHTestCaseEmailEntity importedEntity = fActiveObjectService.addTestCaseEmail(fileData, comment);
        Response response;
        if (importedEntity != null) {
            importedEntity.setProfileId(profileId);
            importedEntity.save();
            final TestCaseBean importedTestCase = new TestCaseBean(importedEntity);
            response = Response.ok(importedTestCase).build();
        } else {
            final FormResult result = new FormResult();
            result.addMessage(new FormMessage(FormMessageType.ERROR, "Unknown Error Importing Test Case"));
            response = Response.status(Response.Status.BAD_REQUEST).entity(result).build();
        }
        return response;
    }

    /**
     * Creates a list of TestCases from the Zip File given, saves them all to the database,
     * but returns only the latest created Test Case.
     *
     * @param importFile input
     * @param fileName input
     * @param profileId profile assigned to each imported Test Case
     * @return latest generated Test Case from Zip File
     * @throws IOException thrown
     */
    private Response multipleTestCaseImport(final InputStream importFile,
                                            final String fileName,
                                            final int profileId) throws IOException {
        Response response = null;
        JEMHTestCaseEmailEntity latestCreatedEntity = null;
        // One ByteArrayOutputStream is reused for every entry and reset after each copy, so the
        // bytes of one entry never carry into the next.
        try (ZipInputStream zis = new ZipInputStream(importFile);
            ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            while (zis.getNextEntry() != null) {
                final String comment = "Imported from Zip Folder: " + fileName;
                int count;
                byte[] buffer = new byte[1024];
                // zis.read returns -1 at the end of the current entry, not of the archive, so this
                // inner loop copies exactly one entry's bytes.
                while ((count = zis.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                final byte[] total = out.toByteArray();
                out.reset();
                // Empty entries, such as folder entries, are skipped without creating a test case.
                if (total.length > 0) {
                    // The bytes are decoded with the platform default charset, every NUL character
                    // is removed, and the text is re-encoded, so an entry made only of NULs ends
                    // up empty and is skipped by the next check.
                    final byte[] data = new String(total).replace("\0","").getBytes();
                    if (data.length > 0) {
                        final JEMHTestCaseEmailEntity importedEntity = fActiveObjectService.addTestCaseEmail(data, comment);
                        if (importedEntity != null) {
                            importedEntity.setProfileId(profileId);
                            importedEntity.save();
                            // Only the last stored entry is kept for the response, and the earlier
                            // ones stay saved without being returned.
                            latestCreatedEntity = importedEntity;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including one while storing, stops the import partway and is rethrown
            // as IOException, which importTestCase turns into a generic 400. Entries stored before
            // the failure remain.
            LOG.error("multipleTestCaseImport Error, could not generate Test Cases from the given Zip File.", e);
            throw new IOException(e);
        }
        // When no entry produced a test case, for example an archive of only empty files, 400 is
        // returned even though the zip itself was read.
        if (latestCreatedEntity != null) {
            final TestCaseBean importedTestCase = new TestCaseBean(latestCreatedEntity);
            response = Response.ok(importedTestCase).build();
        } else {
            final FormResult result = new FormResult();
            result.addMessage(new FormMessage(FormMessageType.ERROR, "Unknown Error Importing Test Cases"));
            response = Response.status(Response.Status.BAD_REQUEST).entity(result).build();
        }
        if (response != null) {
            return response;
        } else {
            final FormResult result = new FormResult();
            result.addMessage(new FormMessage(FormMessageType.ERROR, "No Response found from Test Case Import"));
            return Response.status(Response.Status.BAD_REQUEST).entity(result).build();
        }
    }
}

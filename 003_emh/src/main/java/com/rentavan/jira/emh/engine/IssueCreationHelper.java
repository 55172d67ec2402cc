/*
 * Builds a new, unsaved issue from the field values extracted from an email. The constructor takes
 * a fresh issue from the field processor's issue factory and hands that same issue and field map
 * to an EMHIssueUtils helper. getIssue then fills the issue one step at a time, resolving the
 * project first because later steps read it. Failed lookups add DirectiveHint entries to the field
 * processor, and some of those hints are flagged as causing rejection. getIssue returns null when
 * no project or issue type could be set, or when any step throws.
 */
package com.rentavan.jira.emh.engine;

import com.atlassian.core.util.DateUtils;
import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.ManagerFactory;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.web.bean.FieldVisibilityBean;
import com.rentavan.jira.emh.service.EMHConfiguration;
import com.rentavan.jira.emh.service.IEmailEventTypeSink;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;

/**
 * processes and create an issue from the input email message.
 */
public class IssueCreationHelper
{
    private final static Logger LOG = Logger.getLogger(IssueCreationHelper.class);
    /**
     * Field values taken from the email, keyed by field name such as "project", "summary" or
     * "dueDate". Both this class and fIssueUtil read it, and a missing key means the field was not
     * given.
     */
    private final Map<String, Object> fExtractedFieldMap;
    private final String fDefaultIssueType;
    private final String fDefaultProject;
    /**
     * Supplies the issue factory and collects the DirectiveHint that each failed lookup here
     * reports.
     */
    private final AbstractFieldProcessor fHelper;
    private final EMHConfiguration fConfiguration;
    private final EMHIssueUtils fIssueUtil;
    /**
     * The issue under construction. fIssueUtil writes to this same object, and getIssue sets it to
     * null once any step throws.
     */
    private MutableIssue fIssueObject;

    public IssueCreationHelper(final EMHConfiguration config, final AbstractFieldProcessor afp,
            final Map<String, Object> extractedFieldMap,
            final IEmailEventTypeSink events)
    {
        this.fConfiguration = config;
        this.fHelper = afp;
        this.fExtractedFieldMap = extractedFieldMap;
        this.fDefaultIssueType = config.getDefaultIssueType();
        this.fDefaultProject = config.getDefaultProject();

        fIssueObject = fHelper.getIssueFactory().getIssue();
        // fIssueUtil is built around the same issue and map, so its setup calls and the configure
        // methods here all fill one issue.
        fIssueUtil = new EMHIssueUtils(fConfiguration, afp, fIssueObject, null, extractedFieldMap, events);
    }

    public MutableIssue getIssue()
    {
        try
        {
            final ProjectManager projectManager = ManagerFactory.getProjectManager();

            LOG.info("setting up project");
            // The project is set first because setupReporter takes it and the field visibility
            // checks below read the project back from the issue.
            final Project p = configureProject(projectManager, fIssueObject);
            // Every path on which configureProject returns null has already added a failure hint,
            // so the reason is recorded before processing stops.
            if (p == null)
            {
                // if the project is null, then we can't process any further,
                return null;
            }
            LOG.info("setting up issueType");
            List<ChangeItemBean> l = fIssueUtil.setupIssueType();
            // An empty list from setupIssueType stops processing with a null result.
            if (l.size() == 0){
                return null;
            }
            LOG.info("setting up summary");
            // The summary is required. If the map has no "summary" entry, the trim throws and the
            // catch below turns that into a null result.
            fIssueObject.setSummary(((String) fExtractedFieldMap.get("summary")).trim());

            LOG.info("setting up reporter");
            fIssueUtil.setupReporter(p);

            LOG.info("setting up comments");
            fIssueUtil.setupComponents();

            LOG.info("setting up assignee");
            fIssueUtil.setupAssignee();

            LOG.info("setting up security level");
            fIssueUtil.setupSecurityLevel();

            // Optional fields are only set when their key is present in the map, so an absent key
            // leaves that field unset.
            if (fExtractedFieldMap.containsKey("dueDate"))
            {
                LOG.info("setting up due date");
                fIssueUtil.setupDueDate();
            }

            if (fExtractedFieldMap.containsKey("workEstimate"))
            {
                LOG.info("setting up work estimate");
                configureWorkEstimate(fIssueObject);
            }

            if (fExtractedFieldMap.containsKey("fixVersions") || fExtractedFieldMap.containsKey("affectsVersions"))
            {
                LOG.info("setting up affects and fix versions");
                fIssueUtil.setupAffectsAndFixVersions();
            }

            final String environment = (String) fExtractedFieldMap.get("environment");
            if (environment != null)
            {
                LOG.info("setting up environment");
                fIssueObject.setEnvironment(environment);
            }

            fIssueUtil.setupCustomFields();

            // Priority and description are skipped only when the field is hidden in every field
            // configuration scheme of the chosen project. A field hidden in just some schemes is
            // still set.
            final FieldVisibilityBean visibility = new FieldVisibilityBean();

            if (!visibility.isFieldHiddenInAllSchemes(fIssueObject.getProjectObject().getId(),
                        "priority"))
            {
                LOG.info("setting up priority");
                fIssueUtil.setupPriority();
            }
            if (!visibility.isFieldHiddenInAllSchemes(fIssueObject.getProjectObject().getId(),
                        "description"))
            {
                final String description = (String) fExtractedFieldMap.get("description");
                fIssueObject.setDescription(fIssueUtil.recordFromAddressForAnon(description));
            }
        }
        catch (final Exception e)
        {
            final String msg = "Unhandled Exception (this is a bug, please report at http://developer.atlassian.com/jira/browse/JEMH , including configFile and if possible, the input text used) : "
                    + e.getLocalizedMessage();
            // An exception from any step ends here: it is logged and the partly built issue is
            // dropped by nulling fIssueObject, so the caller gets null.
            LOG.error(msg);
            e.printStackTrace();
            fIssueObject = null;
        }
        return fIssueObject;
    }

    /**
     * Parses the workEstimate text with DateUtils.getDuration, so a value such as "2h" becomes the
     * long that setOriginalEstimate takes. An unparseable value only adds a hint that is not
     * marked as causing rejection, and the issue goes on without an estimate.
     */
    protected void configureWorkEstimate(final MutableIssue issueObject)
    {
        final String unprocessedDate = (String) fExtractedFieldMap.get("workEstimate");
        try
        {
            if (unprocessedDate != null)
            {
                issueObject.setOriginalEstimate(DateUtils.getDuration(unprocessedDate));
            }
        }
        catch (final InvalidDurationException e)
        {
            // an unparseable duration is reported as a failure hint
            final IssueProcessingException ex = new IssueProcessingException("configureWorkEstimate", e);
            ex.fillInStackTrace();
            final DirectiveHint hint = new DirectiveHint("The work estimate set by the field [workEstimate] couldn't be processed",
                    unprocessedDate, null, ex);
            fHelper.addFailureHint(hint);
        }
    }

    /**
     * Resolves the issueType field by an exact ID lookup first, then by a case-insensitive match
     * on name or ID, then by the configured default, and last by the issue type with ID "1". When
     * no issueType value was extracted, the issue type is left untouched.
     */
    protected void configureIssueType(final ConstantsManager constantsManager, final MutableIssue issueObject)
    {
        /*
             * configure the issue Type
             */
        String issuetypeVal = null;
        final String parentIssueKey = null;

        if (parentIssueKey == null)
        {
            // if not subtask type.
            issuetypeVal = (String) fExtractedFieldMap.get("issueType");
        }
        else
        {
            issuetypeVal = "subTask";
        }
        IssueType issueType = null;
        IssueType defaultIssueType = null;
        if (issuetypeVal != null)
        {
            // first try direct lookup
            issueType = constantsManager.getIssueTypeObject(issuetypeVal);

            if (issueType == null)
            {
                // no directly specified issue type could be found,
                // we do a slow lookup and match on either name or id
                final List<GenericValue> allIssueTypes = constantsManager.getAllIssueTypes();
                // The scan also remembers the configured default while it runs. The default only
                // matters when nothing matches, and in that case the loop has visited every type,
                // so the default is found wherever it sits in the list. A type that matches both
                // the value and the default is taken as the match.
                for (final Iterator iterator = allIssueTypes.iterator(); iterator.hasNext();)
                {
                    final GenericValue aType = (GenericValue) iterator.next();
                    final String typeName = aType.getString("name");
                    final String typeID = aType.getString("id");
                    if (typeName.equalsIgnoreCase(issuetypeVal) || typeID.equalsIgnoreCase(issuetypeVal))
                    {
                        issueType = constantsManager.getIssueTypeObject(aType.getString("id"));
                        break;
                    }
                    else if ( typeName.equalsIgnoreCase(fDefaultIssueType) || typeID.equalsIgnoreCase(fDefaultIssueType))
                    {
                        defaultIssueType = constantsManager.getIssueTypeObject(aType.getString("id"));
                    }
                }
            }

            if (issueType != null)
            {
                // set the issueType on the issue object.
                issueObject.setIssueType(issueType.getGenericValue());
                issueObject.setIssueTypeId(issueType.getId());
            }
            else
            {
                // we couldn't find the issueType,
                // and thus we want to *not* drop the issue on the floor,
                // so we lookup the configured default issue type then.
                LOG.warn("Unknown Issue Type [" + issuetypeVal + "], default to the configured default: " + fDefaultIssueType);
                IssueProcessingException ex = new IssueProcessingException("configureIssueType");
                ex.fillInStackTrace();

                DirectiveHint hint = new DirectiveHint("The issue type specified by the field [issueType] could not be found",
                        issuetypeVal, null, ex);
                hint.setCausedRejection(true); // in this case, even though we are falling back on a default, we want it to be 'rejected' because the user's input is not used.
                fHelper.addFailureHint(hint);

                // now try the default
                if (defaultIssueType != null)
                {
                    // set the defaultIssue type on this issue object
                    issueObject.setIssueType(defaultIssueType.getGenericValue());
                    issueObject.setIssueTypeId(defaultIssueType.getId());
                }
                else
                {
                    // we can't find the configured default issue type.
                    LOG.warn("Even the Default is unknown, just choosing '1' as a last ditch.");
                    ex = new IssueProcessingException("configureIssueType");
                    ex.fillInStackTrace();

                    hint = new DirectiveHint("The configured default issue type could not be found",
                            fDefaultIssueType, null, ex);
                    fHelper.addFailureHint(hint);

                    // use the issue type with id '1'
                    issueObject.setIssueTypeId("1");
                    issueObject.setIssueType(constantsManager.getIssueTypeObject("1").getGenericValue());
                }
            }
        }
    }

    /**
     * @param projectManager
     * @param issueObject
     * @return the project named by the [project] field, or the configured default if it was not given, or null if none could be found.
     */
    protected Project configureProject(final ProjectManager projectManager, final MutableIssue issueObject)
    {
        /*
         * configure the projectIssueValue via the ID, then Key or Name.
         *
         * If no project was given, the configured default project is set on the issue instead.
         */
        final String projVal = (String) fExtractedFieldMap.get("project");
        Project theProject = null;
        Project theDefaultProject = null;
        if (projVal != null)
        {
            // project ID set
            Long projValLong = null;
            // A value that parses as a long, such as "10000", is looked up only as a project ID.
            // Any other value, such as "ABC", is compared case-insensitively against each
            // project's key, name and ID, and the match is then resolved by key.
            try
            {
                projValLong = new Long(projVal);
            }
            catch (final NumberFormatException nfe)
            {
                // swallow the exception, we're just determining if it is parseable or not.
            }
            if (projValLong == null)
            {
                LOG.info("Looking up project by all possibles :" + projVal);
                final Collection<GenericValue> allProjects = projectManager.getProjects();
                for (final Iterator iterator = allProjects.iterator(); iterator.hasNext();)
                {
                    final GenericValue aProjectValue = (GenericValue) iterator.next();
                    final String aProjectId = aProjectValue.getString("id");
                    final String aProjectKey = aProjectValue.getString("key");
                    final String aProjectName = aProjectValue.getString("name");
                    if (aProjectKey.equalsIgnoreCase(projVal) || aProjectName.equalsIgnoreCase(projVal)
                            || aProjectId.equalsIgnoreCase(projVal))
                    {
                        theProject = projectManager.getProjectObjByKey(aProjectKey);
                        break;
                    }
                }
            }
            else
            {
                // assume we have a project ID to play with.
                LOG.info("Looking up project by ID :" + projValLong);
                theProject = projectManager.getProjectObj(projValLong);
            }
        }

        // There are three outcomes. A resolved project is set on the issue. A project that was
        // given but is unknown gets a rejecting hint with no fallback, so null is returned. A
        // missing project adds a non-rejecting hint and falls back to the default.
        if (theProject != null)
        {
            // we found a win, use that well explicitly set project.
            issueObject.setProject(theProject.getGenericValue());
            issueObject.setProjectId(theProject.getId());
            LOG.info("Using project: " + theProject.getKey() + " - " + theProject);
        }
        else if (theProject == null && projVal != null)
        {
            final IssueProcessingException ex = new IssueProcessingException("configureProject");
            ex.fillInStackTrace();

            final DirectiveHint hint = new DirectiveHint("The project specified by the field [project] could not be found",
                    (projVal != null ? projVal : "(null)"), null, ex);
            hint.setCausedRejection(true);
            fHelper.addFailureHint(hint);
        }
        else
        {
            /// the 'project' directive was missing, or null
            Exception ex = null;
            DirectiveHint hint = null;
            if (projVal == null)
            {
                ex = new IssueProcessingException("configureProject");
                ex.fillInStackTrace();
                hint = new DirectiveHint("The nominated project not be found",
                                         projVal, null, ex);
                fHelper.addFailureHint(hint);
            }

            LOG.info("Project could not be found.  Falling back to default project: " + fDefaultProject);

            // try the configured default project key
            theDefaultProject = projectManager.getProjectObjByKey(fDefaultProject);
            if (theDefaultProject == null)
            {
                // nope, as that didn't work, try the default project by name
                theDefaultProject = projectManager.getProjectObjByName(fDefaultProject);
            }

            if (theDefaultProject != null)
            {
                issueObject.setProject(theDefaultProject.getGenericValue());
                issueObject.setProjectId(theDefaultProject.getId());
                // The default is returned so the caller treats it as the project in use.
                theProject = theDefaultProject;
            }
            else
            {
                // no usable project at all, so the message is rejected
                ex = new IssueProcessingException("configureProject");
                ex.fillInStackTrace();

                hint = new DirectiveHint("The configured default project could not be found",
                        fDefaultProject, null, ex);
                hint.setCausedRejection(true);
                fHelper.addFailureHint(hint);
            }

        }
        return theProject;
    }

}

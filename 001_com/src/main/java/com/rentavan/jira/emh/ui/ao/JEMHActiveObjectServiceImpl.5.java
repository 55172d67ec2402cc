package com.rentavan.jira.emh.ui.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.rest.ui.auditing.searchdto.IncomingMailSearchDto;
import com.rentavan.jira.emh.rest.ui.auditing.searchdto.NotificationHistorySearchDto;
import com.rentavan.jira.emh.rest.ui.model.PurgeStatus;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessorImpl.DatabaseType;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import net.java.ao.Query;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Active Objects runs each method of the service interface in a transaction.
 */
@Transactional
@Component
public class JEMHActiveObjectServiceImpl implements IJEMHActiveObjectService
{

    private static final Logger LOG = Logger.getLogger(JEMHActiveObjectServiceImpl.class);

    private ActiveObjects ao;
    private JEMHDataService fDataService;
    private JiraStaticAccessor fJiraStaticAccessor;
    private final PurgeStatus fPurgeStatus = new PurgeStatus();

    /**
     * A row counts as forwarded if its outcome id is FORWARDED or its FORWARDED column is set. The
     * parentheses keep this OR from binding to the date conditions appended after it.
     */
    private static final String FORWARDED_OUTCOME_QUERY = "(PROCESS_OUTCOME_ID = " + ProcessingOutcome.FORWARDED.id() + " OR FORWARDED = true)";
    private static final String REJECTED_OUTCOME_QUERY = "(PROCESS_OUTCOME_ID = " + ProcessingOutcome.REJECTED.id() + " OR REJECTED = true)";
    // Variants for databases that store booleans as 1/0
    private static final String BIT_FORWARDED_OUTCOME_QUERY = "(PROCESS_OUTCOME_ID = " + ProcessingOutcome.FORWARDED.id() + " OR FORWARDED = 1)";
    private static final String BIT_REJECTED_OUTCOME_QUERY = "(PROCESS_OUTCOME_ID = " + ProcessingOutcome.REJECTED.id() + " OR REJECTED = 1)";


    /**
     * Builds the incoming-mail query for one outcome. FORWARDED and REJECTED match either the
     * outcome id or their own flag column. Every other outcome matches PROCESS_OUTCOME_ID only.
     * getOutcome() must not be null, since equals is called on it. Both dates are exclusive
     * bounds: an after date of 10:00 leaves out a row created at exactly 10:00. A missing date
     * leaves that side open.
     */
    private Query buildIncomingMailOutcomeQuery(IncomingMailSearchDto incomingMailSearchDto)
    {
        Query query;
        ProcessingOutcome outcome = incomingMailSearchDto.getOutcome();
        if (outcome.equals(ProcessingOutcome.FORWARDED))
        {
            // A null database type takes the true/false form below.
            DatabaseType databaseType = this.fJiraStaticAccessor.getDatabaseType();
            // Oracle and SQL Server store booleans as 1 or 0 rather than true/false, so query on
            // either forwarded=1 or the forwarded outcome.
            if (databaseType != null && (databaseType.equals(DatabaseType.ORACLE) || databaseType.equals(DatabaseType.MICROSOFT_SQL)))
            {
                if (incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null)
                {
                    // "AND" is joined with no leading space, so the text reads ")AND CREATED > ?".
                    // This works only because the constant ends in ")". Parameters go after date
                    // first, then before date, in placeholder order.
                    query = Query.select().where(BIT_FORWARDED_OUTCOME_QUERY
                        + "AND"
                        + " CREATED > ? AND CREATED < ?", new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                        new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else if (incomingMailSearchDto.getAfterDate() != null)
                {
                    query = Query.select().where(BIT_FORWARDED_OUTCOME_QUERY + "AND" + " CREATED > ?",
                            new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
                }
                else if (incomingMailSearchDto.getBeforeDate() != null)
                {
                    query = Query.select().where(BIT_FORWARDED_OUTCOME_QUERY + "AND" + " CREATED < ?",
                            new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else
                {
                    query = Query.select().where(BIT_FORWARDED_OUTCOME_QUERY);
                }
            }
            else
            {
                if (incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null)
                {
                    query = Query.select().where(FORWARDED_OUTCOME_QUERY + "AND" + " CREATED > ? AND CREATED < ?",
                            new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                            new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else if (incomingMailSearchDto.getAfterDate() != null)
                {
                    query = Query.select().where(FORWARDED_OUTCOME_QUERY + "AND" + " CREATED > ?",
                            new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
                }
                else if (incomingMailSearchDto.getBeforeDate() != null)
                {
                    query = Query.select().where(FORWARDED_OUTCOME_QUERY + "AND" + " CREATED < ?",
                            new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else
                {
                    query = Query.select().where(FORWARDED_OUTCOME_QUERY);
                }
            }
        }
        else if (outcome.equals(ProcessingOutcome.REJECTED))
        {
            DatabaseType databaseType = this.fJiraStaticAccessor.getDatabaseType();
            // Oracle and SQL Server store booleans as 1 or 0 rather than true/false, so query on
            // either rejected=1 or the rejected outcome.
            if (databaseType != null && (databaseType.equals(DatabaseType.ORACLE) || databaseType.equals(DatabaseType.MICROSOFT_SQL)))
            {
                if (incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null)
                {
                    query = Query.select().where(BIT_REJECTED_OUTCOME_QUERY
                        + "AND"
                        + " CREATED > ? AND CREATED < ?", new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                        new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else if (incomingMailSearchDto.getAfterDate() != null)
                {
                    query = Query.select().where(BIT_REJECTED_OUTCOME_QUERY + "AND" + " CREATED > ?",
                            new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
                }
                else if (incomingMailSearchDto.getBeforeDate() != null)
                {
                    query = Query.select().where(BIT_REJECTED_OUTCOME_QUERY + "AND" + " CREATED < ?",
                            new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else
                {
                    query = Query.select().where(BIT_REJECTED_OUTCOME_QUERY);
                }

            }
            else
            {
                if (incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null)
                {
                    query = Query.select().where(REJECTED_OUTCOME_QUERY + "AND" + " CREATED > ? AND CREATED < ?",
                            new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                            new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else if (incomingMailSearchDto.getAfterDate() != null)
                {
                    query = Query.select().where(REJECTED_OUTCOME_QUERY + "AND" + " CREATED > ?",
                            new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
                }
                else if (incomingMailSearchDto.getBeforeDate() != null)
                {
                    query = Query.select().where(REJECTED_OUTCOME_QUERY + "AND" + " CREATED < ?",
                            new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else
                {
                    query = Query.select().where(REJECTED_OUTCOME_QUERY);
                }
            }

        }
        else
        {
            if (incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null)
            {
                query = Query.select().where("PROCESS_OUTCOME_ID = ? AND CREATED > ? AND CREATED < ?", outcome.id(),
                        new Timestamp(incomingMailSearchDto.getAfterDate().getTime()), new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
            }
            else if (incomingMailSearchDto.getAfterDate() != null)
            {
                query = Query.select().where("PROCESS_OUTCOME_ID = ? AND CREATED > ?", outcome.id(),
                        new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
            }
            else if (incomingMailSearchDto.getBeforeDate() != null)
            {
                query = Query.select().where("PROCESS_OUTCOME_ID = ? AND CREATED < ?", outcome.id(),
                        new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
            }
            else
            {
                query = Query.select().where("PROCESS_OUTCOME_ID = ? ", outcome.id());
            }
        }
        return query;
    }

    /**
     * Date-only query for incoming mail. With neither date it has no where clause, and a later
     * project filter then becomes the whole clause.
     */
    private Query incomingMailDefault(IncomingMailSearchDto incomingMailSearchDto)
    {
        Query query;
        if (incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null)
        {
            query = Query.select().where(" CREATED > ? AND CREATED < ?", new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                    new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
        }
        else if (incomingMailSearchDto.getAfterDate() != null)
        {
            query = Query.select().where(" CREATED > ?", new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
        }
        else if (incomingMailSearchDto.getBeforeDate() != null)
        {
            query = Query.select().where(" CREATED < ?", new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
        }
        else
        {
            query = Query.select();
        }
        return query;
    }

    /**
     * Adds a PROJECT IN (...) filter for the requested keys that resolve to an existing project.
     * Unknown keys are dropped without notice. If none resolve, or the list is null or empty, the
     * query is left unchanged and is not limited by project at all. The bound value is the key
     * returned by the project manager, not the request string.
     */
    private void incomingMailSetWhereClause(IncomingMailSearchDto incomingMailSearchDto, Query query)
    {
        List<String> projectKeysFromRequest = incomingMailSearchDto.getProjectKeys();

        List<String> validProjectKeys = new ArrayList<>();
        if (projectKeysFromRequest != null && !projectKeysFromRequest.isEmpty())
        {
            for (String aProjectKey : projectKeysFromRequest)
            {
                Project projObj = this.fJiraStaticAccessor.getProjectManager().getProjectObjByKey(aProjectKey);
                if (projObj != null)
                {
                    validProjectKeys.add(projObj.getKey());
                }
            }
        }

        if (!validProjectKeys.isEmpty())
        {
            String origWhere = query.getWhereClause();
            Object[] origWhereParams = query.getWhereParams();

            // generate list of '?' based on number of valid keys
            String placeholderCSV = generatePlaceHolders(validProjectKeys);
            String clause = "PROJECT IN (" + placeholderCSV + ")";
            Object[] projectParams = validProjectKeys.toArray();

            // The new clause is combined only when both clause and params already exist. A bare
            // Query.select() has neither, so the project clause becomes the whole where clause.
            // Params are concatenated in clause order. Example: "CREATED > ?" with [t] plus keys A
            // and B gives "CREATED > ? AND PROJECT IN (?,?)" with [t, A, B].
            if (origWhere != null && origWhereParams != null)
            {
                String whereClause = origWhere + " AND " + clause;
                Object[] whereParams = ArrayUtils.addAll(origWhereParams, projectParams);
                query.setWhereClause(whereClause);
                query.setWhereParams(whereParams);
            }
            else
            {
                query.setWhereClause(clause);
                query.setWhereParams(projectParams);
            }
        }
    }

    /**
     * One "?" per element, comma-joined: three keys give "?,?,?". An empty collection gives an
     * empty string, which would make "IN ()", so callers use it only with a non-empty list.
     */
    private String generatePlaceHolders(Collection<?> params)
    {
        List<String> placeholders = params.stream().map(key -> "?").collect(Collectors.toList());
        return String.join(",", placeholders);
    }

    /**
     * The search method picks one primary filter. If that method's value is null, the search falls
     * back to dates only. The method returns null only when a user search matches no user, so the
     * caller can show nothing rather than every row. Project keys here are bound as given, without
     * checking that the projects exist, and are matched against PROJECT_KEY rather than PROJECT.
     */
    private Query buildOutboundAuditSearchQuery(NotificationHistorySearchDto searchDto)
    {
        Query query;

        // Lookup by ID
        if (searchDto.getOutboundSearchMethod().equals(NotificationHistorySearchDto.OutboundSearchMethod.ID) && searchDto.getId() != null)
        {
            int i = searchDto.getId().intValue();
            query = Query.select().where("ID = ?", i);
        }
        // Or if the only limitation is this is a key...
        else if (searchDto.getOutboundSearchMethod().equals(NotificationHistorySearchDto.OutboundSearchMethod.ISSUE_KEY)
                && searchDto.getIssueKey() != null)
        {

            query = getNotificationIssueKeyQuery(searchDto);

        }
        // Or if this is a user-lookup, fail-out early if the user can't be matched.
        else if (searchDto.getOutboundSearchMethod().equals(NotificationHistorySearchDto.OutboundSearchMethod.USER) && searchDto.getUser() != null)
        {
            query = getNotificationUserQuery(searchDto);
            if (query == null)
            {
                return null;
            }
        }

        else
        // If there's no specific search method used... default to date search only
        {
            query = getNotificationDatesQuery(searchDto);
        }

        if (query != null)
        {
            // getProjectKeys() must not be null here, since isEmpty is called on it directly.
            if (!searchDto.getProjectKeys().isEmpty())
            {
                String origWhere = query.getWhereClause();
                Object[] origWhereParams = query.getWhereParams();

                List<String> placeholders = searchDto.getProjectKeys().stream().map(key -> "?").collect(Collectors.toList());
                String placeholderCSV = String.join(",", placeholders);
                String clause = "PROJECT_KEY IN (" + placeholderCSV + ")";
                Object[] projectParams = searchDto.getProjectKeys().toArray();

                if (origWhere != null && origWhereParams != null)
                {
                    String whereClause = origWhere + " AND " + clause;
                    Object[] whereParams = ArrayUtils.addAll(origWhereParams, projectParams);
                    query.setWhereClause(whereClause);
                    query.setWhereParams(whereParams);
                }
                else
                {
                    query.setWhereClause(clause);
                    query.setWhereParams(projectParams);
                }
            }

        }
        else
        {
            query = Query.select();
        }

        return query;

    }

    private Query getNotificationIssueKeyQuery(NotificationHistorySearchDto searchDto)
    {
        Query query;
        // The key is trimmed and wrapped in %, so it matches as a substring: "ABC-1" also matches
        // "ABC-12".
        String key = '%' + searchDto.getIssueKey().trim() + '%';
        if (searchDto.getBeforeDate() != null && searchDto.getAfterDate() != null)
        {
            query = Query.select().where("(ISSUE_KEY LIKE ?) AND CREATED > ? AND CREATED < ?", key, new Timestamp(searchDto.getAfterDate().getTime()),
                    new Timestamp(searchDto.getBeforeDate().getTime()));
        }
        else if (searchDto.getBeforeDate() != null)
        {
            query = Query.select().where("(ISSUE_KEY LIKE ?) AND CREATED < ?", key, new Timestamp(searchDto.getBeforeDate().getTime()));
        }
        else if (searchDto.getAfterDate() != null)
        {
            query = Query.select().where("(ISSUE_KEY LIKE ?) AND CREATED > ?", key, new Timestamp(searchDto.getAfterDate().getTime()));
        }
        else
        {
            query = Query.select().where("ISSUE_KEY LIKE ?", key);
        }
        return query;
    }

    /**
     * Given a search dto, extract a user from the dto and construct a query to match a user key
     * @param searchDto the search criteria holding the user name or key
     * @return the query, or null if no user matches
     */
    private Query getNotificationUserQuery(NotificationHistorySearchDto searchDto)
    {
        // The user is looked up by name first and then by key, so the field accepts either. Rows
        // are always matched on the user key, never the name.
        ApplicationUser user = this.fJiraStaticAccessor.getUserManager().getUserByName(searchDto.getUser());
        if (user == null)
        {
            user = this.fJiraStaticAccessor.getUserManager().getUserByKey(searchDto.getUser());
        }

        Query query = null;
        if (user != null && user.getKey() != null)
        {
            // Find emails where this user is involved.
            String userKey = user.getKey();

            if (searchDto.getBeforeDate() != null && searchDto.getAfterDate() != null)
            {
                query = Query.select().where("EVENT_USER_KEY = ? AND CREATED > ? AND CREATED < ?", userKey, new Timestamp(searchDto.getAfterDate().getTime()),
                        new Timestamp(searchDto.getBeforeDate().getTime()));
            }
            else if (searchDto.getBeforeDate() != null)
            {
                query = Query.select().where("EVENT_USER_KEY = ? AND CREATED < ?", userKey, new Timestamp(searchDto.getBeforeDate().getTime()));
            }
            else if (searchDto.getAfterDate() != null)
            {
                query = Query.select().where("EVENT_USER_KEY = ? AND CREATED > ?", userKey, new Timestamp(searchDto.getAfterDate().getTime()));
            }
            else
            {
                query = Query.select().where("EVENT_USER_KEY = ?", userKey);
            }
        }
        return query;
    }

    private Query getNotificationDatesQuery(NotificationHistorySearchDto searchDto)
    {
        Query query;
        // Construct a query for before/after.
        if (searchDto.getBeforeDate() != null && searchDto.getAfterDate() != null)
        {
            query = Query.select().where("CREATED > ? AND CREATED < ?", new Timestamp(searchDto.getAfterDate().getTime()),
                    new Timestamp(searchDto.getBeforeDate().getTime()));
        }
        else if (searchDto.getBeforeDate() != null)
        {
            query = Query.select().where("CREATED < ?", new Timestamp(searchDto.getBeforeDate().getTime()));
        }
        else if (searchDto.getAfterDate() != null)
        {
            query = Query.select().where("CREATED > ?", new Timestamp(searchDto.getAfterDate().getTime()));
        }

        else
        {
            query = Query.select();
        }
        return query;
    }

    /**
     * Results come newest first. A since of null means no lower bound, and a limit of zero or less
     * means no limit.
     */
    @Override
    public JEMHAuditEventEntity[] getAuditEventEntities(Timestamp since, int limit)
    {
        Query query = null;

        if (since != null)
        {
            if (limit > 0)
            {
                query = Query.select().where("CREATED > ?", since).order("CREATED DESC").limit(limit);
            }
            else
            {
                query = Query.select().where("CREATED > ?", since).order("CREATED DESC");
            }
        }
        else
        {
            if (limit > 0)
            {
                query = Query.select().order("CREATED DESC").limit(limit);
            }
            else
            {
                query = Query.select().order("CREATED DESC");
            }
        }

        return ao.find(JEMHAuditEventEntity.class, query);
    }

    @Override
    public JEMHAuditEventEntity[] getAuditEventEntitiesForIssue(Timestamp since, Long issueId)
    {
        // Both since and issueId are bound as given, with no null handling.
        Query query = Query.select().where("CREATED > ? AND RELATED_ISSUE_ID = ?", since, issueId).order("CREATED DESC");
        return ao.find(JEMHAuditEventEntity.class, query);
    }

    @Override
    public JEMHAuditEventEntity[] getAuditEventsByIssueKey(String issueKey)
    {
        // Audit events can be inferred by those that include the issue key either in the creation (first events), in the commented, or in the
        // updated fields.
        String wcIssueKey = '%' + issueKey.trim() + '%';
        // The wildcard is applied to all three issue-key columns, so a key that is a prefix of
        // another matches both.
        LOG.info("getAuditEventsByIssueKey() : wildcard with " + wcIssueKey);

        // At most the five newest matching events are returned.
        JEMHAuditEventEntity[] events = ao.find(JEMHAuditEventEntity.class, Query.select()
                .where("CREATED_ISSUES LIKE ? OR COMMENTED_ISSUES LIKE ? OR UPDATED_ISSUES LIKE ?", wcIssueKey, wcIssueKey, wcIssueKey).order("CREATED DESC").limit(5));

        if (events.length == 0)
        {
            // No history for this issue: fall back to the most recent event that has no issue keys recorded yet,
            // as a candidate for the event that is creating it.
            events = ao.find(JEMHAuditEventEntity.class, Query.select().where("CREATED_ISSUES IS NULL AND COMMENTED_ISSUES IS NULL AND UPDATED_ISSUES IS NULL")
                    .order("CREATED DESC").limit(1));
            // The fallback returns at most one event and may be empty, so callers must handle a
            // zero-length array.
            if (events.length > 0)
            {
                LOG.info("No historic events found for [" + issueKey + "], could be a new issue, found an event that has no CREATED/UPDATED keys (canidate for creation at this time) "
                    + events[0].getID());
            }
            else
            {
                LOG.info("No historic events found for [" + issueKey + "] and no partially created audit history events found either");
            }
        }
        else
        {
            LOG.info("Looking for audit events by IssueKey (created or commented in the past) found " + events.length + " history entries");
        }

        return events;
    }

    /**
     * Get the lock/running state information of the current purge (if any).
     */
    @Override
    public PurgeStatus getPurgeStatus()
    {
        // This is the single instance held by this service, not a copy, so every caller sees the
        // same purge state.
        return this.fPurgeStatus;
    }

    @Override
    public int getPurgeAuditEventCandidateCount(Timestamp t)
    {
        // Counts only rows strictly older than t. A row created at exactly t is not a purge
        // candidate.
        Query countQuery = Query.select().where("CREATED < ?", t);
        int tot = ao.count(JEMHAuditEventEntity.class, countQuery);
        return tot;
    }

    @Override
    public int getAuditIncomingMailEventCount()
    {
        // Counts every audit event row, with no date or project filter.
        int tot = ao.count(JEMHAuditEventEntity.class);
        return tot;
    }

    @Override
    public int getAuditIncomingMailEventCount(Query query)
    {
        // A null-free query built by the helpers above is expected. The count uses the same where
        // clause as a search, so it matches the number of rows that search would find.
        int tot = ao.count(JEMHAuditEventEntity.class, query);
        return tot;
    }

    @Override
    public int getOutboundAuditEventCount()
    {
        int tot = ao.count(JEMHNotificationSourceAuditEntity.class);
        return tot;
    }

    @Override
    public void delete(JEMHAuditEventEntity audit)
    {
        // Null and FakeAuditEventEntity instances are ignored, and no metadata changes for them.
        // Stored content is deleted first, so its freed byte count is known before the row goes.
        // The metadata totals are then adjusted by hand: event count minus one and bytes used
        // minus the bytes freed. Rows removed any other way leave these totals out of step.
        if (audit != null && !(audit instanceof FakeAuditEventEntity))
        {
            long deletedBytes = this.fDataService.deleteAuditContent(audit);
            this.ao.delete(audit);

            JEMHAuditMetaDataEntity auditMetaData = this.getAuditEventMetaData();
            auditMetaData.setEventCount(auditMetaData.getEventCount() - 1);
            // The freed bytes are subtracted from the stored total. Example: 5000 used and 1200
            // freed leaves 3800.
            auditMetaData.setBytesUsedOnDisk((int) (auditMetaData.getBytesUsedOnDisk() - deletedBytes));
            auditMetaData.save();
        }
    }

}

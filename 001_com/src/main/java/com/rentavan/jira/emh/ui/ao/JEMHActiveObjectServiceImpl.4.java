package com.rentavan.jira.emh.ui.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.rest.PagedResponseBean;
import com.rentavan.jira.emh.rest.ui.auditing.AuditSearchResultBean;
import com.rentavan.jira.emh.rest.ui.auditing.searchdto.IncomingMailSearchDto;
import com.rentavan.jira.emh.rest.ui.auditing.searchdto.NotificationHistorySearchDto;
import com.rentavan.jira.emh.rest.ui.model.NotificationSourceAuditEventBean;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessorImpl;
import java.sql.Timestamp;
import net.java.ao.Query;
import org.springframework.stereotype.Component;

@Transactional
@Component
public class JEMHActiveObjectServiceImpl implements IJEMHActiveObjectService {

    private ActiveObjects ao;

    private JiraStaticAccessor fJiraStaticAccessor;
    private EventTypeManager fEventTypeManager;

    /**
     * The status id is joined into the text once, not bound as a parameter. There is a leading
     * space but no trailing one, so callers append "AND" directly, giving " (STATUS_ID = <id> OR
     * REPROCESSED = true)AND CREATED > ?".
     */
    private static final String RE_PROCESSED_STATUS_QUERY
            = " (STATUS_ID = "
            + IJEMHFPAuditEventEntiyDef.ProcessingStatus.RE_PROCESSED.id() + " OR REPROCESSED = true)";

    /**
     * This is the same filter as above, but with the flag compared to 1. It is chosen only when
     * the database type is Oracle or Microsoft SQL.
     */
    private static final String BIT_RE_PROCESSED_STATUS_QUERY
            = " (STATUS_ID = "
            + IJEMHFPAuditEventEntiyDef.ProcessingStatus.RE_PROCESSED.id() + " OR REPROCESSED = 1)";

    @Override
    public PagedResponseBean<AuditSearchResultBean> getAuditEventsForSearch(final IncomingMailSearchDto searchDto){

        final Query query = buildAuditSearchQuery(searchDto);

        // The count runs before ordering, offset and limit are added, so it reports every match
        // rather than just the size of this page.
        int totalResults = ao.count(JEMHAuditEventEntity.class, query);

        // Results are newest first, then paged. For example, an offset of 20 with a paging size of
        // 10 returns the 21st to 30th newest rows.
        query.order("CREATED" + " DESC");
        query.offset(searchDto.getOffset());
        query.limit(searchDto.getPagingSize());

        final JEMHAuditEventEntity[] pagedEvents = ao.find(JEMHAuditEventEntity.class, query);
        final AuditSearchResultBean[] searchResultBeans = new AuditSearchResultBean[pagedEvents.length];

        for(int i=0;i < pagedEvents.length;i++){
            searchResultBeans[i] = new AuditSearchResultBean(pagedEvents[i]);
        }

        return new PagedResponseBean<>(totalResults, searchDto.getPagingSize(), searchDto.getOffset(), searchResultBeans);
    }

    @Override
    public PagedResponseBean<NotificationSourceAuditEventBean> getOutboundAuditEventsForSearch(final NotificationHistorySearchDto searchDto) {

        int totalResults = 0;
        NotificationSourceAuditEventBean[] searchResultBeans = new NotificationSourceAuditEventBean[0];

        final Query query = buildOutboundAuditSearchQuery(searchDto);

        // A null query means there is no outbound search to run. The response then has a total of
        // 0 and an empty page, with the requested paging values echoed back.
        if(query != null) {
            totalResults = ao.count(JEMHNotificationSourceAuditEntity.class, query);

            // The count above is taken before paging for the same reason as the inbound search, so
            // the total covers all matches.
            query.order("CREATED" + " DESC");
            query.offset(searchDto.getOffset());
            query.limit(searchDto.getPagingSize());

            final JEMHNotificationSourceAuditEntity[] pagedEvents = ao.find(JEMHNotificationSourceAuditEntity.class, query);
            searchResultBeans = new NotificationSourceAuditEventBean[pagedEvents.length];

            for(int i=0;i < pagedEvents.length;i++){
                NotificationSourceAuditEventBean notificationSourceAuditEventBean = new NotificationSourceAuditEventBean(pagedEvents[i]);
                // retrieveSourceType changes the bean in place and returns the same instance.
                searchResultBeans[i] = retrieveSourceType(notificationSourceAuditEventBean);
            }
        }

        return new PagedResponseBean<>(totalResults, searchDto.getPagingSize(), searchDto.getOffset(), searchResultBeans);
    }

    /**
     * This replaces the stored source type name with display text. Enum names not listed below
     * keep their original text.
     */
    @Override
    public NotificationSourceAuditEventBean retrieveSourceType(NotificationSourceAuditEventBean notificationSourceAuditEventBean){

        final String stringType = notificationSourceAuditEventBean.getSourceType();
        final long eventId = notificationSourceAuditEventBean.getSourceTypeId();

        try{

            // valueOf maps an unknown name to the IllegalArgumentException caught below, so the
            // source type must be a non-null name.
            final IJEMHDataTypes.NotificationSourceType type = IJEMHDataTypes.NotificationSourceType.valueOf(stringType);

            if(type.equals(IJEMHDataTypes.NotificationSourceType.ISSUE_EVENT)){
                final String issueEventName = getIssueEventNameFromId(eventId);
                notificationSourceAuditEventBean.setSourceType("Issue Event: " + issueEventName);
            }
            else if(type.equals(IJEMHDataTypes.NotificationSourceType.AD_HOC)){
                notificationSourceAuditEventBean.setSourceType("Ad-Hoc Notification");
            }
            else if(type.equals(IJEMHDataTypes.NotificationSourceType.POST_FUNCTION)){
                notificationSourceAuditEventBean.setSourceType("Post Function Notification");
            }
            else if(type.equals(IJEMHDataTypes.NotificationSourceType.USER_EVENT)){
                // Math.toIntExact throws ArithmeticException for ids outside the int range. That
                // exception is not caught here and reaches the caller.
                notificationSourceAuditEventBean.setSourceType(getFriendlyUserEventSourceNameFromEventId(Math.toIntExact(eventId)));
            }
        }
        catch(IllegalArgumentException e){
            // source type name is not a known NotificationSourceType
            notificationSourceAuditEventBean.setSourceType("Unknown Source");
        }

        return notificationSourceAuditEventBean;
    }

    /**
     * A lookup that throws IllegalArgumentException yields placeholder text instead of failing the
     * whole page.
     */
    private String getIssueEventNameFromId(long eventId){

        try {
            final EventType matchingEventType = fEventTypeManager.getEventType(eventId);
            return matchingEventType.getName();
        }
        catch(IllegalArgumentException e){
            return "Event type not found";
        }
    }

    /**
     * Only ids 0 to 4 have names. Any other id gives "User event: unknown".
     */
    private String getFriendlyUserEventSourceNameFromEventId(final int userEventTypeId){

        String eventName = "unknown";

        switch(userEventTypeId){

            case 0:
                eventName = "User signup";
                break;
            case 1:
                eventName = "User created";
                break;
            case 2:
                eventName = "Forgotten password";
                break;
            case 3:
                eventName = "Forgotten username";
                break;
            case 4:
                eventName = "User cannot change password";
                break;
            default:
                // no-op
                break;
        }

        return "User event: " + eventName;
    }

    private Query buildAuditSearchQuery(final IncomingMailSearchDto incomingMailSearchDto){

        Query query;

        // Each branch is taken only when the search method matches and its value is present.
        // Otherwise control falls through to the default query. getSearchMethod() must not be
        // null, since equals is called on it.
        if(incomingMailSearchDto.getSearchMethod().equals(IncomingMailSearchDto.SearchMethod.ID)
                && incomingMailSearchDto.getId() != null){
            final int i = incomingMailSearchDto.getId();
            // An id search adds no date bounds of its own.
            query = Query.select().where("ID = ?", i);
        }
        else if(incomingMailSearchDto.getSearchMethod().equals(IncomingMailSearchDto.SearchMethod.ISSUE_KEY)
                && incomingMailSearchDto.getIssueKey() != null){
            query = incomingMailIssueKey(incomingMailSearchDto);

        }
        else if(incomingMailSearchDto.getSearchMethod().equals(IncomingMailSearchDto.SearchMethod.OUTCOME)
                && incomingMailSearchDto.getOutcome() != null){
            query = buildIncomingMailOutcomeQuery(incomingMailSearchDto);

        }
        else if(incomingMailSearchDto.getSearchMethod().equals(IncomingMailSearchDto.SearchMethod.PROFILE_ID)
                && incomingMailSearchDto.getProfileId() != null
                && incomingMailSearchDto.getProfileId() > 0){
            query = incomingMailProfileId(incomingMailSearchDto);

        }
        else if(incomingMailSearchDto.getSearchMethod().equals(IncomingMailSearchDto.SearchMethod.SENDER)
                && incomingMailSearchDto.getSender() != null){
            query = incomingMailSender(incomingMailSearchDto);

        }
        else if(incomingMailSearchDto.getSearchMethod().equals(IncomingMailSearchDto.SearchMethod.STATUS)
                && incomingMailSearchDto.getStatus() != null){
            query = buildIncomingMailStatusQuery(incomingMailSearchDto);

        }
        else {
            query = incomingMailDefault(incomingMailSearchDto);
        }

        // Every built query gets incomingMailSetWhereClause applied. A null from the builders
        // becomes an unfiltered select and skips that step.
        if(query != null){
            incomingMailSetWhereClause(incomingMailSearchDto, query);
        }
        else{
            query = Query.select();
        }

        return query;
    }

    private Query incomingMailProfileId(final IncomingMailSearchDto incomingMailSearchDto){

        Query query;

        if(incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null){
            // Both date bounds are strict. With an after date of 10:00, a row created exactly at
            // 10:00 is excluded.
            query = Query.select().where(" PROFILE_ID = ? AND " +
                            "CREATED > ? AND CREATED < ?",
                    incomingMailSearchDto.getProfileId(),
                    new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                    new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
        }
        else if(incomingMailSearchDto.getAfterDate() != null) {
            query = Query.select().where(" PROFILE_ID = ? AND " +
                            "CREATED > ?",
                    incomingMailSearchDto.getProfileId(),
                    new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
        }
        else if(incomingMailSearchDto.getBeforeDate() != null) {
            query = Query.select().where(" PROFILE_ID = ? AND " +
                            "CREATED < ?",
                    incomingMailSearchDto.getProfileId(),
                    new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
        }
        else {
            query = Query.select().where(" PROFILE_ID = ? ",
                    incomingMailSearchDto.getProfileId());
        }

        return query;
    }

    private Query incomingMailIssueKey(final IncomingMailSearchDto incomingMailSearchDto){

        Query query;

        // create pattern for LIKE query
        final String issueKey = '%' + incomingMailSearchDto.getIssueKey().trim() + '%';

        if(incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null){
            // The four LIKE tests are grouped in parentheses so the date bounds apply to all of
            // them, not just the last OR term.
            query = Query.select().where("( (CREATED_ISSUES LIKE ? OR COMMENTED_ISSUES LIKE ? OR " +
                            "UPDATED_ISSUES LIKE ? OR " +
                            "ISSUE_KEY LIKE ?) )" +
                            "AND CREATED > ? AND CREATED < ?",

                    issueKey,
                    issueKey,
                    issueKey,
                    issueKey,
                    new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                    new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
        }
        else if(incomingMailSearchDto.getAfterDate() != null) {
            query = Query.select().where("( (CREATED_ISSUES LIKE ? OR COMMENTED_ISSUES LIKE ? OR " +
                            "UPDATED_ISSUES LIKE ? OR " +
                            "ISSUE_KEY LIKE ?) )" +
                            "AND CREATED > ?",
                    issueKey,
                    issueKey,
                    issueKey,
                    issueKey,
                    new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
        }
        else if(incomingMailSearchDto.getBeforeDate() != null) {
            query = Query.select().where("( (CREATED_ISSUES LIKE ? OR COMMENTED_ISSUES LIKE ? OR " +
                            "UPDATED_ISSUES LIKE ? OR " +
                            "ISSUE_KEY LIKE ?) )" +
                            "AND CREATED < ?",

                    issueKey,
                    issueKey,
                    issueKey,
                    issueKey,
                    new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
        }
        else {
            query = Query.select().where(" (CREATED_ISSUES LIKE ? OR COMMENTED_ISSUES LIKE ? OR " +
                            "UPDATED_ISSUES LIKE ? OR " +
                            "ISSUE_KEY LIKE ?) ",

                    issueKey,
                    issueKey,
                    issueKey,
                    issueKey);
        }

        return query;
    }

    private Query incomingMailSender(final IncomingMailSearchDto incomingMailSearchDto){

        Query query;

        // create pattern for LIKE query
        final String sender = '%' + incomingMailSearchDto.getSender() + '%';

        if(incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null){
            query = Query.select().where(" FROM_ADDRESS LIKE ? AND " +
                            "CREATED > ? AND CREATED < ?",
                    sender,
                    new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                    new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
        }
        else if(incomingMailSearchDto.getAfterDate() != null) {
            query = Query.select().where(" FROM_ADDRESS LIKE ? AND " +
                            "CREATED > ?",
                    sender,
                    new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
        }
        else if(incomingMailSearchDto.getBeforeDate() != null) {
            query = Query.select().where(" FROM_ADDRESS LIKE ? AND " +
                            "CREATED < ?",
                    sender,
                    new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
        }
        else {
            query = Query.select().where(" FROM_ADDRESS LIKE ? ",
                    sender);
        }

        return query;
    }

    private Query buildIncomingMailStatusQuery(final IncomingMailSearchDto incomingMailSearchDto){

        final IJEMHFPAuditEventEntiyDef.ProcessingStatus status = incomingMailSearchDto.getStatus();
        Query query;

        // A re-processed search matches the status id or the reprocessed flag, so it uses the
        // fixed filters rather than binding status.id() like the other statuses.
        if(status.equals(IJEMHFPAuditEventEntiyDef.ProcessingStatus.RE_PROCESSED)){

            // A null database type falls through to the boolean form.
            final JiraStaticAccessorImpl.DatabaseType databaseType = fJiraStaticAccessor.getDatabaseType();

            // Oracle and MS SQL compare the reprocessed flag as a bit (1) instead of a boolean
            if (databaseType != null && (databaseType.equals(JiraStaticAccessorImpl.DatabaseType.ORACLE) || databaseType.equals(JiraStaticAccessorImpl.DatabaseType.MICROSOFT_SQL)) ) {
                if (incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null) {
                    // No space is needed before "AND" because the closing parenthesis of the
                    // constant separates the tokens.
                    query = Query.select().where(BIT_RE_PROCESSED_STATUS_QUERY + "AND" + " " +
                                    "CREATED > ? AND CREATED < ?",
                            new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                            new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else if (incomingMailSearchDto.getAfterDate() != null) {
                    query = Query.select().where(BIT_RE_PROCESSED_STATUS_QUERY + "AND" + " " +
                                    "CREATED > ?",
                            new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
                }
                else if (incomingMailSearchDto.getBeforeDate() != null) {
                    query = Query.select().where(BIT_RE_PROCESSED_STATUS_QUERY + "AND" + " " +
                                    "CREATED < ?",
                            new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else {
                    query = Query.select().where(BIT_RE_PROCESSED_STATUS_QUERY);
                }
            }
            else {
                if (incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null) {
                    query = Query.select().where(RE_PROCESSED_STATUS_QUERY + "AND" + " " +
                                    "CREATED > ? AND CREATED < ?",
                            new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                            new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else if (incomingMailSearchDto.getAfterDate() != null) {
                    query = Query.select().where(RE_PROCESSED_STATUS_QUERY + "AND" + " " +
                                    "CREATED > ?",
                            new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
                }
                else if (incomingMailSearchDto.getBeforeDate() != null) {
                    query = Query.select().where(RE_PROCESSED_STATUS_QUERY + "AND" + " " +
                                    "CREATED < ?",
                            new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else {
                    query = Query.select().where(RE_PROCESSED_STATUS_QUERY);
                }
            }
        }
        else if(incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null){
            query = Query.select().where(" STATUS_ID = ? AND " +
                            "CREATED > ? AND CREATED < ?",
                    status.id(),
                    new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                    new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
        }
        else if(incomingMailSearchDto.getAfterDate() != null) {
            query = Query.select().where(" STATUS_ID = ? AND " +
                            "CREATED > ?",
                    status.id(),
                    new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
        }
        else if(incomingMailSearchDto.getBeforeDate() != null) {
            query = Query.select().where(" STATUS_ID = ? AND " +
                            "CREATED < ?",
                    status.id(),
                    new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
        }
        else {
            query = Query.select().where(" STATUS_ID = ? ",
                    status.id());
        }

        return query;
    }
}

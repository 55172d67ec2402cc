package com.rentavan.jira.emh.service;

import com.atlassian.jira.project.Project;
import com.rentavan.jira.emh.api.CatchEmailResult;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.engine.MapResult;
import com.rentavan.jira.emh.engine.ProjectMapperContext;

import java.util.List;
import java.util.Set;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;

/**
 * Matches project mapping rules against sender and addressee domains. A failed match is returned
 * inside the MapResult, as the NOTFOUND status in the contract below, so callers test the result's
 * status rather than null. Domain comparison is case-insensitive.
 */
public interface IJEMHDomainRuleResolver {

    /**
     * Chooses which addresses of a message are compared with domain rules. With sender, every
     * valid user sender can match. With addressee, only To, CC and BCC count. With any, either
     * side may match.
     */
    public enum DomainRuleMatchType {
        /**
         * Only match the sender address against a domain rule.  This means
         * that for a directive set all valid user senders will match.
         */
        sender,
        /**
         * only match the list of To:, CC: and BCC: user addressees.
         */
        addressee,
        /**
         * match against senders or addressees.
         */
        any;
    };

    /**
     * Description: Attempts to determine the best matching domain for the
     * rule-owner by attempting to extract it from the given emailContent. The
     * process will determine which address' and headers within the emailContent
     * to use for the process by the MatchType. The Match Type specifies where
     * within the emailContent to search for the matching domain
     * <p>
     * Search is case-insensitive
     * 
     * @param rule The rule owner to match
     * @param emailContent Raw email content that contains at least on field of
     *        the correct MatchType to extract from
     * @param type How to search the raw email content to find list of domains
     *        for matching
     * @return a MapResult object that contains the Project Key and Degree of
     *         Match of the Best Matching Domain Rule. If a matching domain has
     *         not been identified the ActionStatus of the MapResult will be
     *         NOTFOUND.
     */
    public MapResult getBestDomainRuleMatch(
        ProjectMappingItemBean rule, String emailContent, DomainRuleMatchType type,
        ProjectMapperContext ctx);

    /**
     * Given a Project Entity the function will return the MapResult for the
     * project by attempting to obtain all of the domain rules associated with
     * the projects mapping entity and perform the match against the domain
     * 
     * @param rule
     * @param project
     * @return
     */
    public MapResult getBestDomainRuleMatch(
        ProjectMappingItemBean rule, Project project, ProjectMapperContext ctx);

    /**
     * Obtains all the internetaddress objects from the email from the given
     * fields. The fields must represent valid fields in a Message, i.e. from,
     * to, cc or bcc.
     * 
     * @param fields required fields to obtain from message
     * @param message
     * @return
     */
    public Set<InternetAddress> getAllRecipients(String[] fields,
        Message message);

    /**
     * return list of catch email results matching the given list of
     * addressee's from the message. The addressee's are all objects that should
     * be reviewed as possible email recipients.
     * 
     * @param objects
     * @param message
     * @return
     */
    public List<CatchEmailResult> getAllDomainRuleAddresseeMatches(
        List<ProjectMappingItemBean> objects, List<InternetAddress> message);

}

/*
 * Resolves which of a project mapping's domain rules applies to an incoming mail message. It tests
 * each rule's comma-separated address or regular-expression list against the sender, the
 * recipients, or addresses in configured catch-email headers. getBestDomainRule filters the rules
 * by the context's evaluation strategy and lead priority, then tests them in list order through
 * checkSender, checkAddressee and checkBcc; the first match becomes the MapResult. The
 * ProjectMapperContext is shared state: it supplies the message, sender, headers and catch
 * addresses, holds the recipient set and the running count of rules evaluated, and takes each
 * match's priority as its new lead priority.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.project.Project;
import com.rentavan.jira.emh.api.CatchEmailResult;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.CatchAddressBean;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.engine.MapResult;
import com.rentavan.jira.emh.engine.ProjectComponentsUtils;
import com.rentavan.jira.emh.engine.ProjectMapperContext;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class DefaultJEMHDomainRuleResolver implements IJEMHDomainRuleResolver {

    private static final Logger LOG = Logger.getLogger(DefaultJEMHDomainRuleResolver.class);

    /**
     * Used only to turn the project name or key given to the first overload into a Project.
     */
    private final JiraDataAccessor fJiraDataAccessor;

    public DefaultJEMHDomainRuleResolver(JiraDataAccessor jiraDataAccessor) {
        fJiraDataAccessor = jiraDataAccessor;
    }

    /**
     * Looks up the project, refreshes the context's recipient set from the message and its BCC
     * headers, then runs the rule search with the requested match type. A null project name
     * returns null without reading or changing the context.
     */
    @Override
    public MapResult getBestDomainRuleMatch(ProjectMappingItemBean mapping, String projectStr,
                                            DomainRuleMatchType matchType, ProjectMapperContext projectMapperContext) {
        MapResult ret = null;

        if (projectStr != null) {
            Project projectObj = fJiraDataAccessor.getProjectByNameOrKey(projectStr);
            String[] bccHeaders = projectMapperContext.getBccHeaders();
            // Must happen before getBestDomainRule, because checkAddressee iterates the context's
            // recipient set; it is recomputed on every call from the current message.
            projectMapperContext.setAllRecipients(getAllRecipients(bccHeaders, projectMapperContext.getMessage()));
            ret = getBestDomainRule(mapping, projectObj, matchType, projectMapperContext);
        }
        return ret;
    }

    /**
     * Tests sender, then recipients, then catch-email headers (match type any). Unlike the other
     * overload it does not rebuild the recipient set, so the context must already hold one before
     * this is called, or checkAddressee cannot iterate it.
     */
    @Override
    public MapResult getBestDomainRuleMatch(ProjectMappingItemBean mapping, Project projectObj,
                                            ProjectMapperContext projectMapperContext) {
        return getBestDomainRule(mapping, projectObj, DomainRuleMatchType.any, projectMapperContext);
    }


    @Override
    public List<CatchEmailResult> getAllDomainRuleAddresseeMatches(List<ProjectMappingItemBean> projectMappings,
                                                                   List<InternetAddress> recipientAddresses) {

        List<CatchEmailResult> allDomainResultMatches = new ArrayList<CatchEmailResult>();

        Iterator<ProjectMappingItemBean> pmIterator = projectMappings.iterator();
        while (pmIterator.hasNext()) {
            ProjectMappingItemBean pmItemBean = pmIterator.next();
            List<ProjectDomainMappingBean> domainRuleItemBeans = pmItemBean.getProjectDomainMappings();
            // Mappings with no domain rule list are skipped rather than failing.
            if (domainRuleItemBeans != null) {
                Iterator<ProjectDomainMappingBean> domainRuleIterator = domainRuleItemBeans.iterator();
                while (domainRuleIterator.hasNext()) {
                    ProjectDomainMappingBean aDomainRuleBean = domainRuleIterator.next();

                    // Sender rules are ignored here, and an addressee rule with no expression is
                    // skipped.
                    if (aDomainRuleBean.isAddressee()) {
                        if (aDomainRuleBean.getDomainRegexp() == null) {
                            continue;
                        } else {
                            String[] csvValues = aDomainRuleBean.getDomainRegexp().split(",");
                            for (int i = 0; i < csvValues.length; i = i + 1) {
                                String aValue = csvValues[i].trim();

                                Iterator<InternetAddress> recipientIterator = recipientAddresses.iterator();
                                while (recipientIterator.hasNext()) {
                                    InternetAddress aRecipient = recipientIterator.next();
                                    String aRecipientAddress = aRecipient.getAddress().trim();

                                    if (aValue.equalsIgnoreCase(aRecipientAddress)
                                            || aRecipientAddress.matches("(?i)" + aValue)) {

                                        CatchEmailResult catchEmailResult = new CatchEmailResult();
                                        catchEmailResult.setMatchingDomainRuleId(aDomainRuleBean.getRuleId());
                                        catchEmailResult.setCatchEmailAddress(aRecipient);
                                        allDomainResultMatches.add(catchEmailResult);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return allDomainResultMatches;
    }

    /**
     * Builds the candidate rule list for the context's evaluation strategy, then tests the
     * candidates in list order and returns a MapResult for the first rule that matches, or null
     * when none does or the list is empty. A match also sets the result's project and rule
     * priority and stores that priority as the context's lead priority.
     */
    private MapResult getBestDomainRule(ProjectMappingItemBean mapping, Project projectObj,
                                        DomainRuleMatchType matchType, ProjectMapperContext projectMapperContext) {
        MapResult bestDomainResult = null;
        String projectKey = mapping.getProjectKey();
        boolean match = false;

        List<ProjectDomainMappingBean> domainMappings = null;

        // firstMatchWins tests every rule of the mapping, whatever the lead priority.
        if (projectMapperContext.getEvalStrategy() == IJEMHDataTypes.ProjectMappingEvalStrategy.firstMatchWins) {
            domainMappings = mapping.getProjectDomainMappings();
        } else {
            if (projectMapperContext.getEvalStrategy() == IJEMHDataTypes.ProjectMappingEvalStrategy.rulePriority) {
                // Under rulePriority a lead of -1 or below lets every rule through; a lead of zero
                // or more restricts the list as below.
                if (projectMapperContext.getCurrentLeadePrio() <= -1) {
                    domainMappings = mapping.getProjectDomainMappings();
                } else {
                    // project prio rule
                    List<ProjectDomainMappingBean> allMappings = mapping.getProjectDomainMappings();
                    domainMappings = new ArrayList<ProjectDomainMappingBean>();
                    if (allMappings != null) {
                        Iterator<ProjectDomainMappingBean> iterator = allMappings.iterator();
                        while (iterator.hasNext()) {
                            ProjectDomainMappingBean bean = iterator.next();
                            // With a lead of 0, rules are taken from the front of the list while
                            // their priority is positive; the first rule with priority 0 or less
                            // ends the scan, so rules after it are never tested.
                            if (projectMapperContext.getCurrentLeadePrio() == 0) {
                                if (bean.getRulePriority() > 0) {
                                    domainMappings.add(bean);
                                    continue;
                                } else {
                                    break;
                                }
                            }
                            // With a positive lead, rules are taken from the front while their
                            // priority is positive and below the lead. For lead 5 and rule
                            // priorities 2, 4, 6, 3 the candidates are 2 and 4; the 6 stops the
                            // scan, so the trailing 3 is dropped even though it is below 5.
                            if (projectMapperContext.getCurrentLeadePrio() > 0) {
                                // 4 < 5 = true, 6 < 5 = false
                                if (bean.getRulePriority() < projectMapperContext.getCurrentLeadePrio()) {
                                    if (bean.getRulePriority() > 0) {
                                        domainMappings.add(bean);
                                    } else {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                // Any strategy other than the two handled above is rejected.
                throw new IllegalStateException("Unknown ProjectMappingEvalStrategy "
                        + projectMapperContext.getEvalStrategy().name());
            }
        }

        // The count continues from what earlier calls left in the context, so it totals rules
        // tested across all mappings for one message.
        int fRulesEvaluated = projectMapperContext.getRulesEvaluated();

        if (domainMappings != null && !domainMappings.isEmpty()) {

            Iterator<ProjectDomainMappingBean> domainMappingIterator = domainMappings.iterator();
            while (domainMappingIterator.hasNext()) {
                ProjectDomainMappingBean aDomainMapping = domainMappingIterator.next();
                fRulesEvaluated = fRulesEvaluated + 1;

                MapResult currentResult = new MapResult();

                String domainRegexp = aDomainMapping.getDomainRegexp();
                LOG.debug("Testing domain rule for Project [" + projectKey + "] - with domain rule [" + domainRegexp
                        + "] - rule ID [" + aDomainMapping.getRuleId() + "]");

                // sender tests only the From address; addressee tests recipients and then, for
                // addressee rules only, the catch-email headers; every other type, including any,
                // tries all three in that order and stops at the first that matches.
                switch (matchType) {
                    case sender:
                        match = checkSender(currentResult, projectObj, aDomainMapping, projectMapperContext);
                        break;
                    case addressee:
                        match = checkAddressee(currentResult, projectObj, aDomainMapping, projectMapperContext);
                        if (!match) {
                            if (aDomainMapping.isAddressee()) {
                                match = checkBcc(currentResult, projectObj, aDomainMapping, projectMapperContext);
                            }
                        }
                        break;
                    default:
                        match = checkSender(currentResult, projectObj, aDomainMapping, projectMapperContext);
                        if (!match) {
                            match = checkAddressee(currentResult, projectObj, aDomainMapping, projectMapperContext);
                            if (!match) {
                                if (aDomainMapping.isAddressee()) {
                                    match = checkBcc(currentResult, projectObj, aDomainMapping, projectMapperContext);
                                }
                            }
                        }
                        break;
                }

                // Written back on every pass, so the count includes the matching rule before the
                // loop breaks.
                projectMapperContext.setRulesEvaluated(fRulesEvaluated);

                // Only the first matching rule in list order counts; later rules are not tested.
                // Storing its priority as the lead means a later rulePriority call only considers
                // rules with a lower positive priority; for example a match at priority 3 limits
                // the next mapping to priorities 1 and 2.
                if (match) {
                    // replace the bestDomainResult
                    currentResult.setRulePriority(aDomainMapping.getRulePriority());
                    currentResult.setProject(projectObj);
                    bestDomainResult = currentResult;
                    projectMapperContext.setCurrentLeadePrio(currentResult.getRulePriority());
                    break;
                }
            }
        }

        return bestDomainResult;
    }

    /**
     * Matches only non-addressee rules against the context's From address. Each comma-separated
     * entry is tried in order and the first hit fills the result with the rule, its components,
     * the project, rule type domain and the text "sender: " plus that single entry.
     */
    private boolean checkSender(MapResult currentResult, Project projectObj,
                                ProjectDomainMappingBean aDomainMapping, ProjectMapperContext projectMapperContext) {
        boolean isAddresseeRule = aDomainMapping.isAddressee();
        boolean match = false;
        String domainRegexp = aDomainMapping.getDomainRegexp();
        // A missing From address, an addressee rule or a rule without an expression gives false
        // without touching the result.
        if (projectMapperContext.getFromAddressStr() != null && !isAddresseeRule && domainRegexp != null) {

            String arg = aDomainMapping.getDomainRegexp();
            String[] possibleMultiples = arg.split(",");
            for (int j = 0; j < possibleMultiples.length; j = j + 1) {
                String aRegexp = possibleMultiples[j].trim();
                String caseInsensitiveRegexp = "(?i)" + aRegexp;

                if (projectMapperContext.getFromAddressStr().equalsIgnoreCase(aRegexp)
                        || projectMapperContext.getFromAddressStr().matches(aRegexp)
                        || projectMapperContext.getFromAddressStr().matches(caseInsensitiveRegexp)) {
                    LOG.info("Matched SENDER address [" + projectMapperContext.getFromAddressStr()
                            + "] against project [" + projectObj.getKey() + "] via rule criteria: " + aRegexp);
                    match = true;
                    currentResult.setDomainMapping(aDomainMapping);

                    // extract and set any component information from our rule
                    String[] ruleComponents = ProjectComponentsUtils.getComponents(aDomainMapping.getComponent());
                    // Components are applied only when the rule names at least one.
                    if (ruleComponents != null && ruleComponents.length > 0) {
                        ProjectComponentsUtils.updateProjectComponentsInResult(projectObj, ruleComponents,
                                currentResult);
                    }

                    currentResult.setProject(projectObj);
                    currentResult.setMappingRuleType(IJEMHDataTypes.ProjectMappingRuleType.domain.name());
                    currentResult.setMappingRuleValue("sender: " + aRegexp);
                    return match;
                }
            }
        }
        return match;
    }

    /**
     * Matches an addressee rule against each recipient in the context's recipient set. For the
     * first recipient that matches any entry, it records that recipient in the result map and
     * fills the result with the rule, its components, rule type domain and "addressee: " plus the
     * rule's whole expression, not just the matching entry. Sender rules never match here.
     */
    private boolean checkAddressee(MapResult currentResult, Project projectObj,
                                   ProjectDomainMappingBean aDomainMapping, ProjectMapperContext projectMapperContext) {

        boolean match = false;
        List<CatchAddressBean> catchEmails = projectMapperContext.getCatchAddresses();

        // Requires the recipient set to have been stored in the context; it is a HashSet, so when
        // several recipients match, which one is recorded depends on set iteration order, not
        // message order.
        Iterator<InternetAddress> it = projectMapperContext.getAllRecipients().iterator();

        while (it.hasNext()) {
            InternetAddress ad = it.next();

            String addressee = ad.getAddress();
            String aRegexp = null;

            String arg = aDomainMapping.getDomainRegexp();
            if (arg != null) {
                String[] possibleMultiples = arg.split(",");
                for (int k = 0; k < possibleMultiples.length; k = k + 1) {
                    aRegexp = possibleMultiples[k].trim();

                    String caseInsensitiveRegexp = "(?i)" + aRegexp;

                    if (aDomainMapping.isAddressee()) {
                        // Same three tests as for the sender: literal ignoring case, regular
                        // expression, and case-insensitive regular expression.
                        if (addressee.equalsIgnoreCase(aRegexp) || addressee.matches(aRegexp)
                                || addressee.matches(caseInsensitiveRegexp)) {

                            // add to our list of resolved addresses in result so caller can use it
                            addAddresseeMatch(currentResult, ad);
                            match = true;
                            // The catch-address comparison below only decides what is logged;
                            // match is already true either way. With no catch addresses the entry
                            // loop stops at the first hit, otherwise the remaining entries are
                            // still tested and each further hit stores the same recipient again.
                            if (catchEmails.isEmpty()) {
                                LOG.info("Matched RECIPIENT address [" + addressee + "] against project ["
                                        + projectObj.getKey() + "] via rule criteria: " + aRegexp);
                                break;
                            } else {
                                LOG.info("Checking addressee [" + addressee + "] against configured Catch Email Addresses");
                                for (CatchAddressBean catchAddressBean : catchEmails) {
                                    String aCatchMail = catchAddressBean.getValue();
                                    String caseInsensitiveCatchRegexp = "(?i)" + aCatchMail;
                                    boolean plainMatch = catchAddressBean.isPlain()
                                            && addressee.equalsIgnoreCase(aCatchMail);
                                    boolean regexpMatch = catchAddressBean.isRegex()
                                            && (addressee.matches(aCatchMail) || addressee
                                            .matches(caseInsensitiveCatchRegexp));
                                    if (plainMatch || regexpMatch) {
                                        LOG.info("Matched Catch Email Address [" + aCatchMail + "] against project "
                                                + "[" + projectObj.getKey() + "] via rule criteria: " + aRegexp);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Stops at the first recipient that matched, so later recipients are not examined.
            if (match) {
                 currentResult.setDomainMapping(aDomainMapping);

                 // extract and set any component information from our rule
                 String[] ruleComponents = ProjectComponentsUtils.getComponents(aDomainMapping.getComponent());
                 if (ruleComponents != null && ruleComponents.length > 0) {
                     ProjectComponentsUtils.updateProjectComponentsInResult(projectObj, ruleComponents, currentResult);
                 }

                 currentResult.setMappingRuleType(IJEMHDataTypes.ProjectMappingRuleType.domain.name());
                 currentResult.setMappingRuleValue("addressee: " + aDomainMapping.getDomainRegexp());
                 break;
            }
        }
        return match;
    }

    /**
     * Stores the matched recipient under the single key _jemh_recipient, so a later call replaces
     * the earlier value; other keys already in the result map are kept.
     */
    private void addAddresseeMatch(MapResult currentResult, InternetAddress ad) {
        // go into our resultMap; setOrUpdate the value
        Map<String, Object> map = currentResult.getResultMap();
        if (map == null) {
            map = new HashMap<String, Object>();
        }

        map.put("_jemh_recipient", ad);

        // Needed because the map may have been created here rather than taken from the result.
        currentResult.setResultMap(map);
    }

    /**
     * Converts all Recipients to InternetAddresses. All Group Addresses are expanded, and addresses found in the
     * given BCC headers are added when not already present.
     * NOTE: The order of addresses is not preserved.
     */
    @Override
	public final Set<InternetAddress> getAllRecipients(String[] fBccHeaders, Message message) {
        // A set, so a recipient listed in several To, Cc or group fields is held once by
        // InternetAddress equality; members of group addresses are added individually rather than
        // the group itself.
        Set<InternetAddress> allRecipients = new HashSet<InternetAddress>();
        try {
            Address[] recipients = message.getAllRecipients();
            if (recipients != null) {
                for (int i = 0; i < recipients.length; i++) {
                    addRecipients(allRecipients, (InternetAddress) recipients[i]);
                }
            }

            // Addresses from the named BCC headers are added only if no address already present is
            // equal ignoring case; without header names the result holds only the message's own
            // recipients.
            if (fBccHeaders != null && fBccHeaders.length > 0) {
                List<InternetAddress> bccHeaderRecipients = getMessageBccRecipients(fBccHeaders, message);
                if (bccHeaderRecipients != null) {
                    Iterator<InternetAddress> bccIterator = bccHeaderRecipients.iterator();

                    while (bccIterator.hasNext()) {

                        boolean exists = false;
                        InternetAddress bccAddress = bccIterator.next();

                        if (!allRecipients.isEmpty()) {
                            Iterator<InternetAddress> recipientIterator = allRecipients.iterator();
                            while (recipientIterator.hasNext()) {
                                InternetAddress internetAddress = recipientIterator.next();
                                if (internetAddress.getAddress().equalsIgnoreCase(bccAddress.getAddress())) {
                                    exists = true;
                                    break;
                                }
                            }
                        }

                        if (!exists) {
                            allRecipients.add(bccAddress);
                        }
                    }
                }
            }
        } catch (MessagingException e) {
            // On a messaging failure the addresses collected so far are returned, possibly none,
            // instead of propagating the exception.
            LOG.error("Failed to get group members : " + e.getLocalizedMessage(), e);
        }
        return allRecipients;
    }

    /**
     * Tries each comma-separated entry of the rule as a regular expression against addresses the
     * context's locator finds in the catch-email headers of the message. The first entry that
     * yields an address fills the result with the rule, its components, rule type domain and
     * "addressee: " plus that entry, and returns true.
     */
    private boolean checkBcc(MapResult currentResult, Project projectObj,
                             ProjectDomainMappingBean aDomainMapping, ProjectMapperContext projectMapperContext) {
        boolean match;

        String arg = aDomainMapping.getDomainRegexp();
        match = false;

        if (arg != null) {
            String[] possibleMultiples = arg.split(",");
            String aRegexp = null;
            for (int k = 0; k < possibleMultiples.length; k = k + 1) {
                aRegexp = possibleMultiples[k].trim();
                try {
                    // Reads the context's catch-email header names, which are separate from the
                    // BCC header names used to build the recipient set.
                    InternetAddress ia = projectMapperContext
                            .getLocator()
                            .getRegexpMatchAddressFromHeaders(projectMapperContext.getMessage(),
                                    projectMapperContext.getCatchEmailHeaders(), aRegexp);
                    if (ia != null) {
                        LOG.info("Matched projectDefault ["
                                + projectObj.getKey()
                                + "] through jemhAddresseeRegexp BCC mail header located emailAddress ["
                                + ia.getAddress() + "] and regexp " + (aRegexp != null ? aRegexp : "null?"));

                        match = true;
                        currentResult.setDomainMapping(aDomainMapping);

                        // extract and set any component information from our rule
                        String[] ruleComponents = ProjectComponentsUtils.getComponents(aDomainMapping
                                .getComponent());
                        if (ruleComponents != null && ruleComponents.length > 0) {
                            ProjectComponentsUtils.updateProjectComponentsInResult(projectObj, ruleComponents,
                                    currentResult);
                        }
                        currentResult.setMappingRuleType(IJEMHDataTypes.ProjectMappingRuleType.domain.name());
                        if (aRegexp != null) {
                            currentResult.setMappingRuleValue("addressee: " + aRegexp);
                        }
                        return match;
                    }
                } catch (MessagingException e) {
                    // A failure for one entry is logged and the next entry is still tried.
                    LOG.error("MessagingException during getBestDomainRule" + ": " + e.getLocalizedMessage(), e);
                }
            }
        }
        return match;
    }


    /**
     * Collects one address per configured header name from the message: the first header whose
     * name equals it ignoring case. Addresses repeated across headers, compared ignoring case, are
     * kept once. Returns an empty list when nothing usable is found.
     */
    private List<InternetAddress> getMessageBccRecipients(String[] catchEmailHeaders, Message message) {
        List<InternetAddress> bccHeaderAddresseeList = new ArrayList<InternetAddress>();

        try {

            for (int i = 0; i < catchEmailHeaders.length; i = i + 1) {

                // The full header enumeration is fetched again for each configured name, since an
                // Enumeration cannot be restarted.
                @SuppressWarnings("unchecked")
                Enumeration<Header> en = message.getAllHeaders();
                while (en.hasMoreElements()) {
                    Header h = en.nextElement();

                    String hName = h.getName();
                    if (hName != null && hName.equalsIgnoreCase(catchEmailHeaders[i])) {
                        String value = h.getValue();

                        try {
                            // Parsed strictly; a value that fails parsing is logged and skipped
                            // without stopping the scan.
                            InternetAddress valueInet = new InternetAddress(value, true);

                            // ensure we don't add the same multiples
                            boolean exists = false;
                            for (InternetAddress internetAddress : bccHeaderAddresseeList) {
                                if (internetAddress.getAddress().equalsIgnoreCase(valueInet.getAddress())) {
                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists) {
                                bccHeaderAddresseeList.add(valueInet);
                            }
                        } catch (AddressException ae) {
                            LOG.error("The catchEmailHeader [" + hName + "] value [" + value
                                    + "] is not a valid smtp address: " + ae.getLocalizedMessage(), ae);
                        }
                        // Ends the search for this name after its first header, valid or not, so a
                        // second header of the same name is ignored.
                        break;
                    }
                }
            }
        } catch (MessagingException e) {
            // A messaging failure ends the whole scan but keeps the addresses already collected.
            LOG.error("MessagingException in getMessageBccRecipients" + ", unable to extract BCC headers: "
                    + e.getLocalizedMessage(), e);
        }

        if (!bccHeaderAddresseeList.isEmpty()) {
            return bccHeaderAddresseeList;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Adds a InternetAddress recipient to the given set of recipients, expanding group addresses.
     */
    private void addRecipients(Set<InternetAddress> allRecipients, InternetAddress address) {
        // Recursively adds a recipient, replacing a group address by its members; an address
        // already in the set is skipped.
        if (allRecipients.contains(address)) {
            return;
        }

        if (!address.isGroup()) {
            allRecipients.add(address);
            return;
        }
        try {

            // without the true parameter only top level split
            Address[] groupRecipients = address.getGroup(false);
            // Each member goes through the same method, so a member that is itself a group is
            // expanded too, and duplicates are dropped.
            for (int i = 0; i < groupRecipients.length; i = i + 1) {
                addRecipients(allRecipients, (InternetAddress) groupRecipients[i]);
            }

        } catch (AddressException e) {
            // If the group cannot be parsed its members are skipped and the failure is only
            // logged.
            LOG.error("Failed to get group members from: " + address.toString() + " : " + e.getLocalizedMessage(), e);
        }
    }

}

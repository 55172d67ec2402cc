/*
 * Links a generated GUID to a sender address and a profile, then later uses that GUID to create
 * the Jira user and reprocess that user's held audit events. generateGuidFor stores the sign-up
 * row. releaseMessages looks the row up, creates the user under the profile's runtime
 * configuration and reanimates each held event through the reprocessing manager. Both paths check
 * GUIDs against the same pattern.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.rest.api.user.UserCreationException;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHUserSignupEntity;
import com.opensymphony.util.GUID;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultUserSignupManager implements IJEMHUserSignupManager
{
    private final static Logger LOG = Logger.getLogger(DefaultUserSignupManager.class);
    /**
     * Whole-string match under String.matches: 32 or more characters drawn from uppercase letters,
     * digits and hyphens, so lowercase input is rejected.
     */
    public static final String GUID_PATTERN = "[A-Z0-9-]{32,}";

    private IJEMHActiveObjectService fAos;
    private IJEMHAuditReProcessingManager fReprocessingManager;
    private IJemhConfigFactory fConfigFactory;

    /**
     * Instantiate a new DefaultUserSignupManager
     *
     * @param aos Active Objects service
     * @param reprocessingManager Re-processing manager, useful for re-animating the held audit events
     * @param configFactory Configuration Factory
     */
    @Autowired
    public DefaultUserSignupManager(final IJEMHActiveObjectService aos, final IJEMHAuditReProcessingManager reprocessingManager, final IJemhConfigFactory configFactory)
    {
        fAos = aos;
        fReprocessingManager = reprocessingManager;
        fConfigFactory = configFactory;
    }

    /**
     * Returns the subjects of the reprocessed held events, in the order the service returned them.
     * An unknown GUID yields an empty list, and a malformed one throws IllegalArgumentException. A
     * missing profile, an address already used by another user, a failed creation, or an address
     * or encoding problem throws UserCreationException, and then no events are reprocessed.
     */
    @Override
    public List<String> releaseMessages(String id) throws IllegalArgumentException, UserCreationException
    {
        List<String> subjects = new ArrayList<>();

        if (!isValidGuid(id))
        {
            throw new IllegalArgumentException("Bad format for guid, expected: " + DefaultUserSignupManager.GUID_PATTERN);
        }

        JEMHUserSignupEntity signup = fAos.getUserSignup(id);
        if (signup == null)
        {
            return subjects;
        }
        String fromAddress = signup.getFromAddress();
        String fromPersonal = signup.getFromPersonal();
        int profileId = signup.getProfileId();
        JEMHProfileEntity profile = fAos.getProfileById(profileId);

        if (profile == null)
        {
            String msg = "The UserSignup entity #" + signup.getID() + " refers to Profile #" + profileId + ", but its missing.  Unable to create user : " + signup.getFromAddress();
            LOG.error(msg);
            throw new UserCreationException(msg);
        }

        ApplicationUser matchingUser = null;
        // User lookup and creation follow the runtime configuration of the profile the sign-up was
        // recorded with.
        EMHMailAndUserUtils mailUtils = new EMHMailAndUserUtils(fConfigFactory.getRuntimeConfigFor(profileId));

        try
        {
            InternetAddress newUserAddress = new InternetAddress(fromAddress, fromPersonal);
            // The existence check comes before creation, so an address already in use stops the
            // release instead of creating a second account.
            if (mailUtils.getUserByEmail(newUserAddress) != null)
            {
                String msg = "User [address=" + fromAddress + ",personal=" + fromPersonal + "] could not be created. Address already in use by another user";
                LOG.error(msg);
                throw new UserCreationException(msg);
            }

            matchingUser = mailUtils.createUserFromEmailAddress(newUserAddress);
            if (matchingUser == null)
            {
                String msg = "User [address=" + fromAddress + ",personal=" + fromPersonal + "] could not be created with profile #" + profileId;
                LOG.error(msg);
                throw new UserCreationException(msg);
            }
        }
        catch (AddressException e)
        {
            String msg = "The related users email address is bad: " + fromAddress + " and cannot be processed, it will be deleted";
            LOG.error(msg);
            throw new UserCreationException(msg, e);
        }
        catch (UnsupportedEncodingException e)
        {
            String msg = "An encoding problem has been encountered: " + e.getLocalizedMessage();
            LOG.error(msg);
            throw new UserCreationException(msg, e);
        }

        // Held events are fetched for the user just created; reaching this line means creation
        // succeeded.
        JEMHAuditEventEntity heldAuditHistory[] = fAos.getUsersHeldAuditHistory(matchingUser);
        if (heldAuditHistory.length > 0)
        {
            LOG.info("Found " + heldAuditHistory.length + " held Audit History records.");
            for (int i = 0; i < heldAuditHistory.length; i++)
            {
                JEMHAuditEventEntity historyItem = heldAuditHistory[i];
                String subject = historyItem.getEmailSubject();
                subjects.add(subject);

                LOG.info("Reanimating #" + historyItem.getID());
                // Each event is reanimated first, then its status id and status name are derived
                // from the event's state and saved with it.
                fReprocessingManager.reanimate(historyItem.getID());
                historyItem.setStatusId(IJEMHFPAuditEventEntiyDef.ProcessingStatus.deriveStatus(historyItem).id());
                historyItem.isReprocessed();
                historyItem.setStatus(IJEMHFPAuditEventEntiyDef.ProcessingStatus.deriveStatus(historyItem).name());
                historyItem.save();
            }
        }
        return subjects;
    }

    /**
     * Creates the sign-up row and returns its GUID. A null parse order falls back to reply-to then
     * from, and the chosen order decides which address of the message is stored with the GUID and
     * profile id.
     */
    @Override
    public String generateGuidFor(final Message message, final int profileId, final IJEMHDataTypes.FromAddressParseOrder fromAddressParseOrder) throws MessagingException
    {
        String guid = null;

        // retry a few times in case a GUID of the wrong format is generated
        for (int guidCount = 0; guidCount < 5; guidCount++)
        {
            guid = GUID.generateFormattedGUID();
            if (isValidGuid(guid))
            {
                break;
            }
            guid = GUID.generateFormattedGUID();
        }

        // If the last attempt still fails the pattern, the mismatch is only logged; the value is
        // still stored and returned.
        if (!isValidGuid(guid))
        {
            LOG.error("Bad GUID, expected: " + GUID_PATTERN + " got: " + guid);
        }

        final IJEMHDataTypes.FromAddressParseOrder order = fromAddressParseOrder != null ? fromAddressParseOrder : IJEMHDataTypes.FromAddressParseOrder.replyToThenFrom;
        final InternetAddress from = FromAddressExtractor.getFromAddress(message, order);

        fAos.createUserSignup(from, guid, profileId);

        return guid;
    }

    /**
     * Throws a NullPointerException for a null id, since matches is called on it directly.
     */
    @Override
    public boolean isValidGuid(String id)
    {
        return id.matches(GUID_PATTERN);
    }

    /**
     * Looks up a template set by id through the Active Objects service.
     */
    @Override
    public JEMHTemplateSetEntity getTemplate(final int tsId)
    {
        return fAos.getTemplateSetById(tsId);
    }
}

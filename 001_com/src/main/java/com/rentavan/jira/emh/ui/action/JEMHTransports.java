/*
 * Serves the admin screens that edit, copy, delete and test the stored configurations of pluggable
 * transport providers. The constructor loads the providers from the plugin module factory. Each
 * request then calls setTransportKey to pick one provider, and setConfigId plus setField0 to
 * setField9 to carry the form input. The do* handlers act on that selected provider and config id.
 * doUpdate writes the posted values onto the stored config's fields by position, encrypts SMS
 * credential fields, validates, saves and can send a test message; successful actions redirect so
 * that a browser refresh does not resubmit.
 */
package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.extension.transport.TransportConfigWrapper;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.service.security.JEMHEncryptionException;
import com.rentavan.jira.emh.service.security.SecurityUtils;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.midalor.jemh.transport.sms.listener.JEMHSMSTransportProvider;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Accepts GET and POST at class level and requires a web sudo session; each handler below narrows
 * the allowed method further.
 */
@SupportedMethods(
{ RequestMethod.GET, RequestMethod.POST })
@WebSudoRequired
public class JEMHTransports extends JEMHTabActionSupport {
    private static final Logger LOG = Logger.getLogger(JEMHTransports.class);

    private static final long serialVersionUID = -4511791545136021937L;

    // View name that renders the edit form, returned for the edit request and again when a delete
    // or update cannot complete.
    private static final String SHOW_EDIT = "showEdit";
    // Error key under which encryption failures in doUpdate are reported.
    private static final String TRANSPORT_CONFIG_ERROR = "transportConfig";

    private transient IJEMHActiveObjectService fAos;
    private transient JEMHModuleFactory fModuleFactory;
    // Stays null when the module factory finds no providers, and setTransportKey checks for that
    // before searching.
    private transient List<IJEMHTransportProvider> fTransports;
    // Provider chosen by setTransportKey; it stays null when no key matched, which getConfig
    // checks for.
    private transient IJEMHTransportProvider fTransport;
    private transient SecurityUtils fSecurityUtils;

    private String fConfigId;
    // Posted values for up to ten config fields, matched to the provider's fields by position in
    // doUpdate; each setter passes its input through getNulled before storing it.
    private String fField0;
    private String fField1;
    private String fField2;
    private String fField3;
    private String fField4;
    private String fField5;
    private String fField6;
    private String fField7;
    private String fField8;
    private String fField9;

    // Stays null unless a non-empty message is posted; doUpdate sends a test message only when it
    // holds non-blank text.
    private String fTestMessage = null;
    // Page that successful copy, delete and update actions redirect to.
    private String jemhEventListenerRedirect = "/secure/admin/jemh/JEMHEventListener.jspa";

    public JEMHTransports(final JiraStaticAccessor accessor, final JEMHDataService dataService,
            final IJEMHActiveObjectService aos, final JiraDataAccessor jiraDataAccessor,
            final @ComponentImport PluginLicenseManager plm,
            final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
            final IJEMHVelocityManager velocityManager) {
        super(accessor, dataService, aos, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
        fAos = aos;

        // Built from Jira's plugin accessor so it can look up the transport provider modules of
        // installed plugins.
        fModuleFactory = new JEMHModuleFactory(ComponentAccessor.getPluginAccessor());

        final List<IJEMHTransportProvider> providers = fModuleFactory.getTransportProviders();
        // An empty provider list leaves fTransports null rather than empty.
        if (!providers.isEmpty()) {
            fTransports = providers;
            for (final IJEMHTransportProvider aTransportProvider : providers) {
                LOG.info("Found transport: " + aTransportProvider.getName());
            }
        }

        fSecurityUtils = new SecurityUtils(dataService);
    }

    @Override
    public String getTabClassAddition(final String anID) {
        // Marks only the tab with id "issuelistener" as selected, so transport pages show under
        // that tab.
        return (anID.equals("issuelistener") ? "aui-nav-selected" : "");
    }

    @SupportedMethods(RequestMethod.GET)
    public String doEditConfig() {
        // Only picks the edit view; the form gets its data from getTransport and getConfig.
        return SHOW_EDIT;
    }

    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.GET)
    public String doCopyConfig() {
        // fConfigId must be a numeric string, or parseInt throws NumberFormatException.
        final TransportConfigWrapper config = fTransport.getConfig(Integer.parseInt(fConfigId));

        // The provider supplies a fresh config, and its default fields are replaced by the
        // source's list, so the copy has the same fields in the same order.
        final TransportConfigWrapper target = fTransport.createConfig();
        final List<ConfigField> targetFields = target.getFields();
        targetFields.clear();
        targetFields.addAll(config.getFields());

        // update the description
        for (final ConfigField configField : targetFields) {
            // For example, a description "Inbound SMS" becomes "Copy of: Inbound SMS".
            if (configField.getName().equals("description")) {
                configField.setValue("Copy of: " + configField.getValue());
            }
        }

        fTransport.updateConfig(target);
        // refresh page to avoid duplicate resubmissions
        getRedirect(jemhEventListenerRedirect);
        return null;
    }

    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.GET)
    public String doDeleteConfig() {
        String ret = null;
        final int configId = Integer.parseInt(fConfigId);

        // Asks the active objects service which project mappings use this config under this
        // transport's key; the config is deleted only when that list is empty.
        final List<String> projectUsing = fAos.getProjectsUsingTransportConfig(configId, fTransport.getKey());
        if (projectUsing.isEmpty()) {
            fTransport.deleteConfig(configId);
            // refresh page to avoid duplicate resubmissions
            getRedirect(jemhEventListenerRedirect);
        } else {
            // With two mappings the message reads "... referred to by 2 project mappings ...", and
            // the edit view is shown again instead of a redirect.
            addError("delete", "Unable to delete Transport Config [id=" + configId
                    + "] as it is referred to by " + projectUsing.size() + " project mappings, remove them first.");
            ret = SHOW_EDIT;
        }
        return ret;
    }

    // Lets the view read the config chosen by fConfigId; returns null when no transport was
    // selected.
    public TransportConfigWrapper getConfig() {
        TransportConfigWrapper config = null;

        if (fTransport != null) {
            config = fTransport.getConfig(Integer.parseInt(fConfigId));
        } else {
            LOG.info("No transports found");
        }
        return config;
    }

    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.POST)
    public String doUpdate() {
        // Changes the stored config's field objects in place; updateConfig persists them only
        // after validation passes.
        final TransportConfigWrapper wrapper = fTransport.getConfig(Integer.parseInt(fConfigId));
        final List<ConfigField> configFields = wrapper.getFields();
        int idx = 0;
        for (final ConfigField aField : configFields) {
            String value;
            // The switch sees the position before the increment, so the first field (idx 0) gets
            // fField0 and the tenth gets fField9.
            switch (idx++) {
                case 0:
                    value = fField0;
                    break;
                case 1:
                    value = fField1;
                    break;
                case 2:
                    value = fField2;
                    break;
                case 3:
                    value = fField3;
                    break;
                case 4:
                    value = fField4;
                    break;
                case 5:
                    value = fField5;
                    break;
                case 6:
                    value = fField6;
                    break;
                case 7:
                    value = fField7;
                    break;
                case 8:
                    value = fField8;
                    break;
                case 9:
                    value = fField9;
                    break;
                // Any field after the tenth is given a null value and an error is logged.
                default:
                    LOG.error("config field index [" + idx
                            + "] not supported (10 max) please log a support case at midalor.atlassian.net");
                    value = null;
                    break;
            }

            // encrypts user credentials (if the config field is specific to User Credentials only)
            if (isFieldSMSUserCredential(aField.getName())) {
                // If encryption fails, the error recorded here makes hasAnyErrors true below, so
                // the config is not saved.
                try {
                    value = fSecurityUtils.encryptString(value);
                } catch (final IOException ioe) {
                    final String msg = "Failed to Update Transport Config due to IOException. A likely cause is that that user credentials failed to be encrypted due to a lack of an Encryption SLT. Please review permissions on the JAVA_HOME/data/jemh directory. See: "
                            + ioe.getLocalizedMessage();
                    LOG.error(msg, ioe);
                    addError(TRANSPORT_CONFIG_ERROR, msg);
                } catch (final JEMHEncryptionException jee) {
                    final String msg = "Failed to update Transport Config due to Encryption Exception. See: "
                            + jee.getLocalizedMessage();
                    LOG.error(msg, jee);
                    addError(TRANSPORT_CONFIG_ERROR, msg);
                }
            }

            aField.setValue(value);
        }

        // The provider adds its own validation errors to this action's error collection, and
        // hasAnyErrors then checks those together with any encryption errors.
        fTransport.validateConfig(wrapper, getErrors());

        boolean hasErrors = hasAnyErrors();
        if (!hasErrors) {
            /* save the config */
            fTransport.updateConfig(wrapper);

            // A blank or whitespace-only test message skips the test send and redirects at once.
            if (fTestMessage != null && fTestMessage.trim().length() > 0) {
                /* Send a test message */
                try {
                    LOG.debug("sending test message via transport :" + fTransport.getKey() + ", id: " + fConfigId);
                    // Sent only after updateConfig has run, using the same config id.
                    fTransport.sendTestMessage(Integer.parseInt(fConfigId), fTestMessage);

                    // refresh page to avoid duplicate resubmissions
                    return getRedirect(jemhEventListenerRedirect);
                } catch (final Exception e) {
                    // When the send fails, the config stays saved, but the edit view returns with
                    // the exception message as an error.
                    addError("Unable to send test message", e.getLocalizedMessage());
                }
            } else {
                // refresh page to avoid duplicate resubmissions
                return getRedirect(jemhEventListenerRedirect);
            }
        } else {
            LOG.error("Transport has problems, not saving.");
        }
        // Returns the edit view only when no redirect was issued above.
        return SHOW_EDIT;
    }

    // Selects the first provider whose key equals the posted key.
    public void setTransportKey(final String key) {
        if (fTransports != null) {
            for (final IJEMHTransportProvider aTransport : fTransports) {
                if (aTransport.getKey().equals(key)) {
                    fTransport = aTransport;
                    break;
                }
            }
        }

        // Runs when no provider is selected; avail is reported as 0 when no providers were loaded.
        if (fTransport == null) {
            int avail = 0;
            if (fTransports != null && !fTransports.isEmpty()) {
                avail = fTransports.size();
            }
            LOG.error("Tried to find transport [" + key + "] but could not, there are " + avail
                    + " available transports");
        }
    }

    public IJEMHTransportProvider getTransport() {
        return fTransport;
    }

    public void setConfigId(final String id) {
        this.fConfigId = getNulled(id);
    }

    public void setField0(final String value) {
        this.fField0 = getNulled(value);
    }

    public void setField1(final String value) {
        this.fField1 = getNulled(value);
    }

    public void setField2(final String value) {
        this.fField2 = getNulled(value);
    }

    public void setField3(final String value) {
        this.fField3 = getNulled(value);
    }

    public void setField4(final String value) {
        this.fField4 = getNulled(value);
    }

    public void setField5(final String value) {
        this.fField5 = getNulled(value);
    }

    public void setField6(final String value) {
        this.fField6 = getNulled(value);
    }

    public void setField7(final String value) {
        this.fField7 = getNulled(value);
    }

    public void setField8(final String value) {
        this.fField8 = getNulled(value);
    }

    public void setField9(final String value) {
        this.fField9 = getNulled(value);
    }

    public void setTestMessage(final String message) {
        // An empty string is ignored, which keeps fTestMessage null.
        if (message.length() > 0) {
            fTestMessage = message;
        }
    }

    /**
     * @return returns true if the string given is a USER_CREDENTIAL
     */
    public boolean isFieldSMSUserCredential(final String fieldValue) {
        boolean isUserCred = false;

        // Null and empty names are never credentials. Otherwise valueOf either finds a matching
        // enum constant (true), or throws IllegalArgumentException, which is caught and leaves
        // false.
        if (fieldValue != null && !fieldValue.isEmpty()) {
            try {
                JEMHSMSTransportProvider.USER_CREDENTIAL_KEYS.valueOf(fieldValue);
                isUserCred = true;
            } catch (final IllegalArgumentException expected) {
            }
        }

        return isUserCred;
    }
}

/*
 * Converts LDAP configuration entities to and from XML. Export copies an entity into an
 * LdapItemBean with getSerializableLdapConfig and marshals it as indented XML. Restore unmarshals
 * XML into an LdapItemBean and sets the username and password supplied by the caller.
 * getDeSerializedLdapConfig then creates and saves a new entity through the Active Objects
 * service. The shorter overloads pass a progress monitor that only logs errors, and the shorter
 * restore overloads pass null credentials. The JAXB contexts come from JAXBContextLoader.
 */
package com.rentavan.jira.emh.ui.ao.export;

import com.rentavan.jira.emh.api.export.beans.LdapItemBean;
import com.rentavan.jira.emh.engine.support.JAXBContextLoader;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLDAPConfigEntity;

import java.io.StringWriter;
import java.sql.Timestamp;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Responsible for exporting JEMHLDAPConfigEntity data as XML and reading
 * back into Active Objects.
 *
 */
public class LDAPHydrationManager {

    /**
     * Shared logger. The default monitor also writes its error strings here.
     */
    private final static Logger LOG = Logger.getLogger(LDAPHydrationManager.class);

    /**
     * Service used to create new LDAP config entities during restore. It is set once, in the
     * constructor.
     */
    private IJEMHActiveObjectService fAos;

    /**
     * Default monitor for callers that pass none. Every progress call is ignored, and each error
     * string is logged at error level.
     */
    private static final IProgressMonitor NOOP_LISTENER = new IProgressMonitor() {

        public void setTasksTotal(int i) {}

        public void setStageComplete() {}

        public void setStage(String string) {}

        public void setCurrentOperation(String string) {}

        public void setOperationTasksTotal(int i) {}

        public void setOperationTasksComplete(int i) {}

        public void addError(String string) { LOG.error(string); }
    };

    public LDAPHydrationManager(IJEMHActiveObjectService aos) {
        fAos = aos;
    }

    /**
     * Convert an Active Object into a serializable obkect.
     * @param ldapConfig To convert
     * @return the serializable bean
     */
    public LdapItemBean getSerializableLdapConfig(JEMHLDAPConfigEntity ldapConfig) {
        // Copies each setting into a fresh bean. The username and password are not copied; restore
        // takes them as separate arguments instead. The entity must not be null.
        LdapItemBean ldapItem = new LdapItemBean();
        ldapItem.setSortOrder(ldapConfig.getSortOrder());
        ldapItem.setAdditionalGroupDN(ldapConfig.getAdditionalGroupDN());
        ldapItem.setAdditionalParams(ldapConfig.getAdditionalParams());
        ldapItem.setAdditionalUserDN(ldapConfig.getAdditionalUserDN());
        ldapItem.setBaseDN(ldapConfig.getBaseDN());
        ldapItem.setConnectionTimeout(ldapConfig.getConnectionTimeout());
        ldapItem.setEquivalentMailDomains(ldapConfig.getEquivalentMailDomains());
        ldapItem.setProxyAddressesAttr(ldapConfig.getProxyAddressesAttr());
        ldapItem.setGroupMembershipAttr(ldapConfig.getGroupMembershipAttr());
        ldapItem.setHostname(ldapConfig.getHostname());
        ldapItem.setLdapConfigName(ldapConfig.getLdapConfigName());
        ldapItem.setObjectClass(ldapConfig.getObjectClass());
        ldapItem.setObjectFilter(ldapConfig.getObjectFilter());
        ldapItem.setPort(ldapConfig.getPort());
        ldapItem.setResultsPerPage(ldapConfig.getResultsPerPage());
        ldapItem.setSearchTimeout(ldapConfig.getSearchTimeout());
        ldapItem.setTestLookupUsername(ldapConfig.getTestLookupUsername());
        ldapItem.setUsePagedResults(ldapConfig.getUsePagedResults());
        ldapItem.setUsernameAttr(ldapConfig.getUsernameAttr());
        ldapItem.setUserDisplayNameAttr(ldapConfig.getUserDisplayNameAttr());
        ldapItem.setUserEmailAttr(ldapConfig.getUserEmailAttr());
        ldapItem.setUserFirstNameAttr(ldapConfig.getUserFirstNameAttr());
        ldapItem.setUserLastNameAttr(ldapConfig.getUserLastNameAttr());
        ldapItem.setUserPasswordAttr(ldapConfig.getUserPasswordAttr());
        ldapItem.setUserRDNAttr(ldapConfig.getUserRDNAttr());
        ldapItem.setDlFilter(ldapConfig.getDlFilter());
        ldapItem.setDlExpandAttr(ldapConfig.getDlExpandAttr());
        ldapItem.setUseSSL(ldapConfig.isUseSSL());
        ldapItem.setPreferredUserDir(ldapConfig.getPreferredUserDir());
        return ldapItem;
    }

    /**
     * Creates a new entity through the service rather than updating an existing one, so restoring
     * the same XML twice gives two saved configurations. Unlike export, this copies the username
     * and password from the bean.
     */
    public JEMHLDAPConfigEntity getDeSerializedLdapConfig(LdapItemBean ldapItemBean) {
        JEMHLDAPConfigEntity ldapItem = fAos.createLdapConfigEntity();
        ldapItem.setSortOrder(ldapItemBean.getSortOrder());
        ldapItem.setAdditionalGroupDN(ldapItemBean.getAdditionalGroupDN());
        ldapItem.setAdditionalParams(ldapItemBean.getAdditionalParams());
        ldapItem.setAdditionalUserDN(ldapItemBean.getAdditionalUserDN());
        ldapItem.setBaseDN(ldapItemBean.getBaseDN());
        ldapItem.setConnectionTimeout(ldapItemBean.getConnectionTimeout());
        ldapItem.setEquivalentMailDomains(ldapItemBean.getEquivalentMailDomains());
        ldapItem.setProxyAddressesAttr(ldapItemBean.getProxyAddressesAttr());
        ldapItem.setGroupMembershipAttr(ldapItemBean.getGroupMembershipAttr());
        ldapItem.setHostname(ldapItemBean.getHostname());
        ldapItem.setLdapConfigName(ldapItemBean.getLdapConfigName());
        ldapItem.setObjectClass(ldapItemBean.getObjectClass());
        ldapItem.setObjectFilter(ldapItemBean.getObjectFilter());
        ldapItem.setPort(ldapItemBean.getPort());
        ldapItem.setPassword(ldapItemBean.getPassword());
        ldapItem.setResultsPerPage(ldapItemBean.getResultsPerPage());
        ldapItem.setSearchTimeout(ldapItemBean.getSearchTimeout());
        ldapItem.setTestLookupUsername(ldapItemBean.getTestLookupUsername());
        ldapItem.setUsePagedResults(ldapItemBean.isUsePagedResults());
        ldapItem.setUsernameAttr(ldapItemBean.getUsernameAttr());
        ldapItem.setUsername(ldapItemBean.getUsername());
        ldapItem.setUserDisplayNameAttr(ldapItemBean.getUserDisplayNameAttr());
        ldapItem.setUserEmailAttr(ldapItemBean.getUserEmailAttr());
        ldapItem.setUserFirstNameAttr(ldapItemBean.getUserFirstNameAttr());
        ldapItem.setUserLastNameAttr(ldapItemBean.getUserLastNameAttr());
        ldapItem.setUserPasswordAttr(ldapItemBean.getUserPasswordAttr());
        ldapItem.setUserRDNAttr(ldapItemBean.getUserRDNAttr());
        ldapItem.setDlFilter(ldapItemBean.getDlFilter());
        ldapItem.setDlExpandAttr(ldapItemBean.getDlExpandAttr());
        ldapItem.setUseSSL(ldapItemBean.isUseSSL());

        // Created is set to the moment of the restore and is not taken from the bean.
        ldapItem.setCreated(new Timestamp(System.currentTimeMillis()));

        ldapItem.setPreferredUserDir(ldapItemBean.getPreferredUserDir());
        // Active Objects setters change only the in-memory entity. save writes them to the
        // database before the entity is returned.
        ldapItem.save();
        return ldapItem;
    }

    /**
     * Takes an XML structure representing a single LdapItemBean and returns
     * an Active Objects JEMHLDAPConfigEntity.
     *
     * @param xml XML to convert
     * @return the restored entity
     * @throws JAXBException if XML cannot be unmarshalled into the LdapItemBean object
     */
    public JEMHLDAPConfigEntity restoreLDAPFromXml(String xml) throws JAXBException {
        // Uses the logging-only monitor and no credentials; the four-argument overload does the
        // work.
        return restoreLDAPFromXml(xml, NOOP_LISTENER);
    }

    public JEMHLDAPConfigEntity restoreLDAPFromXml(String xml, IProgressMonitor monitor) throws JAXBException {
        // Passes a null username and password, so the restored entity's credentials end up null.
        return restoreLDAPFromXml(xml, monitor, null, null);
    }

    public JEMHLDAPConfigEntity restoreLDAPFromXml(String xml, IProgressMonitor monitor
            , String username, String password) throws JAXBException {
        // Stays null until unmarshalling succeeds. Any failure throws before the bean is used.
        LdapItemBean ldapBean = null;
        try {
            // Parser, SAX and JAXB failures are all rethrown as one JAXBException. Its message
            // asks the user to contact support with the uploaded file and appends the cause's
            // message. The original exception is logged and kept as the cause.
            ldapBean = (LdapItemBean) JAXBContextLoader.unmarshall(xml, LdapItemBean.class);
        }
        catch (ParserConfigurationException | SAXException | JAXBException e) {
            String msg = "Problem parsing XML, possibly illegal markup"
                    + ", contact support@plugin-vendor.example for help, "
                    + "providing the file just uploaded. " + e.getLocalizedMessage();
            LOG.error(msg, e);
            throw new JAXBException(msg, e);
        }
        StringWriter writer = new StringWriter();
        Marshaller marshaller = JAXBContextLoader.getContext(LdapItemBean.class).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(ldapBean, writer);
        // Credentials come only from the arguments and overwrite whatever the XML held. With the
        // shorter overloads both become null.
        ldapBean.setUsername(username);
        ldapBean.setPassword(password);
        return getDeSerializedLdapConfig(ldapBean);
    }

    /**
     * Takes a JEMHLDAPConfigEntity Active Object and returns and XML string
     * representation.
     *
     * @param ldapEntity To convert to XML
     * @return Desired XML string
     * @throws JAXBException
     */
    public String exportLDAPAsXml(JEMHLDAPConfigEntity ldapEntity) throws JAXBException {
        // Uses the logging-only monitor.
        return exportLDAPAsXml(ldapEntity, NOOP_LISTENER);
    }

    public String exportLDAPAsXml(JEMHLDAPConfigEntity ldapEntity, IProgressMonitor monitor) throws JAXBException {

        // The entity is read into a bean first, so the XML reflects its values at this moment.
        // JAXB_FORMATTED_OUTPUT makes the marshalled XML indented.
        LdapItemBean ldapConfigBean = getSerializableLdapConfig(ldapEntity);
        StringWriter writer = new StringWriter();
        JAXBContext context = JAXBContextLoader.getContext(LdapItemBean.class);
        Marshaller m = context.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        m.marshal(ldapConfigBean, writer);
        String xml = writer.toString();
        // The full XML appears only when debug logging is enabled for this class.
        LOG.debug(xml);
        return xml;
    }

}

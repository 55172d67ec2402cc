package com.rentavan.jira.emh.ui.ao.export;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProfileImportFixBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

import javax.xml.bind.JAXBException;

/**
 * Front end for profile export and import. It builds its importer and exporter once in the
 * constructor and delegates every call to them.
 */
public class ProfileHydrationManager
{

  private ProfileImporter fImporter;

  private ProfileExporter fExporter;

  /**
   * Within this class, this is only handed to the importer.
   */
  private JiraAuthenticationContext fJac;

  /**
   *
   * @param factory The {@link JEMHModuleFactory} currently active for the profile.
   * @param aos The {@link IJEMHActiveObjectService} currently active for the profile.
   * @param jsa The {@link JiraStaticAccessor} currently active for the profile.
   * @param jac The JiraAuthenticationContext currently active.
   * @param plm The {@link PluginLicenseManager} currently active.
   * @param jda The {@link JiraDataAccessor} currently active for the profile.
   * @param jds The {@link JEMHDataService} currently active.
   * @param velocityManager The {@link IJEMHVelocityManager} currently active.
   * @param adviceManager The {@link IJEMHAdviceManager} currently active.
   * @param jemhCacheManager the {@link IJEMHCacheManager} currently active.
   */
  public ProfileHydrationManager(JEMHModuleFactory factory, IJEMHActiveObjectService aos, JiraStaticAccessor jsa, JiraAuthenticationContext jac, PluginLicenseManager plm, JiraDataAccessor jda,
      JEMHDataService jds, IJEMHVelocityManager velocityManager, IJEMHAdviceManager adviceManager,
      IJEMHCacheManager jemhCacheManager)
  {
    fJac = jac;
    // Only the importer receives the module factory and the cache manager. Only the exporter
    // receives the license manager, data accessor, data service, velocity manager and advice
    // manager.
    fImporter = new ProfileImporter(factory, aos, jsa, fJac, jemhCacheManager);
    fExporter = new ProfileExporter(aos, jsa, plm, jda, jds, velocityManager, adviceManager);
  }

  /**
   * Exports a type of profile as an XML String.
   *
   * @param profileEntity The profile to export.
   * @return The profile exported as XML String.
   * @throws JAXBException
   */
  public String exportProfileAsXml(JEMHProfileEntity profileEntity) throws JAXBException
  {
    return fExporter.exportProfileAsXml(profileEntity);
  }

  /**
   * Exports a ProfileBean as XML String.
   *
   * @param profileBean The ProfileBean to export.
   * @return ProfileBean as XML String.
   * @throws JAXBException
   */
  public String exportProfileBeanAsXml(ProfileBean profileBean) throws JAXBException
  {
    return fExporter.exportProfileBeanAsXml(profileBean);
  }

  /**
   * Exports a profile group as an XML String.
   *
   * @param profileEntity The profile group to export.
   * @return The profile group exported as XML String.
   * @throws JAXBException
   */
  public String exportProfileGroupAsXml(JEMHProfileEntity profileEntity) throws JAXBException
  {
    return fExporter.exportProfileGroupAsXml(profileEntity);
  }

  /**
   * Restores a single profile from the given XML String.
   *
   * @param xml The String representation of a ProfileBean to un-marshall and restore.
   * @return A JEMHProfileEntity representing the restored profile.
   * @throws JAXBException
   * @throws ProfileVersionMismatchException
   */
  public JEMHProfileEntity restoreProfileFromXml(String xml) throws JAXBException, ProfileVersionMismatchException
  {
    // The XML is parsed by the exporter and then restored by the importer without a fix bean. A
    // JAXBException from parsing stops the call before anything is restored.
    ProfileBean profileBean = fExporter.buildProfileBean(xml);
    return fImporter.restoreSingleProfile(profileBean);
  }

  /**
   * Restores a single profile from the given ProfileBean and fix bean.
   *
   * @param profileBean The profile being restored.
   * @param fixBean The fix bean providing the data to fix mappings in the profile.
   * @param monitor The IProgressMonitor for the task.
   * @return A JEMHProfileEntity representing the restored profile.
   * @throws JAXBException
   * @throws ProfileVersionMismatchException
   */
  public JEMHProfileEntity restoreProfile(ProfileBean profileBean, ProfileImportFixBean fixBean, IProgressMonitor monitor) throws JAXBException, ProfileVersionMismatchException
  {
    // Unlike restoreProfileFromXml, this restores a bean that is already built and passes the fix
    // data and progress monitor through to the importer.
    return fImporter.restoreSingleProfile(profileBean, fixBean, monitor);
  }
}

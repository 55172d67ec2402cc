/*
 * Backs an admin page for editing the configuration properties of one pre-processing task in a
 * profile. Request parameters first fill key, entityId, profileId and the field0 to field9 values;
 * each action then calls initTaskRefs, which clears the active object cache and loads the task
 * entity, its exported bean and, when a key is given, the matching task definition. getFullConfig
 * reconciles the stored properties with the definition's default config: it creates missing ones,
 * deletes ones the definition no longer has, and fills fPropertyTypeMap. doUpdate relies on that
 * list and map to write each posted value to the property at the same position before redirecting
 * back to the configuration view.
 */
package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.export.beans.PreProcTaskItemBean;
import com.rentavan.jira.emh.api.export.beans.PropertyItemBean;
import com.rentavan.jira.emh.api.extension.preproctask.IJEMHMailHeaderPreProcTask;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHPreProcTaskEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHPropertyEntity;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Webwork backing object for the JEMHPreProcTaskProperties web panel.
 * 
 */
@SupportedMethods( {
  RequestMethod.GET, RequestMethod.POST} )
@WebSudoRequired
public class JEMHPreProcTaskProperties extends JEMHActionSupport {
  private static final Logger LOG = Logger
      .getLogger( JEMHPreProcTaskProperties.class );
  // Source of the registered pre-processing task definitions, which are searched by key in
  // initTaskRefs, hasProperties and isTaskSelfTestAware.
  private final transient JEMHModuleFactory fModuleFactory;
  private final transient IJEMHActiveObjectService fAos;

  private final transient ProfileExporter fExporter;
  // Stored task entity for fEntityId; getFullConfig replaces it with a fresh copy after adding a
  // property.
  private transient JEMHPreProcTaskEntity fTaskEntity;
  // Task definition whose key equals fKey; it stays null when no key was posted or none matches,
  // and getFullConfig and getTaskDefinition need it to be set.
  private transient IJEMHMailHeaderPreProcTask fTaskDef;
  // Links each property bean to the definition field it belongs to; getFullConfig fills it, and
  // updateProperty and getFieldConfig read it, so getFullConfig must run before either.
  private transient HashMap<PropertyItemBean, ConfigField> fPropertyTypeMap = new HashMap<PropertyItemBean, ConfigField>();
  private transient PreProcTaskItemBean fTaskBean;
  private transient JEMHProfileEntity fProfile;
  private String fKey;
  // Stays -1 until setEntityId is called with a request parameter.
  private int fEntityId = -1;
  // fValue0 to fValue9 hold the posted field0 to field9 values, matched to properties by their
  // position in the list from getFullConfig.
  private String fValue0;
  private String fValue1;
  private String fValue2;
  private String fValue3;
  private String fValue4;
  private String fValue5;
  private String fValue6;
  private String fValue7;
  private String fValue8;
  private String fValue9;
  private int fProfileId;

  /**
   * Constructs backing object for the JEMHPreProcTaskProperties web panel.
   * 
   * @param aos active object service injected by spring.
   * @param staticAccessor instance of static accessor to Jira World injected by
   *          spring.
   * @param accessor the JiraDataAccessor injected by spring.
   * @param moduleFactory instance of JEMH module factory injected by spring.
   * @param plm instance of PluginLicenseManager injected by spring.
   * @param adviceManager the IJEMHAdviceManager used throughout the application
   *          injected by spring.
   */
  public JEMHPreProcTaskProperties( final IJEMHActiveObjectService aos,
      final JiraStaticAccessor staticAccessor,
      final JEMHDataService dataService,
      final JiraDataAccessor accessor,
      final JEMHModuleFactory moduleFactory,
      final @ComponentImport PluginLicenseManager plm,
      ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension, final IJEMHVelocityManager velocityManager,
      final IJEMHAdviceManager adviceManager ) {
    super( aos, staticAccessor, dataService, accessor, plm, resourceBundleMessageSourceExtension, velocityManager );
    fAos = aos;
    fModuleFactory = moduleFactory;
    // The exporter gets the same services as the action, plus the advice manager, and is used only
    // to build task beans.
    fExporter = new ProfileExporter( aos, staticAccessor, plm, accessor, dataService, velocityManager, adviceManager );
  }

  @Override
  @SupportedMethods( RequestMethod.GET )
  public String doDefault() {
    initTaskRefs();
    return "success";
  }

  @Override
  @SupportedMethods( RequestMethod.GET )
  public String doExecute() {
    initTaskRefs();
    return "success";
  }

  @SupportedMethods( {
    RequestMethod.POST} )
  public String doUpdate() {
    initTaskRefs();
    // Calling getFullConfig here also reconciles the stored properties and fills fPropertyTypeMap,
    // which updateProperty needs.
    final List<PropertyItemBean> sortedList = getFullConfig( fTaskBean
            .getProperties() );
    // The position in the list picks the posted field: the third property (index 2) gets fValue2
    // from field2; properties from index 10 onward match no branch and keep their stored value.
    int index = 0;
    for ( final PropertyItemBean aProperty : sortedList ) {
      if ( index == 0 ) {
        this.updateProperty( aProperty, fValue0 );
      }
      else if ( index == 1 ) {
        this.updateProperty( aProperty, fValue1 );
      }
      else if ( index == 2 ) {
        this.updateProperty( aProperty, fValue2 );
      }
      else if ( index == 3 ) {
        this.updateProperty( aProperty, fValue3 );
      }
      else if ( index == 4 ) {
        this.updateProperty( aProperty, fValue4 );
      }
      else if ( index == 5 ) {
        this.updateProperty( aProperty, fValue5 );
      }
      else if ( index == 6 ) {
        this.updateProperty( aProperty, fValue6 );
      }
      else if ( index == 7 ) {
        this.updateProperty( aProperty, fValue7 );
      }
      else if ( index == 8 ) {
        this.updateProperty( aProperty, fValue8 );
      }
      else if ( index == 9 ) {
        this.updateProperty( aProperty, fValue9 );
      }
      index++;
    }
    this.getRedirect( "/secure/admin/jemh/JEMHConfiguration!view.jspa?profileId=" + fProfileId
            + "&propertiesUpdated=true&atl_token="
            + this.getFormToken() );
    
    // The profile loaded in setProfileId is saved only for a positive profile id; the default of 0
    // skips it.
    if(fProfileId > 0){
    	fAos.saveJEMHConfigEntity( null, fProfile );
    }
    // The action returns null instead of a view name once the redirect has been requested.
    return null;
  }
  
  private void updateProperty( final PropertyItemBean aProperty,
      final String val ) {
    // Values for fields that are not checkboxes are stored as posted, null included.
    String applyVal = val;
    
    // A checkbox posts "on" (in any case) when ticked and nothing when cleared, so "on" becomes
    // "true" and any other value, null included, becomes "false".
    if ( fPropertyTypeMap.get( aProperty ).getAttributes().getFieldType().equals( ConfigField.FieldType.checkbox ) ) {
      if( val != null && val.equalsIgnoreCase( "on" ) ) {
        applyVal = "true";
      }
      else {
        applyVal = "false";
      }
    }
    
    // Only the stored property whose ID equals the bean's id is changed and saved; if none
    // matches, nothing is written.
    final JEMHPropertyEntity[] allProps = fTaskEntity.getProperties();
    for ( int i = 0; i < allProps.length; i++ ) {
      if ( allProps[i].getID() == aProperty.getId() ) {
        allProps[i].setValue( applyVal );
        fAos.saveJEMHConfigEntity( allProps[i], null );
        break;
      }
    }
  }

  private void initTaskRefs() {
    // Clearing the cache first makes the entity loaded below reflect the current database state.
    fAos.flushAll();
    if ( fKey != null ) {
      for ( final IJEMHMailHeaderPreProcTask aDefinition : fModuleFactory
        .getMailHeaderPreProcTasks() ) {
        if ( aDefinition.getKey().equals( fKey ) ) {
          this.fTaskDef = aDefinition;
          break;
        }
      }
      // The task entity and bean are loaded from fEntityId in both branches; only the definition
      // lookup depends on fKey.
      fTaskEntity = fAos.getPreProcTask( fEntityId );
      fTaskBean = fExporter.buildPreProcTaskBean( fTaskEntity, true );
    }
    else {
      fTaskEntity = fAos.getPreProcTask( fEntityId );
      fTaskBean = fExporter.buildPreProcTaskBean( fTaskEntity, true );
    }
  }

  public void setKey( final String key ) {
    this.fKey = key;
  }

  public String getKey() {
    return fKey;
  }

  public void setEntityId( final String configId ) {
    // Throws NumberFormatException if the parameter is not an integer.
    this.fEntityId = Integer.parseInt( configId );
  }

  public void setProfileId( final String profileId ) {
	  fProfileId = Integer.parseInt( profileId );
    // The profile is loaded as soon as the id is set, so doUpdate can save it later.
    fProfile = fAos.getProfileById( fProfileId );
  }
  
  public int getProfileIdAsInt() {
	return fProfileId;
  }

  public ConfigField getFieldConfig( final PropertyItemBean pe ) {
    // Returns null for a bean not registered by getFullConfig, and the debug line then fails on
    // it.
    final ConfigField cf = fPropertyTypeMap.get( pe );
    LOG.debug("fieldConfig: name="+cf.getName() + " : value="+cf.getValue());
    return cf;
  }

  // Builds the properties to show, ordered like the definition's default config, and syncs storage
  // with it. Example: defaults [a, b] and stored [b, c] give a new stored property a with its
  // default value, a returned list [a, b], and c deleted.
  public List<PropertyItemBean> getFullConfig(
      final List<PropertyItemBean> props ) {
    final List<PropertyItemBean> propertyList = new ArrayList<PropertyItemBean>();

    List<ConfigField> currentTaskConfig;
    LOG.debug("Task Key: " + fTaskDef.getKey() + " and profileID: " + fProfileId);
	   // The script task's defaults depend on the profile, so fProfileId is passed to it.
	   if ( fTaskDef.getKey().equals("jemh-mh-script-task") ) {
       currentTaskConfig = fTaskDef.getDefaultConfig( fProfileId );
	   }
	   else {
       currentTaskConfig = fTaskDef.getDefaultConfig();
	   }

    // Make sure all config values are stored locally
    for ( final ConfigField aField : currentTaskConfig ) {
      final String fieldName = aField.getName();
      final String fieldValue = aField.getValue();
      PropertyItemBean matchedPropertyBean = null;
      for ( final PropertyItemBean peBean : props ) {
        final String peKey = peBean.getKey();

        if ( peKey.equals( fieldName ) ) {
          matchedPropertyBean = peBean;
          break;
        }

      }
      // A missing default is created with the default value and linked to the task; the task is
      // then reloaded and its bean rebuilt to get a bean that carries the new property's id.
      if ( matchedPropertyBean == null ) {
        LOG.debug( "Property [" + fieldName + "] in task ["
            + fTaskEntity.getKey()
            + "] is not stored locally, adding with default value." );
        final JEMHPropertyEntity anEntity = fAos.createProperty( fieldName,
            fieldValue );
        anEntity.setPreProcTask( fTaskEntity );
        anEntity.save();
        fAos.flushAll();
        fTaskEntity = fAos.getPreProcTask( fTaskEntity.getID() );
        for ( final PropertyItemBean newBean : fExporter.buildPreProcTaskBean( fTaskEntity, true ).getProperties() ) {
          if ( newBean.getKey().equals( fieldName ) ) {
            matchedPropertyBean = newBean;
            break;
          }
        }

        // Only newly created beans are mapped here; beans that were already stored are mapped in
        // the second loop.
        if ( matchedPropertyBean != null ) {
          propertyList.add( matchedPropertyBean );
          fPropertyTypeMap.put( matchedPropertyBean, aField );
        }
      }else {
      	propertyList.add( matchedPropertyBean );
      }

    }

    // Make sure all locally saved config values are in the default list..

    for ( final PropertyItemBean aPropertyBean : props ) {
      final String peKey = aPropertyBean.getKey();
      ConfigField matchedConfig = null;
      for ( final ConfigField anotherField : currentTaskConfig ) {
        if ( peKey.equals( anotherField.getName() ) ) {
          matchedConfig = anotherField;
          break;
        }
      }
      if ( matchedConfig == null ) {
        LOG.debug( "Property [id=" + aPropertyBean.getId() + ", key="
            + aPropertyBean.getKey()
            + "] no longer exists in the related tasks definition, removing" );
        // A stored property whose key is not among the definition's fields is deleted and left out
        // of the returned list.
        fAos.deleteProperty( aPropertyBean.getId() );
      }
      else {
        fPropertyTypeMap.put( aPropertyBean, matchedConfig );
      }
    }

    for ( final PropertyItemBean peVal : propertyList ) {
      LOG.debug( "Task [" + fTaskDef.getName() + "] Prop [" + peVal.getKey()
          + "] = " + peVal.getValue() );
    }
    return propertyList;
  }

  public String urlEncode( final String url ) {
    try {
      // UTF-8 is a charset every Java platform must support, so the "broken" fallback is reached
      // only if encoding throws.
      return URLEncoder.encode( url, "UTF-8" );
    }
    catch ( final UnsupportedEncodingException e ) {
      LOG.error( "Cant encode url: " + url + "\nException: "
          + e.getLocalizedMessage(), e );
    }
    return "broken";
  }

  public boolean hasProperties() {
    // True when the task has stored properties or its definition offers at least one config field.
    final boolean hasProperties = fTaskEntity.getProperties().length > 0;
    
    // check for config fields
    boolean hasConfigKeys = false;
    final String key = fTaskEntity.getKey();
    // look up key in module factory
    final List<IJEMHMailHeaderPreProcTask> preProcTasks = 
    		fModuleFactory.getMailHeaderPreProcTasks();
    // The loop does not stop at a match, so if several definitions share the key, the last one
    // decides hasConfigKeys.
    for (IJEMHMailHeaderPreProcTask aPreProcTask : preProcTasks){
    	if ( aPreProcTask.getKey().equals(key) ) {
    		LOG.debug("Task key:" + aPreProcTask.getKey() + " and profileID: " + fProfileId);
         List<ConfigField> config;
         if ( aPreProcTask.getKey().equals("jemh-mh-script-task") ) {
          config = aPreProcTask.getDefaultConfig( fProfileId );
         }
         else{
          config = aPreProcTask.getDefaultConfig();
         }
         // A null or empty default config counts as having no config keys.
         hasConfigKeys = config != null && !config.isEmpty();
    	}
    }
    LOG.debug("hasProperties: " + (hasProperties || hasConfigKeys) );
    return hasProperties || hasConfigKeys;
  }

  public PreProcTaskItemBean getTaskBean() {
	  LOG.debug("returning PreProcTaskItemBean: " + fTaskBean.getId() );
	return fTaskBean;
  }

  public IJEMHMailHeaderPreProcTask getTaskDefinition() {
    LOG.debug("returning IJEMHMailHeaderPreProcTask: " + fTaskDef.getKey() + " : " + fTaskDef.getName() );
	  return fTaskDef;
  }
  
  public void setField0( final String value ) {
	  this.fValue0 = value;
  }
  
  public void setField1( final String value ) {
	  this.fValue1 = value;
  }
  
  public void setField2( final String value ) {
	  this.fValue2 = value;
  }
  
  public void setField3( final String value ) {
	  this.fValue3 = value;
  }
  
  public void setField4( final String value ) {
	  this.fValue4 = value;
  }
  
  public void setField5( final String value ) {
	  this.fValue5 = value;
  }
  
  public void setField6( final String value ) {
	  this.fValue6 = value;
  }
  
  public void setField7( final String value ) {
	  this.fValue7 = value;
  }

  public void setField8( final String value ) {
	  this.fValue8 = value;
  }
  
  public void setField9( final String value ) {
	  this.fValue9 = value;
  }
  
  // Reports the isScriptSelfTest flag of the first definition whose key equals taskKey, or false
  // when none matches.
  public boolean isTaskSelfTestAware(String taskKey) {
	  boolean isSelfTestCapable = false;

	  // get list of tasks from module factory
	  final List<IJEMHMailHeaderPreProcTask> preProcTasks = 
	  		fModuleFactory.getMailHeaderPreProcTasks();
	  for (IJEMHMailHeaderPreProcTask aPreProcTask : preProcTasks) {
		  if ( aPreProcTask.getKey().equals(taskKey) ) {
			  isSelfTestCapable = aPreProcTask.isScriptSelfTest();
			  break;
		  }
	  }

	  LOG.debug("isAware: " + isSelfTestCapable);
	  return isSelfTestCapable;
  }
}

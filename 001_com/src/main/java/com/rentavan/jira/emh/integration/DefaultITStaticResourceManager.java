/*
 * Stores and reads static resources for a project. The metadata lives in an active-object entity,
 * while the file bytes are held by JEMHDataService under the project and the entity id. Returned
 * beans combine both, reading the bytes back through the project looked up by the key stored on
 * the entity.
 */
package com.rentavan.jira.emh.integration;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.export.beans.StaticResourceBean;
import com.rentavan.jira.emh.api.integration.ITStaticResourceManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHStaticResourceEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class DefaultITStaticResourceManager implements ITStaticResourceManager {

  private final JEMHDataService           fJemhDataService;
  private final IJEMHActiveObjectService  fAos;
  private final ProjectManager            fProjectManager;

  @Autowired
  public DefaultITStaticResourceManager( final JEMHDataService jemhDataService,
                                         final IJEMHActiveObjectService activeObjectService,
                                         final @ComponentImport ProjectManager projectManager ) {
    super(  );
    this.fJemhDataService = jemhDataService;
    this.fAos = activeObjectService;
    this.fProjectManager = projectManager;
  }

  @Override
  public StaticResourceBean createStaticResource( final Project project, final int imageWidth,
                                                  final int imageHeight, final String description,
                                                  final String contentType, final String fileName, final byte[] data ) {
    // The entity is created first because its id is what the data service stores the bytes under.
    // Filesize is taken from data.length, so a null data array throws a NullPointerException
    // before anything is stored.
    final JEMHStaticResourceEntity resourceEntity = this.fAos.createStaticResource( project, contentType, fileName,
        data.length, imageWidth, imageHeight, description );
    this.fJemhDataService.createStaticResourceFile( project, resourceEntity.getID(  ), data );
    return this.mapStaticResourceEntityToBean( resourceEntity );
  }

  /**
   * Returns null when no entity has this id.
   */
  public StaticResourceBean getStaticResourceById( final int id ) {
    StaticResourceBean response = null;
    final JEMHStaticResourceEntity matchingEntity = this.fAos.getStaticResourceEntity( id );
    if( matchingEntity != null ) {
      response = this.mapStaticResourceEntityToBean( matchingEntity );
    }
    return response;
  }

  /**
   * Copies the entity's fields and its stored file data into a bean; null for a null entity.
   */
  private StaticResourceBean mapStaticResourceEntityToBean( final JEMHStaticResourceEntity toMap ) {
    StaticResourceBean resourceBean = null;
    if( toMap != null ) {
      resourceBean = new StaticResourceBean(  );
      resourceBean.setID( toMap.getID(  ) );
      resourceBean.setProject( toMap.getProject(  ) );
      resourceBean.setImgRenderWidth( toMap.getImgRenderWidth(  ) );
      resourceBean.setImgRenderHeight( toMap.getImgRenderHeight(  ) );
      resourceBean.setFilename( toMap.getFilename(  ) );
      resourceBean.setFilesize( toMap.getFilesize(  ) );
      resourceBean.setDescription( toMap.getDescription(  ) );
      resourceBean.setContentType( toMap.getContentType(  ) );

      // The entity keeps only the project key, so the project object is resolved by that key
      // before its bytes are read.
      final Project project = this.fProjectManager.getProjectObjByKey( toMap.getProject(  ) );
      final byte[] data = this.fJemhDataService.getStaticResourceData( project, toMap.getID(  ) );
      resourceBean.setData( data );
    }
    return resourceBean;
  }

  /**
   * Removes all resource entities; this method itself makes no call to the data service for the
   * stored bytes.
   */
  public void deleteAllResources(  ) {
    this.fAos.deleteAllStaticResources(  );
  }
}

/*
 * Moves template sets and themes between Active Objects entities and JAXB beans, and between those
 * beans and XML strings. Export copies an entity's fields into a new bean and then marshals that
 * bean with indented output. Import unmarshals XML into a bean, then creates and saves a new
 * entity through the injected IJEMHActiveObjectService. Template set types are stored on entities
 * as enum ordinals and in beans as enum names, so the order of the TemplateSetType constants must
 * stay fixed for stored data to map back to the right type. Themes follow the same route using
 * ThemeBean and createTheme.
 */
package com.rentavan.jira.emh.ui.ao.export;

import com.atlassian.jira.component.ComponentAccessor;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.export.beans.TemplateSetProjectLinkBean;
import com.rentavan.jira.emh.api.export.beans.ThemeBean;
import com.rentavan.jira.emh.engine.support.JAXBContextLoader;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetProjectLink;
import com.rentavan.jira.emh.ui.ao.JEMHThemeEntity;

import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
* Converts an Active Object entity into a TemplateSetBean suitable for ser/de, to and from XML.
*
*/
public class TemplateHydrationManager {

	private static final Logger LOG = Logger.getLogger(TemplateHydrationManager.class);
	
	/**
	 * Every entity created during import goes through this service; export only reads the entities
	 * it is handed.
	 */
	private IJEMHActiveObjectService fAos;
	
	/**
	 * Public Constructor.
	 * @param aos instance of the implementation of <code>IJEMHActiveObjectsService</code> used to perform transactions
	 * with the database.
	 */
	public TemplateHydrationManager(IJEMHActiveObjectService aos){
		this.fAos = aos;
	}
	
	/**
	 * Copies the data of an AO backed template set into a serializable bean for import / export.
	 * @param ts the AO backed JEMH template set to extract data from
	 * @param tsb the serializable template set bean to populate
	 */
	public void updateSerializableTemplateSet(JEMHTemplateSetEntity ts, TemplateSetBean tsb){
		// If either argument is null, the bean is left untouched and no error is raised.
		if(ts == null || tsb == null){
			return;
		}
    	tsb.setCommentHeader(ts.getCommentHeader());
    	tsb.setIssueEvent(ts.getIssueEvent());
    	// The entity keeps the type as an ordinal, and this loop stores the name of the constant
    	// with that ordinal; for example, ordinal 0 becomes the first constant's name. An ordinal
    	// with no matching constant leaves the bean's type name unset, while setTypeId below still
    	// copies the raw number.
    	TemplateSetBean.TemplateSetType[] values = TemplateSetBean.TemplateSetType.values();
    	for(int i = 0; i < values.length; i++){
    		if(values[i].ordinal() == ts.getType()){
    			tsb.setType(values[i].name());
    			break;
    		}
    	}
    	tsb.setCreatedByJiraVersion(ts.getCreatedByJiraVersion());
    	tsb.setHtml(ts.getHtml());
    	tsb.setName(ts.getName());
    	tsb.setSubject(ts.getSubject());
    	tsb.setText(ts.getText());
    	tsb.setTransportKey(ts.getTransportKey());
    	tsb.setDescription(ts.getDescription());
    	tsb.setCssStyleSource(ts.getCssStyleSource());
    	tsb.setTypeId(ts.getType());
    	tsb.setTheme(ts.getTheme());
    	// The bean always receives a list, which is empty when the entity has no project links.
    	List<TemplateSetProjectLinkBean> linkBeans = new ArrayList<TemplateSetProjectLinkBean>();
    	if(ts.getProjectLinks().length > 0){
    		for(JEMHTemplateSetProjectLink link : ts.getProjectLinks()){
	    		TemplateSetProjectLinkBean linkBean = this.getSerializableTemplateSetProjectLink(link);
	    		linkBeans.add(linkBean);
    		}
    	}
    	tsb.setProjectLinks(linkBeans);
	}
	
	/**
	 * Copies only the project key and the link type into a new bean, which keeps no reference to
	 * the entity.
	 */
	public TemplateSetProjectLinkBean getSerializableTemplateSetProjectLink(JEMHTemplateSetProjectLink projectLink){
		TemplateSetProjectLinkBean linkBean = new TemplateSetProjectLinkBean();
		linkBean.setProjectKey(projectLink.getProjectKey());
		linkBean.setType(projectLink.getType());
		return linkBean;
	}

    /**
     * Builds and saves a new entity from an imported bean. TemplateSetType.valueOf throws
     * IllegalArgumentException for a type name that matches no constant, before any entity is
     * created. Once that succeeds, the loop below turns the same name back into its ordinal.
     */
    public JEMHTemplateSetEntity getDeSerializedTemplateSet(TemplateSetBean tsbBean){
    	JEMHTemplateSetEntity ts = this.fAos.createTemplateSetEntity(TemplateSetBean.TemplateSetType.valueOf(tsbBean.getType()),0);
    	ts.setCommentHeader(tsbBean.getCommentHeader());
    	ts.setIssueEvent(tsbBean.getIssueEvent());
    	String tsTypeName = tsbBean.getType();
    	TemplateSetBean.TemplateSetType[] values = TemplateSetBean.TemplateSetType.values(); 
    	for(int i = 0; i < values.length; i++){
    		if(values[i].name().equals(tsTypeName)){
    			ts.setType(values[i].ordinal());
    			break;
    		}
    	}
    	ts.setCreatedByJiraVersion(tsbBean.getCreatedByJiraVersion());
    	ts.setHtml(tsbBean.getHtml());
    	ts.setName(tsbBean.getName());
    	ts.setSubject(tsbBean.getSubject());
    	ts.setText(tsbBean.getText());
    	ts.setTransportKey(tsbBean.getTransportKey());
    	ts.setDescription(tsbBean.getDescription());
    	// The creation time is set to the current time rather than taken from the bean, so an
    	// imported set carries its import time.
    	ts.setCreated(new Timestamp(System.currentTimeMillis()));
    	ts.setCssStyleSource(tsbBean.getCssStyleSource());
    	ts.setTheme(tsbBean.getTheme());
    	// A link is kept only when its project key resolves through the project manager's
    	// current-key lookup. A key with no such project is dropped without any log. Each kept
    	// link is created before the set itself is saved.
    	if(tsbBean.getProjectLinks() != null && !tsbBean.getProjectLinks().isEmpty()){
			for(TemplateSetProjectLinkBean linkBean : tsbBean.getProjectLinks()){
				boolean projectExists = (ComponentAccessor.getProjectManager().getProjectByCurrentKey(linkBean.getProjectKey()) != null);
				if(projectExists){
					this.fAos.createTemplateSetProjectLinkEntity(ts, linkBean.getProjectKey());
				}
	    	}
    	}
    	// A single save at the end persists all the fields copied above.
    	ts.save();
		return ts;
    }
    
    /**
     * Delegates unchanged to restoreTemplateSetFromXml.
     */
    public JEMHTemplateSetEntity restoreTemplateFromXml(final String xml) throws JAXBException {
    	return this.restoreTemplateSetFromXml(xml);
    }
    
	/**
	 * Takes an XML representation of a template set and instantiates it as a JEMHTemplateSetEntity.
	 * @param xml the XML representation of the template set
	 * @return the newly created Active Objects entity
	 * @throws JAXBException can be thrown by the un-marshaller if the XML supplied cannot be read into the TemplateSetBean object correctly
	 */
    public JEMHTemplateSetEntity restoreTemplateSetFromXml(final String xml) throws JAXBException {
    	return this.getDeSerializedTemplateSet(getBeanFromXml(xml));
    }
    
    /**
     * Parser-setup, SAX and JAXB failures are all logged and rethrown as one JAXBException whose
     * message includes the cause's text, so callers handle a single exception type.
     */
    public TemplateSetBean getBeanFromXml(final String xml) throws JAXBException{
    	TemplateSetBean tsBean = null;
        try {
			tsBean = (TemplateSetBean)JAXBContextLoader.unmarshall(xml, TemplateSetBean.class);
        } catch (ParserConfigurationException | SAXException | JAXBException e) {
        	String msg = "Problem parsing XML, possibly illegal markup, contact support@plugin-vendor.example for help, providing the file just uploaded. " + e.getLocalizedMessage();
			LOG.error(msg, e);
        	throw new JAXBException(msg, e);
		}
		return tsBean;
    	
    }
    
    /**
     * Works like getBeanFromXml, but unmarshals a theme bean.
     */
    public ThemeBean getThemeBeanFromXml(final String xml) throws JAXBException{
    	ThemeBean tBean = null;
        try {
			tBean = (ThemeBean)JAXBContextLoader.unmarshall(xml, ThemeBean.class);
        } catch (ParserConfigurationException | SAXException | JAXBException e) {
        	String msg = "Problem parsing XML, possibly illegal markup, contact support@plugin-vendor.example for help, providing the file just uploaded. " + e.getLocalizedMessage();
			LOG.error(msg, e);
        	throw new JAXBException(msg, e);
		}
		return tBean;
    	
    }
    
    /**
     * Delegates unchanged to exportTemplateSetAsXml.
     */
    public String exportTemplateAsXml(final JEMHTemplateSetEntity templateEntity) throws JAXBException {
    	return this.exportTemplateSetAsXml(templateEntity);
    }
        
    /**
     * Exports a template set to XML, returning a string representation of the XML.
     * @param templateEntity the template set entity
     * @return the XML representation of the template set
     * @throws JAXBException when the marshaller fails
     */
    public String exportTemplateSetAsXml(final JEMHTemplateSetEntity templateEntity) throws JAXBException{
    	TemplateSetBean templateSetBean = new TemplateSetBean();
    	this.updateSerializableTemplateSet(templateEntity, templateSetBean);
    	return xmlExportCreator(null, templateSetBean, "templateSet");
    }
    
    /**
     * Copies the theme's CSS, its name and its used-by-templates value into a fresh bean.
     */
    public ThemeBean getSerializableCss(JEMHThemeEntity theme){
    	ThemeBean tb = new ThemeBean();
    	tb.setCss(theme.getThemeCss());
    	tb.setName(theme.getThemeName());
    	tb.setUsedByTemplates(theme.getUsedByTemplates());
    	return tb;
    }
    
    /**
     * Marshals the theme through the css branch of xmlExportCreator, passing null for the template
     * set.
     */
    public String exportCssAsXml(final JEMHThemeEntity theme) throws JAXBException{
    	ThemeBean tb = this.getSerializableCss(theme);
    	return xmlExportCreator(tb, null, "css");
    }
    
    /**
     * xmlType picks which bean is marshalled, and the other bean argument is not read. Only "css"
     * and "templateSet" are handled; any other value returns an empty string. The output is
     * indented, and the whole XML text is logged at debug level.
     */
    private String xmlExportCreator(final ThemeBean css, final TemplateSetBean templateSet, final String xmlType) throws JAXBException{

    	final StringWriter writer = new StringWriter();
    	if(xmlType.equals("css")){
    		final JAXBContext context = JAXBContextLoader.getContext(ThemeBean.class);
    		final Marshaller m = context.createMarshaller();
    		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
    		m.marshal(css, writer);
    	}else if(xmlType.equals("templateSet")){
    		final JAXBContext context = JAXBContextLoader.getContext(TemplateSetBean.class);
    		final Marshaller m = context.createMarshaller();
    		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
    		m.marshal(templateSet, writer);
    	}
        final String xml = writer.toString();
        LOG.debug(xml);
        return xml;
    }
    
    /**
     * Passes the name and CSS read from the XML to createTheme, then saves the entity before
     * returning it.
     */
    public JEMHThemeEntity restoreCssFromXml(final String xml) throws JAXBException {
    	final ThemeBean tBean = this.getThemeBeanFromXml(xml);
    	final JEMHThemeEntity themeEntity = this.fAos.createTheme(tBean.getName(), tBean.getCss());
		themeEntity.save();
    	return themeEntity;
    }
}

/*
 * Adapts the plugin's template-set, sort-order and theme services to an integration API, turning
 * persisted template-set entities into TemplateSetBean objects and writing bean edits back.
 * Installing a template set reads an XML stream as UTF-8 and restores an entity through
 * TemplateHydrationManager. It can rebind that entity to an event before converting it. Updating
 * writes selected bean fields onto the stored entity, saves it, then hands it to the cache
 * manager. Rendering builds a script context, adds the issue when one is given, and passes the
 * chosen template part with the configured base URL to the velocity manager. Two jsoup-based
 * checks test the inline styling of marked elements and whether anchors point at the base URL.
 */
package com.rentavan.jira.emh.integration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.mail.TemplateIssueFactory;
import com.atlassian.jira.project.Project;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.export.beans.TemplateSetSortOrderBean;
import com.rentavan.jira.emh.api.export.beans.ThemeBean;
import com.rentavan.jira.emh.api.integration.ITTemplateSetManager;
import com.rentavan.jira.emh.engine.support.JAXBContextLoader;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.IJEMHThemeManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetSortOrderEntity;
import com.rentavan.jira.emh.ui.ao.export.TemplateHydrationManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

/**
 * Default implementation of {@link ITTemplateSetManager}.
 */
@ExportAsService
@Component
public class DefaultITTemplateSetManager implements ITTemplateSetManager {

    /**
     * The {@link Logger} - for logging purposes.
     */
    private static final Logger LOG = Logger.getLogger(DefaultITTemplateSetManager.class);

    /**
     * The {@link IJEMHActiveObjectService}.
     */
    private IJEMHActiveObjectService fAos;

    /**
     * The {@link IJEMHCacheManager}.
     */
    private IJEMHCacheManager fCacheManager;

    /**
     * The {@link IJEMHTemplateManager}.
     */
    private IJEMHTemplateManager fTemplateManager;

    /**
     * The blocked content, as supplied by the {@link IJEMHVelocityManager}.
     */
    private String[] fBLOCKED_CONTENT;

    /**
     * The {@link IJEMHVelocityManager}.
     */
    private IJEMHVelocityManager fVelocityManager;

    /**
     * The {@link TemplateIssueFactory}.
     */
    private TemplateIssueFactory fTemplateIssueFactory;

    /**
     * The {@link IJEMHThemeManager}.
     */
    private final IJEMHThemeManager fThemeManager;

    /**
     * The {@link IJEMHGenericContextProvider}.
     */
    private IJEMHGenericContextProvider fContextProvider;

    /**
     * Constructor for the {@link DefaultITTemplateSetManager}.
     *
     * @param aos                   The {@link IJEMHActiveObjectService}.
     * @param cacheManager          The {@link IJEMHCacheManager}.
     * @param templateManager       The {@link IJEMHTemplateManager}.
     * @param themeManager          The {@link IJEMHThemeManager}.
     * @param velocityManager       The {@link IJEMHVelocityManager}.
     * @param contextProvider       The {@link IJEMHGenericContextProvider}.
     * @param templateIssueFactory  the {@link TemplateIssueFactory}.
     */
    @Autowired
    public DefaultITTemplateSetManager(IJEMHActiveObjectService aos, IJEMHCacheManager cacheManager, IJEMHTemplateManager templateManager,
            IJEMHThemeManager themeManager, IJEMHVelocityManager velocityManager, IJEMHGenericContextProvider contextProvider,
            @ComponentImport TemplateIssueFactory templateIssueFactory) {
        this.fAos = aos;
        this.fCacheManager = cacheManager;
        this.fTemplateManager = templateManager;
        this.fThemeManager = themeManager;

        // The blocked-content array is fetched once, at construction, so getBlockedContent returns
        // this same array instead of asking the velocity manager again.
        this.fBLOCKED_CONTENT = velocityManager.getBlockedContent();
        this.fVelocityManager = velocityManager;
        this.fContextProvider = contextProvider;
        this.fTemplateIssueFactory = templateIssueFactory;
    }
    @Override
    public List<TemplateSetBean> getIssueEventTemplateSets() {
        // Converts every stored template set in the order the active-object service returns them;
        // an empty array gives an empty list, never null.
        List<TemplateSetBean> tsbList = new ArrayList<TemplateSetBean>();
        JEMHTemplateSetEntity[] all = fAos.getAllTemplateSets();
        for (JEMHTemplateSetEntity jemhTemplateSetEntity : all) {
            TemplateSetBean aBean = createBean(jemhTemplateSetEntity);
            tsbList.add(aBean);
        }
        return tsbList;
    }

    /**
     * @return a restored, built {@link TemplateSetBean} object.
     */
    @Override
    public TemplateSetBean installTemplateSet(InputStream is) throws RemoteException {
        // Passing -1 tells the two-argument overload to leave the restored event untouched, so
        // this overload never rebinds the event.
        return this.installTemplateSet(is, -1);
    }

    /**
     * @return a restored, built {@link TemplateSetBean} object, set to the
     *         specified eventId unless it is -1
     */
    @Override
    public TemplateSetBean installTemplateSet(InputStream is, int eventId) throws RemoteException {
        // Stays null when hydration yields no entity, so in that case the caller gets null rather
        // than an exception.
        TemplateSetBean bean = null;
        try {
            TemplateHydrationManager tm = new TemplateHydrationManager(this.fAos);
            String asXml = IOUtils.toString(is, StandardCharsets.UTF_8);

            JEMHTemplateSetEntity restoredTemplate = tm.restoreTemplateSetFromXml(asXml);
            if (restoredTemplate != null) {
                // Only an id other than -1 rebinds; for example an eventId of 2 sets the issue
                // event to 2 and saves at once, so the persisted entity matches the bean built
                // next.
                if (eventId != -1) {
                    restoredTemplate.setIssueEvent(eventId);
                    restoredTemplate.save();
                }
                bean = createBean(restoredTemplate);
            }
            return bean;
        } catch (IOException e) {
            throw new RemoteException("IOE: " + e.getMessage(), e);
        } catch (JAXBException e) {
            throw new RemoteException("JAXB: " + e.getMessage(), e);
        }
    }

    /**
     * @return a {@link TemplateSetBean} built from the given entity.
     */
    public TemplateSetBean createBean(JEMHTemplateSetEntity e) {
        // Only the fields set below are copied; CSS style source and theme are not set by this
        // method even though updateTemplate writes them.
        TemplateSetBean aBean = new TemplateSetBean();
        aBean.setId(e.getID());
        aBean.setName(e.getName());
        aBean.setProject(e.getProject());
        // The managed events
        aBean.setIssueEvent(e.getIssueEvent());
        aBean.setDescription(e.getDescription());
        // The core, key values for running the templates
        aBean.setSubject(e.getSubject());
        aBean.setText(e.getText());
        aBean.setHtml(e.getHtml());
        // The header for comments
        aBean.setCommentHeader(e.getCommentHeader());
        aBean.setCreatedByJiraVersion(e.getCreatedByJiraVersion());
        aBean.setTransportKey(e.getTransportKey());
        // Stored as an ordinal, returned as the type name
        aBean.setType(TemplateSetBean.TemplateSetType.values()[e.getType()].name());
        return aBean;
    }

    @Override
    public void deleteAllTemplateSets() {
        fAos.deleteAllTemplateSets();
    }

    @Override
    public void clearTemplateCache() {
        // Flushes the whole cache, whereas updateTemplate refreshes only the single entry it
        // changed.
        fCacheManager.flushAll();
    }

    /**
     * Updates the passed template with the supplied data.
     *
     * @param templateSetBean The {@link TemplateSetBean} beans to save against an
     *                        existing persisted entity.
     */
    @Override
    public void updateTemplate(TemplateSetBean templateSetBean) {
        // The bean's id must name an existing entity, since the lookup result is used without a
        // null check.
        JEMHTemplateSetEntity entity = this.fAos.getTemplateSetById(templateSetBean.getId());
        entity.setSubject(templateSetBean.getSubject());
        entity.setText(templateSetBean.getText());
        entity.setHtml(templateSetBean.getHtml());
        entity.setCommentHeader(templateSetBean.getCommentHeader());
        entity.setCssStyleSource(templateSetBean.getCssStyleSource());
        // Name, description, project and transport key are not written, so those stay as persisted
        // whatever the bean holds.
        entity.setIssueEvent(templateSetBean.getIssueEvent());
        entity.setTheme(templateSetBean.getTheme());
        // Stored as the bean's type id, which createBean later reads back as an index into
        // TemplateSetType.
        entity.setType(templateSetBean.getTypeId());
        entity.save();
        // The entity is saved first and only then put into the cache, so the cache receives the
        // saved state.
        this.fCacheManager.putTemplateSet(entity);
    }

    @Override
    public void createTemplateSortOrderConfig(String projectKey, int[] templateSortOrder, String templateType) {
        this.fTemplateManager.createTemplateSortOrderConfig(projectKey, templateSortOrder, templateType);
    }

    @Override
    public TemplateSetSortOrderBean getTemplateSetSortOrderConfigForProject(String projectKey, String templateType) {
        // templateType must exactly match a TemplateSetType constant name; valueOf throws
        // IllegalArgumentException for any other string and NullPointerException for null.
        JEMHTemplateSetSortOrderEntity sortConfig = this.fTemplateManager.getTemplateSetSortOrderConfigForProject(projectKey,
                TemplateSetBean.TemplateSetType.valueOf(templateType));

        TemplateSetSortOrderBean resultBean = null;

        // When the project has no sort configuration the method returns null rather than an empty
        // bean.
        if (sortConfig != null) {
            resultBean = new TemplateSetSortOrderBean();
            resultBean.setProjectId(sortConfig.getProjectId());
            resultBean.setTemplateOrderCsv(sortConfig.getTemplateOrderCsv());
            resultBean.setTemplateType(sortConfig.getTemplateType());
        }
        return resultBean;
    }

    @Override
    public List<TemplateSetBean> getAdHocTemplateSetsForProject(Project project, boolean includeAllForGlobal) {

        List<TemplateSetBean> orderedResultBeans = new ArrayList<TemplateSetBean>();
        List<JEMHTemplateSetEntity> orderedEntities = this.fTemplateManager.getAdHocTemplateSetsForProject(project, includeAllForGlobal);
        // Builds light beans holding only id, type name and name, keeping the order the template
        // manager produced.
        for (JEMHTemplateSetEntity templateEntity : orderedEntities) {
            TemplateSetBean tsBean = new TemplateSetBean();
            tsBean.setId(templateEntity.getID());
            tsBean.setType(TemplateSetBean.TemplateSetType.values()[templateEntity.getType()].name());
            tsBean.setName(templateEntity.getName());
            orderedResultBeans.add(tsBean);
        }
        return orderedResultBeans;
    }

    @Override
    public ThemeBean createCssTheme(String themeName, String themeCss) {
        return this.fThemeManager.createThemeBean(themeName, themeCss);
    }

    @Override
    public ThemeBean installCssTheme(InputStream themeExportAsStream) throws RemoteException {
        ThemeBean tBean = null;
        // A null stream returns null without reading or parsing anything.
        if (themeExportAsStream != null) {

            try {
                String nonNullXml = IOUtils.toString(themeExportAsStream, StandardCharsets.UTF_8);
                if (nonNullXml != null) {
                    // The unmarshalled theme is only returned; nothing in this method persists it.
                    tBean = (ThemeBean) JAXBContextLoader.unmarshall(nonNullXml, ThemeBean.class);
                }
            } catch (ParserConfigurationException | SAXException | JAXBException | IOException e) {
                // Any parse or read failure is logged with its cause and rethrown as
                // RemoteException carrying the same message.
                final String msg = "Problem parsing XML, possibly illegal markup, contact support@vendor.example "
                        + "for help, providing the file just uploaded. "
                        + e.getLocalizedMessage();
                DefaultITTemplateSetManager.LOG.error(msg, e);
                throw new RemoteException(msg, e);
            }

        }
        return tBean;
    }

    @Override
    public void deleteAllCss() {
        this.fThemeManager.deleteAllCss();
    }

    @Override
    public boolean isCssApplied(String content, String expectedCSS) {
        boolean isCssApplied = false;
        // Selects elements with class jsd-message-content-test and counts those whose style
        // attribute exactly equals expectedCSS, with no trimming or case folding.
        Document documentParsed = Jsoup.parse(content);
        Elements allElements = documentParsed.select(".jsd-message-content-test");
        int count = 0;
        for (Element element : allElements) {
            String style = element.attr("style");
            if (style.equals(expectedCSS)) {
                count++;
            }
        }

        // True only when every selected element matched; for example three elements with two
        // matching gives 2 against 3 and false, while zero selected elements gives 0 against 0 and
        // true.
        if (count == allElements.size()) {
            isCssApplied = true;
        }
        return isCssApplied;
    }

    @Override
    public boolean hasDisabledLinks(String content) {
        // The base URL comes from application properties; if it is unset, requireNonNull throws
        // NullPointerException with the given message before any parsing.
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        Objects.requireNonNull(baseUrl, "base url not found");

        Document documentParsed = Jsoup.parse(content);
        Elements aElements = documentParsed.getElementsByTag("a");
        // No anchors gives false; any anchor whose href starts with the base URL gives false at
        // once; true only when anchors exist and none point there, so with base URL B an anchor to
        // B followed by a path makes the result false.
        if (!aElements.isEmpty()) {
            for (Element aElement : aElements) {
                if (aElement.hasAttr("href") && aElement.attr("href").startsWith(baseUrl)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public String[] getBlockedContent() {
        // Returns the array captured in the constructor, so every caller receives the same
        // instance.
        return this.fBLOCKED_CONTENT;
    }

    @Override
    public String render(TemplateSetBean bean, Issue issueCanBeNull, String part) {
        String text = null;
        final String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        // The issue is added under the key "issue", wrapped by the template issue factory, only
        // when one is supplied; otherwise templates see the generic context alone.
        Map<String, Object> genericScriptContext = this.fContextProvider.getGenericScriptContext();
        if (issueCanBeNull != null) {
            genericScriptContext.put("issue", this.fTemplateIssueFactory.getTemplateIssue(issueCanBeNull));
        }
        // part is matched case-insensitively against RenderPart names, so "HTML" selects the html
        // field; an unrecognised part leaves text null, and a null part throws
        // NullPointerException.
        if (part.equalsIgnoreCase(RenderPart.subject.name())) {
            text = this.fVelocityManager.getEncodedBodyForContent(bean.getSubject(), baseUrl, genericScriptContext);
        } else if (part.equalsIgnoreCase(RenderPart.text.name())) {
            text = this.fVelocityManager.getEncodedBodyForContent(bean.getText(), baseUrl, genericScriptContext);
        } else if (part.equalsIgnoreCase(RenderPart.html.name())) {
            text = this.fVelocityManager.getEncodedBodyForContent(bean.getHtml(), baseUrl, genericScriptContext);
        }
        return text;
    }

    public static enum TemplateType {
        hintogram, issueevent, commentHeader, forward, userSignup, adhoc, userEvent, statusNotification, webform, threadMatchReject, directiveSetResponse, scriptlet;
    }

    /**
     * Names of the three bean fields render can evaluate; render compares them case-insensitively
     * against its part argument.
     */
    public static enum RenderPart {
        subject, text, html;
    }

}

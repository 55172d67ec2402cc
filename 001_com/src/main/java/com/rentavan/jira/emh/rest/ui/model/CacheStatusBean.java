/*
 * Summary of the template and macro caches, built once from a cache manager in the constructor.
 * The constructor copies the two stat lists by reference, takes their sizes as counts and sums
 * per-entry lengths into the two data-size totals. Setters can overwrite any of these later
 * without recomputing the others, so counts and totals stay consistent only while the setters go
 * unused.
 */
package com.rentavan.jira.emh.rest.ui.model;

import com.rentavan.jira.emh.service.CachedMacroStatusBean;
import com.rentavan.jira.emh.service.CachedTemplateStatusBean;
import com.rentavan.jira.emh.service.IJEMHCacheManager;

import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The top-level data bean for cache status of all templates/macros. 
 *
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlRootElement(name="CacheStatus")
public class CacheStatusBean {
	private List<CachedTemplateStatusBean> templateStatus;
	private List<CachedMacroStatusBean> userMacroStatus;
	/**
	 * Counters start at zero so the loops in the constructor can add to them.
	 */
	private int templateCachedCount=0,templateCachedDataSize=0,macroCachedCount=0,macroCachedDataSize=0;
	
	/**
	 * Requires non-null lists from both getTemplateCacheStats and getMacroCacheStats, because
	 * size() and iterator() are called on them directly. For example, two templates whose subject,
	 * HTML and text lengths are 10, 200 and 50 each give templateCachedCount 2 and
	 * templateCachedDataSize 520. Empty lists give zero for both. The totals are int sums and are
	 * not checked against overflow.
	 */
	public CacheStatusBean(IJEMHCacheManager cm) {
		this.templateStatus = cm.getTemplateCacheStats();
		this.userMacroStatus = cm.getMacroCacheStats();
		this.templateCachedCount = this.templateStatus.size();
		Iterator<CachedTemplateStatusBean> tit = this.templateStatus.iterator();
		while (tit.hasNext()) {
			CachedTemplateStatusBean at = tit.next();
			this.templateCachedDataSize += at.getSubjectLen() + at.getHtmlLen() + at.getTextLen();
		}
		this.macroCachedCount = this.userMacroStatus.size();
		Iterator<CachedMacroStatusBean> mit = this.userMacroStatus.iterator();
		while (mit.hasNext()) {
			CachedMacroStatusBean am = mit.next();
			this.macroCachedDataSize += am.getUserMacroLength();
		}
	}
	
	public List<CachedTemplateStatusBean> getTemplateStatus() {
		return templateStatus;
	}
	/**
	 * Replaces the list only: templateCachedCount and templateCachedDataSize keep their earlier
	 * values.
	 */
	public void setTemplateStatus(List<CachedTemplateStatusBean> templateStatus) {
		this.templateStatus = templateStatus;
	}
	public List<CachedMacroStatusBean> getUserMacroStatus() {
		return userMacroStatus;
	}
	public void setUserMacroStatus(List<CachedMacroStatusBean> userMacroStatus) {
		this.userMacroStatus = userMacroStatus;
	}

	public int getTemplateCachedCount() {
		return templateCachedCount;
	}

	public void setTemplateCachedCount(int templateCachedCount) {
		this.templateCachedCount = templateCachedCount;
	}

	public int getTemplateCachedDataSize() {
		return templateCachedDataSize;
	}

	/**
	 * The parameter name suggests kilobytes, but the constructor stores a plain sum of lengths
	 * here.
	 */
	public void setTemplateCachedDataSize(int templateCachedDataSizeKb) {
		this.templateCachedDataSize = templateCachedDataSizeKb;
	}

	public int getMacroCachedCount() {
		return macroCachedCount;
	}

	public void setMacroCachedCount(int macroCachedCount) {
		this.macroCachedCount = macroCachedCount;
	}

	public int getMacroCachedDataSize() {
		return macroCachedDataSize;
	}

	public void setMacroCachedDataSize(int macroCachedDataSizeKb) {
		this.macroCachedDataSize = macroCachedDataSizeKb;
	}
}

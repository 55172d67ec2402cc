/*
 * Builds JAXB-annotated status entries from a cache of user macros, one per key that can still be
 * fetched, each carrying the length of that key's macro text. The build method walks the cache's
 * keys, fetches each entry, and wraps it through the constructor. The constructor reads the length
 * only when both a value and its text are present.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.cache.Cache;
import com.atlassian.jira.util.map.CacheObject;
import com.rentavan.jira.emh.service.cache.IJEMHCachedUserMacro;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CachedMacroStatus")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class CachedFeatureEnablementBean {

	private int fKeyCount;

	/** Length of the cached user macros */
	private int fUserMacroLen;

	/**
	 * The length stays 0 when the entry has no value or its macro text is null; a 40-character
	 * macro string gives 40.
	 */
	public CachedFeatureEnablementBean(final CacheObject<IJEMHCachedUserMacro> cachedMacro) {

		if (cachedMacro.hasValue()) {
			final IJEMHCachedUserMacro macro = cachedMacro.getValue();
			final String userMacros = macro.getUserMacros();
			if (userMacros != null) {
				fUserMacroLen = userMacros.length();
			}

		}
	}

	/**
	 * Adds one bean per cache key, including keys without a value; keys evicted while the list is
	 * built are skipped.
	 */
	public static List<CachedFeatureEnablementBean> build(
			final Cache<Long, CacheObject<IJEMHCachedUserMacro>> macroCache) {

		// List order follows the iteration order of getKeys.
		final List<CachedFeatureEnablementBean> macroList = new ArrayList<>();

		final Iterator<Long> iterator = macroCache.getKeys().iterator();
		while (iterator.hasNext()) {
			final Long macroId = iterator.next();
			final CacheObject<IJEMHCachedUserMacro> cachedMacro = macroCache.get(macroId);
			if (cachedMacro == null) {
				continue;
			}

			final CachedFeatureEnablementBean bean = new CachedFeatureEnablementBean(cachedMacro);
			macroList.add(bean);
		}
		return macroList;
	}

	public int getCachedKeyCount() {

		return fKeyCount;
	}

	public int getUserMacroLength() {

		return fUserMacroLen;
	}
}

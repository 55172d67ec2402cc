/*
 * Turns a user-macro cache into a list of JAXB-annotated status entries, each holding the
 * character length of one cached macro's text. The static build method fetches each key's entry
 * and hands it to the constructor, which reads the length.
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
public class CachedMacroStatusBean {

	private int fKeyCount;

	/** Length of the cached user macros */
	private int fUserMacroLen;

	/**
	 * fUserMacroLen defaults to 0 and is set only when the entry has a value whose text is
	 * non-null. For example, null text gives 0 and a 15-character string gives 15.
	 */
	public CachedMacroStatusBean(CacheObject<IJEMHCachedUserMacro> cachedMacro) {

		if (cachedMacro.hasValue()) {
			IJEMHCachedUserMacro macro = cachedMacro.getValue();
			String userMacros = macro.getUserMacros();
			if (userMacros != null) {
				fUserMacroLen = userMacros.length();
			}

		}
	}

	/**
	 * Yields one entry per key still present when fetched, in the order getKeys returns them. A key with no value still adds
	 * a zero-length entry.
	 */
	public static List<CachedMacroStatusBean> build(Cache<Long, CacheObject<IJEMHCachedUserMacro>> macroCache) {

		List<CachedMacroStatusBean> macroList = new ArrayList<CachedMacroStatusBean>();

		Iterator<Long> iterator = macroCache.getKeys().iterator();
		while (iterator.hasNext()) {
			Long macroId = iterator.next();
			CacheObject<IJEMHCachedUserMacro> cachedMacro = macroCache.get(macroId);
			if (cachedMacro == null) {
				continue;
			}

			CachedMacroStatusBean bean = new CachedMacroStatusBean(cachedMacro);
			macroList.add(bean);
		}
		return macroList;
	}

	public int getCachedKeyCount() {

		return fKeyCount;
	}

	/**
	 * Reports the length computed at construction; later changes to the cache do not update it.
	 */
	public int getUserMacroLength() {
		return fUserMacroLen;
	}
}

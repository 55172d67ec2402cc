package com.rentavan.jira.emh.engine;

import com.rentavan.jira.emh.api.IJEMHInboundReport;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Strips the quoted lines of a reply: lines whose first non-blank character is '&gt;', together
 * with the "... wrote:" attribution line (and the blank lines after it) that introduces a quoted
 * block. Line endings of the kept lines are left as they were.
 */
public class QuotedCommentRemover {

	private static final Logger LOG = Logger.getLogger(QuotedCommentRemover.class);

	/**
	 * @param body the body text, may be null
	 * @param report where the number of lines removed is noted, may be null
	 * @return the body without its quoted lines, or null for a null body
	 */
	public String stripQuotedLines(String body, IJEMHInboundReport report) {
		if (body == null) {
			return null;
		}
		List<String> kept = new ArrayList<String>();
		int removed = 0;
		boolean inQuote = false;
		// split after each line break, so each line keeps its own ending
		for (String aLine : body.split("(?<=\n)")) {
			if (isQuoted(aLine)) {
				if (!inQuote) {
					removed += dropAttribution(kept);
					inQuote = true;
				}
				removed++;
			} else {
				inQuote = false;
				kept.add(aLine);
			}
		}
		String ret = body;
		if (removed > 0) {
			StringBuilder sb = new StringBuilder(body.length());
			for (String aLine : kept) {
				sb.append(aLine);
			}
			ret = sb.toString();
			String msg = "Strip Quotes removed " + removed + " quoted line(s) from the body";
			LOG.debug(msg);
			if (report != null) {
				report.addMessage(IJEMHInboundReport.Sections.Hints, msg);
			}
		}
		return ret;
	}

	private boolean isQuoted(String line) {
		String trimmed = line.trim();
		return trimmed.startsWith(">");
	}

	/**
	 * Drops the attribution line before a quoted block (the last non-blank kept line, when it ends
	 * in "wrote:") along with the blank lines between it and the block.
	 * 
	 * @return the number of lines dropped
	 */
	private int dropAttribution(List<String> kept) {
		int idx = kept.size() - 1;
		while (idx >= 0 && kept.get(idx).trim().isEmpty()) {
			idx--;
		}
		int dropped = 0;
		if (idx >= 0 && kept.get(idx).trim().toLowerCase().endsWith("wrote:")) {
			dropped = kept.size() - idx;
			kept.subList(idx, kept.size()).clear();
		}
		return dropped;
	}
}

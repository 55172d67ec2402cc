package com.rentavan.jira.emh.engine.support.html;

public class WikiMarkupEscaper {

	  private WikiMarkupEscaper() {
			throw new IllegalStateException("Utility class");
	 }

	 /**
	  * Escapes pipe and opening curly bracket characters so they are not read as wiki markup.
	  */
	public static String escape(String rawHtml) {
		// Null passes through. For example, a|{b becomes a\|\{b.
		String out = rawHtml;
		if (out != null) {
			out = out.replaceAll("\\|", "\\\\|");
			out = out.replaceAll("[{]", "\\\\{");
		}
		return out;
	}
}

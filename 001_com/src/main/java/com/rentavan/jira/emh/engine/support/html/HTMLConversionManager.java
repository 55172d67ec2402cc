package com.rentavan.jira.emh.engine.support.html;

/** Give it a name, get a properly typed and configured converter implementation.
 */
public class HTMLConversionManager {

	/**
	 * The lower-case constant names are the accepted config values, so renaming a constant changes
	 * what getConverter accepts.
	 */
	public enum HTML_Converter { noformat, standard, jericho, jsoup, STANDARD_V2 }

	/**
	 * Get an HTML converter
	 * @param converterTypeName One of the compile time enum converter names
	 * @return A converter, or null if the name is not known
	 */
	public IHTMLConverter getConverter(String converterTypeName) {
		IHTMLConverter impl = null;
		 // A null name falls back to the standard converter. Matching ignores case, so "JSOUP"
		 // selects jsoup.
		 if (converterTypeName == null || converterTypeName.equalsIgnoreCase(HTML_Converter.standard.name())) {
			impl = new RichHtmlExtract();
		}else if (converterTypeName.equalsIgnoreCase(HTML_Converter.STANDARD_V2.name())) {
           impl = new ImprovedHtmlExtract();
       }else if (converterTypeName.equalsIgnoreCase(HTML_Converter.jericho.name())) {
			impl = new JerichoHtmlExtract();
		}else if (converterTypeName.equalsIgnoreCase(HTML_Converter.jsoup.name())) {
			impl = new JSoupHtmlExtract();
		}else if (converterTypeName.equalsIgnoreCase(HTML_Converter.noformat.name())) {
			impl = new NoFormatHtmlConverter();
		}
		
		return impl;
	}
}

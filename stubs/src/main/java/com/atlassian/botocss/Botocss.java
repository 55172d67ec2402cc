/* Host stand-in (stubs/): the Atlassian platform's Botocss; only the members this plug-in calls. */
package com.atlassian.botocss;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.jsoup.select.Selector;

public class Botocss
{
	/** One rule of a stylesheet: its selectors and its declarations. */
	private static final Pattern RULE = Pattern.compile("([^{}]+)\\{([^{}]*)\\}");

	/**
	 * Copies the stylesheets' rules into the style attributes of the elements they select, in
	 * stylesheet order, ahead of the style the element already had so that its own style still
	 * wins. Selectors jsoup cannot apply to a static document (pseudo classes, at-rules) are
	 * skipped. A fragment comes back as a fragment, a whole document as a whole document.
	 */
	public static String inject(String html, String... css)
	{
		if (html == null)
		{
			return null;
		}
		Document document = Jsoup.parse(html);
		document.outputSettings().prettyPrint(false);
		Map<Element, StringBuilder> added = new LinkedHashMap<>();
		for (String sheet : css)
		{
			if (sheet == null)
			{
				continue;
			}
			Matcher rule = RULE.matcher(sheet.replaceAll("(?s)/\\*.*?\\*/", ""));
			while (rule.find())
			{
				String declarations = rule.group(2).trim();
				if (declarations.isEmpty())
				{
					continue;
				}
				if (!declarations.endsWith(";"))
				{
					declarations += ";";
				}
				for (String selector : rule.group(1).split(","))
				{
					selector = selector.trim();
					if (selector.isEmpty() || selector.startsWith("@") || selector.contains(":"))
					{
						continue;
					}
					Elements selected;
					try
					{
						selected = document.select(selector);
					}
					catch (Selector.SelectorParseException e)
					{
						continue;
					}
					for (Element element : selected)
					{
						added.computeIfAbsent(element, e -> new StringBuilder()).append(declarations);
					}
				}
			}
		}
		for (Map.Entry<Element, StringBuilder> entry : added.entrySet())
		{
			Element element = entry.getKey();
			String own = element.attr("style").trim();
			element.attr("style", entry.getValue() + own);
		}
		return html.toLowerCase().contains("<html") ? document.outerHtml() : document.body().html();
	}
}

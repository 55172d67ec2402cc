package com.rentavan.jira.emh.engine.support;

/**
 * Builds the placeholder comment that the template editor renders as its preview: filler text in
 * Jira wiki markup that uses the common formats (heading, emphasis, lists, quote, link, table and
 * code), so a template's styles can be seen on each of them.
 */
public final class LoremIpsumCommentFactory
{
	private static final String NL = "\n";

	private LoremIpsumCommentFactory()
	{
	}

	/**
	 * @return the preview comment as wiki markup
	 */
	public static String getWikiMarkup()
	{
		final StringBuilder buff = new StringBuilder();
		buff.append("h3. Lorem ipsum dolor sit amet").append(NL);
		buff.append("Consectetur adipiscing elit, sed do *eiusmod tempor* incididunt ut _labore et dolore_ magna aliqua. ");
		buff.append("Ut enim ad minim veniam, quis -nostrud- exercitation +ullamco+ laboris nisi ut aliquip ex ea {{commodo}} consequat.").append(NL);
		buff.append(NL);
		buff.append("* Duis aute irure dolor in reprehenderit").append(NL);
		buff.append("* In voluptate velit esse cillum dolore").append(NL);
		buff.append("** Eu fugiat nulla pariatur").append(NL);
		buff.append(NL);
		buff.append("# Excepteur sint occaecat cupidatat non proident").append(NL);
		buff.append("# Sunt in culpa qui officia deserunt mollit anim id est laborum").append(NL);
		buff.append(NL);
		buff.append("bq. Sed ut perspiciatis unde omnis iste natus error sit voluptatem accusantium doloremque laudantium.").append(NL);
		buff.append(NL);
		buff.append("Nemo enim ipsam voluptatem, see [example|http://example.com].").append(NL);
		buff.append(NL);
		buff.append("||Lorem||Ipsum||Dolor||").append(NL);
		buff.append("|sit|amet|consectetur|").append(NL);
		buff.append("|adipiscing|elit|sed do|").append(NL);
		buff.append(NL);
		buff.append("{code}").append(NL);
		buff.append("lorem.ipsum(\"dolor\", 42);").append(NL);
		buff.append("{code}").append(NL);
		return buff.toString();
	}
}

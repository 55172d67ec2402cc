/* Stand-in host (stubs/): Jira's helpers of mail rendering: the CSS inliner, which copies a mail's own stylesheets into the style attributes of the elements they select, and the factory of mail attachments managers. A manager gathers the images that a rendered mail refers to through it and builds their parts; the stand-in's mail templates refer to none, so its managers build no parts. */
package standin.mail;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import com.atlassian.botocss.Botocss;
import com.atlassian.jira.mail.CssInliner;
import com.atlassian.jira.mail.util.MailAttachmentsManager;
import com.atlassian.jira.mail.util.MailAttachmentsManagerFactory;

public class HostMailRendering implements CssInliner, MailAttachmentsManagerFactory
{
	@Override
	public String applyStyles(String html)
	{
		if (html == null)
		{
			return null;
		}
		return Botocss.inject(html, Jsoup.parse(html).select("style").stream().map(Element::data).toArray(String[]::new));
	}

	@Override
	public MailAttachmentsManager createAttachmentsManager()
	{
		return () -> new ArrayList<>();
	}
}

/* Stand-in host (stubs/): Jira's field renderers, minimal: the wiki and text renderers both give the text as escaped HTML, paragraphs for blank lines and line breaks for single ones. */
package standin.jira.issue;

import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

public class HostRenderers implements RendererManager
{
	private static final JiraRendererPlugin WIKI = new HostRenderer(true);
	private static final JiraRendererPlugin TEXT = new HostRenderer(false);

	/** A renderer of text to HTML. */
	static final class HostRenderer implements JiraRendererPlugin
	{
		private final boolean fParagraphs;

		HostRenderer(boolean paragraphs)
		{
			fParagraphs = paragraphs;
		}

		@Override
		public String render(String value, IssueRenderContext context)
		{
			if (value == null)
			{
				return "";
			}
			String html = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\r\n", "\n")
					.replace('\r', '\n');
			if (!fParagraphs)
			{
				return html.replace("\n", "<br/>\n");
			}
			StringBuilder ret = new StringBuilder();
			for (String paragraph : html.trim().split("\n\\s*\n"))
			{
				ret.append("<p>").append(paragraph.trim().replace("\n", "<br/>\n")).append("</p>\n");
			}
			return ret.toString();
		}

		/** The text itself: the stand-in renders no markup, so there is none to take away. */
		@Override
		public String renderAsText(String value, IssueRenderContext context)
		{
			return value != null ? value : "";
		}
	}

	/** The wiki renderer for "atlassian-wiki-renderer", the text renderer for any other type. */
	@Override
	public JiraRendererPlugin getRendererForType(String rendererType)
	{
		return HostFieldScreens.WIKI_RENDERER.equals(rendererType) ? WIKI : TEXT;
	}

	@Override
	public String getRenderedContent(String rendererType, String value, IssueRenderContext renderContext)
	{
		return getRendererForType(rendererType).render(value, renderContext);
	}
}

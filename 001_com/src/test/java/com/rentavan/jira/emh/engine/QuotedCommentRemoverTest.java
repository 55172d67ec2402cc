package com.rentavan.jira.emh.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;

import org.junit.Test;

/**
 * Quoted-line removal of a reply body: the quoted block and its attribution line go, the reply
 * stays; a body with nothing quoted is left as it is.
 */
public class QuotedCommentRemoverTest
{
	@Test
	public void quotedBlockAndItsAttributionAreRemoved()
	{
		InboundMailProcessingReport report = new InboundMailProcessingReport();
		String body = "Still broken, see a > b.\n\nOn Monday Fred wrote:\n\n> It is broken.\n  > Really.\nThanks\n";
		assertEquals("Still broken, see a > b.\n\nThanks\n", new QuotedCommentRemover().stripQuotedLines(body, report));
		assertTrue(report.getMessages().toString(), report.getMessages().containsKey("Hints"));
	}

	@Test
	public void bodyWithoutQuotesIsKept()
	{
		InboundMailProcessingReport report = new InboundMailProcessingReport();
		String body = "Fred wrote:\nnothing quoted here\n";
		assertEquals(body, new QuotedCommentRemover().stripQuotedLines(body, report));
		assertTrue(report.getMessages().isEmpty());
	}
}

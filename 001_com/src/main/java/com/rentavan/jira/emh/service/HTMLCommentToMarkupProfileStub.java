/*
 * Supplies one fixed set of choices for converting HTML to Jira markup by overriding getters of
 * DefaultConfigAdapter. Each override returns a constant enum value and no fields are held, so
 * repeated calls always give the same answer. Any getter not overridden here keeps the inherited
 * behaviour.
 */
package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.api.IJEMHDataTypes;

/**
 * Fixed profile settings for the conversion of HTML content to JIRA markup.
 */
public class HTMLCommentToMarkupProfileStub extends DefaultConfigAdapter {

    /**
     * Image handling and img newline handling are separate settings: this one returns none, while
     * getHtmlImgTagHandling returns newlineAfter.
     */
    @Override
    public IJEMHDataTypes.HtmlImageHandling getHtmlImageHandling() {
        return IJEMHDataTypes.HtmlImageHandling.none;
    }

    @Override
    public IJEMHDataTypes.HtmlLinkHandling getHtmlLinkHandling() {
        return IJEMHDataTypes.HtmlLinkHandling.inline;
    }

    /**
     * div, table and img return newlineAfter, span returns none and p returns newlineBefore, so
     * paragraphs are the only tags here whose newline is placed before them.
     */
    @Override
    public IJEMHDataTypes.HtmlNewlineOption getHtmlDivTagHandling() {
        return IJEMHDataTypes.HtmlNewlineOption.newlineAfter;
    }

    @Override
    public IJEMHDataTypes.HtmlNewlineOption getHtmlSpanTagHandling() {
        return IJEMHDataTypes.HtmlNewlineOption.none;
    }

    @Override
    public IJEMHDataTypes.HtmlNewlineOption getHtmlTableTagHandling() {
        return IJEMHDataTypes.HtmlNewlineOption.newlineAfter;
    }

    @Override
    public IJEMHDataTypes.HtmlNewlineOption getHtmlImgTagHandling() {
        return IJEMHDataTypes.HtmlNewlineOption.newlineAfter;
    }

    @Override
    public IJEMHDataTypes.HtmlNewlineOption getHtmlParaTagHandling() {
        return IJEMHDataTypes.HtmlNewlineOption.newlineBefore;
    }

    /**
     * Uses HtmlNewlineWikiBreakOption rather than HtmlNewlineOption, so its value is not
     * interchangeable with the other tag newline getters.
     */
    @Override
    public IJEMHDataTypes.HtmlNewlineWikiBreakOption getHtmlBreakTagHandling() {
        return IJEMHDataTypes.HtmlNewlineWikiBreakOption.newlineAfter;
    }

    /**
     * h6 is the deepest of the six HTML heading levels.
     */
    @Override
    public IJEMHDataTypes.HtmlHeadingLevel getHtmlHeadingEnabledLevel() {
        return IJEMHDataTypes.HtmlHeadingLevel.h6;
    }

    @Override
    public IJEMHDataTypes.HtmlHrTagHandling getHtmlHrTagHandling() {
        return IJEMHDataTypes.HtmlHrTagHandling.textline;
    }

    @Override
    public IJEMHDataTypes.HtmlPreTagHandling getHtmlPreTagHandling() {
        return IJEMHDataTypes.HtmlPreTagHandling.none;
    }

    @Override
    public IJEMHDataTypes.HtmlBlkQtTagHandling getHtmlBlkQtTagHandling() {
        return IJEMHDataTypes.HtmlBlkQtTagHandling.quoted;
    }

    @Override
    public IJEMHDataTypes.HtmlCodeTagHandling getHtmlCodeTagHandling() {
        return IJEMHDataTypes.HtmlCodeTagHandling.code;
    }

    @Override
    public IJEMHDataTypes.HtmlBoldTagHandling getHtmlBoldTagHandling() {
        return IJEMHDataTypes.HtmlBoldTagHandling.on;
    }

    @Override
    public IJEMHDataTypes.HtmlItalicTagHandling getHtmlItalicTagHandling() {
        return IJEMHDataTypes.HtmlItalicTagHandling.on;
    }

    @Override
    public IJEMHDataTypes.HtmlUnderlineTagHandling getHtmlUnderlineTagHandling() {
        return IJEMHDataTypes.HtmlUnderlineTagHandling.on;
    }

    @Override
    public IJEMHDataTypes.HtmlOrderedListTagHandling getHtmlOrderedListTagHandling() {
        return IJEMHDataTypes.HtmlOrderedListTagHandling.on;
    }

    @Override
    public IJEMHDataTypes.HtmlUnorderedListTagHandling getHtmlUnorderedListTagHandling() {
        return IJEMHDataTypes.HtmlUnorderedListTagHandling.on;
    }

    /**
     * Table rendering is set separately from getHtmlTableTagHandling, which adds a newline after
     * the table tag.
     */
    @Override
    public IJEMHDataTypes.HtmlTableRendering getHtmlTableRendering() {
        return IJEMHDataTypes.HtmlTableRendering.wiki;
    }

    @Override
    public IJEMHDataTypes.HtmlTextColourHandling getHtmlTextColourHandling() {
        return IJEMHDataTypes.HtmlTextColourHandling.on;
    }

    @Override
    public IJEMHDataTypes.HtmlSubTagHandling getHtmlSubTagHandling() {
        return IJEMHDataTypes.HtmlSubTagHandling.on;
    }

    @Override
    public IJEMHDataTypes.HtmlSupTagHandling getHtmlSupTagHandling() {
        return IJEMHDataTypes.HtmlSupTagHandling.on;
    }

    /**
     * Strike and cite return none, while bold, italic, underline, em, sub and sup return on.
     */
    @Override
    public IJEMHDataTypes.HtmlStrikeTagHandling getHtmlStrikeTagHandling() {
        return IJEMHDataTypes.HtmlStrikeTagHandling.none;
    }

    @Override
    public IJEMHDataTypes.HtmlEmTagHandling getHtmlEmTagHandling() {
        return IJEMHDataTypes.HtmlEmTagHandling.on;
    }

    @Override
    public IJEMHDataTypes.HtmlCiteTagHandling getHtmlCiteTagHandling() {
        return IJEMHDataTypes.HtmlCiteTagHandling.none;
    }
}

/*
 * Declares string helpers for templates and scripts: HTML encoding and conversion, link building,
 * joining, trimming and padding, number, boolean and date parsing, colour conversion, and e-mail
 * and URL checks. Only the signatures are given here, so behaviour depends on the implementing
 * class.
 */
package com.rentavan.jira.emh.api.util;

import java.awt.Color;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * Provides a set of utility functions for processing string variables or expressions in a null safe manner.
 */
public interface ISafeTextUtils {

    String br(String s);

    String closeTags(String s);

    String colorToHex(Color c);

    String extractNumber(String s);

    Color hexToColor(String s);

    String html(String s);

    String htmlEncode(String s, boolean ignoreEntities);

    String htmlEncode(String s);

    String hyperlink(String address);

    String hyperlink(String address, String title);

    String indent(String s, int i, boolean firstLine);

    String innerTrim(String s);

    /**
     * The three join overloads take an iterator, an array or a collection, so callers can pass
     * whichever they already hold without converting it.
     */
    String join(String sep, Iterator<String> values);

    String join(String sep, String[] values);

    String join(String sep, Collection<String> values);

    String leadingSpaces(String s);

    String left(String s, int length);

    String linkEmail(String text);

    String linkURL(String text);
    
    String linkURL(String text, String title);

    String list(String text);

    String noNull(String text);

    String noNull(String text, String pattern);

    /**
     * The parse methods return primitives, so an implementation cannot report a failed parse by
     * returning null.
     */
    boolean parseBoolean(String s);

    /**
     * parseDate takes the time zone by name as a plain string, not as a zone object.
     */
    Date parseDate(String dateString, String pattern, String timeZoneName);

    double parseDouble(String s);

    float parseFloat(String s);

    int parseInt(String s);

    long parseLong(String s);

    String plainTextToHtml(String text);

    /**
     * The four plainTextToHtml overloads combine an optional link class name with an optional
     * disallowMarkup flag.
     */
    String plainTextToHtml(String text, boolean disallowMarkup);

    String plainTextToHtml(String text, String linkClassName);

    String plainTextToHtml(String text, String linkClassName, boolean disallowMarkup);

    String removeAndInsert(String s, int start, int length, String insert);

    String slashes(String text);

    boolean stringSet(String text);

    String trimToEndingChar(String text, int length);

    boolean verifyEmail(String text);

    boolean verifyUrl(String url);

    String wrapParagraph(String text);

}

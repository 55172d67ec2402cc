package com.rentavan.jira.emh.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A simple bean for transporting paged data
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PagedResponseBean<T>
{
    /**
     * Field access serializes all four fields even though only results has a getter.
     */
    private long total;
    // The max results in this page (passed in)
    private int maxResults;
    // The start index for this page (passed in)
    private int start;
    // The retrieved page
    private T[] results;

    /**
     * @param total
     * @param maxResults
     * @param start
     * @param results
     */
    public PagedResponseBean(long total, int maxResults, int start, T[] results) {
        // The array is stored as passed, not copied.
        this.results = results;
        this.maxResults = maxResults;
        this.total = total;
        this.start = start;
    }

    public T[] getResults() {
        return results;
    }
}

/*
 * Pairs one list of results with a separate total count, so a page of 20 items can report 135
 * matches overall; the two values are set independently.
 */
package com.rentavan.jira.emh.service;

import java.util.List;

public class SearchResponse<T> {
  private List<T> results;
  private long totalResultCount;

  public List<T> getFilteredResults()
  {
    return results;
  }

  public void setResults(List<T> results)
  {
    this.results = results;
  }

  public long getTotalResultCount() {
    return totalResultCount;
  }  

  public void setTotalResultCount(long totalResultCount) {
    this.totalResultCount = totalResultCount;
  }
}

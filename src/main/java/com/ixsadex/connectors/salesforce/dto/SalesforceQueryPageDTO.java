package com.ixsadex.connectors.salesforce.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a SOQL query result: the records, the URL of the next page (null on the last page)
 * and, after pages of several queries were merged, the next-page URLs still to follow.
 */
public class SalesforceQueryPageDTO extends SalesforceBaseDTO {
  private int totalSize;
  private boolean done;
  private String nextRecordsUrl;
  private SalesforceRecordsDTO records = new SalesforceRecordsDTO();
  private List<String> nextRecordsURLsList = new ArrayList<>();

  public int getTotalSize() {
    return totalSize;
  }

  public boolean isDone() {
    return done;
  }

  public SalesforceRecordsDTO getRecords() {
    if (records == null) {
      records = new SalesforceRecordsDTO();
    }
    return records;
  }

  public String getNextRecordsUrl() {
    return nextRecordsUrl;
  }

  public void setNextRecordsUrl(String nextRecordsUrl) {
    this.nextRecordsUrl = nextRecordsUrl;
  }

  public List<String> getNextRecordsURLsList() {
    if (nextRecordsURLsList == null) {
      nextRecordsURLsList = new ArrayList<>();
    }
    return nextRecordsURLsList;
  }

  public void addNextRecordsURLsList(String nextRecordsURL) {
    getNextRecordsURLsList().add(nextRecordsURL);
  }
}

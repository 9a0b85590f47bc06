package com.ixsadex.connectors.salesforce.wrapper;

import com.ixsadex.connectors.salesforce.dto.SalesforceQueryPageDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages returned by a batch of queries, and the index of the page to merge the others into.
 */
public class SalesforceResultsWrapper {
  public List<SalesforceQueryPageDTO> resultsList = new ArrayList<>();
  public int minorResultIndex = 0;
}

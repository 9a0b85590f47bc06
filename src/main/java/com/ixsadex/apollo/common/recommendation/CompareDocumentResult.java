package com.ixsadex.apollo.common.recommendation;

import java.io.Serializable;
import java.util.Comparator;

/** Orders document results by weight, highest first; results without a weight come last. */
public class CompareDocumentResult implements Comparator<DocumentResult>, Serializable {
  private static final long serialVersionUID = 1L;

  @Override
  public int compare(DocumentResult a, DocumentResult b) {
    Double wa = a.getWeight();
    Double wb = b.getWeight();
    if (wa == null) {
      return wb == null ? 0 : 1;
    }
    if (wb == null) {
      return -1;
    }
    return Double.compare(wb, wa);
  }
}

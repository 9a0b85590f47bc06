package com.ixsadex.connectors.salesforce.dto;

/**
 * The answer of the sObjects resource.
 */
public class SalesforceSObjectList extends SalesforceBaseDTO {
  private SalesforceSObjectMap sobjects = new SalesforceSObjectMap();

  public SalesforceSObjectMap getSobjects() {
    return sobjects;
  }
}

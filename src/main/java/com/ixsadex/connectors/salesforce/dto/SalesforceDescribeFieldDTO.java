package com.ixsadex.connectors.salesforce.dto;

/**
 * One field of an sObject describe: its name, field type and SOAP type (e.g. "tns:ID").
 */
public class SalesforceDescribeFieldDTO {
  private String name;
  private String type;
  private String soapType;

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getSoapType() {
    return soapType;
  }
}

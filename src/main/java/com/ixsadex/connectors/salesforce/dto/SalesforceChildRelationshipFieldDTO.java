package com.ixsadex.connectors.salesforce.dto;

/**
 * One child relationship of an sObject describe (e.g. Account to Contacts).
 */
public class SalesforceChildRelationshipFieldDTO {
  private String relationshipName;
  private String childSObject;
  private String field;

  public String getRelationshipName() {
    return relationshipName;
  }

  public String getChildSObject() {
    return childSObject;
  }

  public String getField() {
    return field;
  }
}

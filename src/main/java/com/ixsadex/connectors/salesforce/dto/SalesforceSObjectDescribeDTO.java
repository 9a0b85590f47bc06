/*
 * Filled by Gson through reflection. The fields have no defaults, so any getter returns null when
 * its key is missing from the JSON.
 */
package com.ixsadex.connectors.salesforce.dto;

import java.util.List;

/**
 * The describe of an sObject: its name, fields and child relationships.
 */
public class SalesforceSObjectDescribeDTO extends SalesforceBaseDTO {
  private String name;
  private List<SalesforceDescribeFieldDTO> fields;
  private List<SalesforceChildRelationshipFieldDTO> childRelationships;

  public String getName() {
    return name;
  }

  public List<SalesforceDescribeFieldDTO> getFields() {
    return fields;
  }

  public List<SalesforceChildRelationshipFieldDTO> getChildRelationships() {
    return childRelationships;
  }
}

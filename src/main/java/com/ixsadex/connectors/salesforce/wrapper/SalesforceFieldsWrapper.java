package com.ixsadex.connectors.salesforce.wrapper;

import java.util.List;
import java.util.Map;

/**
 * What a concept's describe says about its fields: the Id-typed fields, field types by name and
 * the child relationship names.
 */
public class SalesforceFieldsWrapper {
  public List<String> idFields;
  public Map<String, String> fieldTypeByFieldName;
  public List<String> childRelationships;
}

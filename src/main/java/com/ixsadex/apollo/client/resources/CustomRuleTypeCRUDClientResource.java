/*
 * Binds the generic CRUD client contract to CustomRuleTypeConfig under service name
 * custom-rule-type-crud and base path /custom-rule-types, with both values taken from the
 * constants used in the annotations.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.CustomRuleTypeConfig;

import javax.ws.rs.Path;

@ServiceName(CustomRuleTypeCRUDClientResource.SERVICE_NAME)
@Path(CustomRuleTypeCRUDClientResource.PATH)
public interface CustomRuleTypeCRUDClientResource extends AbstractCrudClientResource<CustomRuleTypeConfig> {

  public final static String SERVICE_NAME = "custom-rule-type-crud";
  public final static String PATH = "/custom-rule-types";

}

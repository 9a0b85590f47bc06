/*
 * Declares two recrawl switches as a nested properties object read through recrawlProperties(),
 * with the titles, descriptions and defaults the generated schema carries.
 */
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

/**
 * What a job run fetches again of what earlier runs fetched.
 */
public interface RecrawlConfig extends Model {

  @Property
  Properties recrawlProperties();

  @ObjectSchema(title = "Recrawl Options",
    description = "Options for what a job fetches again of what earlier jobs fetched.")
  interface Properties extends Model {
    /**
     * Off by default, so a config that omits it fetches every item, including those earlier jobs
     * already fetched.
     */
    @BooleanSchema(defaultValue = false)
    @Property(title = "Fetch only new items",
      description = "Fetch only items that earlier jobs did not fetch.")
    boolean fetchOnlyNewItems();

    /**
     * On by default, so failed items are retried unless a config turns this off.
     */
    @BooleanSchema(defaultValue = true)
    @Property(title = "Recrawl errors",
      description = "Fetch again the items that failed in earlier jobs.")
    boolean recrawlErrors();
  }
}

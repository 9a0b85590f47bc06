/*
 * Declares name-based filters for fetch items. They cover file extension include and exclude sets,
 * URI regex include and exclude sets, and the size of a cache for regex match results.
 */
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.Set;

public interface NamePatternConfig extends Model {

  @Property
  Properties namePatternConfig();

  @ObjectSchema(title = "Name Pattern Rules")
  interface Properties extends Model {
    /**
     * Each set defaults to an empty JSON array, and each entry must be at least one character, so
     * an empty string is not a valid extension or regex. Using Set means duplicate entries
     * collapse.
     */
    @ArraySchema(defaultValue = "[]")
    @StringSchema(minLength = 1)
    @Property(title = "Included file extensions",
        description = "Set of file extensions to be fetched. If specified, all non-matching files will be skipped.")
    Set<String> includedFileExtensions();

    @ArraySchema(defaultValue = "[]")
    @StringSchema(minLength = 1)
    @Property(title = "Excluded file extensions",
        description = "A set of all file extensions to be skipped from the fetch.")
    Set<String> excludedFileExtensions();

    @ArraySchema(defaultValue = "[]")
    @StringSchema(minLength = 1)
    @Property(title = "Inclusive regexes",
        description =   "Regular expressions for URI patterns to include. " +
            "This will limit this datasource to only URIs that match the regular expression."
    )
    Set<String> inclusiveRegexes();

    /**
     * Per the description, a URI matching any regex in this set is left out, e.g. ".*\\.tmp$"
     * would drop URIs ending in .tmp.
     */
    @ArraySchema(defaultValue = "[]")
    @StringSchema(minLength = 1)
    @Property(title = "Exclusive regexes",
        description =   "Regular expressions for URI patterns to exclude. " +
            "This will limit this datasource to only URIs that do not match " +
            "the regular expression."
    )
    Set<String> exclusiveRegexes();

    /**
     * This counts cached match results, not bytes. It defaults to 10,000 and declares no minimum
     * or maximum.
     */
    @NumberSchema(defaultValue = 10_000)
    @Property(title = "Regex Cache Size",
        description =   "The number of regex matches to cache when evaluating regular expressions. " +
            "For example if you exclude files by filename, each filename's regex result will be " +
            "cached so that if this same filename came up again, the regex matches would be " +
            "remembered.")
    Integer regexCacheSize();
  }
}

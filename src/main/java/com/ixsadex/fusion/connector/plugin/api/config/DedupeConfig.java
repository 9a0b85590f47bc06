/*
 * Declares optional deduplication settings that a plugin config can include. They cover an on/off
 * flag, whether to store the signature, and the field or script that defines what counts as a
 * duplicate. The annotations only declare the schema, with both flags defaulting to false.
 */
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface DedupeConfig extends Model {

  @Property
  Properties dedupeProperties();

  @ObjectSchema(title = "Item Deduplication Options", description = "Options used by the deduplication process.")
  interface Properties extends Model {
    /**
     * Boolean wrapper types are used for both flags, unlike the primitive booleans in CoreConfig's
     * fetch settings.
     */
    @BooleanSchema(defaultValue = false)
    @Property(title = "Enable Deduplication",
        description =   "If true, the fetcher will not fetch a document that is the same as another already fetched. " +
            "What constitutes a duplicate is called the \"deduplication algorithm\" and it can be done " +
            "based on an analysis of the content (default), by comparing the value of a specific field, " +
            "or by a custom JavaScript function.")
    Boolean enabled();

    @BooleanSchema(defaultValue = false)
    @Property(title = "Save the dedupe signature",
        description =   "If true, the signature used for dedupe will be stored in a 'dedupeSignature_s' field. " +
            "Note this may cause errors about 'immense terms' in that field because it can " +
            "get quite large.")
    Boolean saveDedupeSignature();

    /**
     * Per the descriptions, this field and dedupeScript are alternatives. Neither declares a
     * default, length limit or pattern, so any string is accepted by the schema.
     */
    @StringSchema
    @Property(title = "Dedupe field",
        description =   "Field to be used for dedupe. Define either a field or a dedupe script, " +
            "otherwise the full raw content of each document will be used.")
    String dedupeField();

    /**
     * The script is stored as plain text. Per its description it must define genSignature(content)
     * returning a string built from any document fields.
     */
    @StringSchema
    @Property(title = "Dedupe Script",
        description =   "Custom javascript to dedupe documents. The script must contain a " +
            "'function genSignature(content) {}' and it must return a string. You can use any combination " +
            "of document fields.")
    String dedupeScript();
  }
}

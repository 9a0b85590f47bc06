/*
 * Holds the settings for a query stage that runs a JavaScript blob named by ref against the
 * request. Jackson creates it for the "managed-js-query" type and turns a missing shareState into
 * false.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

@Annotations.Schema(
    type = ManagedJavascriptQueryConfig.TYPE,
    title = "Managed JavaScript",
    description = "Manipulate the request via JavaScript using a script from the Blob Service",
    category = "Advanced",
    categoryPriority = 2
)
@JsonTypeName(value = ManagedJavascriptQueryConfig.TYPE)
public class ManagedJavascriptQueryConfig extends StageConfig
{
  private static final boolean DEFAULT_SHARE_STATE = false;

  /**
   * A fixed value keeps Java-serialized forms of this class compatible when the class changes.
   */
  private static final long serialVersionUID = -3725662206164531529L;

  public static final String TYPE = "managed-js-query";

  @Annotations.SchemaProperty(
      title = "Share state",
      description = "Causes all instances of this stage to share global state. Enabling this will increase " +
          "performance, but can lead to unexpected behavior if any variables are declared globally. This is " +
          "safe to use if you declare all variables explicitly using 'var'.",
      defaultValue = "false")
  private final boolean shareState;

  @Annotations.SchemaProperty(
      title = "Script Reference",
      description = "Reference to a Javascript Blob with Blob type file:js-query.",
      required = true)
  @Annotations.StringProperty(
      reference = FusionResourceType.BLOB, blobType = BlobResourceType.JS_QUERY_FILE)
  private final String ref;

  @JsonCreator
  public ManagedJavascriptQueryConfig(@JsonProperty("id") String id,
                                      @JsonProperty("ref") String ref,
                                      @JsonProperty("shareState") Boolean shareState) {
    super(id);
    this.ref = ref;
    // Turns a null or absent flag into false. For example, {"ref":"x"} gives getShareState()
    // false. The field is a primitive, so the getter never returns null.
    this.shareState = null == shareState ? DEFAULT_SHARE_STATE : shareState.booleanValue();
  }

  /**
   * The JSON name "ref" comes from the annotation and matches the constructor parameter, not the
   * getter's name.
   */
  @JsonProperty("ref")
  public String getScriptRef() {
    return ref;
  }

  @JsonProperty("shareState")
  public boolean getShareState() {
    return shareState;
  }
}

/*
 * Holds the setting of a stage that runs a JavaScript transformation taken from the blob store: a
 * reference to that script, read and written under the JSON key "ref".
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

@Schema(
    type=ManagedJavascriptIndexConfig.TYPE,
    title="Managed JavaScript",
    description="Run a JavaScript transformation on documents using a script from the Blob Service",
    category="Advanced",
    categoryPriority = 2
)
@JsonTypeName(ManagedJavascriptIndexConfig.TYPE)
public class ManagedJavascriptIndexConfig extends StageConfig {
  private static final long serialVersionUID = 4943552037307400424L;
  public static final String TYPE = "managed-js-index";

  @SchemaProperty(
      title = "Script Reference",
      required=true,
      description="Reference to a Javascript Blob with Blob type file:js-index."
  )
  @StringProperty(reference = FusionResourceType.BLOB, blobType = BlobResourceType.JS_INDEX_FILE)
  private final String ref;

  @JsonCreator
  public ManagedJavascriptIndexConfig(@JsonProperty("id") String id, @JsonProperty("ref") String ref) {
    super(id);
    // Stored as given; the constructor does not check that it names an existing blob.
    this.ref = ref;
  }

  /**
   * The getter's name differs from the key, but the JsonProperty annotation keeps the serialized
   * name "ref", matching the constructor argument.
   */
  @JsonProperty("ref")
  public String getScriptRef() {
    return ref;
  }
}

/*
 * Holds the single setting of a stage that runs JavaScript against documents: the script text,
 * which Jackson reads and writes under the key "script".
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

@Schema(
    type=JavascriptConfig.TYPE,
    title="JavaScript",
    description="This stage allows running arbitrary JavaScript on the documents",
    category="Advanced",
    categoryPriority = 2,
    unsafe = true
)
@JsonTypeName(JavascriptConfig.TYPE)
public class JavascriptConfig extends StageConfig {

  private static final long serialVersionUID = 5914325457789550631L;

  public static final String TYPE = "javascript-index";
  @SchemaProperty(
      title = "Script Body",
      required=true,
      hints = {"lengthy", "code", "code/javascript"}
  )
  private final String script;


  @JsonCreator
  public JavascriptConfig(@JsonProperty("id") String id, @JsonProperty("script") String script) {
    super(id);
    // The script is stored as given with no check, so a null or empty body is accepted here.
    this.script = script;
  }

  @JsonProperty("script")
  public String getScript() {
    return script;
  }
}

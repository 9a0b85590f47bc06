/*
 * Holds the script for a query stage that manipulates the request with JavaScript, together with a
 * flag that lets instances of the stage share state. Jackson builds it through the three-argument
 * constructor, and the two-argument constructor serves plain code calls. Both constructors fall
 * back to false when no flag is given.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

@JsonTypeName(JavascriptQueryConfig.TYPE)
@Schema(
    type = JavascriptQueryConfig.TYPE,
    title = "JavaScript",
    description = "Manipulate the request using JavaScript",
    category = "Advanced",
    categoryPriority = 2,
    unsafe = true
)
public class JavascriptQueryConfig extends StageConfig {
  /**
   * Used by both constructors, so the fallback for shareState is defined in one place.
   */
  private static final boolean DEFAULT_SHARE_STATE = false;

  private static final long serialVersionUID = 5460020083078454595L;
  public static final String TYPE = "javascript-query";

  @SchemaProperty(
      title = "Script Body",
      description = "One context variable 'request' is visible to the script.",
      hints = {"lengthy", "code", "code/javascript"},
      required = true
  )
  private final String script;

  @SchemaProperty(
      title = "Share state",
      description = "Causes all instances of this stage to share state. "
          + "Enabling this will increase performance, but can lead to unexpected behavior if "
          + "any variables are declared globally. This is safe to use if you declare all variables explicitly using 'var'.",
      defaultValue = "false"
  )
  private final boolean shareState;

  public JavascriptQueryConfig(String id, String script) {
    this(id, script, DEFAULT_SHARE_STATE);
  }

  @JsonCreator
  public JavascriptQueryConfig(@JsonProperty("id") String id,
                               @JsonProperty("script") String script,
                               @JsonProperty("shareState") Boolean shareState) {
    super(id);
    this.script = script;
    // A null Boolean, as from JSON that omits the field, becomes the default, so the primitive
    // field is never unboxed from null.
    this.shareState = shareState == null ? DEFAULT_SHARE_STATE : shareState;
  }

  @JsonProperty("script")
  public String getScript() {
    return script;
  }

  /**
   * Returns a primitive, so callers get false rather than null when the flag was never set.
   */
  @JsonProperty("shareState")
  public boolean getShareState() {
    return shareState;
  }
}

/*
 * Holds the settings for a pipeline stage that makes a REST (RPC) call and maps parts of its
 * result into the request, response or context. Jackson builds it through the @JsonCreator
 * constructor, and the two shorter constructors reach it with IGNORE error handling. That
 * constructor replaces null settings with fallbacks, then compiles each MappingRule's XPath into a
 * CompiledMappingRule. Rules whose path does not compile are dropped, so getCompiledRules can hold
 * fewer rules than getMappingRules. ErrorHandling is written to JSON in lowercase and read back
 * case-insensitively.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ixsadex.apollo.common.models.ConfigCallParams;
import com.ixsadex.apollo.pipeline.BaseRPCConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * The JSON type name repeats TYPE, so the serialized type and the schema type stay the same
 * string.
 */
@JsonTypeName("query-rpc")
@Schema(type = RPCQueryStageConfig.TYPE, title = "REST Query", description = "Add results of a REST (RPC) call to the context, request or response.",
    category = "Fetch Data", categoryPriority = 5, unsafe = true)

public class RPCQueryStageConfig extends BaseRPCConfig {

  private static final long serialVersionUID = -6262465475393029466L;

  /**
   * One constant serves as both the schema property name and the JSON property key, so the two
   * cannot drift apart.
   */
  public static final String RESULTS_LOCATION = "resultsLocation";
  public static final String TYPE = "query-rpc";
  public static final String REQUEST = "Request";
  public static final String RESPONSE = "Response";
  public static final String CONTEXT = "Context";
  /**
   * AS_RESPONSE is offered only for resultsLocation; a MappingRule's targetLocation allows just
   * the other three values.
   */
  public static final String AS_RESPONSE = "As Response";

  @SchemaProperty(title = "Mapping of Returned Values (as XPath Expressions) to Context, Request or Response Values")
  private final List<MappingRule> mappingRules;

  /**
   * The constructor stores this value as given, so a null here stays null rather than taking the
   * schema default REQUEST.
   */
  @SchemaProperty(title = "Results Location", description = "If As Response is chosen, then the result of the RPC call will be the one and only response.  "
      + "In all other cases, the stage will put the response from the REST/RPC call into the target location using the resultsKey. ", name = RESULTS_LOCATION, 
      hints = "advanced", defaultValue = REQUEST)
  @StringProperty(allowedValues = {REQUEST, RESPONSE, CONTEXT, AS_RESPONSE})
  protected final String resultsLocation;
  
  @SchemaProperty(title = "Results Key", description = "The name of the key to store the results object under.  See the documentation for the type of objects stored.",
      defaultValue = "queryRPC", required = true)
  protected final String resultsKey;
  
  @SchemaProperty(title = "Use the Incoming Request Entity", description = "If an input entity is POSTed or PUT from the client, we can pass that along to the RPC target.",
      defaultValue = "false")
  protected final Boolean useIncomingRequestEntity;

  @SchemaProperty(title = "Error Handling", defaultValue = "ignore", group = "advanced")
  protected final ErrorHandling errorHandling;

  /**
   * Derived from mappingRules in the constructor and kept out of JSON, so a deserialized copy
   * rebuilds it instead of reading it.
   */
  @JsonIgnore
  private List<CompiledMappingRule> compiledRules;

  public RPCQueryStageConfig(String id, List<MappingRule> mappingRules, Boolean debug, String resultsLocation,
                             String resultsKey, ConfigCallParams callParams, Boolean useIncomingRequestEntity) {
    // Delegates with IGNORE error handling and hasNoSideEffects set to false.
    this(id, mappingRules, debug, resultsLocation, resultsKey, callParams, useIncomingRequestEntity, ErrorHandling.IGNORE, false);
  }

  public RPCQueryStageConfig(String id, List<MappingRule> mappingRules, Boolean debug, String resultsLocation,
                             String resultsKey, ConfigCallParams callParams, Boolean useIncomingRequestEntity,
                             Boolean hasNoSideEffects) {
    this(id, mappingRules, debug, resultsLocation, resultsKey, callParams, useIncomingRequestEntity, ErrorHandling.IGNORE, hasNoSideEffects);
  }

  @JsonCreator
  public RPCQueryStageConfig(@JsonProperty("id") String id,
                             @JsonProperty("mappingRules") List<MappingRule> mappingRules,
                             @JsonProperty("debug") Boolean debug, @JsonProperty(RESULTS_LOCATION) String resultsLocation,
                             @JsonProperty("resultsKey") String resultsKey,
                             @JsonProperty("params") ConfigCallParams callParams,
                             @JsonProperty("useIncomingRequestEntity") Boolean useIncomingRequestEntity,
                             @JsonProperty("errorHandling") ErrorHandling errorHandling,
                             @JsonProperty("hasNoSideEffects") Boolean hasNoSideEffects) {
    super(id, callParams, debug, hasNoSideEffects);
    if (mappingRules != null) {
      // The unmodifiable wrapper is a view, so callers cannot change the rules through this
      // object, but changes to the list that was passed in still show through.
      this.mappingRules = Collections.unmodifiableList(mappingRules);
    } else {
      // A null list becomes an empty list, so compileRules loops zero times and no rules are
      // compiled.
      this.mappingRules = Collections.emptyList();
    }
    this.resultsLocation = resultsLocation;
    this.resultsKey = resultsKey;
    if (useIncomingRequestEntity != null) {
      // Null becomes false, so the getter never returns null.
      this.useIncomingRequestEntity = useIncomingRequestEntity;
    } else {
      this.useIncomingRequestEntity = false;
    }
    if (errorHandling != null) {
      this.errorHandling = errorHandling;
    } else {
      this.errorHandling = ErrorHandling.IGNORE;
    }
    // This must run after mappingRules is assigned, because compileRules iterates over that field.
    compileRules();
  }

  @JsonProperty("mappingRules")
  public List<MappingRule> getMappingRules() {
    return mappingRules;
  }

  @JsonProperty(RESULTS_LOCATION)
  public String getResultsLocation() {
    return resultsLocation;
  }

  @JsonProperty("resultsKey")
  public String getResultsKey() {
    return resultsKey;
  }

  @JsonProperty("useIncomingRequestEntity")
  public Boolean getUseIncomingRequestEntity() {
    return useIncomingRequestEntity;
  }

  @JsonProperty("errorHandling")
  public ErrorHandling getErrorHandling() {
    return errorHandling;
  }

  @JsonIgnore
  public List<CompiledMappingRule> getCompiledRules() {
    return compiledRules;
  }

  @Override
  public String toString() {
    return "RPCQueryStageConfig [params=" + params + ", mappingRules=" + mappingRules + ", debug=" + debug
        + ", compiledRules=" + compiledRules + ", hasNoSideEffects=" + hasNoSideEffects() + "]";
  }


  /**
   * Hold the actual rules. This is a simple wrapper around XPath expression
   *
   */
  public static class MappingRule {

    @SchemaProperty(title = "XPath Expression", required = true)
    private String path;

    @SchemaProperty(title = "Target Key", required = true)
    private String target;

    @SchemaProperty(title = "Target Location", defaultValue = REQUEST)
    @StringProperty(allowedValues = {REQUEST, RESPONSE, CONTEXT})
    private String targetLocation;

    @SchemaProperty(title = "Append to Existing Values in Target Location. Only Valid when the Target Location is 'Request'",
        defaultValue = "false")
    private Boolean append;

    @SchemaProperty(title = "Add as an XML Fragment", defaultValue = "false")
    private Boolean xml;

    @JsonCreator
    public MappingRule(@JsonProperty("path") String path,
                       @JsonProperty("target") String target,
                       @JsonProperty("targetLocation") String targetLocation,
                       @JsonProperty("append") Boolean append,
                       @JsonProperty("xml") Boolean xml) {
      this.path = path;
      this.target = target;
      this.targetLocation = targetLocation;
      this.append = append;
      this.xml = xml;
    }

    @Override
    public String toString() {
      return "MappingRule[path=" + path + ", target=" + target + ", targetLocation=" + targetLocation + ", append="
          + append + ", xml=" + xml + "]";
    }

    @JsonProperty("path")
    public String getPath() {
      return path;
    }

    @JsonProperty("target")
    public String getTarget() {
      return target;
    }

    @JsonProperty("targetLocation")
    public String getTargetLocation() {
      return targetLocation;
    }

    @JsonProperty("append")
    public boolean isAppend() {
      // A null or absent flag counts as false; for example, append null gives false.
      return append != null && append;
    }

    @JsonProperty("xml")
    public boolean isXml() {
      return xml != null && xml;
    }
  }


  /**
   * One XPath instance compiles every rule, and a rule is kept only if its expr is non-null. For
   * example, three rules with one malformed path give two compiled rules.
   */
  private void compileRules() {
    XPath xpath = XPathFactory.newInstance().newXPath();
    compiledRules = new ArrayList<>();
    for (MappingRule r : mappingRules) {
      CompiledMappingRule m = new CompiledMappingRule(r);
      m.compile(xpath);
      if (m.expr != null) {
        compiledRules.add(m);
      }
    }
  }

  /**
   * Extends MappingRule so a compiled rule exposes the same getters, plus the compiled expression.
   */
  public static final class CompiledMappingRule extends MappingRule {

    /**
     * Compiled form of the path; null if the path could not be compiled.
     */
    public XPathExpression expr;

    public CompiledMappingRule(MappingRule r) {
      // Passes the raw Boolean fields, not isAppend or isXml, so a null flag stays null and the
      // getters still report false.
      super(r.path, r.target, r.targetLocation, r.append, r.xml);
    }

    /**
     * Must be called before expr is read; on a malformed path it sets expr to null instead of
     * throwing.
     */
    public void compile(XPath xpath) {
      try {
        expr = xpath.compile(getPath());
      } catch (XPathExpressionException e) {
        e.printStackTrace();
        expr = null;
      }
    }
  }

  public enum ErrorHandling {
    IGNORE,
    ERROR,
    MAP;

    @JsonCreator
    public static ErrorHandling forValue(String value) {
      for (ErrorHandling errorHandling : ErrorHandling.values()) {
        if (errorHandling.toString().equalsIgnoreCase(value)) {
          return errorHandling;
        }
      }
      throw new IllegalArgumentException("Unknown ErrorHandling type: " + value);
    }

    @Override
    @JsonValue
    public String toString() {
      // Combined with @JsonValue, this makes IGNORE serialize as "ignore", which matches the
      // schema default.
      return super.toString().toLowerCase();
    }
  }
}

/*
 * Holds the settings of a stage that calls a REST endpoint and copies values from the response
 * into document fields, each chosen by an XPath expression. Whether Jackson or the four-argument
 * overload calls it, the constructor stores the mapping rules as a read-only list. It then
 * compiles each rule's path once into a CompiledMappingRule, so the compiled expressions can be
 * reused for every document. Only the plain rules are serialized; the compiled list is ignored by
 * Jackson and rebuilt on every construction.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.common.models.ConfigCallParams;
import com.ixsadex.apollo.pipeline.BaseRPCConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * <p>
 * Call out to a REST endpoint and map the returned values into document fields via XPath
 * </p>
 */
@JsonTypeName(IndexingRPCConfig.TYPE)
@Schema(type=IndexingRPCConfig.TYPE,
    title="REST Query",
    description="Add results of an REST (RPC) call to the document.",
    category="Document Filtering and Enrichment",
    categoryPriority = 7,
    unsafe=true)
public class IndexingRPCConfig extends BaseRPCConfig {

  private static final long serialVersionUID = -6262465475393029466L;

  public static final String TYPE = "indexing-rpc";

  @SchemaProperty(
      title="Mapping of Returned Values (as XPath Expressions) to Document Fields")
  private final List<MappingRule> mappingRules;
  @JsonIgnore
  private List<CompiledMappingRule> compiledRules;

  /**
   * Passes false for hasNoSideEffects when the caller does not set it.
   */
  public IndexingRPCConfig(String id, List<MappingRule> mappingRules, Boolean debug,
      ConfigCallParams params) {
    this(id, mappingRules, debug, params, Boolean.FALSE);
  }

  @JsonCreator
  public IndexingRPCConfig(
      @JsonProperty("id") String id,
      @JsonProperty("mappingRules") List<MappingRule> mappingRules,
      @JsonProperty("debug") Boolean debug,
      @JsonProperty("params") ConfigCallParams params,
      @JsonProperty("hasNoSideEffects") Boolean hasNoSideEffects
  ) {
    super(id, params, debug, hasNoSideEffects);
    if (mappingRules != null) {
      this.mappingRules = Collections.unmodifiableList(mappingRules);
    } else {
      this.mappingRules = Collections.emptyList();
    }
    // Must run after mappingRules is assigned, because it iterates that list. With no rules, the
    // compiled list is empty.
    compileRules();
  }

  @JsonProperty("mappingRules")
  public List<MappingRule> getMappingRules() {
    return mappingRules;
  }

  @JsonIgnore
  public List<CompiledMappingRule> getCompiledRules() {
    return compiledRules;
  }

  @Override
  public String toString() {
    return "IndexingRPCConfig [params=" + getParams() + ", mappingRules=" + mappingRules + ", debug=" + isDebug() + ", compiledRules="
        + compiledRules + ", hasNoSideEffects=" + hasNoSideEffects()
        + ']';
  }

  public static class MappingRule {

    @SchemaProperty(title="XPath expression", required=true)
    private String path;
    @SchemaProperty(title="Target field", required=true)
    private String target;
    @SchemaProperty(title="Append to Existing Values in Target Field", defaultValue="false")
    private Boolean append;
    @SchemaProperty(title="Add as an XML Fragment", defaultValue="false")
    private Boolean xml;

    @JsonCreator
    public MappingRule(
        @JsonProperty("path") String path,
        @JsonProperty("target") String target,
        @JsonProperty("append") Boolean append,
        @JsonProperty("xml") Boolean xml
    ) {
      this.path = path;
      this.target = target;
      // A null or absent flag becomes false, so the Boolean fields are never null and the unboxing
      // in isAppend and isXml cannot fail.
      this.append = append != null && append;
      this.xml = xml != null && xml;
    }

    @Override
    public String toString() {
      return "MappingRule[" + "path=" + path + ", target=" + target + ", append=" + append + ", xml=" + xml + ']';
    }

    @JsonProperty("path")
    public String getPath() {
      return path;
    }

    @JsonProperty("target")
    public String getTarget() {
      return target;
    }

    @JsonProperty("append")
    public boolean isAppend() {
      return append;
    }

    @JsonProperty("xml")
    public boolean isXml() {
      return xml;
    }
  }

  /**
   * Uses one XPath object for all rules. A rule whose path does not compile is dropped, so
   * getCompiledRules may hold fewer entries than getMappingRules. For example, three rules with
   * one bad path give two compiled rules, kept in their original order.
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
   * Copies a plain rule's four values and adds its compiled expression. expr stays null until
   * compile runs, and compileRules keeps only instances where it was set.
   */
  public static final class CompiledMappingRule extends MappingRule {
    public XPathExpression expr;

    public CompiledMappingRule(MappingRule r) {
      // Reads the source rule's private fields directly, which nested classes of the same outer
      // class may do. The already normalized flags pass through unchanged.
      super(r.path, r.target, r.append, r.xml);
    }

    public void compile(XPath xpath) {
      try {
        expr = xpath.compile(getPath());
      } catch (XPathExpressionException e) {
        e.printStackTrace();
        expr = null;
      }
    }
  }
}

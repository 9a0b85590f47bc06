/*
 * Base of the JSON schema model. Each subclass fixes the type of the default value and returns
 * itself from getThis, so the fluent with* setters write through the cached that reference and
 * return the concrete type for chaining. Jackson writes only non-null fields, leaves out an empty
 * hint set, and writes type while ignoring it on input.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the JSON schema types. T is the type of the default value, S the concrete schema type
 * that the fluent with* methods return.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(value = {"type"}, allowGetters = true, ignoreUnknown = true)
public abstract class AnyType<T, S extends AnyType<T, S>> implements Cloneable {

  /** This object as its concrete type, for the fluent setters of subclasses. */
  @JsonIgnore
  protected S that = getThis();

  @JsonProperty("title")
  protected String title;
  @JsonProperty("description")
  protected String description;
  @JsonProperty("default")
  protected T defaultValue;
  @JsonProperty("hints")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  protected Set<String> hints = new LinkedHashSet<>();
  @JsonProperty("category")
  protected String category;
  @JsonProperty("categoryPriority")
  protected Integer categoryPriority;
  @JsonProperty("unsafe")
  protected Boolean unsafe;
  @JsonProperty("oneOf")
  protected List<AnyType> oneOf;
  @JsonIgnore
  protected AccessibleProperty accessibleProperty;

  // Runs from the initializer of that while the base class is being built, before any subclass
  // field is assigned, so it can rely on no subclass state.
  protected abstract S getThis();

  @JsonProperty("type")
  public abstract SchemaTypes getType();

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public T getDefaultValue() {
    return defaultValue;
  }

  public Set<String> getHints() {
    return hints;
  }

  public String getCategory() {
    return category;
  }

  public Integer getCategoryPriority() {
    return categoryPriority;
  }

  public Boolean getUnsafe() {
    return unsafe;
  }

  public List<AnyType> getOneOf() {
    return oneOf;
  }

  /** The Java field or getter this schema was generated from, if any. */
  @JsonIgnore
  public AccessibleProperty getAccessibleProperty() {
    return accessibleProperty;
  }

  public S withTitle(String title) {
    that.title = title;
    return that;
  }

  public S withDescription(String description) {
    that.description = description;
    return that;
  }

  public S withDefaultValue(T defaultValue) {
    that.defaultValue = defaultValue;
    return that;
  }

  /** Adds hints to those already set. */
  public S withHints(String... hints) {
    if (hints != null) {
      // A null array is ignored. Hints live in a linked set, so a repeated hint is kept once, in
      // the order it was first added.
      that.hints.addAll(Arrays.asList(hints));
    }
    return that;
  }

  public S withCategory(String category) {
    that.category = category;
    return that;
  }

  public S withCategoryPriority(int categoryPriority) {
    that.categoryPriority = categoryPriority;
    return that;
  }

  /** Only a true value is written out. */
  public S withUnsafe(boolean unsafe) {
    // False is stored as null, so under the class's NON_NULL rule unsafe is left out of the JSON
    // rather than written as false.
    that.unsafe = unsafe ? Boolean.TRUE : null;
    return that;
  }

  public S withAccessibleProperty(AccessibleProperty accessibleProperty) {
    that.accessibleProperty = accessibleProperty;
    return that;
  }

  public S addOneOf(AnyType schema) {
    // The list is created on first use, so oneOf stays null, and is not written, until a schema is
    // added.
    if (that.oneOf == null) {
      that.oneOf = new ArrayList<>();
    }
    that.oneOf.add(schema);
    return that;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected Object clone() throws CloneNotSupportedException {
    AnyType<T, S> copy = (AnyType<T, S>) super.clone();
    // super.clone copies that still pointing at the original, so it is reset to the copy;
    // otherwise the copy's with* setters would change the original.
    copy.that = copy.getThis();
    // The hint set and the oneOf list are copied, but their elements, the default value and the
    // accessible property stay shared with the original.
    copy.hints = new LinkedHashSet<>(hints);
    if (oneOf != null) {
      copy.oneOf = new ArrayList<>(oneOf);
    }
    return copy;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{title=" + title + ", default=" + defaultValue + "}";
  }
}

/*
 * Holds the settings of a deprecated stage that splits CSV text from one document field into new
 * documents. Jackson reads these settings from JSON through the annotated constructor and writes
 * them back through the getters. The constructor is the only place values are set: it turns a
 * missing headers list into an empty one and missing whitespace and empty-line flags into false,
 * false and true. Every other value, inheritFields included, is kept as given and may be null. All
 * fields are final, so a changed setting needs a new instance, as copyWithNewDelimiter shows.
 */
package com.ixsadex.apollo.pipeline.index.config.parse;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.DefaultValue;

@Deprecated
@Schema(type = "csv-parser", title = "CSV Parsing (deprecated)",
    description = "This stage parses CSV content from a document field into new documents",
    category = "Deprecated", categoryPriority = 1)
@JsonTypeName(CsvParsingConfig.TYPE)
public class CsvParsingConfig extends StageConfig implements ParsingConfig {
  private static final long serialVersionUID = -9041380461527294472L;

  /**
   * Chooses how header names are obtained; Jackson reads and writes it in lower case through the
   * two methods below.
   */
  public enum HeadersHandling {
    DYNAMIC,
    IGNORE,
    PARSE;

    @Override
    @JsonValue
    public String toString() {
      // Lower-cases the constant name, so DYNAMIC is written as "dynamic" in JSON.
      return super.toString().toLowerCase();
    }

    @JsonCreator
    public static HeadersHandling create(final String value) {
      // Upper-cases before valueOf, so "Parse" and "PARSE" both give PARSE; an unknown name makes
      // valueOf throw IllegalArgumentException, and a null value throws NullPointerException.
      return HeadersHandling.valueOf(value.toUpperCase());
    }
  }

  public static final String TYPE = "csv-parser";
  
  @SchemaProperty(title = "Source Field",
      description = "The document field where the CSV content should be read from",
      defaultValue = "_raw_content_")
  private final String sourceField;

  @SchemaProperty(title = "Source Field Encoding",
      description = "The content transport encoding of the data stored in the source field (per RFC1341)",
      defaultValue = "binary")
  private final TransportEncoding sourceEncoding;

  @SchemaProperty(title = "Inherit fields",
      description = "Should generated documents include the original document's fields",
      defaultValue = "false")
  private final Boolean inheritFields;

  @StringProperty(minLength = 1)
  @SchemaProperty(title = "Line Separator", defaultValue = "\\n")
  private final String lineSeparator;

  @StringProperty(minLength = 1)
  @SchemaProperty(title = "Delimiter", defaultValue = ",")
  private final String delimiter;

  @StringProperty(maxLength = 1)
  @SchemaProperty(title = "Quote character", defaultValue = "\"")
  private final String quote;

  @StringProperty(maxLength = 1)
  @SchemaProperty(title = "Quote escape", defaultValue = "\"")
  private final String quoteEscape;

  @SchemaProperty(title = "Headers Handling", defaultValue = "parse")
  private final HeadersHandling headersHandling;

  @SchemaProperty(title = "Set Headers")
  @StringProperty
  private final List<String> headers;

  @StringProperty(maxLength = 1)
  @SchemaProperty(title = "Comment character", defaultValue = "#")
  private final String comment;

  @SchemaProperty(title = "Null value", defaultValue = "<NULL>")
  private final String nullValue;

  @SchemaProperty(title = "Empty value", defaultValue = "<EMPTY>")
  private final String emptyValue;

  @SchemaProperty(title = "Ignore leading whitespaces", defaultValue = "false")
  private final Boolean ignoreLeadingWhitespaces;

  @SchemaProperty(title = "Ignore trailing whitespace", defaultValue = "false")
  private final Boolean ignoreTrailingWhitespaces;

  @SchemaProperty(title = "Skip empty lines", defaultValue = "true")
  private final Boolean skipEmptyLines;

  /**
   * Jackson passes null for each property absent from the JSON; the null checks in the body are
   * what turn a missing flag into its default.
   */
  @JsonCreator
  public CsvParsingConfig(
      @JsonProperty("id") final String id,
      @JsonProperty("sourceField") final String sourceField,
      @JsonProperty("sourceEncoding") final TransportEncoding sourceEncoding,
      @JsonProperty("lineSeparator") final String lineSeparator,
      @JsonProperty("delimiter") final String delimiter,
      @JsonProperty("quote") final String quote,
      @JsonProperty("quoteEscape") final String quoteEscape,
      @JsonProperty("headersHandling") final HeadersHandling headersHandling,
      @JsonProperty("headers") final List<String> headers,
      @JsonProperty("comment") final String comment,
      @JsonProperty("nullValue") final String nullValue,
      @JsonProperty("emptyValue") final String emptyValue,
      @JsonProperty("ignoreLeadingWhitespaces") @DefaultValue("false") final Boolean ignoreLeadingWhitespaces,
      @JsonProperty("ignoreTrailingWhitespaces") @DefaultValue("false") final Boolean ignoreTrailingWhitespaces,
      @JsonProperty("skipEmptyLines") @DefaultValue("true") final Boolean skipEmptyLines,
      @JsonProperty("inheritFields") final Boolean inheritFields)
  {
    super(id);
    this.sourceField = sourceField;
    this.sourceEncoding = sourceEncoding;
    this.lineSeparator = lineSeparator;
    this.delimiter = delimiter;
    this.quote = quote;
    this.quoteEscape = quoteEscape;
    this.headersHandling = headersHandling;
    // A given list is wrapped in a read-only view rather than copied, so later changes to the
    // caller's list show through; a null list becomes an empty list, so getHeaders never returns
    // null.
    if (headers != null) {
      this.headers = Collections.unmodifiableList(headers);
    } else {
      this.headers = Collections.emptyList();
    }
    this.comment = comment;
    this.nullValue = nullValue;
    this.emptyValue = emptyValue;
    // Filling these three here lets the primitive boolean getters below unbox without a null
    // check; for example, JSON without skipEmptyLines gives true.
    this.ignoreLeadingWhitespaces = (ignoreLeadingWhitespaces != null) ? ignoreLeadingWhitespaces : false;
    this.ignoreTrailingWhitespaces = (ignoreTrailingWhitespaces != null) ? ignoreTrailingWhitespaces : false;
    this.skipEmptyLines = (skipEmptyLines != null) ? skipEmptyLines : true;
    // Unlike the flags above, inheritFields gets no default and stays null when omitted.
    this.inheritFields = inheritFields;
  }

  /**
   * Rebuilds the config through the constructor with every value the same except the delimiter,
   * keeping the id from getId(); the flags are already non-null, and headers is wrapped again in a
   * read-only view.
   */
  public CsvParsingConfig copyWithNewDelimiter(final String newDelimiter) {
    return new CsvParsingConfig(getId(), this.sourceField, this.sourceEncoding, this.lineSeparator, newDelimiter,
        this.quote, this.quoteEscape, this.headersHandling, this.headers, this.comment, this.nullValue, this.emptyValue,
        this.ignoreLeadingWhitespaces, this.ignoreTrailingWhitespaces, this.skipEmptyLines, this.inheritFields);
  }

  @Override
  @JsonProperty("sourceField")
  public String getSourceField() {
    return this.sourceField;
  }

  @Override
  @JsonProperty("sourceEncoding")
  public TransportEncoding getSourceTransportEncoding() {
    return this.sourceEncoding;
  }

  /**
   * Returns the boxed value, which is null when the JSON omitted inheritFields.
   */
  @Override
  @JsonProperty("inheritFields")
  public Boolean isInheritFields() {
    return this.inheritFields;
  }

  @JsonProperty("lineSeparator")
  public String getLineSeparator() {
    return this.lineSeparator;
  }

  @JsonProperty("delimiter")
  public String getDelimiter() {
    return this.delimiter;
  }

  @JsonProperty("quote")
  public String getQuote() {
    return this.quote;
  }

  @JsonProperty("quoteEscape")
  public String getQuoteEscape() {
    return this.quoteEscape;
  }

  @JsonProperty("headersHandling")
  public HeadersHandling getHeadersHandling() {
    return this.headersHandling;
  }

  /**
   * The list is read-only, so calling add or remove on it throws UnsupportedOperationException.
   */
  @JsonProperty("headers")
  public List<String> getHeaders() {
    return this.headers;
  }

  @JsonProperty("comment")
  public String getComment() {
    return this.comment;
  }

  @JsonProperty("nullValue")
  public String getNullValue() {
    return this.nullValue;
  }

  @JsonProperty("emptyValue")
  public String getEmptyValue() {
    return this.emptyValue;
  }

  @JsonProperty("ignoreLeadingWhitespaces")
  public boolean isIgnoreLeadingWhitespaces() {
    return this.ignoreLeadingWhitespaces;
  }

  @JsonProperty("ignoreTrailingWhitespaces")
  public boolean isIgnoreTrailingWhitespaces() {
    return this.ignoreTrailingWhitespaces;
  }

  @JsonProperty("skipEmptyLines")
  public boolean isSkipEmptyLines() {
    return this.skipEmptyLines;
  }
}

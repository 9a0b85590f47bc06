/*
 * A mutable holder of settings for one indexing request, filled through setters and passed to
 * IndexPipelineComponent methods. It carries the pipeline and collection ids, Boolean switches
 * that may be left null, parser settings and request params. Input arrives either as an
 * InputStream or as an Iterable of documents. equals and hashCode compare every field except
 * parserContextAdditionalInfo, so two requests that differ only there are equal; toString omits
 * that field as well.
 */
package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.rest.ParserContextAdditionalInfo;
import com.ixsadex.apollo.rest.RequestParams;

import java.io.InputStream;

public class IndexPipelineRequestParameters {
  private String pipelineId;
  private String collectionId;
  /**
   * These Boolean and Integer wrappers stay null until set, so callers must treat null as unset
   * and check before unboxing to avoid a NullPointerException.
   */
  private Boolean simulate;
  private Boolean echo;
  /**
   * Left null when unset. Nothing here checks its range, so zero or negative values are stored as
   * given.
   */
  private Integer echoMaxCount;
  private Boolean stats;
  private Boolean bufferDocsForSolr;
  private Boolean throwOnError;
  /**
   * Kept outside equals, hashCode and toString, so it never affects equality or the printed form.
   */
  private ParserContextAdditionalInfo parserContextAdditionalInfo;

  /**
   * The four deprecated fields below still take part in equals, hashCode and toString like any
   * other field.
   */
  @Deprecated
  private String eventsCollection;
  @Deprecated
  private String eventsPipeline;
  @Deprecated
  private String eventTypes;
  @Deprecated
  private String stageId;

  private String parserId;
  /**
   * skipParsing and autoDetectFormat are independent Booleans, and nothing in this class stops
   * both from being set.
   */
  private Boolean skipParsing;
  private Boolean autoDetectFormat;
  private String contentType;
  private RequestParams params;
  /**
   * Held as given and never read or closed here. InputStream does not override equals, so two
   * instances match on this field only when they share the same stream object.
   */
  private InputStream entityStream;
  /**
   * Compared through the Iterable's own equals, so a List matches another List that has the same
   * elements in the same order.
   */
  private Iterable<PipelineDocument> documents;

  private String contentSourceName;

  public String getPipelineId() {
    return pipelineId;
  }

  /**
   * Setters store values without validation, so null, empty or blank ids are accepted.
   */
  public void setPipelineId(String pipelineId) {
    this.pipelineId = pipelineId;
  }

  public String getCollectionId() {
    return collectionId;
  }

  public void setCollectionId(String collectionId) {
    this.collectionId = collectionId;
  }

  public Boolean getSimulate() {
    return simulate;
  }

  public void setSimulate(Boolean simulate) {
    this.simulate = simulate;
  }

  public Boolean getEcho() {
    return echo;
  }

  public void setEcho(Boolean echo) {
    this.echo = echo;
  }

  public Integer getEchoMaxCount() {
    return echoMaxCount;
  }

  public void setEchoMaxCount(Integer echoMaxCount) {
    this.echoMaxCount = echoMaxCount;
  }

  public Boolean getStats() {
    return stats;
  }

  public void setStats(Boolean stats) {
    this.stats = stats;
  }

  public Boolean getBufferDocsForSolr() {
    return bufferDocsForSolr;
  }

  public void setBufferDocsForSolr(Boolean bufferDocsForSolr) {
    this.bufferDocsForSolr = bufferDocsForSolr;
  }

  public Boolean getThrowOnError() {
    return throwOnError;
  }

  public void setThrowOnError(Boolean throwOnError) {
    this.throwOnError = throwOnError;
  }

  public String getEventsCollection() {
    return eventsCollection;
  }

  public void setEventsCollection(String eventsCollection) {
    this.eventsCollection = eventsCollection;
  }

  public String getEventsPipeline() {
    return eventsPipeline;
  }

  public void setEventsPipeline(String eventsPipeline) {
    this.eventsPipeline = eventsPipeline;
  }

  public String getEventTypes() {
    return eventTypes;
  }

  public void setEventTypes(String eventTypes) {
    this.eventTypes = eventTypes;
  }

  public String getStageId() {
    return stageId;
  }

  public void setStageId(String stageId) {
    this.stageId = stageId;
  }

  public String getParserId() {
    return parserId;
  }

  public void setParserId(String parserId) {
    this.parserId = parserId;
  }

  public Boolean getSkipParsing() {
    return skipParsing;
  }

  public void setSkipParsing(Boolean skipParsing) {
    this.skipParsing = skipParsing;
  }

  public Boolean getAutoDetectFormat() {
    return autoDetectFormat;
  }

  public void setAutoDetectFormat(Boolean autoDetectFormat) {
    this.autoDetectFormat = autoDetectFormat;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public RequestParams getParams() {
    return params;
  }

  public void setParams(RequestParams params) {
    this.params = params;
  }

  public InputStream getEntityStream() {
    return entityStream;
  }

  /**
   * Stores the reference only; the caller remains responsible for closing the stream.
   */
  public void setEntityStream(InputStream entityStream) {
    this.entityStream = entityStream;
  }

  public Iterable<PipelineDocument> getDocuments() {
    return documents;
  }

  /**
   * Keeps the Iterable itself rather than a copy, so later changes to a backing collection show
   * through getDocuments.
   */
  public void setDocuments(Iterable<PipelineDocument> documents) {
    this.documents = documents;
  }

  public String getContentSourceName() {
    return contentSourceName;
  }

  public void setContentSourceName(String contentSourceName) {
    this.contentSourceName = contentSourceName;
  }

  public void setParserContextAdditionalInfo(ParserContextAdditionalInfo parserContextAdditionalInfo) {
    this.parserContextAdditionalInfo = parserContextAdditionalInfo;
  }

  public ParserContextAdditionalInfo getParserContextAdditionalInfo() {
    return parserContextAdditionalInfo;
  }

  @Override
  public boolean equals(Object object) {
    // The same instance returns true before any field is read.
    if (this == object) return true;
    // instanceof also rejects null, and it lets a subclass instance compare equal to this type.
    if (!(object instanceof IndexPipelineRequestParameters)) return false;

    IndexPipelineRequestParameters that = (IndexPipelineRequestParameters) object;

    // Every field below follows one null-safe rule: both null counts as equal, exactly one null as
    // unequal, and otherwise the field's equals decides. The first mismatch returns false.
    if (getPipelineId() != null ? !getPipelineId().equals(that.getPipelineId()) : that.getPipelineId() != null)
      return false;
    if (getCollectionId() != null ? !getCollectionId().equals(that.getCollectionId()) : that.getCollectionId() != null)
      return false;
    // Boolean fields compare by value, so Boolean.TRUE and a separately boxed true are equal.
    if (getSimulate() != null ? !getSimulate().equals(that.getSimulate()) : that.getSimulate() != null) return false;
    if (getEcho() != null ? !getEcho().equals(that.getEcho()) : that.getEcho() != null) return false;
    if (getEchoMaxCount() != null ? !getEchoMaxCount().equals(that.getEchoMaxCount()) : that.getEchoMaxCount() != null)
      return false;
    if (getStats() != null ? !getStats().equals(that.getStats()) : that.getStats() != null) return false;
    if (getBufferDocsForSolr() != null ? !getBufferDocsForSolr().equals(that.getBufferDocsForSolr()) : that.getBufferDocsForSolr() != null)
      return false;
    if (getThrowOnError() != null ? !getThrowOnError().equals(that.getThrowOnError()) : that.getThrowOnError() != null)
      return false;
    if (getEventsCollection() != null ? !getEventsCollection().equals(that.getEventsCollection()) : that.getEventsCollection() != null)
      return false;
    if (getEventsPipeline() != null ? !getEventsPipeline().equals(that.getEventsPipeline()) : that.getEventsPipeline() != null)
      return false;
    if (getEventTypes() != null ? !getEventTypes().equals(that.getEventTypes()) : that.getEventTypes() != null)
      return false;
    if (getStageId() != null ? !getStageId().equals(that.getStageId()) : that.getStageId() != null) return false;
    if (getParserId() != null ? !getParserId().equals(that.getParserId()) : that.getParserId() != null) return false;
    if (getSkipParsing() != null ? !getSkipParsing().equals(that.getSkipParsing()) : that.getSkipParsing() != null)
      return false;
    if (getAutoDetectFormat() != null ? !getAutoDetectFormat().equals(that.getAutoDetectFormat()) : that.getAutoDetectFormat() != null)
      return false;
    if (getContentType() != null ? !getContentType().equals(that.getContentType()) : that.getContentType() != null)
      return false;
    if (getParams() != null ? !getParams().equals(that.getParams()) : that.getParams() != null) return false;
    // This is identity comparison in practice, as noted on the field.
    if (getEntityStream() != null ? !getEntityStream().equals(that.getEntityStream()) : that.getEntityStream() != null)
      return false;
    if (getDocuments() != null ? !getDocuments().equals(that.getDocuments()) : that.getDocuments() != null)
      return false;
    // The last field's comparison is returned directly instead of falling through to true.
    return getContentSourceName() != null ? getContentSourceName().equals(that.getContentSourceName()) : that.getContentSourceName() == null;

  }

  @Override
  public int hashCode() {
    // Folds in the same twenty fields as equals, in the same order, so equal objects get equal
    // hashes. Each step computes 31 * result plus the field hash, or 0 for null, and int overflow
    // wraps. Example: pipelineId "p" (hash 112) gives 31 * 1 + 112 = 143 after the first step, and
    // each later null field only multiplies the result by 31.
    int result = 1;
    result = 31 * result + (getPipelineId() != null ? getPipelineId().hashCode() : 0);
    result = 31 * result + (getCollectionId() != null ? getCollectionId().hashCode() : 0);
    result = 31 * result + (getSimulate() != null ? getSimulate().hashCode() : 0);
    result = 31 * result + (getEcho() != null ? getEcho().hashCode() : 0);
    result = 31 * result + (getEchoMaxCount() != null ? getEchoMaxCount().hashCode() : 0);
    result = 31 * result + (getStats() != null ? getStats().hashCode() : 0);
    result = 31 * result + (getBufferDocsForSolr() != null ? getBufferDocsForSolr().hashCode() : 0);
    result = 31 * result + (getThrowOnError() != null ? getThrowOnError().hashCode() : 0);
    result = 31 * result + (getEventsCollection() != null ? getEventsCollection().hashCode() : 0);
    result = 31 * result + (getEventsPipeline() != null ? getEventsPipeline().hashCode() : 0);
    result = 31 * result + (getEventTypes() != null ? getEventTypes().hashCode() : 0);
    result = 31 * result + (getStageId() != null ? getStageId().hashCode() : 0);
    result = 31 * result + (getParserId() != null ? getParserId().hashCode() : 0);
    result = 31 * result + (getSkipParsing() != null ? getSkipParsing().hashCode() : 0);
    result = 31 * result + (getAutoDetectFormat() != null ? getAutoDetectFormat().hashCode() : 0);
    result = 31 * result + (getContentType() != null ? getContentType().hashCode() : 0);
    result = 31 * result + (getParams() != null ? getParams().hashCode() : 0);
    result = 31 * result + (getEntityStream() != null ? getEntityStream().hashCode() : 0);
    result = 31 * result + (getDocuments() != null ? getDocuments().hashCode() : 0);
    result = 31 * result + (getContentSourceName() != null ? getContentSourceName().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // String fields print inside single quotes, so a null string appears as 'null'. Other fields
    // print unquoted, and the stream and documents use their own toString.
    return "IndexPipelineRequestParameters{" +
      "pipelineId='" + pipelineId + '\'' +
      ", collectionId='" + collectionId + '\'' +
      ", simulate=" + simulate +
      ", echo=" + echo +
      ", echoMaxCount=" + echoMaxCount +
      ", stats=" + stats +
      ", bufferDocsForSolr=" + bufferDocsForSolr +
      ", throwOnError=" + throwOnError +
      ", eventsCollection='" + eventsCollection + '\'' +
      ", eventsPipeline='" + eventsPipeline + '\'' +
      ", eventTypes='" + eventTypes + '\'' +
      ", stageId='" + stageId + '\'' +
      ", parserId='" + parserId + '\'' +
      ", skipParsing=" + skipParsing +
      ", autoDetectFormat=" + autoDetectFormat +
      ", contentType='" + contentType + '\'' +
      ", params=" + params +
      ", entityStream=" + entityStream +
      ", documents=" + documents +
      ", contentSourceName='" + contentSourceName + '\'' +
      '}';
  }
}

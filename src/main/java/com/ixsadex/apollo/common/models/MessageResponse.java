/*
 * Accumulates the results of a messaging operation as it runs. Receipts are appended through the
 * add overloads, scheduled ids map to scheduler results, and removed ids are listed, while the
 * error fields are set or reset separately. The collections are created once and returned directly
 * by the getters, so callers share and can change them. Empty values are left out of the JSON, the
 * throwable is never serialized, and unknown JSON properties are ignored.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Outcome of sending, scheduling or removing messages: a receipt per delivered message, the ids
 * of scheduled and removed items, and the last error (error code 0 means none).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class MessageResponse {

  /** Proof of delivery of one message by one service. */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public static class Receipt {
    /**
     * The fields are final, but properties holds a HashMap copy that stays mutable.
     */
    @JsonProperty("messageId")
    public final String messageId;
    @JsonProperty("timestamp")
    public final Date timestamp;
    @JsonProperty("sender")
    public final String sender;
    @JsonProperty("properties")
    public final Map<String, Object> properties;

    @JsonCreator
    public Receipt(@JsonProperty("messageId") String messageId,
                   @JsonProperty("timestamp") Date timestamp,
                   @JsonProperty("sender") String sender,
                   @JsonProperty("properties") Map<String, ?> properties) {
      this.messageId = messageId;
      this.timestamp = timestamp;
      this.sender = sender;
      // Copies into a new HashMap so later changes to the caller's map don't show. A null map
      // becomes an empty one.
      this.properties = properties == null ? new HashMap<>() : new HashMap<>(properties);
    }

    @Override
    public String toString() {
      return "Receipt{messageId='" + messageId + "', timestamp=" + timestamp + ", sender='" + sender
          + "', properties=" + properties + "}";
    }
  }

  /**
   * Receipts are kept in arrival order, duplicates included.
   */
  private final List<Receipt> receipts = new ArrayList<>();
  /**
   * LinkedHashMap keeps the order in which ids were first scheduled. Scheduling the same id again
   * replaces its result.
   */
  private final Map<String, Map<String, Object>> scheduled = new LinkedHashMap<>();
  private final List<String> removed = new ArrayList<>();
  /**
   * Zero means no error, and as an int it stays zero until setErrorCode is called.
   */
  private int errorCode;
  private String errorMessage;
  private Throwable errorThrowable;
  private boolean errorRetryable;
  private Map<String, Object> errorContext;
  /**
   * clearError doesn't reset this, so the rate-limit flag outlives cleared errors.
   */
  private boolean rateLimited;

  public MessageResponse() {
  }

  public void add(String messageId, Date timestamp, String sender, Map<String, ?> properties) {
    // The Receipt constructor copies the properties map.
    receipts.add(new Receipt(messageId, timestamp, sender, properties));
  }

  public void add(List<Receipt> moreReceipts) {
    if (moreReceipts != null) {
      // Adds the given Receipt objects themselves, not copies. A null list is ignored.
      receipts.addAll(moreReceipts);
    }
  }

  /** Records that the message with this id was scheduled, with the scheduler's result. */
  public void scheduled(String id, Map<String, Object> result) {
    // A null result is stored as an empty map, while a non-null result is stored without a copy.
    scheduled.put(id, result == null ? new HashMap<>() : result);
  }

  public void removed(String id) {
    // The list accepts the same id more than once.
    removed.add(id);
  }

  @JsonProperty("receipts")
  public List<Receipt> getReceipts() {
    return receipts;
  }

  @JsonProperty("scheduled")
  public Map<String, Map<String, Object>> getScheduled() {
    return scheduled;
  }

  @JsonProperty("removed")
  public List<String> getRemoved() {
    return removed;
  }

  /** Resets error code, message, cause, context and the retryable flag. */
  public void clearError() {
    errorCode = 0;
    errorMessage = null;
    errorThrowable = null;
    errorRetryable = false;
    errorContext = null;
  }

  @JsonProperty("errorCode")
  public int getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  @JsonProperty("errorMessage")
  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  @JsonIgnore
  public Throwable getErrorThrowable() {
    return errorThrowable;
  }

  public void setErrorThrowable(Throwable errorThrowable) {
    this.errorThrowable = errorThrowable;
  }

  @JsonProperty("errorRetryable")
  public boolean isErrorRetryable() {
    return errorRetryable;
  }

  public void setErrorRetryable(boolean errorRetryable) {
    this.errorRetryable = errorRetryable;
  }

  @JsonProperty("errorContext")
  public Map<String, Object> getErrorContext() {
    return errorContext;
  }

  public void setErrorContext(Map<String, Object> errorContext) {
    this.errorContext = errorContext;
  }

  @JsonProperty("rateLimited")
  public boolean isRateLimited() {
    return rateLimited;
  }

  public void setRateLimited(boolean rateLimited) {
    this.rateLimited = rateLimited;
  }

  @Override
  public String toString() {
    // Shows only the scheduled ids, not their results, and leaves out the throwable, context,
    // retryable and rate-limit fields.
    return "MessageResponse{receipts=" + receipts + ", scheduled=" + scheduled.keySet() + ", removed=" + removed
        + ", errorCode=" + errorCode + ", errorMessage='" + errorMessage + "'}";
  }
}

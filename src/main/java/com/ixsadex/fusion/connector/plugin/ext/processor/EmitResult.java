package com.ixsadex.fusion.connector.plugin.ext.processor;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Use {@link #builder()} to obtain a builder for this class.
 * The EmitResult class represents the end result from the processing of an item from the fetcher. It may contain
 * one or more outputs from fetcher in its {@link #results} field.
 */
public class EmitResult
{
  private final String id;
  private final Map<String, Object> metadata;
  private final FetchInput fetchInput;
  private final List<Identifiable> results;
  private final long fetchTime;
  private final long emitTime;

  // Handler invoked with the failure cause for this result.
  private final transient Consumer<Throwable> errorHandler;

  /**
   * The results list is taken from the builder without copying. Metadata is copied only when set
   * through withMetadata.
   */
  private EmitResult(final Builder builder)
  {
    this.id = builder.id;
    this.metadata = builder.metadata;
    this.fetchInput = builder.fetchInput;
    this.results = builder.results;
    this.fetchTime = builder.fetchTime;
    this.emitTime = builder.emitTime;
    this.errorHandler = builder.errorHandler;
  }

  public String getId()
  {
    return id;
  }

  public Map<String, Object> getMetadata()
  {
    return metadata;
  }

  public FetchInput getFetchInput()
  {
    return fetchInput;
  }

  public List<Identifiable> getResults()
  {
    return results;
  }

  public long getFetchTime()
  {
    return fetchTime;
  }

  public long getEmitTime()
  {
    return emitTime;
  }

  /**
   * This returns the last result, or null when there are no results. Processors and error handlers
   * append, so the newest output wins.
   */
  public Identifiable getFinalValue() {
    return results == null || results.isEmpty()
        ? null
        : results.get(results.size() - 1);
  }

  public Consumer<Throwable> getErrorHandler() {
    return errorHandler;
  }

  @Override
  public String toString()
  {
    return "EmitResult{" +
        "fetchInput=" + (fetchInput == null ? null : fetchInput.getId()) +
        ", results=" + results.stream().map(r -> r.getClass().getSimpleName()).collect(Collectors.toList()) +
        ", fetchTime=" + fetchTime +
        ", emitTime=" + emitTime +
        ", id='" + id + '\'' +
        ", metadata=" + (metadata == null ? null : metadata.keySet()) +
        '}';
  }

  /**
   * {@link Builder} is used to initialize {@link EmitResult}'s instance.
   */
  public static class Builder
  {
    String id;
    Map<String, Object> metadata = new HashMap<>();
    List<Identifiable> results = Lists.newArrayList();
    FetchInput fetchInput;
    long fetchTime;
    long emitTime;
    Consumer<Throwable> errorHandler;

    public Builder withId(String value)
    {
      this.id = value;
      return this;
    }

    public Builder withMetadata(Map<String, Object> value)
    {
      // This copies the map, so later changes to the caller's map do not leak in. A null argument
      // throws NullPointerException.
      this.metadata = new HashMap<>(value);
      return this;
    }

    public Builder withFetchInput(FetchInput value)
    {
      this.fetchInput = value;
      return this;
    }

    public Builder withResults(List<Identifiable> values)
    {
      // The list is stored by reference. builder(base) uses this, so appending on a derived
      // builder changes the base result's list too.
      this.results = values;
      return this;
    }

    public Builder withResult(Identifiable value)
    {
      // The value is wrapped in a fresh mutable list so withAdditionalResult can append to it.
      return withResults(Lists.newArrayList(value));
    }

    public Builder withAdditionalResult(Identifiable value)
    {
      // This appends to whatever list is current, including a list shared with another EmitResult.
      this.results.add(value);
      return this;
    }

    public Builder withFetchTime(long value)
    {
      this.fetchTime = value;
      return this;
    }

    public Builder withEmitTime(long value)
    {
      this.emitTime = value;
      return this;
    }

    public Builder withErrorHandler(Consumer<Throwable> value)
    {
      this.errorHandler = value;
      return this;
    }

    public EmitResult build()
    {
      return new EmitResult(this);
    }
  }

  /**
   * Returns a new {@link Builder} instance.
   * Use the obtained {@link Builder} instance to define EmitResult`s {@code id}, {@code metadata}, etc.
   * @return returns a new {@link Builder} instance
   */
  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * Returns a new {@link Builder} instance, with attributes cloned from base.
   * @return returns a new {@link Builder} instance
   */
  public static Builder builder(EmitResult base)
  {
    return new Builder().withId(base.getId())
        .withMetadata(base.getMetadata())
        .withFetchInput(base.getFetchInput())
        .withResults(base.getResults())
        .withFetchTime(base.getFetchTime())
        .withEmitTime(base.getEmitTime())
        .withErrorHandler(base.getErrorHandler());
  }
}

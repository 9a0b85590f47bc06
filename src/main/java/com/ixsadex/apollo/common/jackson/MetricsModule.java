package com.ixsadex.apollo.common.jackson;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Jackson module that writes Dropwizard metrics with the given rate and duration units. Modules
 * with the same settings are equal, so they can key a cache of configured mappers.
 */
public class MetricsModule extends com.codahale.metrics.json.MetricsModule {
  private final TimeUnit rateUnit;
  private final TimeUnit durationUnit;
  private final boolean showSamples;

  public MetricsModule(TimeUnit rateUnit, TimeUnit durationUnit, boolean showSamples) {
    super(rateUnit, durationUnit, showSamples);
    this.rateUnit = rateUnit;
    this.durationUnit = durationUnit;
    this.showSamples = showSamples;
  }

  @Override
  public Object getTypeId() {
    return getModuleName() + "/" + rateUnit + "/" + durationUnit + "/" + showSamples;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof MetricsModule)) return false;
    MetricsModule that = (MetricsModule) o;
    return showSamples == that.showSamples && rateUnit == that.rateUnit && durationUnit == that.durationUnit;
  }

  @Override
  public int hashCode() {
    return Objects.hash(rateUnit, durationUnit, showSamples);
  }
}

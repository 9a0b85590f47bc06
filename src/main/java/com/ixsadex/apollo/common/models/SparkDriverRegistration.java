/*
 * Immutable, Jackson-bound record of one Spark driver's id, address and scripted flag. It has
 * value equality over all four fields, so registrations can be compared or kept in sets and as map
 * keys.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/** A running Spark driver: its id, where it listens and whether it runs scripted jobs. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SparkDriverRegistration {
  private final String id;
  private final String hostname;
  private final int port;
  private final boolean scripted;

  @JsonCreator
  public SparkDriverRegistration(@JsonProperty("id") String id,
                                 @JsonProperty("hostname") String hostname,
                                 @JsonProperty("port") int port,
                                 @JsonProperty("scripted") Boolean scripted) {
    this.id = id;
    this.hostname = hostname;
    this.port = port;
    // A missing or null scripted value in the JSON becomes false, which is why the parameter is a
    // boxed Boolean while the field is a primitive.
    this.scripted = scripted != null && scripted;
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("hostname")
  public String getHostname() {
    return hostname;
  }

  @JsonProperty("port")
  public int getPort() {
    return port;
  }

  @JsonProperty("scripted")
  public boolean getScripted() {
    return scripted;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SparkDriverRegistration)) return false;
    SparkDriverRegistration that = (SparkDriverRegistration) o;
    // Equality covers all four fields, so two registrations with the same id but a different host
    // or port are not equal.
    return port == that.port && scripted == that.scripted && Objects.equals(id, that.id)
        && Objects.equals(hostname, that.hostname);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, which keeps the two consistent.
    return Objects.hash(id, hostname, port, scripted);
  }

  @Override
  public String toString() {
    return "SparkDriverRegistration{id='" + id + "', hostname='" + hostname + "', port=" + port + ", scripted=" + scripted + "}";
  }
}

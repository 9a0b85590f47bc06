/*
 * Holds the settings of a stage that looks up geographic location for an IP address or hostname
 * field, using a lookup database stored as a blob. Jackson builds it through the constructor and
 * writes it back through the getters, and the blob ID may be left null. Equality and hashing cover
 * the inherited state plus the three settings, so two configs with the same values compare equal
 * and hash alike.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

/**
 * Geoip Lookup Transform Stage
 */
@JsonTypeName(GeoipLookupConfig.TYPE)
@Schema(
    type = GeoipLookupConfig.TYPE,
    title = "Geoip Lookup",
    description = "This stage will lookup geo location from an ip address field.",
    category = "Field Transformation",
    categoryPriority = 6
)
public class GeoipLookupConfig extends StageConfig {
  private static final long serialVersionUID = 7879762178127123124L;

  public static final String TYPE = "geoip-lookup";

  public static final String GEO_FILENAME = "GeoLite2-City.mmdb";

  public static final String GEO_PREFIX = "geo_";

  @SchemaProperty(
      title = "Geoip Lookup Database Blob ID",
      description = "The ID of the Geoip Lookup database file stored in the Fusion blob store. " +
          "Leave blank to use the default one."
  )
  private final String blobId;

  @SchemaProperty(
      title = "Hostname Field",
      description = "Specify the field that contains a hostname to be looked up."
  )
  private final String hostnameField;

  @SchemaProperty(
      title = "IP Address Field",
      description = "Specify the field that contains an IP address to be looked up."
  )
  private final String ipAddrField;

  @JsonCreator
  public GeoipLookupConfig(@JsonProperty("id") final String id,
                           @JsonProperty("blobId") final String blobId,
                           @JsonProperty("ipAddrField") final String ipAddrField,
                           @JsonProperty("hostnameField") final String hostnameField) {
    super(id);
    this.blobId = blobId;
    this.ipAddrField = ipAddrField;
    this.hostnameField = hostnameField;
  }

  @JsonProperty("blobId")
  @StringProperty(blobType = BlobResourceType.UNSPECIFIED, reference = FusionResourceType.BLOB)
  public String getBlobId() {
    return blobId;
  }

  @JsonProperty("hostnameField")
  public String getHostnameField() {
    return hostnameField;
  }

  @JsonProperty("ipAddrField")
  public String getIpAddrField() {
    return ipAddrField;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing classes exactly, rather than using instanceof, means an instance of a subclass is
    // never equal to a GeoipLookupConfig.
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;
    GeoipLookupConfig that = (GeoipLookupConfig) o;
    // Each field comparison is null-safe: two nulls count as equal, while a null and a non-null
    // value do not.
    if (blobId != null ? !blobId.equals(that.blobId) : that.blobId != null) return false;
    if (hostnameField != null ? !hostnameField.equals(that.hostnameField) : that.hostnameField != null)
      return false;
    return ipAddrField != null ? ipAddrField.equals(that.ipAddrField) : that.ipAddrField == null;
  }

  @Override
  public int hashCode() {
    // Starts from the inherited hash and folds in each field with the 31-multiplier pattern,
    // counting null as 0. With all three fields null, the result is super.hashCode() times 29791,
    // which is 31 cubed.
    int result = super.hashCode();
    result = 31 * result + (blobId != null ? blobId.hashCode() : 0);
    result = 31 * result + (hostnameField != null ? hostnameField.hashCode() : 0);
    result = 31 * result + (ipAddrField != null ? ipAddrField.hashCode() : 0);
    return result;
  }
}

package com.ixsadex.fusion;

/**
 * 
 * Metadata about the current Fusion runtime environment. This will contain the 
 * Fusion version and a service id.
 *
 */
public class FusionMetadata {
  
  private final String version;
  private final String serviceId;
  
  /**
   * The constructor is private, so instances only come from the factory methods below. It does no
   * validation, so null values are kept as given.
   */
  private FusionMetadata(String version, String serviceId) {
    this.version = version;
    this.serviceId = serviceId;
  }

  /**
   * Fusion version.
   * 
   * @return version 
   */
  public String getVersion() {
    return version;
  }
  
  /**
   * Service id to use when communicating with the Fusion peers.
   *  
   * @return the service id
   */
  public String getServiceId() {
    return serviceId;
  }
  
  /**
   * Creates a new instance of this class. 
   * 
   * @param version the Fusion version
   * @param serviceId the service id
   * @return the new metadata object
   */
  public static FusionMetadata createMetadata(String version, String serviceId) {
    return new FusionMetadata(version, serviceId);
  }

  /**
   * Creates an empty metadata object.
   * 
   * @return the empty object
   */
  public static FusionMetadata emptyMetadata() {
    // Both fields are null here, so toString prints "version=null, serviceId=null".
    return FusionMetadata.createMetadata(null, null);
  }

  @Override
  public String toString() {
    return "FusionMetadata [version=" + version + ", serviceId=" + serviceId + "]";
  }
  
}

/*
 * Enriches documents with geographic fields by resolving an IP address, or failing that a host
 * name, from configured fields and looking it up in a city database. process first extracts the
 * address through getInetAddressFromDoc and returns early if none resolves; otherwise it lazily
 * builds the shared DatabaseReader, fills the IP field when missing, and adds country,
 * subdivision, city, postal and coordinate fields from the lookup. The reader is created once,
 * under a lock on the stage instance, and reused by later documents.
 */
package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.transform.GeoipLookupConfig;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.AddressNotFoundException;
import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.record.City;
import com.maxmind.geoip2.record.Country;
import com.maxmind.geoip2.record.Location;
import com.maxmind.geoip2.record.Postal;
import com.maxmind.geoip2.record.Subdivision;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "geoip-lookup")
public class GeoipLookupStage extends SimpleIndexStage<GeoipLookupConfig> {

  private static final Logger log = LoggerFactory.getLogger(GeoipLookupStage.class);

  private BlobStore blobStore;

  /**
   * Null until the first document with a resolvable address reaches process; stays null after a
   * failed load, so the next such document tries again.
   */
  private DatabaseReader reader = null;

  private String ipAddrField;
  private String hostField;

  @Inject
  public GeoipLookupStage(@Assisted StageAssistFactoryParams params, BlobStore blobStore) {
    super(params);

    this.blobStore = blobStore;
    // Field names are read from configuration once at construction; either may be null, which
    // disables that source in getInetAddressFromDoc.
    this.ipAddrField = getConfiguration().getIpAddrField();
    this.hostField = getConfiguration().getHostnameField();
  }


  @Override
  public PipelineDocument process(PipelineDocument document, Context context) {

    Optional<InetAddress> maybeIpAddr = getInetAddressFromDoc(document);
    if (!maybeIpAddr.isPresent()) {
      return document; // couldn't extract / resolve an IP address from this doc, so nothing to do here
    }

    synchronized (this) { // really just reader is shared, so we don't need synchronize for other vars
      if (reader == null) {
        try {
          String blobId = getConfiguration().getBlobId();
          // A null or empty blob ID falls back to a database bundled on the classpath instead of
          // the blob store.
          if (blobId == null || blobId.isEmpty()) {
            log.info("Geoip Lookup Database Blob ID is blank. Use the default geoip lookup database: GeoLite2-City.mmdb");
            try (InputStream in = this.getClass().getClassLoader().getResourceAsStream("GeoLite2-City.mmdb")) {
              reader = new DatabaseReader.Builder(in).build();
            }
          } else {
            log.info("Loading geoip lookup database file {} from blob store", blobId);
            Optional<Blob> blobOpt = blobStore.getBlob(blobId);
            if (blobOpt.isPresent() == false) {
              // An unknown blob ID is a configuration error and escapes process as an
              // IllegalArgumentException rather than being logged.
              throw new IllegalArgumentException("Blob " + blobId + "not found in BlobStore! Check your configuration and try again.");
            }

            Blob geoipDbBlob = blobOpt.get();
            log.info("Loaded blob {} ({}): {}", blobId, geoipDbBlob.getClass().getName(), geoipDbBlob);
            try (InputStream in = geoipDbBlob.open()) {
              reader = new DatabaseReader.Builder(in).build();
            }
          }
        } catch (IOException e) {
          log.error("Error when compiling MaxMind geo database", e);
          // Guava rethrows the IOException wrapped in a RuntimeException, so the document fails
          // rather than continuing without a reader.
          Throwables.propagate(e);
        }
      }
    }

    InetAddress ipAddr = maybeIpAddr.get();

    // if the ip_addr field doesn't exist, add it now
    if (ipAddrField != null && !document.hasField(ipAddrField)) {
      String hostAddr = ipAddr.getHostAddress();
      if (hostAddr != null && !hostAddr.isEmpty()) {
        document.addField(ipAddrField, hostAddr);
      }
    }

    try {
      CityResponse response = reader.city(ipAddr);
      if (response != null) {

        Country country = response.getCountry();
        if (country != null) {
          document.addField("geo_country_iso", country.getIsoCode());
          document.addField("geo_country_name", country.getName());
        }

        Subdivision subdivision = response.getMostSpecificSubdivision();
        if (subdivision != null) {
          document.addField("geo_subdivision_iso", subdivision.getIsoCode());
          document.addField("geo_subdivision_name", subdivision.getName());
        }

        City city = response.getCity();
        if (city != null) {
          document.addField("geo_city_name", city.getName());
        }

        Postal postal = response.getPostal();
        if (postal != null) {
          document.addField("geo_postal_code", postal.getCode());
        }

        Location location = response.getLocation();
        if (location != null) {
          // Coordinates are stored both as one lat,lon string, such as 40.7,-74.0, and as separate
          // numeric latitude and longitude fields.
          document.addField("geo_loc_coord", location.getLatitude()+","+location.getLongitude());
          document.addField("geo_lat", location.getLatitude());
          document.addField("geo_lon", location.getLongitude());
        }
      }
    } catch (AddressNotFoundException anfExc) {
      // this happens often when an internal address is passed in, so this is not really an error
      log.debug("Failed to lookup geo location for {} due to: {}", ipAddr, anfExc);
    } catch (Exception e) {
      // Lookup failures other than an unknown address are logged and swallowed, so the document
      // continues down the pipeline with whatever fields were already added.
      log.error("Error while looking up geolocation values for IP: "+ipAddr, e);
    }

    return document;
  }

  private Optional<InetAddress> getInetAddressFromDoc(PipelineDocument document) {
    InetAddress ipAddr = null;

    if (ipAddrField != null) {
      Object ip = document.getFirstFieldValue(ipAddrField);
      if (ip != null) {
        String ipStr = ip.toString();
        try {
          // getByName accepts literal addresses and host names alike, so a host name stored in the
          // IP field may trigger a name lookup.
          ipAddr = InetAddress.getByName(ipStr);
        } catch (UnknownHostException uhe) {
          if(log.isDebugEnabled()) {
            log.debug("Failed to resolve IP " + ipStr + " due to " + uhe);
          }
        }
      }
    }

    // only try to resolve host if address resolution failed
    if (ipAddr == null && hostField != null) {

      // The host field is consulted only when the IP field is unset, unresolvable or not
      // configured.
      Object host = document.getFirstFieldValue(hostField);
      if (host != null) {
        String hostStr = host.toString();
        try {
          ipAddr = InetAddress.getByName(hostStr);
        } catch (UnknownHostException uhe) {
          if(log.isDebugEnabled()) {
            log.debug("Failed to resolve host " + hostStr + " due to " + uhe);
          }
        }
      }
    }

    return Optional.fromNullable(ipAddr);
  }
}

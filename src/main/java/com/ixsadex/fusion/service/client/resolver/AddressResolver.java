package com.ixsadex.fusion.service.client.resolver;

import java.util.List;
import java.util.Optional;

/**
 * Finds the "host:port" addresses of the gRPC service hosts to connect to.
 */
public interface AddressResolver {

  /**
   * One address to use now (implementations may rotate between calls); empty if none is known.
   */
  Optional<String> getAddress();

  List<String> getAllAddresses();
}

/*
 * Supplies connector plugin service descriptors from a fixed list of host:port addresses instead
 * of a registry. The addresses are deduplicated in their given order, parsed into descriptors on
 * the first request and cached, so later calls return the same list.
 */
package com.ixsadex.fusion.service.client.descriptor;

import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcHostsServiceDescriptorResolver implements ServiceDescriptorResolver {

  private static final Logger logger = LoggerFactory.getLogger(RpcHostsServiceDescriptorResolver.class);

  private final Set<String> addresses;

  private List<ServiceDescriptor> serviceDescriptors;

  public RpcHostsServiceDescriptorResolver(List<String> addresses) {
    // Duplicates are dropped and first-seen order is kept; for example a:1, b:2, a:1 yields two
    // descriptors.
    this.addresses = new LinkedHashSet<>(addresses);
  }

  @Override
  public List<ServiceDescriptor> getServiceDescriptors() {
    // If parsing throws, nothing is cached, so the next call parses again and throws again for the
    // same input.
    if (serviceDescriptors == null) {
      serviceDescriptors = getServiceDescriptorFromRpcHosts(addresses);
    }
    return serviceDescriptors;
  }

  private ServiceDescriptor convertAddressToServiceDescriptor(String address) {
    try {
      // A scheme is added so URI can split host and port: "localhost" has port -1 and is rejected,
      // while "localhost:8080" gives host localhost and port 8080.
      final URI uri = new URI("http2://"+address);
      if (uri.getHost() == null || uri.getPort() == -1) {
        throw new URISyntaxException(uri.toString(), "URI must have host and port");
      }
      return ServiceDescriptor.newBuilder()
          .setId(address)
          .setName("ixsadex.connectors.service.plugin.ConnectorPluginService")
          .setAddress(ServiceDescriptor.ServerAddress.newBuilder()
              .setAddress(uri.getHost())
              .setPort(uri.getPort())
              .build())
          .build();
    } catch (URISyntaxException e) {
      logger.error("Error extracting host:port from address {}", address, e);
      // One invalid address aborts building the whole list.
      throw new IllegalArgumentException(String.format("Invalid address: %s", address));
    }
  }

  public List<ServiceDescriptor> getServiceDescriptorFromRpcHosts(Set<String> addresses) {
    logger.info("Constructing service descriptors from rpc hosts {}", addresses);
    return addresses.stream()
        .map(this::convertAddressToServiceDescriptor)
        .collect(Collectors.toList());
  }

}

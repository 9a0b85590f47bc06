/*
 * Splits a comma-separated host string into a list and hands out addresses round-robin from an
 * endless cycle over that list, while also exposing the whole list.
 */
package com.ixsadex.fusion.connector.client;

import com.google.common.collect.Iterables;
import com.ixsadex.fusion.service.client.resolver.AddressResolver;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

public class ClientAppAddressResolver implements AddressResolver {
  private final List<String> rpcHosts;
  private final Iterator<String> iterator;

  @Inject
  public ClientAppAddressResolver(@Named("hosts") String hosts) {
    this.rpcHosts = splitHosts(hosts);
    // The cycling iterator is shared by every getAddress call, so with hosts "a:1,b:2" successive
    // calls return a:1, b:2, a:1 and so on.
    this.iterator = Iterables.cycle(rpcHosts).iterator();
  }

  @Override
  public Optional<String> getAddress() {
    return Optional.of(iterator.next());
  }

  @Override
  public List<String> getAllAddresses() {
    return rpcHosts;
  }

  /**
   * Entries are not trimmed, and String.split drops trailing empty entries, so an input made only
   * of commas yields an empty list.
   */
  private List<String> splitHosts(String hosts) {
    return Arrays
        .stream(hosts.split(","))
        .collect(Collectors.toList());
  }
}

/*
 * Abstracts how the client gets the descriptors of the services it calls.
 */
package com.ixsadex.fusion.service.client.descriptor;

import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;

import java.util.List;

public interface ServiceDescriptorResolver {

  List<ServiceDescriptor> getServiceDescriptors();
}

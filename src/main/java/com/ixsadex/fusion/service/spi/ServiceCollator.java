package com.ixsadex.fusion.service.spi;

import io.grpc.BindableService;
import io.grpc.ServerServiceDefinition;

import java.util.stream.Stream;

/**
 * Signature of a collator of gRPC services that are served over a channel
 */
public interface ServiceCollator {

    /**
     * Register a "first-class" service (i.e. part of the Fusion core API)
     * @param bindableService implementation of the gRPC BindableService
     * @return the address
     */
    ServiceWithAddress addPrimaryService(BindableService bindableService);

    /**
     * Register a "first-class" service (i.e. part of the Fusion core API) using a pre-cooked
     * {@link ServerServiceDefinition}
     * @param bindableService  object containing service metadata
     * @return the address
     */
    ServiceWithAddress addPrimaryService(ServerServiceDefinition bindableService);

    /**
     * Register an "extension" service - i.e. one provided by a plugin
     * @param bindableService implementation of the gRPC BindableService
     * @return the address
     */
    ServiceWithAddress addPluginService(BindableService bindableService);

    /**
     * Unregister a service provided by a plugin
     * @param bindableService  service implementation to be removed from services in the channel
     */
    void removePluginService(BindableService bindableService);

    /**
     * Unregister a first-class service
     * @param bindableService  service implementation to be removed from services in the channel
     */
    void removePrimaryService(BindableService bindableService);

    /**
     * Each element carries the definition, id, primary flag, address and port of one service.
     */
    Stream<ServiceWithAddress> serviceWithAddressStream();

    /**
     * The port getters return boxed Integer, so a null result throws NullPointerException when
     * unboxed.
     */
    Integer getPrimaryPort();

    /**
     * Start and end bound the port range for plugin services, apart from the primary port.
     */
    Integer getPluginPortStart();

    Integer getPluginPortEnd();

    /**
     * Immutable value: every field is final and set once in the constructor.
     */
    class ServiceWithAddress {
        private final ServerServiceDefinition serviceDefinition;
        private final String serviceId;
        /**
         * True for core services registered through addPrimaryService, false for plugin services.
         */
        private final boolean primary;
        private final String address;
        private final int port;

        public ServiceWithAddress(ServerServiceDefinition serviceDefinition, String serviceId,
                                  boolean primary, String address, int port) {
            this.serviceDefinition = serviceDefinition;
            this.serviceId = serviceId;
            this.primary = primary;
            this.address = address;
            this.port = port;
        }

        public ServerServiceDefinition getServiceDefinition() {
            return serviceDefinition;
        }

        public String getServiceId() {
            return serviceId;
        }

        public boolean isPrimary() {
            return primary;
        }

        public String getAddress() {
            return address;
        }

        public int getPort() {
            return port;
        }
    }
}

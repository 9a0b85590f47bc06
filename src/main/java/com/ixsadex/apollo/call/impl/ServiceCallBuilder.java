package com.ixsadex.apollo.call.impl;

import com.ixsadex.apollo.call.Call;
import com.ixsadex.apollo.call.CallBuilder;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ServiceProviderCacheComponent;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.net.URI;

import javax.inject.Inject;
import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton(baseClass=CallBuilder.class, multiple = true)
public class ServiceCallBuilder implements CallBuilder {

    private final ServiceProviderCacheComponent providerCache;
    private final ClientComponent clientComponent;

    @Inject
    public ServiceCallBuilder(
            ServiceProviderCacheComponent providerCache,
            ClientComponent clientComponent ) {

        this.providerCache = providerCache;
        this.clientComponent = clientComponent;
    }

    @Override
    public Call build(CallParams serviceCallParams) throws Exception {
        URI uri = new URI(serviceCallParams.uri);
        String serviceName = uri.getHost();

        final ServiceInstance<ResourceDescriptor> service = providerCache.get().getServiceInstance(serviceName, "v1");
        // A missing instance fails the build at once rather than at execution.
        if (service == null) {
            throw new ClientResourceFactory.ServiceNotAvailableException("Could not locate service: "  + serviceName);
        }

        UriBuilder uriBuilder = UriBuilder.fromUri(new URI(service.buildUriSpec()))
                .replacePath(service.getPayload().uri)
                .path(uri.getPath());

        uriBuilder.replaceQuery(uri.getRawQuery());
        URI realUri = uriBuilder.build();

        CallParams httpCallParams = new CallParams(serviceCallParams);
        httpCallParams.uri = realUri.toString();

        return new ServiceCall(clientComponent.getOrCreateSystemClient(), serviceCallParams, httpCallParams);
    }

    @Override
    public String[] getSchemes() {
        return new String[] { "service" };
    }
}

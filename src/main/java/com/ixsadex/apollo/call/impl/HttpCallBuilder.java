/*
 * One of several CallBuilder bindings; it serves http and https URIs by wrapping the call
 * parameters in an HttpCall.
 */
package com.ixsadex.apollo.call.impl;

import com.ixsadex.apollo.call.Call;
import com.ixsadex.apollo.call.CallBuilder;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.component.ClientComponent;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Inject;

/**
 * Calls to plain http(s) URLs, made with the system Jersey client.
 */
@AutoBindSingleton(baseClass = CallBuilder.class, multiple = true)
public class HttpCallBuilder implements CallBuilder {
  private final ClientComponent clientComponent;

  @Inject
  public HttpCallBuilder(ClientComponent clientComponent) {
    this.clientComponent = clientComponent;
  }

  @Override
  public Call build(CallParams callParams) {
    // The client is asked for on each build rather than held, so each call uses the system client
    // the component has at that moment.
    return new HttpCall(clientComponent.getOrCreateSystemClient(), callParams);
  }

  @Override
  public String[] getSchemes() {
    return new String[] {"http", "https"};
  }
}

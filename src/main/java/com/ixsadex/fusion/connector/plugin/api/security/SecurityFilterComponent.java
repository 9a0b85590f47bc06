package com.ixsadex.fusion.connector.plugin.api.security;

import com.ixsadex.fusion.connector.plugin.api.component.Component;

/**
 * A plugin's way to build the security-trimming filter for a user of its content.
 */
public interface SecurityFilterComponent extends Component {

  SecurityFilter buildSecurityFilter(Subject subject);
}

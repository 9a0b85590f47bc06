/*
 * Subclass of IgniteComponent that passes the configuration, ZooKeeper and service id components
 * to its parent along with a fixed true flag, with or without user attributes.
 */
package com.ixsadex.apollo.component;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IgniteClientComponent extends IgniteComponent
{
    @Inject
    public IgniteClientComponent(ConfigurationComponent configurationComponent, CuratorComponent curatorComponent, ServiceIdComponent serviceIdComponent)
    {
        // The injected constructor passes null user attributes; the second constructor lets
        // subclasses supply their own map.
        super(configurationComponent, curatorComponent, serviceIdComponent, null, true);
    }

    /**
     * Constructor for adding user attributes / other opts in the subclass and setting on super
     */
    public IgniteClientComponent(ConfigurationComponent configurationComponent
                                , CuratorComponent curatorComponent
                                , ServiceIdComponent serviceIdComponent
                                , Map<String, String> userAttributes)
    {
        super(configurationComponent, curatorComponent, serviceIdComponent, userAttributes, true);
    }
}

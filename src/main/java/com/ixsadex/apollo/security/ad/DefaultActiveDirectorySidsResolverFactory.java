/*
 * Creates a resolver from the configured server, bind credentials and filter attribute, then sets
 * its caching and referral behavior. The stage calls create once, in init, and reuses that
 * resolver for every request.
 */
package com.ixsadex.apollo.security.ad;

import com.ixsadex.apollo.pipeline.query.config.ActiveDirectorySecurityTrimmingConfig;

public class DefaultActiveDirectorySidsResolverFactory
    implements ActiveDirectorySidsResolverFactory
{
    @Override
    public ActiveDirectorySidsResolver create( ActiveDirectorySecurityTrimmingConfig config )
    {
        ActiveDirectorySidsResolver resolver = new ActiveDirectorySidsResolver( config.getServer(),
                                                                                config.getBindName(),
                                                                                config.getBindPassword(),
                                                                                config.getFilterAttribute() );
        // A cache is set up only when enabled, with the configured size and expiration time.
        // Referral is set in either case.
        if ( config.getEnableCache() )
        {
            resolver.enableCache( config.getCacheSize(), config.getExpirationTime() );
        }
        resolver.setReferral( config.getReferral() );
        return resolver;
    }
}

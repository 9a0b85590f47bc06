/*
 * Builds an Active Directory SID resolver from the trimming stage configuration; the default
 * implementation is bound through Guice.
 */
package com.ixsadex.apollo.security.ad;

import com.google.inject.ImplementedBy;
import com.ixsadex.apollo.pipeline.query.config.ActiveDirectorySecurityTrimmingConfig;

@ImplementedBy( DefaultActiveDirectorySidsResolverFactory.class )
public interface ActiveDirectorySidsResolverFactory
{
    ActiveDirectorySidsResolver create( ActiveDirectorySecurityTrimmingConfig config );
}

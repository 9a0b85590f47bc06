/*
 * Adds a document-level security filter to search requests, based on the Active Directory identity
 * of the requesting user. doProcessing gets the subject, resolves its principal to a set of
 * identifiers and turns them into a filter string. It uses a resolver built once in init.
 * mergeResults takes the result object that doProcessing returns and adds the filter to the
 * request as an fq parameter. If trimming fails, handleError adds a filter that matches nothing.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.common.base.Throwables;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.async.AsyncStageRuntimeException;
import com.ixsadex.apollo.pipeline.query.AbstractAsyncQueryStage;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.config.ActiveDirectorySecurityTrimmingConfig;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.security.ad.ActiveDirectorySidsResolver;
import com.ixsadex.apollo.security.ad.ActiveDirectorySidsResolverFactory;
import com.ixsadex.apollo.security.ad.WindowsACLQueryFilterer;

import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(
    type = "active-directory-security-trimming"
)
public class ActiveDirectorySecurityTrimmingStage
    extends AbstractAsyncQueryStage<ActiveDirectorySecurityTrimmingConfig, ActiveDirectorySecurityTrimmingStage.ActiveDirectorySecurityTrimmingAsynResult>
{
    private static Logger LOG = LoggerFactory.getLogger( ActiveDirectorySecurityTrimmingStage.class );
    private final ActiveDirectorySidsResolverFactory resolverFactory;
    /**
     * Built in init from the stage configuration and null before that, so doProcessing relies on
     * init having run first.
     */
    private ActiveDirectorySidsResolver resolver;

    @Inject
    public ActiveDirectorySecurityTrimmingStage( final @Assisted StageAssistFactoryParams params,
                                                 final ExecutorComponent executorComponent,
                                                 final ActiveDirectorySidsResolverFactory resolverFactory )
    {
        super( params, executorComponent );
        this.resolverFactory = resolverFactory;
    }

    @Override
    public void init()
    {
        super.init();

        // The factory reads connection, caching and referral settings from this same
        // configuration.
        this.resolver = resolverFactory.create( getConfiguration() );
    }

    @Override
    public ActiveDirectorySecurityTrimmingAsynResult doProcessing( QueryRequestAndResponse message, Context context )
        throws AsyncStageRuntimeException
    {
        // The authorization context is read from the shared pipeline context under this key and,
        // with the request and configuration, picks the subject to trim for.
        AuthorizationContext authContext = context.getProperty( "authorizationContext", AuthorizationContext.class );

        Subject subject = SecurityTrimmingStage.getSubject( authContext, message.request, getConfiguration() );

        Set<String> filterCriteria = null;
        try
        {
            // Naming and execution failures are wrapped in the unchecked stage exception, since
            // doProcessing declares only that type.
            filterCriteria = resolver.resolve( subject.getPrincipal() );
        }
        catch ( NamingException | ExecutionException e )
        {
            throw new AsyncStageRuntimeException( e );
        }

        // A fresh filterer keeps its default fallback, so an empty or null resolved set gives the
        // match-nothing query instead of an ACL clause.
        WindowsACLQueryFilterer filterer = new WindowsACLQueryFilterer();
        String filter = filterer.buildFilter( filterCriteria,  getConfiguration().getDatasources() );

        return new ActiveDirectorySecurityTrimmingAsynResult( filter, subject );
    }

    @Override
    public void mergeResults( ActiveDirectorySecurityTrimmingAsynResult asyncResult,
                              QueryRequestAndResponse message, Context context )
        throws Exception
    {
        // Sent as a filter query (fq), so it limits which documents the search can return.
        message.request.addParam( "fq", asyncResult.getFilter() );
        // Logged at info level for every request, with the principal and the full filter.
        LOG.info( "Active Directory Security trimming filter for user {} is <{}>",
                  asyncResult.getSubject().getPrincipal(), asyncResult.getFilter() );
    }

    @Override
    public void handleError( Throwable throwable, QueryRequestAndResponse pipelineMessage, Context pipelineContext )
        throws Exception
    {
        LOG.warn( "Error while processing active directory security trimming", throwable );

        // A failure here leaves the request filtered by '-*:*', which excludes every document, so
        // the result is no hits instead of untrimmed hits.
        pipelineMessage.request.addParam( "fq", "-*:*" );
        // These two calls rethrow the throwable only when it is a naming or execution exception.
        // Any other throwable is logged, and the request continues with the match-nothing filter.
        Throwables.propagateIfInstanceOf( throwable, NamingException.class );
        Throwables.propagateIfInstanceOf( throwable, ExecutionException.class );
    }

    /**
     *  Holds the result of the asynchronous call so it can be merged into the request.
     */
    public class ActiveDirectorySecurityTrimmingAsynResult
    {
        /**
         * Holds the finished fq string. The subject is kept only for the log line in mergeResults.
         */
        private String filter;
        private Subject subject;

        public ActiveDirectorySecurityTrimmingAsynResult( String filter, Subject subject )
        {
            this.filter = filter;
            this.subject = subject;
        }

        public String getFilter()
        {
            return filter;
        }

        public Subject getSubject()
        {
            return subject;
        }
    }
}

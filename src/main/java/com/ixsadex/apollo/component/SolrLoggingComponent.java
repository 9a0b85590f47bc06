/*
 * Sends the application's root log4j events to a Solr collection named "logs" while a
 * configuration flag enables it. At readiness it registers listeners on the enabled-flag and level
 * properties and applies their current values; shutdown applies a disabled state. Every apply
 * holds a ZooKeeper mutex, tears down any existing appenders, and, when enabled, ensures a default
 * search cluster and the logs collection exist. It then attaches a filtered, non-blocking
 * AsyncAppender to the root logger, which forwards to a SolrAppender. That appender turns each
 * event into a Solr document and uses a thread-context key to skip events it causes itself.
 */
package com.ixsadex.apollo.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReadStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PreDestroy;

import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.AsyncAppender;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.filter.CompositeFilter;
import org.apache.logging.log4j.core.filter.ThreadContextMapFilter;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.apache.logging.log4j.spi.StandardLevel;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class SolrLoggingComponent {
    private static final Logger LOG = LoggerFactory.getLogger(SolrLoggingComponent.class);

    /**
     * Name of the Solr appender in the log4j configuration map; the async appender's AppenderRef
     * resolves its target by this name.
     */
    private static final String APPENDER_NAME = "apollo";
    public static final String ASYNC_APPENDER_NAME = "solr-async";
    public static final String COLLECTION_NAME = "logs";
    /**
     * Every instance builds its mutex on this same znode, so applies from any process sharing the
     * ZooKeeper ensemble run one at a time.
     */
    private static final String LOCK_ZNODE = "/locks/" + SolrLoggingComponent.class.getSimpleName();

    private final SolrClientFactory solrClientFactory;
    private final CollectionComponent collectionComponent;
    private final ConfigurationComponent configurationComponent;
    private final CollectionManager collectionManager;
    private final SearchClusterStore searchClusterStore;
    private final CuratorComponent curatorComponent;
    private final LinkManager linkManager;

    /**
     * The SearchClusterComponent is kept as a SolrClientFactory; the appender uses it for the
     * buffering client and the per-event commitWithin value.
     */
    @Inject
    public SolrLoggingComponent(SearchClusterComponent solrClientFactory, CollectionComponent collectionComponent,
                                CollectionManager collectionManager, ConfigurationComponent configurationComponent,
                                CuratorComponent curatorComponent, SearchClusterStore searchClusterStore, LinkManager linkManager) {
        this.solrClientFactory = solrClientFactory;
        this.collectionComponent = collectionComponent;
        this.configurationComponent = configurationComponent;
        this.collectionManager = collectionManager;
        this.searchClusterStore = searchClusterStore;
        this.curatorComponent = curatorComponent;
        this.linkManager = linkManager;
    }

    @WhenReady
    public void init(CollectionComponent collectionComponent,
                     SearchClusterComponent.DefaultSolrClient defaultSolrClient,
                     LinkManager linkManager) throws Exception, RESTError {
        // let child threads inherit the thread context map
        System.setProperty("isThreadContextMapInheritable", "true");

        // listen for changes to the log configuration for enabling / disabling
        configurationComponent.setCallback("com.ixsadex.apollo.log.enabled", new ConfigurationListener() {
            // Boolean.parseBoolean yields true only for "true" in any case, so any other value
            // disables logging. A null property value throws from toString before apply runs, so
            // the appenders stay as they were and only a warning is logged.
            @Override
            public void configurationChanged(ConfigurationEvent event) {
                try {
                    logConfigurationEvent(event);
                    apply(Boolean.parseBoolean(event.getPropertyValue().toString()), configurationComponent.logLevel());
                } catch (Exception | RESTError e) {
                    LOG.warn("Got exception when applying configuration for sending application logs to Solr", e);
                }
            }
        });

        // listen for changes to the log level for filtering logs
        configurationComponent.setCallback("com.ixsadex.apollo.log.level", new ConfigurationListener() {
            @Override
            public void configurationChanged(ConfigurationEvent event) {
                // The new level string is passed to apply as is; an unknown level name is handled
                // by the Level lookups in apply.
                logConfigurationEvent(event);
                try {
                    apply(configurationComponent.loggingEnabled(), event.getPropertyValue().toString());
                } catch (Exception | RESTError e) {
                    LOG.warn("Got exception when applying configuration for sending application logs to Solr", e);
                }
            }
        });

        // apply the current configuration
        apply(configurationComponent.loggingEnabled(), configurationComponent.logLevel());
    }

    /**
     * Disabling removes both appenders. It still has to acquire the ZooKeeper lock, so shutdown
     * waits while another process is applying.
     */
    @PreDestroy
    public void shutdown() throws Exception, RESTError {
        apply(false, configurationComponent.logLevel());
    }

    /**
     * The message string is built even when debug logging is off.
     */
    private void logConfigurationEvent(ConfigurationEvent event) {
        LOG.debug("ConfigurationEvent [ propertyName=" + event.getPropertyName() + ", propertyValue=" + event.getPropertyValue() +
                ", isBeforeUpdate=" + event.isBeforeUpdate() + ", type=" + event.getType() + ", source" + event.getSource());
    }

    /**
     * Each call tears down and rebuilds both appenders instead of comparing with the current
     * state, so enabling twice, or changing only the level, replaces the appenders rather than
     * adding more. It is called from init, both configuration callbacks and shutdown.
     */
    public void apply(boolean enabled, String logLevel) throws Exception, RESTError {
        // serialize changes to the Solr log appenders with a ZooKeeper lock
        InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), LOCK_ZNODE);
        // A new mutex object is made on each call; acquire blocks with no timeout until the lock
        // is held.
        lock.acquire();
        try {
            LOG.info((enabled ? "Enabling" : "Disabling") + " logging application exceptions in Solr collection");
            org.apache.logging.log4j.Logger logger = LogManager.getRootLogger();

            // The cast to the core Logger gives access to addAppender and getAppenders; it throws
            // ClassCastException unless log4j-core backs the API.
            org.apache.logging.log4j.core.Logger coreLogger = (org.apache.logging.log4j.core.Logger) ((Object) logger);

            // The async appender is stopped first, so the events still queued reach the running
            // Solr appender.
            removeAppenderIfPresent(coreLogger, ASYNC_APPENDER_NAME);
            // Removal runs on both paths, so a disable, or an enable that returns early below,
            // leaves no Solr appenders attached.
            removeAppenderIfPresent(coreLogger, APPENDER_NAME);

            if (enabled) {
                // if there's no default search cluster registered, skip enabling the feature
                ItemReadStore.ItemAndVersion<SearchCluster> existingSC = searchClusterStore.getItem("default");
                // Returning here after the removals leaves logging off even though it was
                // requested; the finally block still releases the lock.
                if (!existingSC.isPresent()) {
                    LOG.warn("Skipping enabling logging feature because there's no SearchCluster registered in the system");
                    return;
                }

                String collectionName = COLLECTION_NAME;
                // The cluster for the collection comes from the clusterName property, looked up in
                // the logs-specific and the shared log-default configuration subsets, with
                // "default" also passed in.
                String clusterName = ConfigurationComponent.getPropertyFromConfigurations(
                        "clusterName",
                        "default",
                        configurationComponent.getConfiguration().subset("com.ixsadex.apollo.solr.log." + collectionName),
                        configurationComponent.getConfiguration().subset("com.ixsadex.apollo.solr.log.default")
                );

                // An existing logs collection is reused unchanged, so commitWithin and layout
                // settings apply only when the collection is first created.
                if (!collectionComponent.hasCollection(collectionName)) {
                    int commitWithin = configurationComponent.solrCommitWithin;
                    com.ixsadex.apollo.common.models.Collection logCollection =
                            new com.ixsadex.apollo.common.models.Collection(collectionName, new Date(), clusterName, commitWithin, null, null);
                    logCollection.type = com.ixsadex.apollo.common.models.Collection.CollectionType.LOGS;

                    collectionManager.configureCollectionLayout(logCollection, clusterName,
                            configurationComponent.getConfiguration().subset("com.ixsadex.apollo.solr.log." + clusterName),
                            configurationComponent.getConfiguration().subset("com.ixsadex.apollo.solr.log.default"),
                            configurationComponent.getConfiguration().subset(clusterName));
                    // The link to the _system app is added only after creation succeeds. A
                    // RESTError aborts enabling, while any other exception propagates to the
                    // caller after the lock is released.
                    try {
                        collectionManager.createCollection(logCollection, false);
                        linkManager.addLinkIfNotExists(FusionResource.collection(collectionName), FusionResource.app("_system"), LinkType.InContextOf);
                    } catch (RESTError e) {
                        LOG.warn("Skipping enabling logging feature - got exception creating Solr collection", e);
                        return;
                    }
                }

                // The appender writes through a buffering client for the logs collection; the
                // logLevel argument is not used by the SolrAppender constructor.
                SolrAppender newAppender = new SolrAppender(solrClientFactory.getBufferingSolrServer(COLLECTION_NAME), APPENDER_NAME, logLevel);
                // The appender is started and registered in the configuration's appender map
                // before the async appender starts, because the AppenderRef to APPENDER_NAME is
                // resolved by name from that map.
                newAppender.start();
                coreLogger.getContext().getConfiguration().getAppenders().put(newAppender.getName(), newAppender);

                // events whose thread context has DEBUG=true are accepted regardless of level;
                // all other events must meet the configured level threshold
                CompositeFilter filter = CompositeFilter.createFilters(new Filter[]{
                        new ThreadContextMapFilter(Collections.singletonMap("DEBUG", Collections.singletonList("true")), true, Filter.Result.ACCEPT, Filter.Result.NEUTRAL),
                        ThresholdFilter.createFilter(Level.forName(logLevel, StandardLevel.INFO.intLevel()), Filter.Result.ACCEPT, Filter.Result.DENY)});
                // Level.forName returns the existing level for a known name, or creates one at
                // INFO's weight. For example, with "WARN" an INFO event is denied unless its
                // thread context has DEBUG=true, and an ERROR event is accepted. The filter's
                // first ACCEPT ends evaluation. The name "solr-async" must stay equal to
                // ASYNC_APPENDER_NAME, or removeAppenderIfPresent will not find this appender
                // later. Level.getLevel returns null for an unknown name, which leaves the ref
                // without its own level check.
                AsyncAppender asyncAppender =
                        AsyncAppender.createAppender(
                                new AppenderRef[]{ AppenderRef.createAppenderRef(APPENDER_NAME, Level.getLevel(logLevel), null) },
                                null, // error reference
                                false, // blocking
                                0, // shutdown timeout
                                configurationComponent.getConfiguration().getInt("com.ixsadex.apollo.solr.log.queueLength", 1000), // request queue length
                                "solr-async",
                                false, // include location attribute of LoggingEvent
                                filter,
                                coreLogger.getContext().getConfiguration(),
                                true); // ignore exceptions from appender


                // Starting before attaching means the root logger never holds a stopped appender.
                asyncAppender.start();
                coreLogger.addAppender(asyncAppender);

            } // end if (enabled)

        } finally {
            // Released on every exit path, including both early returns and any thrown exception.
            lock.release();
        }

    }

    /**
     * Removes the appender from the logger and from the configuration's appender map, and stops
     * each instance found. The Solr appender sits only in the map and the async appender only on
     * the logger, so checking both covers both of them. When both hold the same object it is
     * stopped once.
     */
    protected void removeAppenderIfPresent(org.apache.logging.log4j.core.Logger logger, String appenderName) {
        Appender appender = logger.getAppenders().get(appenderName);
        if (appender != null) {
            logger.removeAppender(appender);
            appender.stop();
        }
        Appender configured = logger.getContext().getConfiguration().getAppenders().remove(appenderName);
        if (configured != null && configured != appender)
            configured.stop();
    }

    /**
     * The recursion marker is placed in the thread context of the thread that runs append. An
     * event logged on that thread during the Solr call captures the marker in its context map and
     * is then skipped by this appender, while other appenders still receive it.
     */
    private static final String IN_APPEND_KEY = SolrAppender.class.getName() + ".inAppend";
    /**
     * This is an inner, non-static class, so it and its converter read the enclosing component's
     * configurationComponent and solrClientFactory.
     */
    public class SolrAppender extends AbstractAppender {

        private final SolrClient solrClient;
        private final LogEventConverter eventConverter;

        public SolrAppender(SolrClient solrClient, String name, String logLevel) {
            // The appender is given no filter and no layout, and ignoreExceptions is false;
            // documents are built directly from the event, so no layout is needed.
            super(name, null, null, false);
            this.solrClient = solrClient;
            this.eventConverter = new LogEventConverter();
        }

        @Override
        public void append(LogEvent event) {
            // anything logged while writing log statements to Solr would cause a recursive loop,
            // so use the thread context to detect if we are already sending an event to Solr
            Map<String,String> mdc = event.getContextMap();
            if (mdc != null && mdc.get(IN_APPEND_KEY) != null) {
                return;
            }

            ThreadContext.put(IN_APPEND_KEY, "true");
            try {
                // commitWithin is looked up again for every event, so a changed value takes effect
                // without rebuilding the appender.
                int commitWithin = solrClientFactory.getCommitWithin("logs");
                solrClient.add(eventConverter.convertToDoc(event), commitWithin);
            } catch (Exception e) {
                // AVOID USING LOGGER HERE
                e.printStackTrace();
            } finally {
                // Removing the marker in finally lets later events on this thread reach Solr, even
                // when the add throws.
                ThreadContext.remove(IN_APPEND_KEY);
            }
        }

        public class LogEventConverter {
            /**
             * Field suffixes follow Solr's dynamic-field naming: _s for string, _t for text, _tdt
             * for date and _i for int. The id is a random UUID, so each call adds a new document,
             * and converting the same event twice stores it twice.
             */
            public SolrInputDocument convertToDoc(LogEvent event) {
                SolrInputDocument doc = new SolrInputDocument();
                doc.addField("id", UUID.randomUUID().toString());
                doc.addField("host_s", configurationComponent.getAppHostname());
                doc.addField("port_s", configurationComponent.getAppPort());
                doc.addField("level_s", event.getLevel().name());
                doc.addField("message_t", event.getMessage().getFormattedMessage());
                doc.addField("thread_s", event.getThreadName());
                // The timestamp is taken from when the event was created, not from when it is
                // sent, which can be later because of the async queue.
                doc.addField("timestamp_tdt", new Date(event.getTimeMillis()));

                // source location, when available
                if (event.getSource() != null) {
                    doc.addField("class_s", event.getSource().getClassName());
                    doc.addField("file_s", event.getSource().getFileName());
                    doc.addField("method_s", event.getSource().getMethodName());
                    doc.addField("line_i", event.getSource().getLineNumber());
                }

                if (event.getThrown() != null) {
                    doc.addField("stacktrace_t", ExceptionUtils.getFullStackTrace(event.getThrown()));
                }

                // include any mdc entries in the statement
                Map<String,String> mdc = event.getContextMap();
                if (mdc != null) {
                    for (Map.Entry<String,String> entry : mdc.entrySet()) {
                        doc.addField("ctx_"+entry.getKey()+"_s", entry.getValue());
                    }
                }

                return doc;
            }
        } // end LogEventConverter class
    } // end SolrAppender class
}

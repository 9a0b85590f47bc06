/*
 * Owns the audit-logging switch and turns audited calls into Solr documents in the audit_logs
 * collection. init registers a callback on both audit config keys and then calls apply; each later
 * config change re-runs apply. apply holds a ZooKeeper mutex, reads the config, creates the logs
 * collection with a binary dynamic field on first enable, and updates the flag that enabled()
 * returns to the request listener. log builds one document per call through convertToDoc and adds
 * it through the buffering Solr client for that collection.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReadStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrInputDocument;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class AuditComponent {

    private static final Logger LOG = LoggerFactory.getLogger(AuditComponent.class);

    public static final String COLLECTION_NAME = "audit_logs";

    // HTTP header used to signal if a request is internal
    public static final String AUDIT_HEADER = "fusion-audit-origin";
    /**
     * Compared with the first value of AUDIT_HEADER. Any other value, or no header, counts as
     * external traffic.
     */
    public static final String AUDIT_HEADER_INTERNAL = "internal";

    // Request header blacklist - these headers should not go into audit log
    public static final Set<String> HEADER_BLACKLIST = ImmutableSet.copyOf(new String[]{HttpHeaders.AUTHORIZATION.toLowerCase(),
            HttpHeaders.COOKIE.toLowerCase(), "proxy-authorization"});

    /**
     * Field name suffixes (_s, _tdt, _l, _i, _ss, _bi) select Solr dynamic field types. apply adds
     * the *_bi binary type when it creates the collection.
     */
    public static final String HOST = "host_s";
    public static final String PORT = "port_s";

    public static final String TIMESTAMP = "timestamp_tdt";
    public static final String TIME = "time_l";

    public static final String REQUEST_METHOD = "request.method_s";
    public static final String REQUEST_PATH = "request.path_s";
    public static final String REQUEST_URI = "request.uri_s";
    public static final String REQUEST_PARAM_PREFIX = "request.query_param.";
    public static final String REQUEST_HEADER_PREFIX = "request.header.";
    public static final String REQUEST_MEDIA_TYPE = "request.media.type_s";
    public static final String REQUEST_ENTITY = "request.entity_bi";

    public static final String RESPONSE_STATUS = "response.status_i";
    public static final String RESPONSE_ENTITY_TYPE_DECLARED = "response.entity.declared_type_s";
    public static final String RESPONSE_ENTITY_TYPE_ACTUAL = "response.entity.actual_type_s";
    public static final String RESPONSE_MEDIA_TYPE = "response.media.type_s";
    public static final String RESPONSE_HEADER_PREFIX = "response.header.";
    public static final String RESPONSE_ENTITY = "response.entity_bi";

    /**
     * Resolves to "/locks/AuditComponent". Every instance uses this one path, so apply calls
     * across processes sharing the ZooKeeper ensemble run one at a time.
     */
    private static final String LOCK_ZNODE = "/locks/"+AuditComponent.class.getSimpleName();

    private final SolrClientFactory solrClientFactory;
    private final CollectionComponent collectionComponent;
    private final ConfigurationComponent configurationComponent;
    private final CollectionManager collectionManager;
    private final SearchClusterStore searchClusterStore;
    private final CuratorComponent curatorComponent;
    private final LinkManager linkManager;

    /**
     * Changed only by apply and read by enabled() on request threads. It starts false, so nothing
     * is audited until apply succeeds.
     */
    private AtomicBoolean state = new AtomicBoolean(false);

    @Inject
    public AuditComponent(SolrClientFactory solrClientFactory,
                          CollectionComponent collectionComponent,
                          CollectionManager collectionManager,
                          ConfigurationComponent configurationComponent,
                          CuratorComponent curatorComponent,
                          SearchClusterStore searchClusterStore,
                          LinkManager linkManager)
    {
        this.solrClientFactory = solrClientFactory;
        this.collectionComponent = collectionComponent;
        this.configurationComponent = configurationComponent;
        this.collectionManager = collectionManager;
        this.searchClusterStore = searchClusterStore;
        this.curatorComponent = curatorComponent;
        this.linkManager = linkManager;
    }

    /**
     * Each config callback logs the event and re-applies. Exceptions are only logged, so a failed
     * re-apply leaves the previous state in force.
     */
    @WhenReady
    public void init(CollectionComponent collectionComponent,
                     SearchClusterComponent.DefaultSolrClient defaultSolrClient,
                     LinkManager linkManager) throws Exception, RESTError
    {

        String[] configOptions = new String[]{
                "com.ixsadex.apollo.auditlog.enabled",
                "com.ixsadex.apollo.auditlog.internal.enabled"
        };
        for (String configOption : configOptions) {
            configurationComponent.setCallback(configOption, new ConfigurationListener() {
                @Override
                public void configurationChanged(ConfigurationEvent event) {
                    try {
                        AuditComponent.this.logConfigurationEvent(event);
                        AuditComponent.this.apply();
                    } catch (Exception | RESTError e) {
                        LOG.warn("Got exception when applying configuration for sending audit logs to Solr", e);
                    }
                }
            });
        }

        // applying the configuration at startup
        apply();
    }

    private void logConfigurationEvent(ConfigurationEvent event) {
        LOG.debug("ConfigurationEvent [ propertyName=" + event.getPropertyName() +
                ", propertyValue=" + event.getPropertyValue() +
                ", isBeforeUpdate=" + event.isBeforeUpdate() +
                ", type=" + event.getType() +
                ", source" + event.getSource());
    }

    /**
     * acquire() blocks without a timeout until the lock is free, and finally releases it on every
     * path, including the early return. When enabled, state becomes true only if the "default"
     * search cluster exists and the collection already exists or is created. If creation fails,
     * state keeps its previous value.
     */
    public void apply() throws Exception, RESTError {
        InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), LOCK_ZNODE);
        lock.acquire();
        try {
            boolean enabled = configurationComponent.auditLogEnabled();
            String message = (enabled ? "Enabling" : "Disabling") + " audit logging in Solr collection";
            if (enabled) {
                message += " [ internal="+configurationComponent.auditLogInternalEnabled+" ]";
            }
            LOG.info(message);

            if (enabled){
                ItemReadStore.ItemAndVersion<SearchCluster> existingSC = searchClusterStore.getItem("default");
                if (existingSC.isPresent()) {
                    String collectionName = COLLECTION_NAME;
                    // The target cluster name comes from the clusterName property looked up in the
                    // audit_logs log configuration and the default log configuration, with
                    // "default" passed as the default value.
                    String searchClusterName = ConfigurationComponent.getPropertyFromConfigurations("clusterName", "default",
                            configurationComponent.getConfiguration().subset("com.ixsadex.apollo.solr.log." + COLLECTION_NAME),
                            configurationComponent.getConfiguration().subset("com.ixsadex.apollo.solr.log.default"));

                    // locating Solr to create
                    SolrCloudClient solrClient = (SolrCloudClient)solrClientFactory.getSolrClientForSearchCluster(searchClusterName);

                    // create the default logs collection if needed
                    if (!collectionComponent.hasCollection(collectionName)) {
                        int commitWithin = configurationComponent.solrCommitWithin;
                        // The new collection takes the configured commitWithin and is typed LOGS.
                        Collection logCollection = new Collection(collectionName, new Date(), searchClusterName, commitWithin, null, null);
                        logCollection.type = Collection.CollectionType.LOGS;

                        // setup the layout
                        collectionManager
                                .configureCollectionLayout(
                                        logCollection,
                                        searchClusterName,
                                        configurationComponent.getConfiguration().subset("com.ixsadex.apollo.auditlog." + searchClusterName),
                                        configurationComponent.getConfiguration().subset("com.ixsadex.apollo.auditlog.default"),
                                        configurationComponent.getConfiguration().subset(searchClusterName));

                        // create the collection in Solr
                        try {
                            // On success the collection is linked to the _system app.
                            // addLinkIfNotExists avoids a duplicate link if one is already
                            // present.
                            collectionManager.createCollection(logCollection, false);
                            // managed to create the collection, so add a link for it in the _system app
                            linkManager.addLinkIfNotExists(FusionResource.collection(collectionName), FusionResource.app("_system"), LinkType.InContextOf);
                        } catch (RESTError e) {
                            LOG.warn("Skipping enabling audit logging feature - got exception creating Solr collection", e);
                            return;
                        }

                        // make sure binary field types exist as the audit logs include binary fields
                        if (!solrClient.getSchemaAPI().getDynamicFieldsAsMap(collectionName).containsKey("*_bi")) {
                            solrClient.getSchemaAPI().addDynamicField(collectionName, new SolrDynamicField("*_bi", "binary", false, true, true));
                            solrClient.reloadCollection(collectionName);
                        }
                    }
                    // Reached both when the collection already existed and when it was just
                    // created.
                    state.set(true);
                } else {
                    LOG.warn("Skipping enabling audit logging feature because there's no SearchCluster registered in the system");
                }
            } else {
                // Disabling only flips the flag. The collection and its data are left in place.
                state.set(false);
            }
        } finally {
            lock.release();
        }
    }

    // Is audit logging enabled
    public boolean enabled() {
        return state.get();
    }

    // Is system traffic logged
    public boolean internalEnabled() {
        return configurationComponent.auditLogInternalEnabled();
    }

    /**
     * Builds the document on the calling request thread. Indexing errors are only logged, so a
     * failed audit write does not fail the audited call.
     */
    public void log(UriInfo uriInfo,
                    Optional<byte[]> requestEntity,
                    ContainerRequest request,
                    long requestTimestamp,
                    Optional<byte[]> responseEntity,
                    ContainerResponse response)
    {
        int commitWithin = solrClientFactory.getCommitWithin(COLLECTION_NAME);
        SolrInputDocument doc = convertToDoc(uriInfo, requestEntity, request, requestTimestamp, responseEntity, response);
        try {
            solrClientFactory.getBufferingSolrServer(COLLECTION_NAME).add(doc, commitWithin);
        } catch (SolrServerException | IOException e) {
            LOG.warn("Could not index audit log message", e);
        }
    }

    /**
     * Collapses each run of characters other than word characters, dots and hyphens into one
     * underscore. safe then lowercases the result, so "Accept Language" becomes "accept_language"
     * and "User-Agent" becomes "user-agent".
     */
    private static final Pattern UNSAFE_PATTERN = Pattern.compile("[^\\w\\.\\-\\_]+");

    private static String safe(String key) {
        return UNSAFE_PATTERN.matcher(key).replaceAll("_").toLowerCase();
    }

    /**
     * Each call gets a random UUID id, so the same call logged twice produces two documents.
     * Multi-valued parameters and headers become one value each in a *_ss field.
     */
    public SolrInputDocument convertToDoc(UriInfo uriInfo,
                                          Optional<byte[]> requestEntity,
                                          ContainerRequest request,
                                          long requestTimestamp,
                                          Optional<byte[]> responseEntity,
                                          ContainerResponse response)
    {
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("id", UUID.randomUUID().toString());

        doc.addField(HOST, configurationComponent.getAppHostname());
        doc.addField(PORT, configurationComponent.getAppPort());

        // request part
        doc.addField(REQUEST_METHOD, request.getMethod());
        // getPath(true) gives the decoded path relative to the application base, while REQUEST_URI
        // below keeps the full absolute request URI.
        doc.addField(REQUEST_PATH, request.getPath(true));

        // TODO: add the template as a field

        for (Map.Entry<String,List<String>> entry : uriInfo.getQueryParameters().entrySet()) {
            for (String value : entry.getValue()) {
                // For a query such as ?tag=a&tag=b, request.query_param.tag_ss gets two values, a
                // and b.
                doc.addField(REQUEST_PARAM_PREFIX+safe(entry.getKey())+"_ss", value);
            }
        }

        doc.addField(REQUEST_URI, request.getRequestUri().toString());
        for (Map.Entry<String, List<String>> entry : request.getRequestHeaders().entrySet()) {

            // Blacklisted headers are dropped entirely, with none of their values recorded.
            if (HEADER_BLACKLIST.contains(entry.getKey().toLowerCase()))
                continue;

            for (String value : entry.getValue()) {
                doc.addField(REQUEST_HEADER_PREFIX+safe(entry.getKey())+"_ss", value);
            }
        }
        if (request.getMediaType() != null) {
            doc.addField(REQUEST_MEDIA_TYPE, request.getMediaType().toString());
        }

        // timestamp
        long respTimestamp = System.currentTimeMillis();
        // The timestamp is when the document is built, near the end of the call. time_l is the
        // elapsed milliseconds: a request stamped at 1000 and converted at 1250 stores 250.
        doc.addField(TIMESTAMP, new Date(respTimestamp));
        doc.addField(TIME, respTimestamp-requestTimestamp);

        if (requestEntity.isPresent()) {
            // Present only when @Audit enabled inputEntity and the request had a readable body.
            doc.addField(REQUEST_ENTITY, requestEntity.get());
        }

        // response part
        doc.addField(RESPONSE_STATUS, response.getStatus());
        if (response.getMediaType() != null) {
            doc.addField(RESPONSE_MEDIA_TYPE, response.getMediaType().toString());
        }
        for (Map.Entry<String, List<String>> entry : response.getStringHeaders().entrySet()) {
            // Each value of a multi-valued response header is added under the same safe-named key.
            for (Object value : entry.getValue()) {
                doc.addField(RESPONSE_HEADER_PREFIX+safe(entry.getKey())+"_ss", value);
            }
        }
        if (response.hasEntity()) {
            // The declared entity class and the runtime class of the entity can differ, for
            // example an interface type and its implementation, so both are recorded.
            doc.addField(RESPONSE_ENTITY_TYPE_DECLARED, response.getEntityClass().getCanonicalName());
            doc.addField(RESPONSE_ENTITY_TYPE_ACTUAL, response.getEntity().getClass().getCanonicalName());
        }
        if (responseEntity.isPresent()) {
            // Present only when @Audit enabled outputEntity and serialization succeeded. The
            // entity type fields above can still appear without this body.
            doc.addField(RESPONSE_ENTITY, responseEntity.get());
        }

        return doc;
    }
}

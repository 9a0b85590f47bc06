/*
 * Fetches content from a Drupal site through a services client and turns each crawler URI into a
 * Content result. init reads the configuration, builds a DrupalServicesClient bound to the first
 * start link, and logs in when a username is set; it must run before fetch. fetch sorts each id by
 * its Drupal URL type. The base URL seeds node and taxonomy-term links, and other ids are resolved
 * through getData, which checks a cached DTO first and otherwise queries the client. Node fetches
 * put every linked DTO into a shared synchronized LRU cache, so later fetches of those links skip
 * a server call; shutdown releases the client and empties the cache.
 */
package crawler.fetch.impl.drupal;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.MutableContent;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.drupal.AbstractDrupalClient;
import crawler.common.drupal.DrupalClient;
import crawler.common.drupal.dto.DrupalDTO;
import crawler.common.drupal.dto.DrupalNode;
import crawler.common.drupal.impl.DrupalServicesClient;
import crawler.common.drupal.util.DrupalAlias;
import crawler.common.util.LRUCache;
import crawler.fetch.Fetcher;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrupalFetcher implements Fetcher{

    private static final Logger LOG = LoggerFactory.getLogger(DrupalFetcher.class);
    
    //@Formatter:off
    @Property(title="Drupal username",
            type=Property.Type.STRING,
            defaultValue="")
    public static final String DRUPAL_USERNAME_PROP = "drupal_username";
    
    @Property(title="Drupal password",
            type=Property.Type.SECRET,
            defaultValue="")
    public static final String DRUPAL_PASSWORD_PROP = "drupal_password";
    
    @Property(title="Connection timeout (ms)",
            type=Property.Type.INTEGER,
            defaultValue="10000")
    public static final String TIMEOUT_MS_PROP = "timeoutMS";
    
    @Property(title="Drupal Endpoint",
            type=Property.Type.STRING,
            defaultValue="rest")
    public static final String DRUPAL_ENDPOINT = "endpoint";
    
    @Property(title="Drupal node service",
            type=Property.Type.STRING,
            defaultValue="node")
    public static final String NODE_SERVICE = "node";

    @Property(title="Drupal user service",
            type=Property.Type.STRING,
            defaultValue="user")
    public static final String USER_SERVICE = "user";
    
    @Property(title="Drupal file service",
            type=Property.Type.STRING,
            defaultValue="file")
    public static final String FILE_SERVICE = "file";

    @Property(title="Drupal comment service",
            type=Property.Type.STRING,
            defaultValue="comment")
    public static final String COMMENT_SERVICE = "comment";
    
    @Property(title="Drupal Taxonomy Vocabulary service",
            type=Property.Type.STRING,
            defaultValue="taxonomy_vocabulary")
    public static final String TAXONOMY_VOCABULARY_SERVICE = "taxonomy_vocabulary";
    
    @Property(title="Drupal Taxonomy Term service",
            type=Property.Type.STRING,
            defaultValue="taxonomy_term")
    public static final String TAXONOMY_TERMS_SERVICE = "taxonomy_term";
    
    @Property(title="Cache size (number of entries)",
            type=Property.Type.INTEGER,
            defaultValue="2000")
    public static final String CACHE_SIZE_PROP = "cacheSize";
    
    @Property(title="Node Page Size (number of nodes per page)",
            type=Property.Type.INTEGER,
            defaultValue="100")
    public static final String NODE_PAGE_SIZE="pageSize";
    
    //@Formatter:on

    private String baseURL;
    private String username;
    private String password;
    private String endpoint;
    private int timeoutMS;
    private int threadCount;
    private DrupalAlias alias;
    private AbstractDrupalClient client;
    private boolean diagnosticMode;
    private int cacheSize;
    private int pageSize;
    /**
     * Holds DTOs keyed by id. It is filled from node link maps and emptied entry by entry in
     * getData. It is wrapped with Collections.synchronizedMap so that putAll and remove calls from
     * concurrent fetches are serialized.
     */
    private Map<String, DrupalDTO> contentCache;
    
    @Override
    public void init(CrawlConfig.View config) throws ComponentInitException {
        // Only the first global start link becomes the base URL, which is used by the client and
        // by the init and login error messages.
        this.baseURL = config.getGlobalStringArray("startLinks")[0];
        this.username = config.getString(DRUPAL_USERNAME_PROP);
        this.password = config.getString(DRUPAL_PASSWORD_PROP);
        this.timeoutMS = config.getInteger(TIMEOUT_MS_PROP);
        this.endpoint = config.getString(DRUPAL_ENDPOINT);
        this.threadCount = config.getThreadCount();
        this.diagnosticMode = config.getGlobalBoolean("diagnosticMode");
        this.cacheSize = config.getInteger(CACHE_SIZE_PROP);
        this.pageSize = config.getInteger(NODE_PAGE_SIZE);
        
        contentCache = Collections.synchronizedMap(new LRUCache(cacheSize));
        
        
        // The fifth service alias is the fixed literal "system" rather than a configured property,
        // unlike the others.
        alias = new DrupalAlias(config.getString(NODE_SERVICE),
                                config.getString(USER_SERVICE),
                                config.getString(FILE_SERVICE),
                                config.getString(COMMENT_SERVICE),
                                "system",
                                config.getString(TAXONOMY_TERMS_SERVICE),
                                config.getString(TAXONOMY_VOCABULARY_SERVICE));
        try {
            client = new DrupalServicesClient(new URI(baseURL), 
                                        endpoint,
                                        timeoutMS, 
                                        threadCount,
                                        diagnosticMode,
                                        pageSize,
                                        alias);
        } catch (URISyntaxException e) {
            throw new ComponentInitException("Failed to initialize the DrupalFetcher, baseURL='" + baseURL + "'", e);
        }

        // Authentication depends only on a non-null, non-empty username, so a password without a
        // username never triggers login. A failed login ends init with a ComponentInitException.
        boolean authenticationEnabled = username != null && !username.isEmpty();
        LOG.info("Username: {}", username);
        if(authenticationEnabled){
            LOG.info("Authentication enabled");
            login();
        }else{
            LOG.info("Authentication disabled");
        }
        LOG.info("DrupalFetcher successfully created");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Content fetch(String uri, long lastModified, String signature) throws Exception {
        // When a signature is given, it replaces the uri as the id, so the type checks, cache
        // lookups and server queries below all use the signature.
        boolean withSignature = (signature != null);
        String id = (withSignature ? signature : uri);
        Content content = null;

        // For the base URL with no signature, the result carries links to all nodes and taxonomy
        // terms, which seeds the crawl. With a signature, it is reported Unmodified and no listing
        // calls are made.
        if (client.getType(id) == DrupalClient.DrupalURLType.BASE) {
            if (!withSignature) {
                content = new Content(id, lastModified, id, "Base URL");
                // Seed some initial URLs to crawler:
                content.addLinks(client.getNodesAsLinks());
                content.addLinks(client.getTaxonomyTermAsLinks());
            } else {
                content = new Content(id, lastModified, id, "Unmodified");
            }
            return content;
        }
        
        DrupalDTO dto = getData(id);

        Map<String, DrupalDTO> toCache = null;
        if (dto != null) {
            // Only node DTOs yield outgoing links. For every other type toCache stays null, so
            // neither branch below sets links.
            if (client.getType(id) == DrupalClient.DrupalURLType.NODE) {
                toCache = client.getLinksFromNode((DrupalNode) dto);
                contentCache.putAll(toCache);
            }
            boolean isTaxonomyTerm = client.getType(id) == DrupalClient.DrupalURLType.TAXONOMY_TERM;
            // Content is rebuilt only when the server date differs from the caller's lastModified.
            // For example, a stored 1000 against a server value of 1200 gives a full
            // MutableContent, while 1000 against 1000 gives Unmodified. A taxonomy term fetched
            // with a signature is always reported Unmodified, whatever its date.
            if (dto.getLastModifiedDate() != lastModified && !(withSignature && isTaxonomyTerm)) {
                MutableContent mutableContent = new MutableContent(dto.getID(), dto.getLastModifiedDate(), id, dto.getDataBytes());
                Map<String, Object> contentMap = dto.getContent();
                for (Map.Entry<String, Object> entry : contentMap.entrySet()) {
                    // Each top-level entry of the DTO's content map becomes one field on the
                    // returned content, with its value passed as is.
                    mutableContent.addFieldValue(entry.getKey(), entry.getValue());
                }
                if(toCache!=null){
                    // The links are the ids of the linked DTOs that were just cached, so crawling
                    // them later is served from the cache.
                    mutableContent.setLinks(toCache.keySet());
                }
                return mutableContent;
            } else {
                content = new Content(dto.getID(), dto.getLastModifiedDate(), id, "Unmodified");
                if(toCache!=null){
                    content.setLinks(toCache.keySet());
                }
                return content;
            }
        } else {
            // A missing DTO gives placeholder Content for USER, TAXONOMY_VOCABULARY and UNKNOWN
            // ids. Any other type leaves content null, so fetch returns null.
            switch (client.getType(id)) {
            case USER:
                content = new Content(id, lastModified, "User URL");
                break;
            case TAXONOMY_VOCABULARY:
                content = new Content(id, lastModified, "Taxonomy Vocabulary URL");
                break;
            case UNKNOWN:
                content = new Content(id, lastModified, "Unknown type of URL");
                break;
            }
        }
       
        return content;
    }

    @Override
    public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {}

    @Override
    public void shutdown() {
        // The null checks let shutdown run even when init stopped before it created the client or
        // the cache.
        if(null != client){
            client.shutdown();
        }
        if(null != contentCache){
            contentCache.clear();
        }
    }

    private DrupalDTO getData(String id) throws IOException {
        DrupalDTO dto;
        if (diagnosticMode) {
            LOG.info("Calling getData() for: '{}'", id);
        }

        /*
         * check cache first, since each URL may contain subURLs
         * So if URL is present in the cache, then don't query the server.
         */
        dto = contentCache.remove(id);
        if (dto == null) { // cache miss
            if (diagnosticMode) {
                LOG.info("Cache miss for: '{}'", id);
            }

            dto = client.getDTO(id);
        }
        return dto;
    }
    
    protected int login() throws ComponentInitException{
        try{
            // The status is read as an HTTP code: 200 is success, 401 means invalid credentials,
            // and any other code is a generic authentication failure.
            int status = client.login(username, password);
            if (status == 200) {
                LOG.info("Authentication successful");
                return status;
            } else {
                if(status == 401){
                    LOG.info("Invalid credentials");
                    throw new ComponentInitException("Invalid credentials");
                }
                LOG.info("Authentication has failed: {}", status);
                throw new ComponentInitException("Can not authenticate against URL: '" + baseURL + "'");
            }
        }catch(Throwable t){
            // ComponentInitExceptions thrown in the try block pass through unchanged, and any
            // other Throwable is wrapped with the base URL. The caller therefore only ever sees
            // ComponentInitException from login.
            if(t instanceof ComponentInitException){
                throw (ComponentInitException)t;
            }else{
                throw new ComponentInitException("Can not authenticate against URL: '" + baseURL + "'", t);
            }
        }
       
    }
}

/*
 * Turns crawl links into content records by reading objects from CMIS repositories over the
 * AtomPub binding. init builds the session factory, the shared connection parameters, a
 * size-bounded cache of per-repository sessions and an operation context that requests ACLs, then
 * seeds the start link "|"; fetch relies on all of these, so init must run first. fetch either
 * walks every repository's root folder (for "|") or parses the link with CMISHelper.unfurlLink,
 * loads the object and dispatches by type to a process method that fills a MutableContent. Folder
 * processing emits child links built by CMISHelper.createLink, which later come back into fetch,
 * so the crawl descends the tree one level per fetch. validateConfig checks credentials and
 * repository reachability on its own and leaves its session factory in the shared field, where
 * init reuses it.
 */
package com.ixsadex.connectors.anda.cmis.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.CrawlItemException;
import crawler.common.CrawlPhase;
import crawler.common.LinkChecker;
import crawler.common.MutableContent;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.fetch.Fetcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Policy;
import org.apache.chemistry.opencmis.client.api.Relationship;
import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.AllowableActions;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * Fetches objects from CMIS repositories.  Every fetched object gets its common CMIS properties, policies and
 * allowable actions as fields.
 * <p/>
 * For connecting to multiple repositories at once, the repoId is part of the link and is used to look up
 * the cached session for that repository.
 * <p/>
 * For a top level link point (i.e. the root of the server) the ID will just be "|", and the root folders of all
 * repositories are fetched.
 * <p/>
 **/
public abstract class CMISFetcher implements Fetcher {

    private static Logger log = LoggerFactory.getLogger(CMISFetcher.class);
    /**
     * Multi-valued field for principal__permission pairs whose permission starts with "cmis:",
     * with every colon in the pair replaced.
     */
    public final static String ACL_FIELD_NAME = "acls_ss";
    /**
     * Multi-valued field for principal__permission pairs whose permission is not a "cmis:"
     * permission; these are stored unchanged.
     */
    public final static String USER_ROLE_FIELD_NAME = "user_roles_ss";

    /**
     * The constants below are configuration keys read in init and validateConfig; the annotations
     * describe them to the configuration UI.
     */
    @Property(title = "CMIS Connection URL", type = Property.Type.STRING, defaultValue = "", desc = "The AtomPub connection URL, e.g., 'http://[host]:[port]/alfresco/api/-default-/public/cmis/versions/1.1/atom'.")
    public final static String CMIS_CONNECTION_URL = "cmis_repo_url";
    @Property(title = "Username", type = Property.Type.STRING, defaultValue = "")
    public final static String CMIS_USERNAME_PROP = "cmis_username";
    @Property(title = "Password", type = Property.Type.SECRET, defaultValue = "")
    public final static String CMIS_PASSWORD_PROP = "cmis_password";
    @Property(title = "Session Cache Size", type = Property.Type.INTEGER, desc = "The maximum number of session connections to the repository to cache. Default is 5.", defaultValue = "5", uiHints = "advanced")
    public final static String CMIS_SESSION_CACHE_SIZE_PROP = "cmis_session_cache_size";
    /**
     * A value of 0 or less turns off this limit in processDocument, leaving only the
     * Integer.MAX_VALUE cap; the default 4194304 is 4 MiB.
     */
    @Property(title = "Max file size (bytes)", type = Property.Type.INTEGER, defaultValue = "4194304", desc = "The maximum size, in bytes, of a document to crawl.")
    public final static String CMIS_MAX_SIZE_BYTES_PROP = "maxSizeBytes";


    //Separates the principal from the permission in ACL field values
    public static final String CMIS_ACL_SEPARATOR = "__";
    /**
     * Applied to the whole principal__permission string, so colons in the principal id are
     * replaced too, e.g. "alice__cmis:read" becomes "alice__cmis_read".
     */
    public final static char CMIS_PERM_REPLACE_CHAR = '_';
    private static final String[] EMPTY_STRINGS = new String[0];
    private String connectionUrl;


    /**
     * Created in init only when still null, so a factory assigned earlier by validateConfig is
     * kept.
     */
    private SessionFactory sessionFactory;

    /**
     * Maps RepoID to Session
     */
    LoadingCache<String, Session> sessionCache;

    /**
     * User, password, AtomPub URL and binding type; the cache loader copies this map before adding
     * a repository ID, so the shared map stays usable for listing all repositories.
     */
    private Map<String, String> baseCMISConfigParams;
    //The maximum size of a file to download in bytes
    private int maxSizeBytes;
    /**
     * Passed to getObject and getRootFolder so that getAcl on the returned objects has data for
     * processAcls.
     */
    private OperationContext aclContext;


    private LinkChecker linkChecker;
    /**
     * True whenever the global "enable_security_trimming" is present, whatever its value; it only
     * gates ACLs on non-root fetches.
     */
    private boolean securityTrimmingEnabled;


    /**
     * Two paths: the root link "|" aggregates all repositories into one record, while any other
     * link yields one object, Content.DELETED when the repository no longer returns it, or a
     * record discarded as "Unmodified" when its timestamp matches the previous one.
     */
    @Override
    public Content fetch(String id, long lastModified, String signature) throws Exception {
        MutableContent result = null;
        log.debug("fetching id {}", id);
        // The root record has lastModified 0 and type "Repository", so it carries no timestamp to
        // compare.
        if (id.equals(CMISHelper.LINK_SEPARATOR)) {
            //it is the root of the server, so return all repositories
            result = new MutableContent(id, 0, signature, "Repository");
            // Listing repositories needs no repository ID, which is why the base parameters are
            // used directly here.
            List<Repository> repositories = sessionFactory.getRepositories(baseCMISConfigParams);
            for (Repository r : repositories) {
                String repoId = r.getId();
                // On a miss the cache loader builds the session from the base parameters plus this
                // repository ID.
                Session sess = sessionCache.get(repoId);
                if (sess == null) {
                    sess = r.createSession();
                    sessionCache.put(repoId, sess);
                }
                if (sess != null) {
                    // Every repository's root writes into the same result, so the root record
                    // merges child links, properties and actions from all repositories.
                    Folder root = sess.getRootFolder(aclContext);
                    processFolder(root, result, repoId);
                    addCommonProperties(root, result);
                    processPolicies(root, result);
                    // Here ACLs are added regardless of securityTrimmingEnabled, unlike the
                    // per-object branch.
                    processAcls(root, result);
                    processAllowableActions(root, result);
                } else {
                    log.error("Warning, can't create a session for repo {}", repoId);
                    throw new Exception("Unable to create a session for repository: " + r.getName() + " Id: " + r.getId());
                }
            }
        } else {
            // E.g. "|repo1|/a:::/b|obj42" gives repoId "repo1", paths "/a" and "/b" and objectId
            // "obj42"; a malformed link makes unfurlLink throw CrawlItemException.
            LinkStructure structure = CMISHelper.unfurlLink(id);
            Session session = sessionCache.get(structure.repoId);
            if (session != null && structure.objectId != null) {
                CmisObject obj = session.getObject(structure.objectId, aclContext);
                if (obj == null) {
                    return Content.DELETED;
                }
                // Milliseconds since the epoch, compared exactly with the lastModified value
                // handed in by the caller.
                long objLastModified = obj.getLastModificationDate().getTimeInMillis();
                result = new MutableContent(id, objLastModified);
                // An equal timestamp skips every process step, so the discarded record carries no
                // fields or links.
                if (objLastModified == lastModified) {
                    result.setDiscardMessage("Unmodified");
                } else {
                    // Only one type-specific step runs; an unknown type still gets common
                    // properties, policies, ACLs and actions below.
                    if (obj instanceof Document) {
                        Document doc = (Document) obj;
                        processDocument(doc, result);
                    } else if (obj instanceof Folder) {
                        Folder folder = (Folder) obj;
                        processFolder(folder, result, structure.repoId);
                    } else if (obj instanceof Relationship) {
                        Relationship relationship = (Relationship) obj;
                        processRelationship(relationship, result);
                    } else if (obj instanceof Policy) {
                        Policy policy = (Policy) obj;
                        processPolicy(policy, result);
                    } else {
                        log.warn("Unable to handle object of type: " + obj.getType());
                    }

                    // processDocument may have set "Document too large", and then the remaining
                    // fields are skipped for this object.
                    if (result.getDiscardMessage() == null) {
                        addCommonProperties(obj, result);
                        processPolicies(obj, result);

                        if (securityTrimmingEnabled) {
                            processAcls(obj, result);
                        }
                        processAllowableActions(obj, result);
                    }
                }
            } else {
                // Reached when no session is found or the link has no object ID.
                throw new CrawlItemException("Unable to establish a connection to the repository for " + id, CrawlPhase.FETCH);
            }
        }
        return result;
    }

    /**
     * Adds each allowed action's CMIS value to the multi-valued "action" field; a null action set
     * adds nothing.
     */
    protected void processAllowableActions(CmisObject obj, MutableContent result) {
        AllowableActions actions = obj.getAllowableActions();
        if (actions != null) {
            for (Action action : actions.getAllowableActions()) {
                result.addFieldValue("action", action.value());
            }
        }
    }

    /**
     * Adds each applied policy's name to the multi-valued "policy" field; a null list adds
     * nothing.
     */
    protected void processPolicies(CmisObject obj, MutableContent result) {
        List<Policy> policies = obj.getPolicies();
        if (policies != null) {
            for (Policy policy : policies) {
                result.addFieldValue("policy", policy.getName());
            }
        }
    }

    /**
     * Emits one value per ACE and permission, e.g. principal "bob" with "cmis:write" gives
     * "bob__cmis_write" in acls_ss, and with "customRole" gives "bob__customRole" in
     * user_roles_ss.
     */
    protected void processAcls(CmisObject obj, MutableContent result) {
        //calculate acl
        Acl acl = obj.getAcl();
        if (acl != null){
            for (Ace ace : acl.getAces()) {
                for (String perm : ace.getPermissions()) {
                    String value = ace.getPrincipalId() + CMIS_ACL_SEPARATOR + perm;
                    if (perm.startsWith("cmis:")) {//the normal ACLs, not user roles
                        //the : character causes problems with Solr, so replace
                        result.addFieldValue(ACL_FIELD_NAME, value.replace(':', CMIS_PERM_REPLACE_CHAR));
                    } else {
                        //user roles are stored unchanged
                        result.addFieldValue(USER_ROLE_FIELD_NAME, value);
                    }
                }
            }
        }
    }

    /**
     * Bounds used by addCommonProperties to decide whether a BigInteger or BigDecimal fits a
     * narrower Java type.
     */
    private static final BigInteger LONG_MAX_VALUE = new BigInteger(String.valueOf(Long.MAX_VALUE));
    public static final BigDecimal DOUBLE_MAX_VALUE = new BigDecimal(Double.MAX_VALUE);
    public static final BigInteger INTEGER_MAX_VALUE = new BigInteger(String.valueOf(Integer.MAX_VALUE));
    private static final BigInteger LONG_MIN_VALUE = BigInteger.valueOf(Long.MIN_VALUE);
    private static final BigInteger INTEGER_MIN_VALUE = BigInteger.valueOf(Integer.MIN_VALUE);

    /**
     * Adds the object id as "alfrescoID", then every property under its CMIS property id, one
     * field value per value of multi-valued properties, with types converted as below.
     */
    protected void addCommonProperties(CmisObject obj, MutableContent result) {
        result.addFieldValue("alfrescoID", obj.getId());
        for (org.apache.chemistry.opencmis.client.api.Property<?> property : obj.getProperties()) {
            switch (property.getType()) {
                case DATETIME:
                    for (Object val : property.getValues()) {
                        // Each Calendar is converted to a Date.
                        result.addFieldValue(property.getId(), ((Calendar) val).getTime());
                    }
                    break;
                case DECIMAL:
                    //convert BigDecimal to double where it fits, otherwise keep the string form
                    for (Object val : property.getValues()) {
                        BigDecimal bigDecimal = ((BigDecimal) val);
                        // A result of -1 means strictly below Double.MAX_VALUE; there is no lower
                        // bound check, so negative values always convert to double.
                        if (bigDecimal.compareTo(DOUBLE_MAX_VALUE) == -1) {
                            result.addFieldValue(property.getId(), bigDecimal.doubleValue());
                        } else {
                            result.addFieldValue(property.getId(), val.toString());
                        }
                    }
                    break;
                case INTEGER://the chemistry lib returns all integers as BigInteger, so narrow to int or long only where it fits
                    for (Object val : property.getValues()) {
                        BigInteger bigInt = ((BigInteger) val);
                        // Both upper checks are strict, e.g. 5 becomes an int, 3000000000 fails
                        // the int range and becomes a long, 2^70 falls through to its string form,
                        // and Integer.MAX_VALUE itself becomes a long.
                        if (bigInt.compareTo(INTEGER_MAX_VALUE) == -1 && bigInt.compareTo(INTEGER_MIN_VALUE) >= 0) {
                            result.addFieldValue(property.getId(), bigInt.intValue());
                        } else if (bigInt.compareTo(LONG_MAX_VALUE) == -1 && bigInt.compareTo(LONG_MIN_VALUE) >= 0) {
                            result.addFieldValue(property.getId(), bigInt.longValue());
                        } else {
                            result.addFieldValue(property.getId(), val.toString());
                        }

                    }
                    break;
                default:
                    // Remaining property types are added as the library returns them.
                    for (Object val : property.getValues()) {
                        result.addFieldValue(property.getId(), val);
                    }
                    break;
            }
        }
    }

    /**
     * Adds the policy text, and the policy's paths under the same "path" field that folders and
     * documents use.
     */
    private void processPolicy(Policy policy, MutableContent result) {
        result.addFieldValue("policy_text", policy.getPolicyText());
        result.addFieldValue("path", policy.getPaths());
    }

    /**
     * Records the id and name of both ends of the relationship.
     */
    protected void processRelationship(Relationship relationship, MutableContent result) {
        result.addFieldValue("sourceId", relationship.getSource().getId());
        result.addFieldValue("sourceName", relationship.getSource().getName());
        result.addFieldValue("targetId", relationship.getTarget().getId());
        result.addFieldValue("targetName", relationship.getTarget().getName());
    }

    /**
     * Adds the folder path, each parent as numbered fields (parent_0_name, parent_0_id,
     * parent_1_name, ...), and one crawl link per child, which is how the crawl reaches deeper
     * objects.
     */
    protected void processFolder(Folder folder, MutableContent result, String repoId) {
        result.addFieldValue("path", folder.getPath());
        List<Folder> parents = folder.getParents();
        if (parents != null) {
            int i = 0;
            for (Folder parent : parents) {
                result.addFieldValue("parent_" + i + "_name", parent.getName());
                result.addFieldValue("parent_" + i + "_id", parent.getId());
                i++;
            }
        }
        ItemIterable<CmisObject> children = folder.getChildren();
        if (children != null) {
            for (CmisObject child : children) {
                result.addLink(CMISHelper.createLink(repoId, child));
            }
        }
    }

    /**
     * Reads the whole content stream into memory within the size limit; when over the limit it
     * sets a discard message and resets lastModified to 0, so the record no longer holds the
     * object's real modification time.
     */
    protected void processDocument(Document doc, MutableContent result) throws IOException {
        log.info("Processing document id {} named: {} on paths: {}", doc.getId(), doc.getName(), doc.getPaths());
        ContentStream contentStream = doc.getContentStream();
        if (contentStream != null) {
            //filter out files that are too large for memory
            long contentLength = contentStream.getLength();
            // && binds tighter than ||, so this is (limit on and declared length over it) or
            // declared length over Integer.MAX_VALUE; e.g. with 4194304, a declared 5000000 is
            // discarded here, while an unknown length of -1 passes on to the read loop.
            if (maxSizeBytes > 0 && contentLength > maxSizeBytes || contentLength > Integer.MAX_VALUE) {
                result.setDiscardMessage("Document too large");
                result.setLastModified(0);
                return;
            } else {
                InputStream stream = contentStream.getStream();
                //read, make sure we don't go too far
                int readSize = 16 * 1024;
                // Starts with room for two 16 KiB reads.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(2 * readSize);
                byte[] buffer = new byte[readSize];
                int read;
                try {
                    // IOUtils.read fills the buffer until it is full or the stream ends and
                    // returns 0 only at the end, so each pass appends at most 16 KiB.
                    while ((read = IOUtils.read(stream, buffer)) != 0) {
                        baos.write(buffer, 0, read);
                        // Checked after each chunk so streams with a wrong or unknown declared
                        // length are still capped, overshooting by at most one buffer; returning
                        // here still closes the stream through finally.
                        if (maxSizeBytes > 0 && baos.size() > maxSizeBytes) {
                            result.setDiscardMessage("Document too large");
                            result.setLastModified(0);
                            return;
                        }
                    }
                } finally {
                    stream.close();
                }
                log.debug("Read {} bytes for {}", baos.size(), doc.getName());
                result.setRawContent(baos.toByteArray());
                result.addFieldValue("cmis_mime_type", contentStream.getMimeType());
                // This is the declared length, which can differ from the number of bytes actually
                // read.
                result.addFieldValue("cmis_stream_length", contentStream.getLength());
                result.addFieldValue("fileName", contentStream.getFileName());
            }
        } else {
            log.debug("Document {} doesn't have a content stream", doc.getId());
        }
        // Paths are added whether or not the document has content.
        result.addFieldValue("path", doc.getPaths());
    }


    /**
     * Must run before fetch, since it sets every field fetch uses.
     */
    @Override
    public void init(CrawlConfig.View<Fetcher> config) throws ComponentInitException {
        linkChecker = config.getLinkChecker();
        connectionUrl = config.getString(CMIS_CONNECTION_URL);

        // Only presence is tested, so any value, including "false", turns trimming on.
        securityTrimmingEnabled = config.getGlobal("enable_security_trimming") != null;
        //connect
        if (sessionFactory == null) {
            sessionFactory = SessionFactoryImpl.newInstance();
        }

        baseCMISConfigParams = new HashMap<String, String>();
        baseCMISConfigParams.put(SessionParameter.USER, config.getString(CMIS_USERNAME_PROP));
        baseCMISConfigParams.put(SessionParameter.PASSWORD, config.getString(CMIS_PASSWORD_PROP));
        baseCMISConfigParams.put(SessionParameter.ATOMPUB_URL, connectionUrl);
        baseCMISConfigParams.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());

        // Values below 1 fall back to 5 here, while validateConfig rejects them.
        int cacheSize = config.getInteger(CMIS_SESSION_CACHE_SIZE_PROP, 5);
        if (cacheSize < 1) {
            cacheSize = 5;
        }
        sessionCache = CacheBuilder.newBuilder().maximumSize(cacheSize).build(
                new CacheLoader<String, Session>() {
                    @Override
                    public Session load(String key) throws Exception {
                        // Copying keeps each repository ID out of the shared base map.
                        Map<String, String> clonedParams = new HashMap<String, String>(baseCMISConfigParams);
                        clonedParams.put(SessionParameter.REPOSITORY_ID, key);
                        return sessionFactory.createSession(clonedParams);
                    }
                });

        aclContext = new OperationContextImpl();
        aclContext.setIncludeAcls(true);
        // Read without a default, unlike the cache size.
        maxSizeBytes = config.getInteger(CMIS_MAX_SIZE_BYTES_PROP);
        //we set this special value here, so that we can get all the repositories
        config.setGlobalStringArray("startLinks", new String[]{CMISHelper.LINK_SEPARATOR});
    }

    @Override
    public void shutdown() {
    }

    /**
     * Checks run in order: the URL hook, user, password, cache size, then a live listing of
     * repositories with a session for each; the first failure throws a CrawlConfigException naming
     * the offending key.
     */
    @Override
    public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
        String connectionUrl = config.getString(CMIS_CONNECTION_URL);
        validateConnectionURL(connectionUrl);
        Map<String, String> configParams = new HashMap<String, String>();
        configParams.put(SessionParameter.ATOMPUB_URL, connectionUrl);
        String user = config.getString(CMIS_USERNAME_PROP);
        if (user != null && !user.isEmpty()) {
            configParams.put(SessionParameter.USER, user);
            String pass = config.getString(CMIS_PASSWORD_PROP);
            if (pass != null && !pass.isEmpty()) {
                configParams.put(SessionParameter.PASSWORD, pass);
                int cacheSize = config.getInteger(CMIS_SESSION_CACHE_SIZE_PROP, 5);
                if (cacheSize < 1) {
                    throw new CrawlConfigException(CMIS_SESSION_CACHE_SIZE_PROP, "Cache size must be greater than 0");
                }


                configParams.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
                // Assigning the field means a later init reuses this factory instead of creating
                // one.
                sessionFactory = SessionFactoryImpl.newInstance();
                List<Repository> repositories = sessionFactory.getRepositories(configParams);
                if (repositories != null && !repositories.isEmpty()) {
                    for (Repository r : repositories) {
                        String repoId = r.getId();
                        Session sess = sess = r.createSession();
                        if (sess == null) {
                            throw new CrawlConfigException(CMIS_CONNECTION_URL, "Unable to establish session to " + repoId + " with connection url: " + connectionUrl);
                        }
                    }
                } else {
                    throw new CrawlConfigException(CMIS_CONNECTION_URL, "Unable to find any CMIS repositories at connection url: " + connectionUrl);
                }
            } else {
                throw new CrawlConfigException(CMIS_PASSWORD_PROP, "Please specify a password");
            }

        } else {
            throw new CrawlConfigException(CMIS_USERNAME_PROP, "Please specify a user");
        }

    }

    /**
     * Accepts every URL as written; subclasses can override it to reject a URL by throwing
     * CrawlConfigException before any connection is tried.
     */
    protected void validateConnectionURL(String connectionUrl) throws CrawlConfigException {

    }


}

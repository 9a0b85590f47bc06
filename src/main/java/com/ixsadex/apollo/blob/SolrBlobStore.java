/*
 * Stores blobs in a Solr collection. Each upload is cut into fixed-size part documents holding raw
 * bytes. A manifest document keyed by the blob path records the ordered part ids, total size, MD5,
 * content type, directory fields and user metadata under suffixed field names. Reads find
 * manifests with Solr queries and turn them into Blob objects whose open() streams the parts back
 * in order. Content writes save parts before the manifest, and a scheduled job, run on one node at
 * a time under a ZooKeeper lock, deletes parts that no manifest lists once they are over ten
 * minutes old. A deprecated conversion rewrites legacy manifests that carry a name field into the
 * id and path layout.
 */
package com.ixsadex.apollo.blob;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.error.BlobErrors;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.component.BlobCollectionRegistrar;
import com.ixsadex.apollo.component.BlobConfiguration;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.resources.BlobResource;
import com.ixsadex.apollo.solr.SolrUtils;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.util.BlobPathUtils;
import com.ixsadex.apollo.util.PeekableInputStream;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentBase;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton BlobStore backed by the Solr collection named in BlobConfiguration. Its state is the
 * config, a single-thread scheduler for part cleanup, and a ZooKeeper byte counter that exists
 * only after init has run.
 */
@AutoBindSingleton
public class SolrBlobStore implements BlobStore {

    private static final Logger LOG = LoggerFactory.getLogger(SolrBlobStore.class);

    /**
     * Values of the type field that tell content chunks apart from the document describing a whole
     * blob; most queries here filter on one of them.
     */
    public static final String PART_TYPE = "part";
    public static final String MANIFEST_TYPE = "manifest";
    /**
     * Suffixes appended to metadata keys to form Solr field names: key k is stored as k_s for a
     * single value or k_ss for many, and findBlobs adds _s to bare filter keys.
     */
    public static final String METADATA_KEY_FIELD_NAME_SUFFIX = "_s";
    public static final String METADATA_KEY_MULTI_VAL_FIELD_NAME_SUFFIX = "_ss";


    // fields related to the manifest doc of a blob
    public static final String RESOURCE_TYPE_KEY_FOR_QUERY = "resourceType" + METADATA_KEY_FIELD_NAME_SUFFIX;

    /**
     * @deprecated use {@link #RESOURCE_TYPE_KEY_FOR_QUERY} instead. Referencing a "subtype" in a query is a legacy construct
     */
    @Deprecated
    public static final String LEGACY_RESOURCE_TYPE_KEY_FOR_QUERY = "subtype" + METADATA_KEY_FIELD_NAME_SUFFIX;

    /**
     * rows and q are read directly by findBlobs and skipped when the other keys become field
     * filters. dirs is the base of the multi-valued dirs_ss field used for recursive and faceted
     * directory queries, and facet.query is a raw Solr parameter name.
     */
    public static final String ROWS_FILTER_KEY = "rows";
    public static final String DIRS_QUERY_KEY = "dirs";
    public static final String QUERY_KEY = "q";
    public static final String FACET_QUERY_KEY = "facet.query";

    //maybe we should move our BlobStore clustering info to zk itself?
    private static final String LOCK_ZNODE = "/locks/" + SolrBlobStore.class.getSimpleName();
    /**
     * Name of the ZooKeeper node holding the running total of bytes deleted since the last
     * optimize; LOCK_ZNODE above is the mutex path that keeps the cleanup to one node at a time.
     */
    private static final String GARBAGE_SIZE_ZNODE = "blobs-garbage-size";
    /**
     * Blob types that get an InContextOf link to the _system app when they are written with a
     * matching resourceType metadata value.
     */
    private static final Collection<String> BLOB_TYPES_TO_LINK = Arrays.asList(
            new String[] { BlobResourceType.CONNECTOR_PLUGIN.getName(), BlobResourceType.JDBC_DRIVER.getName() });

    /**
     * Splits a metadata field name into key and suffix. The first group is greedy and takes as
     * much as it can, so owner_s_s yields owner_s with suffix _s, owner_ss yields owner with _ss,
     * and bio_txt_en yields bio.
     */
    private static final Pattern METADATA_FIELD_NAME_PATTERN = Pattern.compile("(.+)(_ss|_s|_txt_en)");
    private final BlobConfiguration config;
    private final ScheduledExecutorService executor;
    private final SolrClientFactory solrClientFactory;
    private final LinkManager linkManager;
    /**
     * Held in ZooKeeper, so every node adds to the same total. It is null until init runs, so
     * deleteOldParts needs init to have run before it deletes anything.
     */
    private ZkBasedCounter garbageSize;

    /**
     * Only stores collaborators and creates the cleanup executor; nothing is scheduled until init.
     */
    @Inject
    public SolrBlobStore(SolrClientFactory solrClientFactory,
                         BlobConfiguration config,
                         BlobCollectionRegistrar ignored,
                         LinkManager linkManager) {
        this.config = config;
        this.solrClientFactory = solrClientFactory;
        this.linkManager = linkManager;
        this.executor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Called once the cluster components are ready. It creates the garbage counter, then schedules
     * cleanup with a 30 second first delay and cleanupIntervalMs between the end of one run and
     * the start of the next.
     */
    @WhenReady
    public void init(SearchClusterComponent searchClusterComponent,
                     SearchClusterComponent.DefaultSolrClient defaultSolrClient,
                     BlobCollectionRegistrar blobCollectionRegistrar,
                     CuratorComponent curatorComponent) throws Exception {
        this.garbageSize = new ZkBasedCounter(curatorComponent.get(), GARBAGE_SIZE_ZNODE);
        this.executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new inter-process mutex on the same znode is built for each run. acquire
                    // blocks while another node holds it, so cleanups on different nodes do not
                    // overlap.
                    InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), LOCK_ZNODE);
                    lock.acquire();
                    try {
                        LOG.debug("Scheduled deletion of old Blob parts");
                        deleteOldParts();
                    } finally {
                        // Released in finally so a failing cleanup does not keep the lock from
                        // other nodes.
                        lock.release();
                    }
                } catch (Throwable e) {
                    // Catching Throwable keeps the task scheduled, because an exception escaping a
                    // scheduleWithFixedDelay task cancels all of its later runs.
                    LOG.error("Had an error when deleting old Blob parts", e);
                }
            }
        }, 30_000, config.cleanupIntervalMs, TimeUnit.MILLISECONDS);
    }

    @PreDestroy
    public void shutdown() throws Exception {
        // Stops future cleanup runs; a run already in progress may still finish.
        this.executor.shutdown();
    }

    /**
     * Builds one Solr query from the filter map and the directory flags and returns the matching
     * manifests as Blobs. In show-dirs mode the synthetic directory blobs come first, followed by
     * the manifest results.
     */
    @Override
    public Collection<Blob> findBlobs(String dirFilterRaw,
                                      Boolean shouldRecurse,
                                      Boolean shouldShowDirs,
                                      Map<String, String> filters) throws IOException {

        String q = filters.get(QUERY_KEY);
        // q goes to Solr unescaped, so it may hold any query syntax. Without q, every document
        // matches before the filters apply.
        final SolrQuery query = new SolrQuery(q != null ? q : "*:*");

        // show hidden blobs as determined by the caller (will default to false if not present)
        boolean showHiddenBlobs = Boolean.parseBoolean(filters.getOrDefault("hidden", "false"));
        if (!showHiddenBlobs) {
            LOG.debug("retrieving unhidden blobs");
            // Matches everything, then subtracts documents whose hidden_s is true, so a blob that
            // has no hidden field at all stays visible.
            query.addFilterQuery(String.format("*:* -%s%s:%s", "hidden", METADATA_KEY_FIELD_NAME_SUFFIX, Boolean.valueOf(true)));
        } else {
            LOG.debug("Retrieving blobs regardless if they are hidden or not");
        }

        String rows = filters.get(ROWS_FILTER_KEY);
        if (rows != null) {
            // A non-numeric rows value throws NumberFormatException. Without rows, the cap is
            // config.maxNumber.
            query.setRows(Integer.parseInt(rows.toString()));
        } else {
            query.setRows(config.maxNumber);
        }
        // Any of the four resource type keys selects a single value, picked in
        // getFilterResourceType's order. That value is matched as a quoted phrase against both
        // fields.
        if (filterResourceTypeSubtype(filters)) {
            String resourceTypeValue = escapePhraseValue(getFilterResourceType(filters));
            // Match the value against both the current ("resourceType") and the legacy ("subtype") field.
            query.addFilterQuery(String.format("%s:\"%s\" OR %s:\"%s\"",
                    RESOURCE_TYPE_KEY_FOR_QUERY, resourceTypeValue,
                    LEGACY_RESOURCE_TYPE_KEY_FOR_QUERY, resourceTypeValue));
        }

        final Collection<Blob> finalBlobCollection = new ArrayList<Blob>();

        // With a directory given, the two flags choose among three modes. Both flags are unboxed
        // here, so they must be non-null whenever dirFilterRaw is non-empty.
        if (StringUtils.isNotEmpty(dirFilterRaw)) {
            // Normalizes the raw directory before escaping, so every mode compares the same form
            // against dir_s or dirs_ss.
            String dirFilter = BlobPathUtils.rootPath(BlobPathUtils.cleanPath(dirFilterRaw));
            String escapedDir = ClientUtils.escapeQueryChars(dirFilter);
            if (shouldRecurse && shouldShowDirs) {
                // Rejected before any query runs, so no partial result is returned.
                throw new IllegalArgumentException("cannot ask to show directories and recurse when listing metadata using the dir parameter");
            }
            else if (!shouldRecurse && shouldShowDirs) {
                LOG.debug("Looking for dirs in the blob rooted directory: {}", dirFilter);
                // Directory blobs come from a separate faceted query and are added before the
                // manifests found below.
                final Collection<Blob> dirBlobCollection = findDirBlobs(dirFilter);
                finalBlobCollection.addAll(dirBlobCollection);

                String dirQueryKey = String.format("%s%s", "dir", METADATA_KEY_FIELD_NAME_SUFFIX);
                // Alongside the directories, only manifests whose own directory is exactly
                // dirFilter are listed.
                query.addFilterQuery(String.format("%s:%s", dirQueryKey, escapedDir));
            }
            else if (shouldRecurse && !shouldShowDirs) {
                final String dirsQueryKey = String.format("%s%s", DIRS_QUERY_KEY, METADATA_KEY_MULTI_VAL_FIELD_NAME_SUFFIX);
                // Matches manifests that list dirFilter among the values of their multi-valued
                // dirs_ss field, instead of requiring dir_s to equal it.
                query.addFilterQuery(String.format("%s:%s", dirsQueryKey, escapedDir));
            }
            else {
                // This is the default case. Just lists the contents of the indicated directory only. Done by default if
                //  {shouldShowDirs} was false and {shouldRecurse} was false.
                String dirQueryKey = String.format("%s%s", "dir", METADATA_KEY_FIELD_NAME_SUFFIX);
                query.addFilterQuery(String.format("%s:%s", dirQueryKey, escapedDir));
            }
        }

        // Each remaining key becomes one filter query. Reserved keys are skipped, resource type
        // keys were handled above, bare keys get _s appended and values are escaped. For example,
        // {author: a b} becomes author_s:a\ b, while {tags_ss: x} stays tags_ss:x.
        for (String filter : filters.keySet()) {
            if ((!ROWS_FILTER_KEY.equals(filter) && !QUERY_KEY.equals(filter) && !"dir".equals(filter) &&
                    !"showdirs".equals(filter) && !"recurse".equals(filter)) &&
                    !"hidden".equals(filter)) {
                Object filterValObject = filters.get(filter);

                if (filterResourceTypeSubtypeValue(filter)) {
                    continue;
                }

                if (filterValObject != null) {
                    String escapedFilterValueString = ClientUtils.escapeQueryChars(filterValObject.toString());
                    if (!filter.endsWith(METADATA_KEY_FIELD_NAME_SUFFIX) && ! filter.endsWith(METADATA_KEY_MULTI_VAL_FIELD_NAME_SUFFIX)) {
                        query.addFilterQuery(String.format("%s%s:%s", filter, METADATA_KEY_FIELD_NAME_SUFFIX, escapedFilterValueString));
                    } else {
                        query.addFilterQuery(String.format("%s:%s", filter, escapedFilterValueString));
                    }
                } else {
                    // A null value asks for documents where the field is absent; the negated open
                    // range excludes every document that has any value for it.
                    query.addFilterQuery("-" + filter + ":[* TO *]");
                }
            }
        }



        // Restricts results to manifest documents, so part documents, which share the collection,
        // are not returned as blobs.
        query.addFilterQuery(BlobConfiguration.Field.TYPE.getFieldName() + ":" + MANIFEST_TYPE);

        LOG.debug("Looking for blobs using filters: {}", query);
        Collection<Blob> blobCollection = findBlobsInSolr(query);
        finalBlobCollection.addAll(blobCollection);
        return finalBlobCollection;
    }

    /**
     * Turns one dirs_ss facet value into a directory Blob with DIR resourceType metadata, zero
     * size and version, the current time and a fixed content type and md5. Any // in the value is
     * removed before the path is unrooted.
     */
    private Function<String, Blob> convertDirFacetedDirectoryToBlob = (rootedDirectory) -> {
        String contentType = "plain/text";
        String md5 = "00000000000000000000000000000000";
        long size = 0;
        Date modificationTime = new Date(System.currentTimeMillis());
        long version = 0;
        Map<String, String> metadata = new HashMap<>();
        metadata.put("resourceType", BlobResourceType.DIR.getName());
        String directory = rootedDirectory.replace("//", "");
        final Blob blob = BlobPathUtils.createBlob(BlobPathUtils.unRootPath(directory), contentType, size, modificationTime, version, md5, metadata);
        return blob;
    };

    /**
     * Lists the direct subdirectories of dirPath by faceting dirs_ss over the manifests beneath
     * it. It keeps only the facet values that are exactly one level deeper.
     */
    private Collection<Blob> findDirBlobs(final String dirPath) throws IOException {

        final SolrQuery facetedDirectoryQuery = new SolrQuery();
        facetedDirectoryQuery.set(FACET_QUERY_KEY, "*:*");
        facetedDirectoryQuery.setRows(config.maxNumber);

        final String filterQueryString = String.format("%s%s:%s", DIRS_QUERY_KEY, METADATA_KEY_MULTI_VAL_FIELD_NAME_SUFFIX, ClientUtils.escapeQueryChars(dirPath));
        facetedDirectoryQuery.addFilterQuery(filterQueryString);

        facetedDirectoryQuery.addFilterQuery(BlobConfiguration.Field.TYPE.getFieldName() + ":" + MANIFEST_TYPE);
        // The facet prefix limits facet values to paths starting with dirPath, and the filter
        // query limits counting to manifests that have dirPath among their directories.
        facetedDirectoryQuery.setFacetPrefix(dirPath);
        facetedDirectoryQuery.addFacetField(String.format("%s%s", DIRS_QUERY_KEY, METADATA_KEY_MULTI_VAL_FIELD_NAME_SUFFIX)).setFacet(true);
        LOG.info(facetedDirectoryQuery.toString());
        try {
            final QueryResponse facetedQueryResponse = getSolrServer().query(facetedDirectoryQuery);
            // Only one facet field is requested, so the first facet field is dirs_ss.
            final FacetField facetedDirectoryField = facetedQueryResponse.getFacetFields().get(0);
            final List<FacetField.Count> directoryCounts = facetedDirectoryField.getValues();
            // Depth is measured in slashes. A dirPath with two slashes keeps facet values with
            // exactly three, which drops dirPath itself and anything nested deeper.
            int dirPathMatches = StringUtils.countMatches(dirPath, Character.toString('/'));

            // keep only the direct subdirectories of dirPath
            final List<Blob> dirBlobs = directoryCounts.stream()
                    .map(FacetField.Count::getName)
                    .filter(directory -> {
                        int directoryMatches = StringUtils.countMatches(directory, Character.toString('/'));
                        return 1 == directoryMatches - dirPathMatches;
                    })
                    .map(convertDirFacetedDirectoryToBlob)
                    .collect(Collectors.toList());

            return dirBlobs;
        } catch (SolrServerException e) {
            // Solr failures surface as IOException carrying the full faceted query text.
            throw new IOException("Failed to execute dir blobs faceted query ["+facetedDirectoryQuery+"] due to: " + e, e);
        }
    }

    /**
     * True when at least one visible manifest sits directly in the path; only emptiness matters,
     * so a single row is requested. A directory that holds only subdirectories, or only hidden
     * blobs, gives false because the default mode matches dir_s and hidden blobs are filtered out.
     */
    @Override
    public boolean isBlobDirectory(String pathRaw) throws IOException {
        final String path = BlobPathUtils.rootPath(BlobPathUtils.cleanPath(pathRaw));
        final BlobFilterParams blobFilterParams = new BlobFilterParams();
        blobFilterParams.put(ROWS_FILTER_KEY, "1");
        final Collection<Blob> blobDirList = findBlobs(path, false, false, blobFilterParams);
        return CollectionUtils.isNotEmpty(blobDirList);
    }

    /**
     * True if any of the suffixed or bare resourceType or subtype keys is present; that turns on
     * the combined resource type filter in findBlobs.
     */
    private boolean filterResourceTypeSubtype(Map<String, String> filters) {
        if (filters.containsKey(RESOURCE_TYPE_KEY_FOR_QUERY) ||
            filters.containsKey(LEGACY_RESOURCE_TYPE_KEY_FOR_QUERY) ||

            //without the suffix
            filters.containsKey("resourceType") ||
            filters.containsKey("subtype")) {
            return true;
        }
        return false;
    }

    /**
     * Picks the value in priority order: resourceType_s, resourceType, subtype_s, subtype. The
     * throw is reached only when none is present, which findBlobs rules out by calling
     * filterResourceTypeSubtype first.
     */
    private String getFilterResourceType(Map<String, String> filters) throws IOException {
        if (filters.containsKey(RESOURCE_TYPE_KEY_FOR_QUERY)) {
            return filters.get(RESOURCE_TYPE_KEY_FOR_QUERY);
        }
        if (filters.containsKey("resourceType")) {
            return filters.get("resourceType");
        }
        if (filters.containsKey(LEGACY_RESOURCE_TYPE_KEY_FOR_QUERY)) {
            return filters.get(LEGACY_RESOURCE_TYPE_KEY_FOR_QUERY);
        }
        if (filters.containsKey("subtype")) {
            return filters.get("subtype");
        }

        throw new IOException("no viable resource type was found in filters");
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added in front of
     * quotes are not doubled again. A null value stays null.
     */
    private static String escapePhraseValue(String value) {
        // escape characters that would end the quoted phrase early
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Recognizes the same four keys as filterResourceTypeSubtype, so the per-key loop in findBlobs
     * does not add a second, single-field filter for them.
     */
    private boolean filterResourceTypeSubtypeValue(String filter) {
        if (filter.contentEquals(RESOURCE_TYPE_KEY_FOR_QUERY) ||
                filter.contentEquals(LEGACY_RESOURCE_TYPE_KEY_FOR_QUERY) ||

            //without the suffix
                filter.contentEquals("resourceType") ||
                filter.contentEquals("subtype")) {
            return true;
        }
        return false;
    }

    /**
     * Returns up to maxNumber manifests, newest modification time first. Unlike findBlobs it takes
     * no filters and lists across all directories.
     */
    @Override
    public Collection<Blob> listBlobs(boolean showHidden) throws IOException {
        ModifiableSolrParams query = new ModifiableSolrParams();
        query.set(QUERY_KEY, BlobConfiguration.Field.TYPE.getFieldName() + ":" + MANIFEST_TYPE);
        query.set("sort", BlobConfiguration.Field.MODIFICATION_TIME.getFieldName() + " desc");
        query.set(ROWS_FILTER_KEY, String.valueOf(this.config.maxNumber));

        // hidden blobs are only included when the caller asks for them
        if (!showHidden) {
            LOG.debug("retrieving unhidden blobs");
            // Same hidden rule as findBlobs, set as the single fq parameter.
            query.set("fq", String.format("*:* -%s%s:%s", "hidden", METADATA_KEY_FIELD_NAME_SUFFIX, Boolean.valueOf(true)));
        } else {
            LOG.debug("Retrieving blobs regardless if they are hidden or not");
        }
        return findBlobsInSolr(query);
    }

    /**
     * Converts each returned document with the strict SolrDocument conversion, so one manifest
     * missing a required field fails the whole call with IOException.
     */
    protected Collection<Blob> findBlobsInSolr(final SolrParams query) throws IOException {
        final Collection<Blob> manifestList = new ArrayList<>();
        for (SolrDocument doc : querySolr(query)) {
            manifestList.add(convertManifestDocToBlob(doc));
        }
        return manifestList;
    }

    /**
     * All read queries in this class go through here, so SolrServerException becomes IOException
     * carrying the query text. The returned list is one page, capped by the query's rows.
     */
    protected SolrDocumentList querySolr(final SolrParams query) throws IOException {
        final QueryResponse resp;
        try {
            resp = getSolrServer().query(query);
        } catch (SolrServerException e) {
            throw new IOException("Failed to execute query [" + query + "] due to: " + e, e);
        }
        return resp.getResults();
    }

    /**
     * Resolved from the factory by collection name on every call rather than kept in a field.
     */
    private SolrClient getSolrServer() {
        return solrClientFactory.getSolrServer(config.solrCollection);
    }

    /**
     * Checks that every required manifest field exists, then reads the fields with strict types.
     * Size is parsed from its string form, modification time must be a Date and version a Long. A
     * bad size, a wrongly typed time, or a missing or wrongly typed version becomes an
     * IOException.
     */
    protected Blob convertManifestDocToBlob(SolrDocument manifest) throws IOException {
        for (BlobConfiguration.Field item : BlobConfiguration.Field.getRequiredManifestFields()) {
            if (!manifest.containsKey(item.getFieldName())) {
                throw new IOException("Missing '" + item.getPrettyName() + "' field.");
            }
        }

        String id = String.valueOf(manifest.get(BlobConfiguration.Field.ID.getFieldName()));
        String contentType = String.valueOf(manifest.get(BlobConfiguration.Field.CONTENT_TYPE.getFieldName()));
        String md5 = String.valueOf(manifest.get(BlobConfiguration.Field.MD5.getFieldName()));

        long size = 0;
        Date modificationTime;
        try {
            size = Long.parseLong(String.valueOf(manifest.get(BlobConfiguration.Field.SIZE.getFieldName())));
        } catch (NumberFormatException ex) {
            throw new IOException("Exception parsing " + BlobConfiguration.Field.SIZE.getPrettyName() + ": " + ex);
        }
        try {
            modificationTime = (Date) manifest.get(BlobConfiguration.Field.MODIFICATION_TIME.getFieldName());
        } catch (Exception ex) {
            throw new IOException("Error getting " + BlobConfiguration.Field.MODIFICATION_TIME.getPrettyName() + ": " + ex);
        }
        long version = 0;
        try {
            final Long tempManifestValue = (Long) manifest.get(BlobConfiguration.Field.VERSION.getFieldName());
            version = tempManifestValue;
        } catch (Exception ex) {
            throw new IOException("Error getting " + BlobConfiguration.Field.VERSION.getPrettyName() + ": " + ex);
        }

        final List<String> partIds = new ArrayList<>();
        final Collection<Object> parts = manifest.getFieldValues(BlobConfiguration.Field.PARTS.getFieldName());
        final Map<String, String> metadata = extractMetadataFromManifest(manifest);
        final BlobPathUtils.PathNameParts pathNameParts = BlobPathUtils.getPathNameParts(id);

        // A manifest without parts is returned as an EmptyBlob. For example, a blob uploaded from
        // an empty stream has no part ids, so no parts field is written.
        if (parts == null) {
            return new EmptyBlob(id, pathNameParts.getRootedFullyQualifiedPathName(), pathNameParts.getFullPath(), pathNameParts.getFileName(), contentType, size, modificationTime, version, md5, metadata);
        }
        for (Object v : parts) {
            partIds.add(v.toString());
        }

        // open() builds a new stream from the captured part ids on each call, so the part bytes
        // are read from Solr only when a caller opens the blob.
        return new Blob(id, pathNameParts.getRootedFullyQualifiedPathName(), pathNameParts.getFullPath(), pathNameParts.getFileName(), contentType, size, modificationTime, version, md5, metadata) {
            @Override
            public InputStream open() {
                return createSolrInputStream(id, partIds);
            }
        };
    }

    /**
     * Rebuilds the user metadata map from suffixed fields, skipping any name listed in
     * BlobConfiguration.Field. Keys lose their suffix, and multi-valued fields are turned into one
     * string by the shared StringUtils helper. Single values keep only the text after the first =
     * when they are in key=value form.
     */
    protected Map<String, String> extractMetadataFromManifest(final SolrDocumentBase manifest) {
        final Map<String, String> metadata = new HashMap();
        final Iterator fieldNamesIter = manifest.getFieldNames().iterator();
        while (fieldNamesIter.hasNext()) {
            String fieldName = (String) fieldNamesIter.next();
            final Matcher matcher = METADATA_FIELD_NAME_PATTERN.matcher(fieldName);
            if ((matcher.matches()) && (!BlobConfiguration.Field.getAllFieldNames().contains(fieldName))) {
                final String solrMetadataFieldName = matcher.group(1);
                final String metadataFieldName;
                // The pattern already drops one suffix; a remaining "_s" suffix is stripped as well.
                if (solrMetadataFieldName.endsWith("_s")) {
                    metadataFieldName = solrMetadataFieldName.substring(0, solrMetadataFieldName.length() - 2);
                } else {
                    metadataFieldName = solrMetadataFieldName;
                }

                Object fieldValue = manifest.get(fieldName);
                if (fieldValue instanceof Collection) {
                    metadata.put(metadataFieldName, com.ixsadex.apollo.common.util.StringUtils.toStringList((Collection) fieldValue));
                } else {

                    String keyValuePair = String.valueOf(fieldValue);
                    final String value;
                    // Takes the text after the first = only when = is neither the first nor the
                    // last character: k=v gives v and a=b=c gives b=c, while =v and k= are kept
                    // whole.
                    if (keyValuePair.contains("=") && (0 < keyValuePair.indexOf("=")) &&
                            (keyValuePair.indexOf("=") < keyValuePair.length()-1)) {
                        int equalsIndex = keyValuePair.indexOf("=");
                        value = keyValuePair.substring(equalsIndex+1, keyValuePair.length());
                    } else {
                        value = keyValuePair;
                    }
                    metadata.put(metadataFieldName, value);
                }
            }
        }
        return metadata;
    }

    /**
     * Converts a manifest built in memory by this class, without the field checks of the
     * SolrDocument version. The id, content type, size, modification time and md5 fields must be
     * present; a missing version counts as 0.
     */
    protected Blob convertManifestDocToBlob(final SolrInputDocument manifest) {
        String id = manifest.get(BlobConfiguration.Field.ID.getFieldName()).getValue().toString();
        String contentType = manifest.get(BlobConfiguration.Field.CONTENT_TYPE.getFieldName()).getValue().toString();
        long size = Long.parseLong(manifest.get(BlobConfiguration.Field.SIZE.getFieldName()).getValue().toString());
        Date modificationTime = (Date) manifest.get(BlobConfiguration.Field.MODIFICATION_TIME.getFieldName()).getValue();
        long version;
        if (manifest.containsKey(BlobConfiguration.Field.VERSION.getFieldName())) {
            final Long tempManifestValue = (Long) manifest.getFieldValue(BlobConfiguration.Field.VERSION.getFieldName());
            version = tempManifestValue;
        } else {
            version = 0L;
        }
        String md5 = manifest.get(BlobConfiguration.Field.MD5.getFieldName()).getValue().toString();
        final List<String> partIds = new ArrayList<>();
        final Collection<Object> parts = manifest.getFieldValues(BlobConfiguration.Field.PARTS.getFieldName());

        final Map<String, String> metadata = extractMetadataFromManifest(manifest);
        final BlobPathUtils.PathNameParts pathNameParts = BlobPathUtils.getPathNameParts(id);

        if (parts == null) {
            return new EmptyBlob(id, pathNameParts.getRootedFullyQualifiedPathName(), pathNameParts.getFullPath(), pathNameParts.getFileName(), contentType, size, modificationTime, version, md5, metadata);
        }

        for (Object v : parts) {
            partIds.add(v.toString());
        }

        return new Blob(id, pathNameParts.getRootedFullyQualifiedPathName(), pathNameParts.getFullPath(), pathNameParts.getFileName(), contentType, size, modificationTime, version, md5, metadata) {
            @Override
            public InputStream open() {
                return createSolrInputStream(id, partIds);
            }
        };
    }

    /**
     * SequenceInputStream reads each stream the enumeration supplies to its end before asking for
     * the next. The enumeration is built from the collection client, the blob id and the ordered
     * part ids.
     */
    protected InputStream createSolrInputStream(String id, List<String> partIds) {
        return new SequenceInputStream(new SolrInputStreamEnumeration(getSolrServer(), id, partIds));
    }

    /**
     * Looks up the manifest by id and converts it: a missing manifest gives Optional.absent, and a
     * malformed one gives IOException.
     */
    @Override
    public Optional<Blob> getBlob(final String idRaw) throws IOException {
        final Optional<SolrDocument> optionalSolrDocument = getBlobManifest(idRaw);
        if (optionalSolrDocument.isPresent()) {
            return Optional.of(convertManifestDocToBlob(optionalSolrDocument.get()));
        } else {
            return Optional.absent();
        }
    }

    /**
     * Finds a manifest by exact id with one row requested. The cleaned id is not unrooted here, so
     * callers pass the form stored in the id field.
     */
    public Optional<SolrDocument> getBlobManifest(final String idRaw) throws IOException {
        final String id = BlobPathUtils.cleanPath(idRaw);
        // escape characters that would end the quoted phrase early
        final String escapedId = id.replace("\\", "\\\\").replace("\"", "\\\"");
        ModifiableSolrParams query = new ModifiableSolrParams();
        // Quoting the escaped id makes spaces and other query syntax in it match literally instead
        // of being parsed.
        query.set(QUERY_KEY, BlobConfiguration.Field.ID.getFieldName() + ": \"" + escapedId + "\"");
        query.set(ROWS_FILTER_KEY, "1");

        SolrDocumentList res = querySolr(query);
        // Present only when the single requested row came back; a miss returns absent instead of
        // throwing.
        if (null != res && res.size() == 1) {
            return Optional.of(res.get(0));
        } else {
            return Optional.absent();
        }
    }

    /**
     * Dispatches on blobUpdateType. METADATA merges metadata into an existing manifest, DATA
     * replaces the content of an existing blob, and BOTH writes content and a manifest whether or
     * not the blob exists. The id is cleaned and unrooted first, and the current manifest is read
     * once and passed to the chosen path.
     */
    @Override
    public Optional<Blob> putBlob(final String idRaw,
                                  final long version,
                                  final String contentType,
                                  final Map<String, String> metadata,
                                  final boolean commit,
                                  final BlobUpdateType blobUpdateType,
                                  final InputStream is,
                                  final Optional<UriInfo> optionalUriInfo)
            throws IOException, BlobTooLargeException, BlobException {
        final Optional<Blob> responseOptionalBlob;
        final String id = BlobPathUtils.unRootPath(BlobPathUtils.cleanPath(idRaw));

        // A null stream is logged and null is returned before any Solr lookup.
        if (is == null) {
            LOG.error("Error:  cannot upload '" + id + "'. InputStream was null.");
            return null;
        }
        final Optional<SolrDocument> optionalManifestDoc = getBlobManifest(id);

        switch (blobUpdateType) {
            case METADATA:
                try {
                    responseOptionalBlob = updateBlobMetadata(id, version, metadata, commit, optionalManifestDoc, optionalUriInfo);
                    // The link is added only after the metadata update succeeds, and only when the
                    // unsuffixed resourceType value is one of BLOB_TYPES_TO_LINK.
                    if (metadata != null && BLOB_TYPES_TO_LINK.contains(metadata.get("resourceType")))
                    {
                        linkManager.addLinkIfNotExists(FusionResource.blob(id), FusionResource.app("_system"), LinkType.InContextOf);
                    }
                } finally {
                    // The stream is drained and closed even when the update throws; any bytes in
                    // it are discarded with a warning.
                    consumeInputStream(id, version, is);
                }
                break;
            case DATA:
                final PeekableInputStream pis = PeekableInputStream.wrap(is);
                // peek inside the InputStream. an empty stream together with non-empty metadata means the data
                //  update is ignored: the existing blob is returned with a warning, or an error is raised if it doesn't exist.
                pis.mark(1);
                // Marking before reading one byte lets reset put that byte back, so the whole
                // stream still reaches updateBlobData.
                final int pisRead = pis.read();
                pis.reset();
                // Only an empty stream together with metadata takes this branch. An empty stream
                // with no metadata goes on to replace the content with zero parts and an EmptyBlob
                // result.
                if (-1 == pisRead && MapUtils.isNotEmpty(metadata)) {
                    if (optionalManifestDoc.isPresent()) {
                        LOG.warn(String.format("ignoring update to blob [%s] version[%s] - attempted to update data with zero data while providing metadata [%s]",
                                id, version, StringUtils.join(metadata.entrySet().iterator(), ",")));
                        return Optional.of(convertManifestDocToBlob(optionalManifestDoc.get()));
                    } else {
                        throw new BlobException(BlobErrors.NotExist,
                                String.format("ignoring update to blob [%s] version[%s] - doesn't exist and attempted to update data with zero data while providing metadata [%s]",
                                        id, version, StringUtils.join(metadata.entrySet().iterator(), ",")));
                    }
                } else {
                    try {
                        responseOptionalBlob = updateBlobData(id, version, contentType, commit, pis, optionalManifestDoc, optionalUriInfo);
                    } finally {
                        // In DATA mode metadata is never applied, only logged, and the wrapped
                        // stream is drained and closed whether or not the update succeeded.
                        consumeMetadata(id, version, metadata);
                        consumeInputStream(id, version, pis);
                    }
                }
                break;
            case BOTH:
                // BOTH creates or replaces the blob; the link is only attempted after updateBlob
                // returns without throwing.
                responseOptionalBlob = updateBlob(id, version, contentType, metadata, commit, is, optionalManifestDoc, optionalUriInfo);
                if (metadata != null && BLOB_TYPES_TO_LINK.contains(metadata.get("resourceType")))
                {
                    linkManager.addLinkIfNotExists(FusionResource.blob(id), FusionResource.app("_system"), LinkType.InContextOf);
                }
                break;
            default:
                throw new BlobException(BlobErrors.General, String.format("The provided BlobUpdateType [%s] is not supported", blobUpdateType));
        }

        return responseOptionalBlob;
    }

    /**
     * Used only on the DATA path, where metadata is ignored; it logs a non-empty map and does
     * nothing else.
     */
    private void consumeMetadata(final String id, final long version, final Map<String, String> metadata) {
        if (MapUtils.isNotEmpty(metadata)) {
            LOG.warn(String.format("Ignoring non-empty metadata while updating only data for blob [%s] version [%s] with metadata [%s]",
                    id, version, StringUtils.join(metadata.entrySet().iterator(), ",")));
        }
    }

    /**
     * IOUtils.skip reads to the end of the stream, so the returned count is the number of bytes
     * discarded. closeQuietly then closes the stream and hides any error from close.
     */
    private void consumeInputStream(final String id, final long version, final InputStream is) throws IOException {
        long bytesRead = IOUtils.skip(is, Long.MAX_VALUE);
        if (bytesRead > 0) {
            LOG.warn(String.format("Ignoring non-empty stream (containing [%s] bytes) during metadata only update for blob [%s] version [%s]",
                    bytesRead, id, version));
        } else {
            LOG.debug("Disposing of empty stream during metadata only update for blob [{}] version [{}]", id, version);
        }
        IOUtils.closeQuietly(is);
    }

    /**
     * Writes new parts and a new manifest for the id. For an existing blob the caller's context is
     * checked first and metadata is merged with the stored values; for a new one the given
     * metadata is used as is. Parts are saved before the manifest, so if the manifest write fails
     * the new parts stay unreferenced until cleanup, and after a success the old parts are no
     * longer referenced.
     */
    private Optional<Blob> updateBlob(String id, long version, String contentType, Map<String, String> optionalMetadata, boolean commit, InputStream is, Optional<SolrDocument> optionalManifestDoc, Optional<UriInfo> optionalUriInfo) throws IOException, BlobTooLargeException, BlobException {
        final Map<String, String> mergedMetadata;
         if (optionalManifestDoc.isPresent()) {
            final SolrDocument preexistingManifestDoc = optionalManifestDoc.get();
            validateBlobContext(id, preexistingManifestDoc, optionalUriInfo);
            final Map<String, String> preexistingMetadata = extractMetadataFromManifest(preexistingManifestDoc);
            mergedMetadata = metadataMerge(optionalMetadata, preexistingMetadata);
        } else {
            mergedMetadata = optionalMetadata;
        }
        final ScannedPartsData scannedPartsData = createAndSavePartsDocuments(id, version, contentType, commit, is);
        final SolrInputDocument newManifestDoc = createManifest(mergedMetadata, scannedPartsData, id, version, contentType, commit);
        saveNewManifestDocument(id, version, commit, newManifestDoc);
        return Optional.of(convertManifestDocToBlob(newManifestDoc));
    }

    /**
     * Result of splitting a stream into parts: the part ids in sequence order, the total byte
     * count, and the lowercase hex MD5 of the whole content, all of which a new manifest records.
     */
    class ScannedPartsData {
        private final List<String> ids;
        private final long size;
        private final String hexString;

        public ScannedPartsData(List<String> ids, long size, String hexString) {
            this.ids = ids;
            this.size = size;
            this.hexString = hexString;
        }

        public List<String> getIds() {
            return ids;
        }

        public long getSize() {
            return size;
        }

        public String getHexString() {
            return hexString;
        }
    }

    /**
     * Replaces only the content of an existing blob. The new manifest copies the stored one,
     * including its metadata and content type, and gets fresh parts, size, md5 and modification
     * time; a missing blob gives NotExist.
     */
    private Optional<Blob> updateBlobData(String id, long version, String contentType, boolean commit, InputStream is, Optional<SolrDocument> optionalManifestDoc, Optional<UriInfo> optionalUriInfo) throws BlobException, IOException, BlobTooLargeException {
        if (optionalManifestDoc.isPresent()) {
            final SolrDocument preexistingManifestDoc = optionalManifestDoc.get();
            validateBlobContext(id, preexistingManifestDoc, optionalUriInfo);
            final ScannedPartsData scannedPartsData = createAndSavePartsDocuments(id, version, contentType, commit, is);
            final SolrInputDocument newManifestDoc = createManifest(scannedPartsData, preexistingManifestDoc);
            saveNewManifestDocument(id, version, commit, newManifestDoc);
            return Optional.of(convertManifestDocToBlob(newManifestDoc));
        } else {
            throw new BlobException(BlobErrors.NotExist, String.format("Cannot update the data for the blob with id [%s] as it does not yet exist", id));
        }
    }

    /**
     * Reads the stream in buffer-sized chunks and saves each chunk as a part document right away,
     * hashing both each chunk and the whole. Part ids are a fresh random UUID plus a 1-based
     * counter, so a rewrite gets ids distinct from the old parts. With a 1024 byte buffer, 2500
     * bytes give uuid_1, uuid_2 and uuid_3 of 1024, 1024 and 452 bytes, since IOUtils.read keeps
     * filling the buffer until end of stream.
     */
    private ScannedPartsData createAndSavePartsDocuments(final String blobManifestId, long version, String contentType, boolean commit, InputStream is) throws IOException, BlobTooLargeException {
        // A null stream gives null; putBlob has already turned that case away before reaching
        // here.
        if (is == null) {
            LOG.error("Error:  cannot upload blob with manifest id of '" + blobManifestId + "'. It could not be found.");
            return null;
        }
        int counter = 0;
        long size = 0;
        String uuid = UUID.randomUUID().toString();

        List<String> ids = new ArrayList<>();
        MessageDigest md;
        MessageDigest partMd;
        try {
            md = MessageDigest.getInstance("MD5");
            partMd = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Could not load MD5 algorithm", e);
        }

        LOG.info(String.format("creating new parts for blob with id [%s] version [%s] ", blobManifestId, version));
        // One buffer is reused for every chunk, so its size fixes the size of every part except
        // possibly the last.
        final byte[] buffer = new byte[config.bufferSize.get()];
        int read;
        while ((read = IOUtils.read(is, buffer)) > 0) {
            counter++;
            SolrInputDocument partDoc = new SolrInputDocument();
            partDoc.addField(BlobConfiguration.Field.PATH.getFieldName(), BlobPathUtils.rootPath(blobManifestId));
            partDoc.addField(BlobConfiguration.Field.TYPE.getFieldName(), PART_TYPE);
            partDoc.addField(BlobConfiguration.Field.SIZE.getFieldName(), read);
            // ByteBuffer.wrap shares the array rather than copying it, which is why each part is
            // sent to Solr before the next read refills the buffer.
            partDoc.addField(BlobConfiguration.Field.RAWDATA.getFieldName(), ByteBuffer.wrap(buffer, 0, read));
            partDoc.addField(BlobConfiguration.Field.MODIFICATION_TIME.getFieldName(), new Date());
            partDoc.addField(BlobConfiguration.Field.SEQUENCE.getFieldName(), counter);
            size += read;
            // The limit is checked after the chunk is counted but before it is saved. With maxSize
            // 2000 and a 1024 byte buffer, the second chunk brings the total to 2048 and throws;
            // part 1 stays in Solr unreferenced and is left for cleanup.
            if ((size) > config.maxSize.get()) {
                throw new BlobTooLargeException("Blob is too large, max size is " + config.maxSize);
            }

            md.update(buffer, 0, read);
            // partMd is reset for each chunk so every part gets the MD5 of its own bytes, while md
            // keeps accumulating across all chunks for the whole blob.
            partMd.reset();
            partMd.update(buffer, 0, read);
            partDoc.addField(BlobConfiguration.Field.MD5.getFieldName(), getHexString(partMd.digest()));
            final String partId = uuid + "_" + counter;
            partDoc.addField(BlobConfiguration.Field.ID.getFieldName(), partId);

            ids.add(partId);


            try {
                addAndCommitDocument(partDoc, commit);
            } catch (SolrServerException e) {
                throw new IOException("Could not add blob part", e);
            }
        }
        final ScannedPartsData scannedPartsData = new ScannedPartsData(ids, size, getHexString(md.digest()));
        return scannedPartsData;
    }

    /**
     * Checks context only when request UriInfo is given. The stored manifest is converted and
     * tested by BlobResource.contextFilterRequestedBlob, a blob outside the context is reported as
     * not existing, and a ComponentError becomes a General BlobException.
     */
    private void validateBlobContext(final String id, final SolrDocument preexistingManifestDoc, final Optional<UriInfo> optionalUriInfo) throws IOException, BlobException {
        if (optionalUriInfo.isPresent()) {
            final Blob candidateBlob = convertManifestDocToBlob(preexistingManifestDoc);
            try {
                if (!BlobResource.contextFilterRequestedBlob(candidateBlob, optionalUriInfo.get(), linkManager)) {
                    throw new BlobException(BlobErrors.NotExist,
                            String.format("Cannot update the blob with id [%s] as it does not in the provided context", id));
                }
            } catch (ComponentError componentError) {
                throw new BlobException(BlobErrors.General, String.format("Problem processing blob with id [%s]", id), componentError);
            }
        }
    }


    /**
     * Changes metadata only: content, parts and content type are copied from the stored manifest,
     * the modification time is refreshed and name-derived fields are recomputed. An existing
     * manifest is required; otherwise NotExist is thrown.
     */
    private Optional<Blob> updateBlobMetadata(String blobName, long version, Map<String, String> metadata, boolean commit, Optional<SolrDocument> optionalManifestDoc, Optional<UriInfo> optionalUriInfo) throws IOException, BlobException {
        if (optionalManifestDoc.isPresent()) {
            final SolrDocument preexistingManifestDoc = optionalManifestDoc.get();
            validateBlobContext(blobName, preexistingManifestDoc, optionalUriInfo);
            final Map<String, String> preexistingMetadata = extractMetadataFromManifest(preexistingManifestDoc);
            final Map<String, String> mergedMetadata = metadataMerge(metadata, preexistingMetadata);
            final SolrInputDocument newManifestDoc = createManifest(mergedMetadata, preexistingManifestDoc);
            saveNewManifestDocument(blobName, version, commit, newManifestDoc);
            return Optional.of(convertManifestDocToBlob(newManifestDoc));
        } else {
           throw new BlobException(BlobErrors.NotExist,  String.format("Cannot update the metadata for the blob with id [%s] as it does not yet exist", blobName));
        }
    }

    /**
     * Writes the manifest. When Solr reports a version, it is stored back on the document so the
     * Blob returned to the caller carries it. A RouteException becomes a BlobException through
     * convertRouteExceptionToBlobException, and other Solr failures become IOException.
     */
    private void saveNewManifestDocument(String blobName, long version, boolean commit, SolrInputDocument newManifestDoc) throws IOException, BlobException {
        // Now add manifest to Solr
        try {
            final Optional<Long> blobVersionOptional = addAndCommitDocument(newManifestDoc, commit);
            if (blobVersionOptional.isPresent()) {
                newManifestDoc.setField(BlobConfiguration.Field.VERSION.getFieldName(), blobVersionOptional.get());
            }
        } catch (CloudSolrClient.RouteException e) {
            throw convertRouteExceptionToBlobException(blobName, version, e);
        } catch (SolrServerException e) {
            throw new IOException("Could not add the manifest", e);
        }
    }

    /**
     * Combines incoming and stored metadata over the union of their keys. A non-empty incoming
     * value wins, an incoming key with an empty or null value is left out, and a key found only in
     * the stored map keeps its stored value. For example, incoming {a: 1, b: ''} with stored {a:
     * 0, b: 2, c: 3} gives {a: 1, c: 3}, and a null incoming map keeps every stored value.
     */
    private Map<String, String> metadataMerge(final Map<String, String> optionalMetadata, final Map<String, String> preexistingMetadata) {
        final Map<String, String> metadata;
        if (null == optionalMetadata) {
            metadata = new HashMap<>();
        } else {
            metadata = optionalMetadata;
        }
        Set<String> keys = new HashSet<>(metadata.keySet());
        keys.addAll(preexistingMetadata.keySet());
        final Map<String, String> mergedMetadata = new HashMap<>();
        for (String key : keys) {
            final boolean newKey = metadata.containsKey(key);
            final String newValue = metadata.get(key);
            final boolean preexistingKey = preexistingMetadata.containsKey(key);
            final String preexistingValue = preexistingMetadata.get(key);
            if (newKey && StringUtils.isNotEmpty(newValue)) {
                mergedMetadata.put(key, newValue);
            } else if ((newKey && StringUtils.isEmpty(newValue) && preexistingKey) || (newKey || !preexistingKey)) {
            } else {
                mergedMetadata.put(key, preexistingValue);
            }
        }
        return mergedMetadata;
    }

    /**
     * Fields that a data-only update writes fresh. They are passed to
     * SolrUtils.convertToSolrInputDocument when the old manifest is copied, and createManifest
     * then adds new values for all four.
     */
    static final Set<String> UPDATING_MANIFEST_FIELDS = new HashSet<>(Arrays.asList(BlobConfiguration.Field.PARTS.getFieldName(),
                                                                                    BlobConfiguration.Field.SIZE.getFieldName(),
                                                                                    BlobConfiguration.Field.MODIFICATION_TIME.getFieldName(),
                                                                                    BlobConfiguration.Field.MD5.getFieldName()));


    /**
     * Builds the manifest for a data-only update: the stored manifest is copied with
     * UPDATING_MANIFEST_FIELDS as the field set, then a new time, the part ids in order, the size
     * and the md5 are added.
     */
    private SolrInputDocument createManifest(ScannedPartsData scannedPartsData, SolrDocument preexistingManifestDoc) {
        final SolrInputDocument manifest = SolrUtils.convertToSolrInputDocument(preexistingManifestDoc, Optional.of(UPDATING_MANIFEST_FIELDS));
        manifest.addField(BlobConfiguration.Field.MODIFICATION_TIME.getFieldName(), new Date());

        for (String p : scannedPartsData.getIds()) {
            manifest.addField(BlobConfiguration.Field.PARTS.getFieldName(), p);
        }

        manifest.addField(BlobConfiguration.Field.SIZE.getFieldName(), scannedPartsData.getSize());
        manifest.addField(BlobConfiguration.Field.MD5.getFieldName(), scannedPartsData.getHexString());
        return manifest;
    }

    /**
     * Builds the manifest for a metadata-only update. Every stored field is copied, the time is
     * overwritten, name-derived fields are recomputed from the stored id, and merged metadata is
     * written over the copy. Keys absent from the merged map leave their copied fields as they
     * were.
     */
    private SolrInputDocument createManifest(Map<String, String> mergedMetadata, final SolrDocument preexistingManifestDoc) throws IOException {
        final SolrInputDocument manifest = SolrUtils.convertToSolrInputDocument(preexistingManifestDoc, Optional.absent());
        manifest.setField(BlobConfiguration.Field.MODIFICATION_TIME.getFieldName(), new Date());
        final String id = (String) manifest.getFieldValue(BlobConfiguration.Field.ID.getFieldName());
        calculateAndEstablishNameDerivedFields(manifest, id);
        if (null != mergedMetadata) {
            mergeManifestMetadata(mergedMetadata, manifest);
        }
        return manifest;
    }

    /**
     * Builds a manifest from scratch for a full write: id, path parts, the caller's version, type,
     * ordered part ids, size, md5, time and content type, then the directory fields and metadata.
     * Path, dir and filename are set again by calculateAndEstablishNameDerivedFields with the same
     * values, since this document has no name field to derive them from instead.
     */
    private SolrInputDocument createManifest(Map<String, String> mergedMetadata, ScannedPartsData scannedPartsData, String id, long version, String contentType, boolean commit) throws IOException {
        final SolrInputDocument manifest = new SolrInputDocument();
        manifest.addField(BlobConfiguration.Field.ID.getFieldName(), id);
        final BlobPathUtils.PathNameParts pathNameParts = BlobPathUtils.getPathNameParts(id);
        manifest.addField(BlobConfiguration.Field.PATH.getFieldName(), pathNameParts.getRootedFullyQualifiedPathName());
        manifest.addField(BlobConfiguration.Field.DIR.getFieldName(), pathNameParts.getFullPath());
        manifest.addField(BlobConfiguration.Field.FILENAME.getFieldName(), pathNameParts.getFileName());
        manifest.addField(BlobConfiguration.Field.VERSION.getFieldName(), version);

        manifest.addField(BlobConfiguration.Field.TYPE.getFieldName(), MANIFEST_TYPE);
        for (String p : scannedPartsData.getIds()) {
            manifest.addField(BlobConfiguration.Field.PARTS.getFieldName(), p);
        }
        manifest.addField(BlobConfiguration.Field.SIZE.getFieldName(), scannedPartsData.getSize());
        manifest.addField(BlobConfiguration.Field.MD5.getFieldName(), scannedPartsData.getHexString());
        manifest.addField(BlobConfiguration.Field.MODIFICATION_TIME.getFieldName(), new Date());
        manifest.addField(BlobConfiguration.Field.CONTENT_TYPE.getFieldName(), contentType);
        calculateAndEstablishNameDerivedFields(manifest, id);
        if (null != mergedMetadata) {
            mergeManifestMetadata(mergedMetadata, manifest);
        }
        return manifest;
    }

    /**
     * Derives path, dir, filename and the DIRS list from the legacy name field when the manifest
     * has one, otherwise from the id. Old DIRS values are removed before the parsed directories
     * are added, so repeated updates do not pile up stale entries.
     */
    private void calculateAndEstablishNameDerivedFields(SolrInputDocument manifest, String id) throws IOException {
        final BlobPathUtils.PathNameParts pathNameParts;
        if (!manifest.containsKey(BlobConfiguration.Field.NAME.getFieldName())) {
            pathNameParts = BlobPathUtils.getPathNameParts(id);
        } else {
            final String unRootedLegacyBlobNameFieldValue = BlobPathUtils.unRootPath(manifest.getFieldValue(BlobConfiguration.Field.NAME.getFieldName()).toString());
            pathNameParts = BlobPathUtils.getPathNameParts(unRootedLegacyBlobNameFieldValue);
        }
        final List<String> parsedDirectoryPaths = BlobPathUtils.parseDirectoryPaths(pathNameParts.getFullPath());
        if (manifest.containsKey(BlobConfiguration.Field.DIRS.getFieldName())) {
            manifest.removeField(BlobConfiguration.Field.DIRS.getFieldName());
        }
        for (final String directory : parsedDirectoryPaths) {
            manifest.addField(BlobConfiguration.Field.DIRS.getFieldName(), directory);
        }

        manifest.setField(BlobConfiguration.Field.DIR.getFieldName(), pathNameParts.getFullPath());
        manifest.setField(BlobConfiguration.Field.FILENAME.getFieldName(), pathNameParts.getFileName());
        manifest.setField(BlobConfiguration.Field.PATH.getFieldName(), pathNameParts.getRootedFullyQualifiedPathName());

    }

    /**
     * Writes merged metadata onto a manifest according to the key suffix. _ss keys get the list
     * parsed from the value by toList, _txt_en keys are set as is, and any other key is set as
     * key_s. The value <del> removes the key_s field instead, so {owner: <del>} deletes owner_s
     * while {owner: bob} sets owner_s to bob.
     */
    private void mergeManifestMetadata(Map<String, String> mergedMetadata, SolrDocumentBase manifest) {
        for (Map.Entry<String, String> entry : mergedMetadata.entrySet()) {
            if ("<del>".contentEquals(entry.getValue())) {
                if (manifest.containsKey(entry.getKey() + "_s")) {
                    manifest.remove(entry.getKey() + "_s");
                }
            } else {
                final String key = entry.getKey();
                if (key.endsWith(METADATA_KEY_MULTI_VAL_FIELD_NAME_SUFFIX)) {
                    manifest.addField(key, com.ixsadex.apollo.common.util.StringUtils.toList(entry.getValue()));
                } else if (key.endsWith("_txt_en")) {
                    manifest.setField(key, entry.getValue());
                } else {
                    manifest.setField(key + METADATA_KEY_FIELD_NAME_SUFFIX, entry.getValue());
                }
            }
        }
    }

    /**
     * Maps a Solr routing failure to a BlobException via SolrUtils, offering VERSION_MISSMATCH and
     * General with their messages. If that reflective construction fails, a VERSION_MISSMATCH
     * BlobException is built directly with the route exception as cause.
     */
    public static BlobException convertRouteExceptionToBlobException(final String blobName, final long version, CloudSolrClient.RouteException e) {
        BlobException be;
        try {
            be = SolrUtils.convertRouteExceptionToException(e, BlobStore.BlobException.class, BlobErrors.VERSION_MISSMATCH, "Could not write manifest file for Blob " + blobName + ", wrong version: " + version, BlobErrors.General, "Could not write manifest file for Blob " + blobName + ", with version: " + version);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e1) {
            be = new BlobException( BlobErrors.VERSION_MISSMATCH, "reflection problems while reporting that could not write manifest file for Blob " + blobName + ", wrong version: " + version + " ===> reflection problem was" + e1.getMessage(), e);
        }
        return be;
    }

    /**
     * Adds one document and commits when asked. saveNewManifestDocument treats a present result as
     * the document's new version.
     */
    protected Optional<Long> addAndCommitDocument(SolrInputDocument solrDocument, boolean commit)
            throws IOException, SolrServerException {
        return SolrUtils.addAndCommitDocument(getSolrServer(), solrDocument, commit);
    }

    /**
     * Removes the document with the cleaned id at the given version. The parts its manifest listed
     * become unreferenced and fall to the scheduled cleanup. A RouteException is reported as
     * ConcurrentModificationException with the Solr error as its cause.
     */
    @Override
    public void deleteBlob(String idRaw, long version, boolean commit) throws IOException {

        final String id = BlobPathUtils.cleanPath(idRaw);
        try {
            removeAndCommitDocument(id, version, commit);
        } catch (CloudSolrClient.RouteException e) {
            ConcurrentModificationException cme =  new ConcurrentModificationException("Could not delete manifest file for Blob " + id +", wrong version: " + version);
            cme.initCause(e);
            throw cme;
        } catch (SolrServerException e) {
            throw new IOException("Solr error, could not delete the manifest for Blob " + id, e);
        }

    }

    /**
     * Migrates legacy manifests in batches of 100. Each pass converts a batch and then queries
     * again, until no manifest with the name field is left, and the total number processed is
     * reported. The loop depends on converted manifests leaving the query result, which the name
     * field being excluded from new manifests provides.
     */
    @Override
    @Deprecated
    public BlobStore.Conversion convert() throws IOException {
        int documentsConverted = 0;
        List<SolrDocument> documentIdList = accquireDocumentList();
        while (documentIdList.size() > 0) {

            // update the doc converstion count
            documentsConverted += documentIdList.size();

            // convert the contents of the document id list
            convertDocumentsOfIdListContents(documentIdList);

            // reaquire the other documents that are missing the conversion field
            final List<SolrDocument> newDocumentIdList = accquireDocumentList();

            documentIdList.clear();
            documentIdList.addAll(newDocumentIdList);
        }

        BlobStore.Conversion conversion = new BlobStore.Conversion();
        conversion.setDocumentsConverted(documentsConverted);
        return conversion;
    }

    /**
     * Fetches up to 100 manifests that still have a name field, the marker the conversion uses for
     * the legacy layout.
     */
    private List<SolrDocument> accquireDocumentList() throws IOException {
        final int batchSize = 100;
        SolrQuery query = new SolrQuery("*:*");
        // query the non-converted docs
        query.addFilterQuery(BlobConfiguration.Field.NAME.getFieldName() + ":[* TO *]");
        query.addFilterQuery(BlobConfiguration.Field.TYPE.getFieldName() + ":" + MANIFEST_TYPE);

        query.set(ROWS_FILTER_KEY, Integer.toString(batchSize));
        List<SolrDocument> documentIdList = new ArrayList<>(batchSize);

        for (SolrDocument doc : querySolr(query)) {
            documentIdList.add(doc);
        }
        return documentIdList;
    }

    /**
     * New manifests are written first. Only then are the old manifests whose id starts with the
     * path separator removed, so a failure in between leaves both copies rather than neither.
     */
    private void convertDocumentsOfIdListContents(List<SolrDocument> documentList) throws IOException {

        createNewManifests(documentList);

        final List<SolrDocument> documentsThatNeedToBeDeleted = documentList.stream()
                .filter((document) -> {
                    final String identifier = document.getFieldValue(BlobConfiguration.Field.ID.getFieldName()).toString();
                    return identifier.startsWith(BlobPathUtils.PATH_SEPARATOR_STRING_VALUE);
                })
                .collect(Collectors.toList());

        removeOldManifests(documentsThatNeedToBeDeleted);
    }

    /**
     * Deletes each old manifest with version 0 and an immediate commit; the first Solr failure
     * stops the loop with IOException.
     */
    private void removeOldManifests(List<SolrDocument> documentList) throws IOException {
        for (SolrDocument document : documentList) {
            // delete the old manifest
            final String identifier = document.getFieldValue(BlobConfiguration.Field.ID.getFieldName()).toString();
            try {
                removeAndCommitDocument(identifier, 0, true);
                LOG.info(String.format("Removed old manifest for blob with id %s", identifier));
            } catch (SolrServerException e) {
                LOG.info(String.format("Could not remove old manifest for blob with id %s", identifier), e);
                throw new IOException("Solr error, could not delete the old manifest for Blob " + identifier, e);
            }
        }
    }

    /**
     * For each legacy manifest, copies the document through SolrUtils with name and version as the
     * fields not to transfer, sets the id to the unrooted name, and recomputes path, dir, filename
     * and DIRS from it before saving with commit. Part documents are rewritten only when the old
     * id starts with the path separator.
     */
    private void createNewManifests(List<SolrDocument> documentList) throws IOException {
        // create the new documents
        for (SolrDocument document : documentList) {
            final Set<String> fieldsToNotTransfer = new HashSet<>();
            fieldsToNotTransfer.add(BlobConfiguration.Field.NAME.getFieldName());
            fieldsToNotTransfer.add(BlobConfiguration.Field.VERSION.getFieldName());
            final Optional<Set<String>> optionalFieldsToNotTransfer = Optional.of(fieldsToNotTransfer);

            final SolrInputDocument solrInputDocument = SolrUtils.convertToSolrInputDocument(document, optionalFieldsToNotTransfer);
            document.getFieldValue(BlobConfiguration.Field.NAME.getFieldName()).toString();
            final String newIdentifier = BlobPathUtils.unRootPath(document.getFieldValue(BlobConfiguration.Field.NAME.getFieldName()).toString());
            solrInputDocument.setField(BlobConfiguration.Field.ID.getFieldName(), newIdentifier);
            final BlobPathUtils.PathNameParts pathNameParts = BlobPathUtils.getPathNameParts(newIdentifier);
            solrInputDocument.setField(BlobConfiguration.Field.PATH.getFieldName(), pathNameParts.getRootedFullyQualifiedPathName());
            solrInputDocument.setField(BlobConfiguration.Field.DIR.getFieldName(), pathNameParts.getFullPath());
            solrInputDocument.setField(BlobConfiguration.Field.FILENAME.getFieldName(), pathNameParts.getFileName());

            // set the directories
            final List<String> parsedDirectoryPaths = BlobPathUtils.parseDirectoryPaths(pathNameParts.getFullPath());
            // delete the old directries
            if (solrInputDocument.containsKey(BlobConfiguration.Field.DIRS.getFieldName())) {
                solrInputDocument.removeField(BlobConfiguration.Field.DIRS.getFieldName());
            }
            for (final String directory : parsedDirectoryPaths) {
                solrInputDocument.addField(BlobConfiguration.Field.DIRS.getFieldName(), directory);
            }
            try {
                addAndCommitDocument(solrInputDocument, true);
                LOG.info(String.format("Created new manifest for blob with id %s", newIdentifier));
            } catch (SolrServerException e) {
                LOG.error(String.format("Could not create new manifest for blob with id %s", newIdentifier), e);
                throw new IOException("Solr error, could not create the new manifest for Blob " + newIdentifier, e);
            }

            // now update all of the parts to have the old id and the new path
            final String oldIdentifier = document.getFieldValue(BlobConfiguration.Field.ID.getFieldName()).toString();
            if (oldIdentifier.startsWith(BlobPathUtils.PATH_SEPARATOR_STRING_VALUE)) {
                updatePartDocuments(document, pathNameParts.getRootedFullyQualifiedPathName());
            }
        }

    }

    /**
     * Visits each part id listed on the legacy manifest; a manifest without parts needs no part
     * updates.
     */
    private void updatePartDocuments(SolrDocument document, String path) throws IOException {
        final Collection<Object> parts = document.getFieldValues(BlobConfiguration.Field.PARTS.getFieldName());
       if (null != parts) {
            for (Object part : parts) {
                updatePartDocument(part.toString(), path);
            }
        }
    }


    /**
     * Sends a Solr atomic update for one part: remove drops the path value from the part's name
     * field and set writes the path field, leaving the part's other fields, including the raw
     * bytes, as they were.
     */
    private void updatePartDocument(String partId, String path) throws IOException {
        final SolrInputDocument document = new SolrInputDocument();
        document.setField(BlobConfiguration.Field.ID.getFieldName(), partId);

        final Map<String, String> nameRemovalPartialUpdate = new HashMap<>();
        nameRemovalPartialUpdate.put("remove", path);
        document.setField(BlobConfiguration.Field.NAME.getFieldName(), nameRemovalPartialUpdate);

        final Map<String, String> pathAdditionPartialUpdate = new HashMap<>();
        pathAdditionPartialUpdate.put("set", path);
        document.setField(BlobConfiguration.Field.PATH.getFieldName(), pathAdditionPartialUpdate);

        try {
            addAndCommitDocument(document, true);
            LOG.info(String.format("For blob %s - updated the part document %s", path, partId));
        } catch (SolrServerException e) {
            LOG.error(String.format("For blob %s - failed to update the part document %s", path, partId), e);
            throw new IOException(String.format("Solr error, could not update the blob part object %s to change name %s to path", partId, path), e);
        }
    }

    /**
     * Tries to remove a blob from Solr. Raises {@link CloudSolrClient.RouteException} if supplied version is older than
     * things in Solr
     */
    protected void removeAndCommitDocument(final String id,  long version, boolean commit)  throws IOException, SolrServerException {
        final SolrClient server = getSolrServer();
        SolrUtils.removeAndCommitDocument(server, id, version, commit);
    }

    /**
     * Deletes part documents that no manifest lists. Parts newer than ten minutes are not
     * considered, which leaves room for an upload whose manifest is not yet written. The whole
     * diff is skipped if the manifest query could not return every manifest.
     */
    public void deleteOldParts() throws IOException {
        ModifiableSolrParams partQuery = new ModifiableSolrParams();
        partQuery.set(QUERY_KEY, BlobConfiguration.Field.TYPE.getFieldName() + ":" + PART_TYPE +
                " AND " + BlobConfiguration.Field.MODIFICATION_TIME.getFieldName() + ":[* TO NOW-10MINUTES]");
        partQuery.set("sort", BlobConfiguration.Field.MODIFICATION_TIME.getFieldName() + " asc");
        // Only id and size are fetched, oldest first, up to 100000 parts per run; any beyond that
        // wait for a later run.
        partQuery.set("fl", BlobConfiguration.Field.ID.getFieldName(), BlobConfiguration.Field.SIZE.getFieldName());

        partQuery.set(ROWS_FILTER_KEY, "100000");

        final SolrClient server = getSolrServer();

        Map<String, Long> bytesMap = new HashMap<>();
        for (SolrDocument doc : querySolr(partQuery)) {
            String id = doc.getFieldValue(BlobConfiguration.Field.ID.getFieldName()).toString();
            Object sizeObj = doc.getFieldValue(BlobConfiguration.Field.SIZE.getFieldName());
            // A missing or unparsable size counts as 0 bytes, which affects only the reported and
            // counted totals.
            Long size = 0L;
            if (sizeObj != null) {
                try {
                    size = Long.parseLong(sizeObj.toString());
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
            bytesMap.put(id, size);
        }
        Set<String> extantPartIds = new HashSet<>(bytesMap.keySet());

        LOG.debug("Found extant parts: " + extantPartIds);

        ModifiableSolrParams manifestQuery = new ModifiableSolrParams();
        manifestQuery.set(QUERY_KEY, BlobConfiguration.Field.TYPE.getFieldName() + ":" + MANIFEST_TYPE);
        manifestQuery.set("sort", BlobConfiguration.Field.MODIFICATION_TIME.getFieldName() + " desc");
        manifestQuery.set("fl", BlobConfiguration.Field.ID.getFieldName() + "," +
                BlobConfiguration.Field.PARTS.getFieldName());

        manifestQuery.set(ROWS_FILTER_KEY, "100000");

        Set<String> referencedPartIds = new HashSet<>();
        SolrDocumentList manifestDocs = querySolr(manifestQuery);
        // numFound above the number of rows read means some manifests were not returned, and the
        // parts they list would then look unreferenced.
        if (manifestDocs.getNumFound() > manifestDocs.size()) {
            LOG.warn("Skipping deletion of old Blob parts: {} manifests found but only {} were read",
                    manifestDocs.getNumFound(), manifestDocs.size());
            return;
        }
        for (SolrDocument doc : manifestDocs) {
            Collection<Object> list = doc.getFieldValues(BlobConfiguration.Field.PARTS.getFieldName());
            if (list != null) {
                for (Object v : list) {
                    if (v != null) {
                        referencedPartIds.add(v.toString());
                    }
                }
            }
        }

        LOG.debug("Found referenced parts: " + referencedPartIds);

        // What remains are parts older than ten minutes that no manifest read here lists; the size
        // lookups below cannot miss, since these ids came from bytesMap.
        extantPartIds.removeAll(referencedPartIds);
        LOG.debug("Remove these: " + extantPartIds);
        long deletedBytes = 0;
        for (String id : extantPartIds) {
            deletedBytes += bytesMap.get(id);
        }

        if (extantPartIds.size() > 0) {
            try {
                // Deletes all ids in one request and commits before the garbage counter is
                // updated.
                server.deleteById(Lists.newArrayList(extantPartIds));
                server.commit();
                LOG.info("Deleted {} old Blob parts of size {}", extantPartIds.size(), FileUtils.byteCountToDisplaySize(deletedBytes));

                // The ZooKeeper counter accumulates deleted bytes across runs and nodes. With a
                // 100 MB threshold the limit is 104,857,600 bytes, so 90 MB already counted plus
                // 15 MB deleted reaches it: optimize runs and the counter goes back to 0.
                long totalSize = garbageSize.get() + deletedBytes;
                if (totalSize >= config.cleanupOptimizeThresholdInMb * 1024L * 1024 ) {
                    LOG.info("Total size of all deleted blobs since last optimize is {} which is over configurable threshold {} Mb, calling optimize to reclaim disk space",
                            FileUtils.byteCountToDisplaySize(totalSize), config.cleanupOptimizeThresholdInMb);
                    // Optimize rewrites the index segments, which is when disk space held by
                    // deleted documents is reclaimed.
                    server.optimize();
                    // reset to zero after optimizing
                    garbageSize.set(0);
                } else {
                    garbageSize.set(totalSize);
                }

            } catch (SolrServerException e) {
                throw new IOException("Could not delete old Blob parts from Solr", e);
            }
        }
    }

    /**
     * Produces lowercase hex with two digits per byte. Masking with 0xff stops negative bytes from
     * sign-extending, so byte -1 gives ff rather than ffffffff, and 0x0A is padded to 0a; a
     * 16-byte MD5 digest gives 32 characters.
     */
    public static String getHexString(byte[] mdbytes) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < mdbytes.length; i++) {
            String hex = Integer.toHexString(0xff & mdbytes[i]);
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Blob for a manifest with no parts; each open() returns a new empty stream, so readers reach
     * end of stream at once.
     */
    private class EmptyBlob extends Blob {

        public EmptyBlob(String id, final String path, final String dir, final String fileName, String contentType, long size, Date modificationTime, long version, String md5, Map<String, String> metadata) {
            super(id, path, dir, fileName, contentType, size, modificationTime, version, md5, metadata);
        }

        @Override
        public InputStream open() {
            return new ByteArrayInputStream(new byte[0]);
        }
    }
}

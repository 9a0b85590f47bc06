/*
 * Syncs MongoDB to a ConnectorOutput in phases that the caller drives: setProperties and
 * setConnectorOutput, then init, then doInitialSync, then runReader and runIndexer on separate
 * threads. The two threads share a bounded queue of oplog entries. The reader keeps the last ts it
 * has seen in its query, and the indexer moves startTimestamp to each entry it has applied. stop
 * sets volatile flags that every loop checks: a graceful stop lets the indexer drain the queue,
 * while an abort makes both loops return within about one poll interval.
 */
package com.ixsadex.mongodb;

import com.google.common.base.Preconditions;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.mongodb.converters.BasicDocumentConverter;
import com.ixsadex.mongodb.exceptions.InitialSyncInterruptedException;
import com.ixsadex.mongodb.outputs.ConnectorOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Bytes;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.Tag;
import com.mongodb.TagSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bson.types.BSONTimestamp;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does the work of a MongoDB connector: copies the included collections to the output (the
 * initial sync), then tails the oplog. A reader thread (runReader) puts the oplog entries of the
 * included namespaces on a queue, and an indexer thread (runIndexer) applies them to the output.
 *
 * Namespaces are given as "db.collection", "db.*" or "*.*", separated by commas; none given means
 * all. Each indexed document gets its namespace in the "_namespace" field, and its id is the
 * MongoDB _id as text.
 */
public class MongoDBSolrProcessor {

    private static final Logger logger = LoggerFactory.getLogger(MongoDBSolrProcessor.class);

    public static final String ACTION_SYNC = "sync";
    public static final String ACTION_INSERT = "insert";
    public static final String ACTION_UPDATE = "update";
    public static final String NAMESPACE_FIELD = "_namespace";

    /**
     * Used when the configured queue size is zero or negative.
     */
    private static final int DEFAULT_QUEUE_SIZE = 1000;
    /**
     * Bounds every wait: the cursor's maxTime, the queue offer and poll, and the idle sleep, so
     * that each loop sees the stop flags within about this long.
     */
    private static final long POLL_MILLIS = 500;
    private static final String OPLOG_DB = "local";
    private static final String OPLOG_COLLECTION = "oplog.rs";

    private ConnectorProperties properties;
    private ConnectorOutput connectorOutput;
    private BSONTimestamp startTimestamp;
    private MongoClient mongoClient;
    private BasicDocumentConverter converter;
    /**
     * Bounded, so a slow output makes the reader wait in offer instead of letting the queue grow.
     */
    private BlockingQueue<DBObject> queue;
    /**
     * An empty list means everything is included, which is also the state before init.
     */
    private List<String> inclusions = Collections.emptyList();

    private volatile boolean stopRequested;
    private volatile boolean abortRequested;
    /**
     * Set by the reader when it ends; it tells the indexer that an empty queue will stay empty.
     */
    private volatile boolean readerFinished;

    public MongoDBSolrProcessor() {
    }

    public void setProperties(ConnectorProperties properties) {
        this.properties = properties;
    }

    public void setConnectorOutput(ConnectorOutput connectorOutput) {
        this.connectorOutput = connectorOutput;
    }

    /**
     * Oplog entries up to and including this timestamp are skipped.
     */
    public void setStartTimestamp(BSONTimestamp startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    /**
     * Connects to MongoDB and checks the connection; the properties and output must be set.
     */
    public void init() throws Exception {
        Preconditions.checkState(properties != null, "Connector properties are not set");
        Preconditions.checkState(connectorOutput != null, "Connector output is not set");
        // The flags are reset, so a processor that was stopped can be initialised again.
        stopRequested = false;
        abortRequested = false;
        readerFinished = false;
        // For example, a configured size of 0 gives a queue of 1000.
        int queueSize = properties.getDocumentQueueSize() > 0 ? properties.getDocumentQueueSize() : DEFAULT_QUEUE_SIZE;
        queue = new LinkedBlockingQueue<>(queueSize);
        // For example, " app.users, ,logs.* " becomes [app.users, logs.*].
        inclusions = parseInclusions(properties.getNamespaceInclusions());
        converter = createConverter(properties.getDocumentConverterClass());
        mongoClient = createClient();
        // forces a round trip, so a bad address or credentials fail here
        mongoClient.getDB("admin").command(new BasicDBObject("ping", 1)).throwOnError();
        logger.info("Connected to MongoDB {}", mongoClient.getAllAddress());
    }

    /**
     * Sends every document of the included collections to the output.
     *
     * @return when the sync started; oplog entries from then on may not be in the copy yet
     * @throws InitialSyncInterruptedException if stopped before all collections were copied
     */
    public Date doInitialSync() throws Exception {
        Date startTime = new Date();
        for (String dbName : mongoClient.getDatabaseNames()) {
            // The local database, which holds the oplog, is never copied.
            if (OPLOG_DB.equals(dbName)) {
                continue;
            }
            DB db = mongoClient.getDB(dbName);
            for (String collectionName : db.getCollectionNames()) {
                // Collections whose names start with "system." are skipped even when db.* or *.*
                // would match them.
                if (collectionName.startsWith("system.") || !isIncluded(dbName + "." + collectionName)) {
                    continue;
                }
                syncCollection(db.getCollection(collectionName));
            }
        }
        logger.info("Initial sync finished");
        return startTime;
    }

    private void syncCollection(DBCollection collection) throws Exception {
        logger.info("Initial sync of {}", collection.getFullName());
        long count = 0;
        try (DBCursor cursor = collection.find()) {
            while (cursor.hasNext()) {
                // Checked before each document, so a stop takes effect within one send; documents
                // already sent are not taken back.
                if (stopRequested || abortRequested) {
                    throw new InitialSyncInterruptedException("Initial sync stopped in " + collection.getFullName()
                        + " after " + count + " documents");
                }
                send(cursor.next(), collection.getFullName(), ACTION_SYNC);
                count++;
            }
        }
        logger.info("Sent {} documents of {}", count, collection.getFullName());
    }

    /**
     * Tails the oplog from the start timestamp and queues the entries of included namespaces,
     * until stopped.
     */
    public void runReader() throws Exception {
        try {
            DBCollection oplog = mongoClient.getDB(OPLOG_DB).getCollection(OPLOG_COLLECTION);
            BasicDBObject query = new BasicDBObject();
            // Without a start timestamp the query has no ts bound and reads the oplog from its
            // first entry.
            if (startTimestamp != null) {
                query.put("ts", new BasicDBObject("$gt", startTimestamp));
            }
            while (!stopRequested && !abortRequested) {
                // A new cursor on each pass reuses the query, whose ts bound has moved past the
                // last entry read, so a cursor that times out or dies resumes after that entry
                // instead of replaying it.
                try (DBCursor cursor = oplog.find(query)
                    .addOption(Bytes.QUERYOPTION_TAILABLE)
                    .addOption(Bytes.QUERYOPTION_AWAITDATA)
                    .addOption(Bytes.QUERYOPTION_OPLOGREPLAY)
                    .maxTime(POLL_MILLIS, TimeUnit.MILLISECONDS)) {
                    boolean read = false;
                    DBObject entry;
                    // tryNext returns null instead of blocking when no entry is ready, which ends
                    // this pass.
                    while (!stopRequested && !abortRequested && (entry = cursor.tryNext()) != null) {
                        read = true;
                        // The bound moves for every entry, included or not, so entries of skipped
                        // namespaces are not read again.
                        query.put("ts", new BasicDBObject("$gt", entry.get("ts")));
                        String ns = (String) entry.get("ns");
                        if (ns != null && isIncluded(ns)) {
                            // The offer times out so that the reader notices a stop while the
                            // queue is full; on a stop the entry being offered is not queued.
                            while (!queue.offer(entry, POLL_MILLIS, TimeUnit.MILLISECONDS)) {
                                if (stopRequested || abortRequested) {
                                    return;
                                }
                            }
                        }
                    }
                    if (!read) {
                        // a server that does not hold tailable cursors open answers at once
                        Thread.sleep(POLL_MILLIS);
                    }
                }
            }
        } finally {
            // Set however the reader ends, whether by a stop or by an exception, so the indexer
            // stops polling once the queue is empty.
            readerFinished = true;
        }
    }

    /**
     * Applies the queued oplog entries to the output until the reader has finished and, unless
     * aborted, the queue is empty.
     */
    public void runIndexer() throws Exception {
        // Only an abort ends the loop early; after a graceful stop the loop keeps applying entries
        // until the reader has finished and a poll comes back empty.
        while (!abortRequested) {
            DBObject entry = queue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
            if (entry == null) {
                if (readerFinished) {
                    return;
                }
                continue;
            }
            apply(entry);
            // Updated only after apply returns, so if apply throws, startTimestamp still names the
            // last entry that was applied.
            Object ts = entry.get("ts");
            if (ts instanceof BSONTimestamp) {
                startTimestamp = (BSONTimestamp) ts;
            }
        }
    }

    private void apply(DBObject entry) throws Exception {
        String op = (String) entry.get("op");
        String ns = (String) entry.get("ns");
        DBObject object = (DBObject) entry.get("o");
        // Entries without an op or an object are skipped.
        if (op == null || object == null) {
            return;
        }
        switch (op) {
            case "i":
                send(object, ns, ACTION_INSERT);
                break;
            case "u":
                // an update entry holds only the change, so the whole document is read again
                DBObject selector = (DBObject) entry.get("o2");
                // ns is split at its first dot, so "app.users.archive" gives database "app" and
                // collection "users.archive".
                int dot = ns.indexOf('.');
                DBObject current = selector == null ? null
                    : mongoClient.getDB(ns.substring(0, dot)).getCollection(ns.substring(dot + 1)).findOne(selector);
                // If no document matches the selector any more, nothing is sent for this entry.
                if (current != null) {
                    send(current, ns, ACTION_UPDATE);
                }
                break;
            case "d":
                // Deletes go by id alone, as the _id in text form the way send sets it, with no
                // namespace.
                connectorOutput.deleteById(String.valueOf(object.get("_id")));
                break;
            case "c":
                // Of the command entries only drop is handled; for ns "app.$cmd" and object {drop:
                // "users"} this calls deleteByNamespace("app", "users").
                Object dropped = object.get("drop");
                if (dropped != null) {
                    connectorOutput.deleteByNamespace(ns.substring(0, ns.indexOf('.')), dropped.toString());
                }
                break;
            default:
                break;
        }
    }

    private void send(DBObject mongoDocument, String namespace, String action) throws Exception {
        PipelineDocument document = converter.convert(mongoDocument);
        // The _id becomes text: an ObjectId gives its hex string and a number its decimal form.
        document.setId(String.valueOf(mongoDocument.get("_id")));
        // Solr reads the unique key from the fields
        document.setField("id", document.getId());
        document.setField(NAMESPACE_FIELD, namespace);
        connectorOutput.sendDocument(document, action);
    }

    /**
     * @param graceful true to let the indexer finish the queued entries, false to drop them
     */
    public void stop(boolean graceful) {
        stopRequested = true;
        // An abort also sets stopRequested, so every loop that checks only stopRequested ends as
        // well.
        if (!graceful) {
            abortRequested = true;
        }
    }

    public void closeMongoConnection() {
        if (mongoClient != null) {
            mongoClient.close();
            // Set to null, so a second call does nothing.
            mongoClient = null;
        }
    }

    /**
     * For example, with inclusions [app.*], "app.users" is included and "app2.users" is not; a
     * namespace without a dot is treated as a database name.
     */
    boolean isIncluded(String namespace) {
        if (inclusions.isEmpty()) {
            return true;
        }
        int dot = namespace.indexOf('.');
        String db = dot < 0 ? namespace : namespace.substring(0, dot);
        for (String inclusion : inclusions) {
            // Matching is exact and case-sensitive, so other patterns such as "*.users" match only
            // a namespace that is literally that text.
            if (inclusion.equals("*.*") || inclusion.equals(namespace) || inclusion.equals(db + ".*")) {
                return true;
            }
        }
        return false;
    }

    private static List<String> parseInclusions(String namespaceInclusions) {
        List<String> result = new ArrayList<>();
        if (namespaceInclusions != null) {
            for (String ns : namespaceInclusions.split(",")) {
                if (!ns.trim().isEmpty()) {
                    result.add(ns.trim());
                }
            }
        }
        return result;
    }

    private static BasicDocumentConverter createConverter(String className) throws Exception {
        if (className == null || className.trim().isEmpty()) {
            // With no class named, the built-in flatten is used; a named class needs a no-argument
            // constructor and must implement BasicDocumentConverter, otherwise init fails here.
            return MongoDBSolrProcessor::flatten;
        }
        return (BasicDocumentConverter) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
    }

    /**
     * The default conversion: top-level fields keep their names, fields of nested documents are
     * named "a.b", arrays become multi-valued fields and ObjectIds text.
     */
    static PipelineDocument flatten(DBObject mongoDocument) {
        PipelineDocument document = new PipelineDocument();
        addFields(document, "", mongoDocument);
        return document;
    }

    private static void addFields(PipelineDocument document, String name, Object value) {
        if (value instanceof BasicDBList) {
            // Elements are added under the array's own name, so {tags: ["a", "b"]} gives two
            // values of tags, an array of documents repeats fields such as items.name, and an
            // empty array adds nothing.
            for (Object element : (BasicDBList) value) {
                addFields(document, name, element);
            }
        } else if (value instanceof DBObject) {
            DBObject object = (DBObject) value;
            for (String key : object.keySet()) {
                addFields(document, name.isEmpty() ? key : name + "." + key, object.get(key));
            }
        } else if (value != null) {
            // Null values add no field.
            document.addField(name, value instanceof ObjectId ? value.toString() : value);
        }
    }

    @SuppressWarnings("unchecked")
    private MongoClient createClient() {
        // A URL takes precedence; the host list, read preference, tag sets and credentials below
        // are then not used.
        if (properties.getMongoDbUrl() != null && !properties.getMongoDbUrl().isEmpty()) {
            return new MongoClient(new MongoClientURI(properties.getMongoDbUrl()));
        }
        List<ServerAddress> addresses = new ArrayList<>();
        for (Map<String, Object> host : properties.getMongoDbListHosts()) {
            Object port = host.get("port");
            // The port may be a number or text, since it goes through toString and parseInt; a
            // non-numeric port throws here.
            addresses.add(port == null ? new ServerAddress((String) host.get("host"))
                : new ServerAddress((String) host.get("host"), Integer.parseInt(port.toString())));
        }
        MongoClientOptions.Builder options = MongoClientOptions.builder();
        if (properties.getReadPreference() != null) {
            List<TagSet> tagSets = new ArrayList<>();
            if (properties.getTagSetList() != null) {
                for (Map<String, Object> tagSet : properties.getTagSetList()) {
                    List<Tag> tags = new ArrayList<>();
                    // Each entry is expected to hold a "tag_set" list of maps with tag_name and
                    // tag_value; entries that give no tags are left out.
                    List<Map<String, String>> tagMaps = tagSet == null ? null : (List<Map<String, String>>) tagSet.get("tag_set");
                    if (tagMaps != null) {
                        for (Map<String, String> tag : tagMaps) {
                            tags.add(new Tag(tag.get("tag_name"), tag.get("tag_value")));
                        }
                    }
                    if (!tags.isEmpty()) {
                        tagSets.add(new TagSet(tags));
                    }
                }
            }
            // "secondary preferred" is the driver's "secondaryPreferred"
            options.readPreference(ReadPreference.valueOf(properties.getReadPreference().replace(" ", ""), tagSets));
        }
        List<MongoCredential> credentials = new ArrayList<>();
        if (properties.getMongoDbListCredentials() != null) {
            for (Map<String, Object> credential : properties.getMongoDbListCredentials()) {
                // Each credential entry is read for its username, database and password.
                credentials.add(MongoCredential.createCredential((String) credential.get("username"),
                    (String) credential.get("database"), ((String) credential.get("password")).toCharArray()));
            }
        }
        // With no credentials the client is built from the addresses and options alone.
        return credentials.isEmpty() ? new MongoClient(addresses, options.build())
            : new MongoClient(addresses, credentials, options.build());
    }
}

/*
 * Runs one crawl per start call: it builds a client from the datasource's host, credential and
 * read-preference properties, then either walks every included non-system collection or, when a
 * saved oplog timestamp exists, replays only the oplog entries after it. Both paths pass documents
 * through send, which stamps a fetch time and hands them to the job's pipeline, while oplog
 * deletes go straight to the pipeline. The stopped flag, set by stop, is checked between documents
 * and collections, and a stopped crawl saves no timestamp.
 */
package com.ixsadex.connectors.mongodb;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.Fetcher;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bson.BsonTimestamp;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crawls the MongoDB collections the "collections" property names ("db.collection", "db.*" or
 * "*.*", separated by commas): every document becomes a pipeline document with id
 * "{database}.{collection}/{_id}" and its fields flattened ("a.b" for nested documents, arrays
 * multi-valued). With "process_oplog" the replica set's oplog is read from the timestamp the last
 * crawl saved (DATA_DIR/{datasource id}.timestamp) and only the changes are applied: inserted and
 * updated documents are sent again, deleted ones deleted.
 */
public class MongoDBFetcher extends Fetcher {

  private static final Logger LOG = LoggerFactory.getLogger(MongoDBFetcher.class);

  /** Where the oplog timestamps of the datasources are kept. */
  public static String DATA_DIR = System.getProperty("apollo.connectors.data", "data/connectors")
      + File.separator + "mongodb";

  // the datasource properties (see MongoDBItemType)
  private static final String PROCESS_OPLOG = "process_oplog";
  private static final String PROPERTY_LIST_HOSTS = "list_hosts";
  private static final String PROPERTY_HOST = "host";
  private static final String PROPERTY_PORT = "port";
  private static final String PROPERTY_LIST_CREDENTIALS = "list_credentials";
  private static final String PROPERTY_TAG_SET_LIST = "tag_set_list";
  private static final String PROPERTY_READ_PREFERENCES = "read_preferences";
  private static final String PRIMARY = "primary";
  private static final String COLLECTIONS = "collections";
  private static final String OPLOG_DB = "local";
  private static final String OPLOG = "oplog.rs";
  /**
   * The local database holds the oplog itself, so it is skipped both in a full crawl and when
   * replaying entries.
   */
  private static final List<String> SYSTEM_DATABASES = Arrays.asList("admin", "config", OPLOG_DB);

  /**
   * Volatile so that a stop call from another thread is seen by the crawl loops, which read it
   * between documents.
   */
  private volatile boolean stopped;

  @Override
  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    super.start(lastCheckpoint);
    DataSource ds = job.getDataSource();
    job.getJobStatus().start();
    MongoClient client = null;
    try {
      client = createClient(ds);
      List<String> inclusions = inclusions(ds.getString(COLLECTIONS, "*.*"));
      File timestampFile = new File(DATA_DIR, ds.getId() + ".timestamp");
      // Oplog use defaults to true; when it is false, last stays null, so no timestamp is read or
      // written and every crawl is a full one.
      boolean useOplog = ds.getBoolean(PROCESS_OPLOG, true);
      BsonTimestamp last = useOplog ? readTimestamp(timestampFile) : null;
      if (last == null) {
        // Taken before the walk starts, so any change made while collections are being crawled has
        // a later timestamp and is replayed on the next run; null when there is no oplog.
        BsonTimestamp start = useOplog ? latestOplogTimestamp(client) : null;
        for (String database : client.listDatabaseNames()) {
          if (SYSTEM_DATABASES.contains(database)) {
            continue;
          }
          MongoDatabase db = client.getDatabase(database);
          for (String collection : db.listCollectionNames()) {
            if (!stopped && !collection.startsWith("system.") && isIncluded(inclusions, database + "." + collection)) {
              crawlCollection(database, db.getCollection(collection));
            }
          }
        }
        last = start;
      } else {
        last = applyOplog(client, inclusions, last);
      }
      // A stopped crawl keeps the previous timestamp, so the next run repeats the full crawl or
      // the same oplog range and sends those documents again.
      if (useOplog && last != null && !stopped) {
        writeTimestamp(timestampFile, last);
      }
      job.getJobStatus().end(stopped ? JobStatus.State.STOPPED : JobStatus.State.FINISHED);
    } catch (Exception e) {
      LOG.error("MongoDB crawl of {} failed", ds.getId(), e);
      job.getJobStatus().end(JobStatus.State.EXCEPTION, e.getMessage());
      // The job status is ended first, so the failure is recorded even though the caller also gets
      // the exception.
      throw new ConnectorException(e.getMessage(), e);
    } finally {
      if (client != null) {
        client.close();
      }
      // Reset in finally so the inherited running flag clears on success, stop and failure alike.
      running = false;
    }
  }

  @Override
  public void stop() throws ConnectorException {
    stopped = true;
    super.stop();
  }

  @SuppressWarnings("unchecked")
  private static MongoClient createClient(DataSource ds) {
    // A non-empty list_hosts wins; only without it are host and port used, so a datasource with
    // neither connects to localhost:27017.
    List<ServerAddress> hosts = ds.getProperty(PROPERTY_LIST_HOSTS) instanceof List
        ? MongoDBUtils.getListServerAddress((List<Map<String, Object>>) ds.getProperty(PROPERTY_LIST_HOSTS))
        : new ArrayList<>();
    if (hosts.isEmpty()) {
      hosts.add(new ServerAddress(ds.getString(PROPERTY_HOST, "localhost"),
          ds.getInt(PROPERTY_PORT, 27017)));
    }
    List<MongoCredential> credentials = ds.getProperty(PROPERTY_LIST_CREDENTIALS) instanceof List
        ? MongoDBUtils.getListCredentials((List<Map<String, Object>>) ds.getProperty(PROPERTY_LIST_CREDENTIALS))
        : new ArrayList<>();
    List<Map<String, Object>> tagSets = ds.getProperty(PROPERTY_TAG_SET_LIST) instanceof List
        ? (List<Map<String, Object>>) ds.getProperty(PROPERTY_TAG_SET_LIST) : Collections.emptyList();
    // The read preference defaults to primary, with no tag sets unless tag_set_list is a list.
    MongoClientOptions options = MongoDBUtils.configureMongoClientOptions(
        ds.getString(PROPERTY_READ_PREFERENCES, PRIMARY), MongoDBUtils.toTagSetList(tagSets));
    return new MongoClient(hosts, credentials, options);
  }

  /** The "db.collection" patterns of the collections property ("db.*" and "*.*" match every collection). */
  private static List<String> inclusions(String collections) {
    List<String> res = new ArrayList<>();
    for (String ns : collections.split(",")) {
      if (!ns.trim().isEmpty()) {
        res.add(ns.trim());
      }
    }
    return res;
  }

  private static boolean isIncluded(List<String> inclusions, String namespace) {
    // The database is the text before the first dot: for "shop.orders.eu", "shop" is checked
    // against "shop.*", and the whole namespace against exact patterns.
    String database = namespace.substring(0, namespace.indexOf('.'));
    return inclusions.contains("*.*") || inclusions.contains(namespace) || inclusions.contains(database + ".*");
  }

  private void crawlCollection(String database, MongoCollection<Document> collection) throws Exception {
    // Try-with-resources closes the cursor when the loop ends early because of stop or when send
    // throws.
    try (MongoCursor<Document> cursor = collection.find().iterator()) {
      while (cursor.hasNext() && !stopped) {
        send(toPipelineDocument(database, collection.getNamespace().getCollectionName(), cursor.next()));
      }
    }
  }

  /** Applies the oplog entries of the crawled collections after the timestamp; returns the last one seen. */
  private BsonTimestamp applyOplog(MongoClient client, List<String> inclusions, BsonTimestamp since) throws Exception {
    MongoCollection<Document> oplog = client.getDatabase(OPLOG_DB).getCollection(OPLOG);
    BsonTimestamp last = since;
    // Strictly after the saved timestamp, so the entry already applied is not applied twice;
    // ascending $natural reads the oplog in write order.
    try (MongoCursor<Document> cursor = oplog.find(Filters.gt("ts", since)).sort(Sorts.ascending("$natural")).iterator()) {
      while (cursor.hasNext() && !stopped) {
        Document entry = cursor.next();
        // Advanced for every entry, including those skipped below, so skipped entries count as
        // consumed when the timestamp is saved.
        last = (BsonTimestamp) entry.get("ts");
        String ns = entry.getString("ns");
        if (ns == null || ns.indexOf('.') < 0 || ns.endsWith(".$cmd") || !isIncluded(inclusions, ns)
            || SYSTEM_DATABASES.contains(ns.substring(0, ns.indexOf('.')))
            || ns.substring(ns.indexOf('.') + 1).startsWith("system.")) {
          continue;
        }
        String database = ns.substring(0, ns.indexOf('.'));
        // The collection keeps any further dots, so "shop.orders.eu" gives collection "orders.eu".
        String collection = ns.substring(database.length() + 1);
        // Update entries carry the document's selector in o2, while inserts and deletes carry the
        // document or its selector in o.
        Document target = "u".equals(entry.getString("op")) ? (Document) entry.get("o2") : (Document) entry.get("o");
        Object id = target == null ? null : target.get("_id");
        if (id == null) {
          continue;
        }
        if ("d".equals(entry.getString("op"))) {
          // Deletes skip send, so they get no fetch-time field.
          job.getPipeline().process(PipelineDocument.newDelete(docId(database, collection, id), false), job.getPipelineContext());
        } else {
          // Inserts and updates re-read the current document instead of applying the change; if it
          // is gone by now, nothing is sent, and its later delete entry removes it.
          Document current = client.getDatabase(database).getCollection(collection).find(Filters.eq("_id", id)).first();
          if (current != null) {
            send(toPipelineDocument(database, collection, current));
          }
        }
      }
    }
    return last;
  }

  private static BsonTimestamp latestOplogTimestamp(MongoClient client) {
    try {
      // Descending $natural gives the newest oplog entry.
      Document latest = client.getDatabase(OPLOG_DB).getCollection(OPLOG).find().sort(Sorts.descending("$natural")).first();
      return latest == null ? null : (BsonTimestamp) latest.get("ts");
    } catch (RuntimeException e) {
      // Returning null leaves no timestamp to save, so each later crawl of this datasource is a
      // full one.
      LOG.warn("No oplog to read (not a replica set?); every crawl will be a full one", e);
      return null;
    }
  }

  private void send(PipelineDocument doc) throws Exception {
    addFetchTimeField(doc, System.currentTimeMillis());
    job.getPipeline().process(doc, job.getPipelineContext());
  }

  private static String docId(String database, String collection, Object id) {
    // For database "shop", collection "orders" and _id 42 this gives "shop.orders/42".
    return database + "." + collection + "/" + id;
  }

  private static PipelineDocument toPipelineDocument(String database, String collection, Document d) {
    PipelineDocument doc = new PipelineDocument(docId(database, collection, d.get("_id")));
    doc.addField("collection_s", database + "." + collection);
    addFields(doc, "", d);
    return doc;
  }

  private static void addFields(PipelineDocument doc, String prefix, Object value) {
    if (value instanceof Document) {
      for (Map.Entry<String, Object> e : ((Document) value).entrySet()) {
        // A dot is appended only when the value is a nested document: {a: {b: 1}} recurses with
        // prefix "a." and adds field "a.b" = 1.
        addFields(doc, prefix + e.getKey() + (e.getValue() instanceof Document ? "." : ""), e.getValue());
      }
    } else if (value instanceof List) {
      for (Object v : (List<?>) value) {
        // Documents inside a list get a dot after the list's name ("tags.x"); scalars in a list
        // are all added under the same name, making it multi-valued.
        addFields(doc, v instanceof Document && !prefix.isEmpty() ? prefix + "." : prefix, v);
      }
    } else if (value instanceof ObjectId) {
      doc.addField(prefix, value.toString());
    } else if (value != null && !prefix.isEmpty()) {
      // Numbers, booleans and dates keep their type; other values become strings, and nulls are
      // dropped.
      doc.addField(prefix, value instanceof Number || value instanceof Boolean || value instanceof java.util.Date
          ? value : value.toString());
    }
  }

  private static BsonTimestamp readTimestamp(File file) throws IOException {
    if (!file.isFile()) {
      return null;
    }
    // The file holds "time:inc", so "120:3" gives BsonTimestamp(120, 3); a malformed file throws
    // and ends the crawl with the exception state.
    String[] parts = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim().split(":");
    return new BsonTimestamp(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
  }

  private static void writeTimestamp(File file, BsonTimestamp ts) throws IOException {
    // Creates the data directory on the first save; later saves overwrite the file.
    Files.createDirectories(file.getParentFile().toPath());
    Files.write(file.toPath(), (ts.getTime() + ":" + ts.getInc()).getBytes(StandardCharsets.UTF_8));
  }
}

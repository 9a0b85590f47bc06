/*
 * Keeps per-document archiving metadata in MySQL: a version counter per raw document name, the
 * highest version saved, the highest purged version, a state flag and an indexing context, plus a
 * table mapping collection names to numeric ids. The constructor creates the database and both
 * tables if absent, builds a bounded DBCP connection pool and preloads the collection map. Each
 * public method then borrows one pooled connection, runs one statement and releases everything
 * through closeQuietly. A document's record is created or bumped by obtainNewVersion, advanced by
 * markVersionSaved, and trimmed through findPurgeVersionCandidates and saveLastPurgedVersion,
 * while deleteByQuery marks matching rows by bumping their version. Collection names resolve
 * through a shared in-memory cache that nothing in this class shrinks.
 */
package com.ixsadex.apollo.archiving.mysql;

import com.ixsadex.apollo.archiving.ArchivingChecks;
import com.ixsadex.apollo.archiving.ArchivingConfiguration;
import com.ixsadex.apollo.archiving.ArchivingException;
import com.ixsadex.apollo.archiving.MetadataStore;
import com.ixsadex.apollo.common.error.ArchivingErrors;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores raw document metadata in MySql
 */
public class MySqlMetadataStore implements MetadataStore {
    private final static Logger LOG = LoggerFactory.getLogger(MySqlMetadataStore.class);

    /**
     * Every method borrows from this pool, and closing a borrowed connection hands it back. Each
     * method must therefore close what it borrows in its finally block, or the pool, capped at
     * conf.maxConnections, runs dry.
     */
    private final PoolingDataSource<PoolableConnection> dataSource;
    private final int purgeBatchSize;
    private final String selectPurgeCandidatesQuery;
    private final int keepVersions;
    /**
     * Cache of collection name to id. It is a ConcurrentHashMap because concurrent callers may add
     * to it. It is filled by the constructor, getCollectionOrSave and getCollectionOrSelect, and
     * nothing here removes entries.
     */
    private Map<String, Integer> collections;

    /**
     * The configuration is read and the purge query is built before the argument checks run. Those
     * checks sit outside the try, so their failures are not wrapped as CantConnectToStorage.
     */
    @Inject
    public MySqlMetadataStore(ArchivingConfiguration conf) throws ArchivingException {
        String host = conf.mysqlHost;
        int port = conf.mysqlPort;
        String user = conf.mysqlUser;
        String pwd = conf.mysqlPwd;
        String  database = conf.mysqlDatabase;
        this.purgeBatchSize = conf.purgeBatchSize;
        // A row qualifies when more than keepVersions saved versions remain unpurged and its last
        // update is over an hour old. For example, keepVersions 3 with cur_version 10 and
        // last_purged_version 5 gives 5 > 3, so it is a candidate. The batch size is fixed into
        // LIMIT, so each call returns at most purgeBatchSize names; keepVersions is bound later as
        // the only parameter.
        this.selectPurgeCandidatesQuery = "select raw_doc_name from raw_docs where cur_version - last_purged_version > ? AND doc_update_ts < NOW() - INTERVAL 1 HOUR LIMIT " + String.valueOf(purgeBatchSize);
        this.keepVersions = conf.keepVersions;
        ArchivingChecks.checkArgument(host, "MySql host name");
        ArchivingChecks.checkArgument(port, "MySql port");
        ArchivingChecks.checkArgument(user, "MySql user");
        ArchivingChecks.checkArgument(pwd, "MySql password");
        ArchivingChecks.checkArgument(database, "MySql database name");


        // The first connection goes to the server without a database, because the database may not
        // exist yet; only after create database succeeds can the pool point at url.
        String noDatabaseUrl = "jdbc:mysql://" + host + ":" + port + "/";
        String url = noDatabaseUrl + database;

        Connection conn = null;
        Statement statement = null;
        PreparedStatement selectStatement = null;
        ResultSet rs = null;

        try {
            Class.forName("com.mysql.jdbc.Driver");
            //Creating database if it does not exist
            ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(noDatabaseUrl, user, pwd);
            conn = connectionFactory.createConnection();
            statement = conn.createStatement();
            String CREATE_DATABASE = "create database if not exists " + database;
            statement.executeUpdate(CREATE_DATABASE);
            // These are closed right away because statement and conn are reassigned for the pooled
            // connection below, and the finally block only sees the latest references.
            statement.close();
            conn.close();
            //creating connection pool
            connectionFactory = new DriverManagerConnectionFactory(url, user, pwd);
            // The factory must be handed its pool through setPool so the connections it makes know
            // where to return on close; setMaxTotal caps how many can be borrowed at once.
            PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(connectionFactory, null);
            GenericObjectPool<PoolableConnection> connectionPool = new GenericObjectPool<PoolableConnection>(poolableConnectionFactory);
            connectionPool.setMaxTotal(conf.maxConnections);
            poolableConnectionFactory.setPool(connectionPool);
            dataSource = new PoolingDataSource<PoolableConnection>(connectionPool);
            //checking (creating) schema
            conn = dataSource.getConnection();
            statement = conn.createStatement();
            // In raw_docs, version is the counter handed out by obtainNewVersion, cur_version is
            // the highest version marked saved and last_purged_version is the highest purged one.
            // state is set to 0 by markVersionSaved and to 1 by deleteByQuery. The unique key on
            // raw_doc_name drives the upsert in obtainNewVersion.
            String CREATE_MASTER_TABLE = "create table if not exists raw_docs (id bigint(20) not null auto_increment primary key, raw_doc_name VARCHAR(100) not null, version int not null, " +
                    "cur_version int DEFAULT 0, last_purged_version int DEFAULT 0, doc_update_ts TIMESTAMP(3), orig_raw_doc_name VARCHAR(10000) not null, collection_id MEDIUMINT not null, datasource_id VARCHAR(300), state tinyint not null DEFAULT 0, " +
                    "index_context LONGTEXT, UNIQUE KEY (raw_doc_name), index (collection_id), index (datasource_id(255)), INDEX (orig_raw_doc_name(255)), index (doc_update_ts)) ENGINE=InnoDB DEFAULT CHARSET=utf8 COLLATE utf8_bin";
            statement.executeUpdate(CREATE_MASTER_TABLE);
            String CREATE_COLLECTIONS_TABLE = "create table if not exists collections (id MEDIUMINT not null auto_increment primary key, collection_name VARCHAR(130) not null, " +
                    "UNIQUE KEY (collection_name) ) ENGINE=InnoDB DEFAULT CHARSET=utf8 COLLATE utf8_bin";
            statement.executeUpdate(CREATE_COLLECTIONS_TABLE);
            //restoring collection info
            String SELECT = "select collection_name, id from collections";
            selectStatement = conn.prepareStatement(SELECT);
            rs = selectStatement.executeQuery();
            // The map is filled locally and assigned to the field only after all rows are read.
            Map<String, Integer> collections = new ConcurrentHashMap<>();
            while (rs.next()) {
                collections.put(rs.getString(1), rs.getInt(2));
            }
            this.collections = collections;
        } catch (Exception ex) {
            LOG.error("Error initializing", ex);
            throw new ArchivingException(ArchivingErrors.CantConnectToStorage, "MySql " + url, ex);
        } finally {
            // This closes the second statement and connection; the pool itself stays open, since
            // nothing in this class closes it.
            closeQuietly(rs, selectStatement, statement, conn);
        }
    }

    /*
    * Saves document record and returns version 1 if it passes through archiver first time or incremented version if it is already there.
    * The insert or increment is done as a single MySql statement.
    */
    @Override
    public int obtainNewVersion(String rawDocumentName, String collectionName, String origRawDocumentName) throws IOException {
        ArchivingChecks.checkArgument(collectionName, "collection id");
        ArchivingChecks.checkArgument(rawDocumentName, "raw document name");

        Connection conn = null;
        PreparedStatement headerStatement = null;
        ResultSet rs = null;
        PreparedStatement detailStatement = null;
        int version;

        try {
            // Unknown collection names are inserted here, so obtaining a version also registers
            // the collection.
            int collectionId = getCollectionOrSave(collectionName);
            conn = dataSource.getConnection();
            // This upsert is keyed on the unique raw_doc_name. A new name inserts version 1. An
            // existing one gets version + 1, and wrapping that in last_insert_id makes the new
            // value the generated key read below. For example, a stored version 4 becomes 5, and
            // the key reads 5.
            final String SAVE_HEADER = "insert into raw_docs (raw_doc_name, orig_raw_doc_name, version, doc_update_ts, collection_id) values (?, ?, 1, NOW(), ?) " +
                    "on duplicate key update version = last_insert_id(version + 1), doc_update_ts = NOW()";

            headerStatement = conn.prepareStatement(SAVE_HEADER, Statement.RETURN_GENERATED_KEYS);
            headerStatement.setString(1, rawDocumentName);
            headerStatement.setString(2, origRawDocumentName);
            headerStatement.setInt(3, collectionId);
            int affectedRows = headerStatement.executeUpdate();
            rs = headerStatement.getGeneratedKeys();
            if (!rs.next()) {
                LOG.error("Error obtaining generated version for " + origRawDocumentName);
                throw new ArchivingException(ArchivingErrors.General, "Error obtaining generated version for " + origRawDocumentName);
            } else {
                version = rs.getInt(1);
            }
            // MySQL reports 1 affected row for a plain insert and 2 when the duplicate-key update
            // changed the row. On a plain insert the generated key is the auto-increment row id,
            // not a version, so case 1 replaces it with 1. Any other count is a failure.
            switch (affectedRows) {
                case 1:
                    LOG.debug("created record for " + origRawDocumentName);
                    version = 1;
                    break;
                case 2:
                    LOG.debug("incremented version for " + origRawDocumentName);
                    break;
                default:
                    LOG.error("Error saving metadata for " + origRawDocumentName + " affectedRows = " + affectedRows);
                    throw new ArchivingException(ArchivingErrors.General, "Error saving metadata for " + origRawDocumentName + " affectedRows = " + affectedRows);
            }
        } catch (ArchivingException ex) {
            throw ex;
        } catch (Exception ex) {
            LOG.error("Error saving metadata for  " + origRawDocumentName, ex);
            throw new ArchivingException(ArchivingErrors.General, "Error saving metadata for  " + origRawDocumentName, ex);
        } finally {
            closeQuietly(rs, headerStatement, detailStatement, conn);
        }
        return version;
    }

    /*
    Reads metadata for a raw document.
     */
    @Override
    public MetadataRecord readMetadata(String rawDocumentName, String collectionName) throws IOException {
        ArchivingChecks.checkArgument(collectionName, "collection id");
        ArchivingChecks.checkArgument(rawDocumentName, "raw document name");
        // This uses the select path, not save, so reading never creates a collection; an unknown
        // collection is reported the same way as a missing document.
        Integer expectedCollectionId = getCollectionOrSelect(collectionName);
        if (expectedCollectionId == null) {
            throw new ArchivingException(ArchivingErrors.CollectionMetadataNotExist, "No indexing context for  " + collectionName + " for raw document " + rawDocumentName);
        }
        Connection conn = null;
        PreparedStatement selectStatement = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            final String SELECT = "select cur_version, index_context, doc_update_ts, state, collection_id, last_purged_version from raw_docs where raw_doc_name = ?";
            selectStatement = conn.prepareStatement(SELECT);
            selectStatement.setString(1, rawDocumentName);
            rs = selectStatement.executeQuery();
            if (rs.next()) {
                // This version is cur_version, the last version marked saved, not the counter
                // handed out by obtainNewVersion.
                int version = rs.getInt(1);
                String indexContext = rs.getString(2);
                long updateTs = rs.getTimestamp(3).getTime();
                int state = rs.getInt(4);
                int collectionId = rs.getInt(5);
                int lastPurgeVersion = rs.getInt(6);
                // A row stored under another collection fails this check instead of returning that
                // collection's metadata.
                ArchivingChecks.checkPostCondition(expectedCollectionId.equals(collectionId), "Archiver metadata for wrong collection found");
                return new MetadataRecord(version, indexContext, updateTs, state, lastPurgeVersion);
            } else {
                throw new ArchivingException(ArchivingErrors.CollectionMetadataNotExist, "No indexing context for  " + collectionName + " for raw document " + rawDocumentName);
            }
        } catch (ArchivingException ex) {
            throw ex;
        } catch (Exception ex) {
            LOG.error("Error reading metadata for  " + rawDocumentName, ex);
            throw new ArchivingException(ArchivingErrors.General, "Error reading metadata for  " + rawDocumentName, ex);
        } finally {
            closeQuietly(rs, selectStatement, conn);
        }

    }

    /*
    Marks version as saved in storage
     */
    @Override
    public boolean markVersionSaved(String rawDocumentName, int version, String indexingContext, String datasource) throws IOException {
        Connection conn = null;
        PreparedStatement updateStatement = null;
        ResultSet rs = null;

        try {
            conn = dataSource.getConnection();
            // This only moves cur_version forward. For example, cur_version 5 with version 4
            // matches no row and returns false, so a late save of an older version cannot roll the
            // record back. A match also sets state to 0, clearing the mark set by deleteByQuery.
            final String UPDATE = "update raw_docs set cur_version = ?, state = 0, index_context = ?, datasource_id = ? where raw_doc_name = ? and (cur_version is null or cur_version < ?)";
            updateStatement = conn.prepareStatement(UPDATE);
            updateStatement.setInt(1, version);
            updateStatement.setString(2, indexingContext);
            updateStatement.setString(3, datasource);
            updateStatement.setString(4, rawDocumentName);
            updateStatement.setInt(5, version);
            int affectedRows  = updateStatement.executeUpdate();
            // A result of false covers both an unknown name and a version that is not newer; the
            // return value does not tell them apart.
            switch (affectedRows) {
                case 0:
                    return false;
                case 1:
                    return true;
                default:
                    LOG.error("could not mark version saved for " + rawDocumentName + " affectedRows = " + affectedRows);
                    throw new ArchivingException(ArchivingErrors.General, "could not mark version saved for " + rawDocumentName + " affectedRows = " + affectedRows);
            }
        } catch (ArchivingException ex) {
            throw ex;
        } catch (Exception ex) {
            LOG.error("Error reading version for  " + rawDocumentName, ex);
            throw new ArchivingException(ArchivingErrors.General, "Error reading version for  " + rawDocumentName, ex);
        } finally {
            closeQuietly(rs, updateStatement, conn);
        }
    }

    /*
    Returns current version of a raw document given its name.
     */
    @Override
    public int currentVersion(String rawDocumentName) throws IOException {
        ArchivingChecks.checkArgument(rawDocumentName, "raw document name");
        Connection conn = null;
        PreparedStatement selectStatement = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            final String SELECT = "select cur_version from raw_docs where raw_doc_name = ?";
            selectStatement = conn.prepareStatement(SELECT);
            selectStatement.setString(1, rawDocumentName);
            rs = selectStatement.executeQuery();
            if (rs.next()) {
                // This yields 0 for a row whose cur_version is still the default 0, that is,
                // created but never marked saved.
                return rs.getInt(1);
            } else {
                // An unknown name raises RawDocNotExist, which is distinct from the General code
                // used for SQL failures.
                throw new ArchivingException(ArchivingErrors.RawDocNotExist, "No raw document " + rawDocumentName + " exists");
            }
        } catch (ArchivingException ex) {
            throw ex;
        } catch (Exception ex) {
            LOG.error("Error reading current version for  " + rawDocumentName, ex);
            throw new ArchivingException(ArchivingErrors.General, "Error reading current version for  " + rawDocumentName, ex);
        } finally {
            closeQuietly(rs, selectStatement, conn);
        }
    }

    /*
    Returns first not yet purged version and last saved version
     */
    @Override
    public int[] existingVersions(String rawDocumentName) throws IOException {
        ArchivingChecks.checkArgument(rawDocumentName, "raw document name");
        Connection conn = null;
        PreparedStatement selectStatement = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            final String SELECT = "select last_purged_version, cur_version from raw_docs where raw_doc_name = ?";
            selectStatement = conn.prepareStatement(SELECT);
            selectStatement.setString(1, rawDocumentName);
            rs = selectStatement.executeQuery();
            int[] result = new int[2];
            if (rs.next()) {
                result[1] = rs.getInt(2);
                // The first unpurged version is one past last_purged_version; for example,
                // last_purged_version 3 and cur_version 7 give {4, 7}. When nothing has been saved
                // yet (cur_version 0), both entries are 0 whatever the purge mark says.
                result[0] = (result[1] == 0) ? 0 : rs.getInt(1) + 1;
                return result;
            } else {
                throw new ArchivingException(ArchivingErrors.RawDocNotExist, "No raw document " + rawDocumentName + " exists");
            }
        } catch (ArchivingException ex) {
            throw ex;
        } catch (Exception ex) {
            LOG.error("Error reading existing versions for  " + rawDocumentName, ex);
            throw new ArchivingException(ArchivingErrors.General, "Error reading existing versions for  " + rawDocumentName, ex);
        } finally {
            closeQuietly(rs, selectStatement, conn);
        }
    }

    /*
    Saves the last purged version of a raw document if it is newer than the stored one
     */
    @Override
    public void saveLastPurgedVersion(String rawDocumentName, int version) throws IOException {
        Connection conn = null;
        PreparedStatement updateStatement = null;
        ResultSet rs = null;

        try {
            conn = dataSource.getConnection();
            // The guard last_purged_version < ? keeps the mark monotonic, so recording an older
            // purge never lowers it.
            final String UPDATE = "update raw_docs set last_purged_version = ? where raw_doc_name = ? and last_purged_version < ?";
            updateStatement = conn.prepareStatement(UPDATE);
            updateStatement.setInt(1, version);
            updateStatement.setString(2, rawDocumentName);
            updateStatement.setInt(3, version);
            int affectedRows = updateStatement.executeUpdate();
            // Zero rows, from an unknown name or a version that is not newer, is accepted without
            // error.
            switch (affectedRows) {
                case 0:
                case 1:
                    return;
                default:
                    LOG.error("could not save last purged version for " + rawDocumentName + " affectedRows = " + affectedRows);
                    throw new ArchivingException(ArchivingErrors.General, "could not save last purged version for " + rawDocumentName + " affectedRows = " + affectedRows);
            }
        } catch (ArchivingException ex) {
            throw ex;
        } catch (Exception ex) {
            LOG.error("Error saving last purged version for  " + rawDocumentName, ex);
            throw new ArchivingException(ArchivingErrors.General, "Error saving last purged version for  " + rawDocumentName, ex);
        } finally {
            closeQuietly(rs, updateStatement, conn);
        }
    }

    @Override
    public List<String> findPurgeVersionCandidates() throws IOException {
        // keepVersions fills the query's single placeholder; the one-hour delay and the batch
        // limit are fixed in the query text.
        return processQuery(selectPurgeCandidatesQuery, keepVersions);
    }

    @Override
    public void deleteByQuery(String collectionName, String datasourceId) throws IOException {
        // At least one filter is required, and each branch below binds one or both of them in its
        // where clause.
        ArchivingChecks.checkPreCondition(StringUtils.isNotEmpty(collectionName) || StringUtils.isNotEmpty(datasourceId), "Delete query has to have collection id or datasource id");
        Integer collectionId;
        if (StringUtils.isNotEmpty(collectionName)) {
            collectionId = getCollectionOrSelect(collectionName);
            // A named but unknown collection has no rows, so there is nothing to mark.
            if (collectionId == null) {
                return;
            }
        } else {
            collectionId = null;
        }
        Connection conn = null;
        PreparedStatement deleteStatement = null;
        try {
            conn = dataSource.getConnection();
            // Rows are marked rather than removed. MySQL applies single-table update assignments
            // left to right, so cur_version takes the already bumped version. For example, version
            // 4 becomes version 5 with cur_version 5 and state 1, and a later obtainNewVersion
            // continues from 6.
            final String QUERY = "update raw_docs set version = version + 1, cur_version = version, state = 1 where ";
            final String DELETE_BY_COLLECTION_AND_DATASOURCE = QUERY + "collection_id = ? and datasource_id = ?";
            final String DELETE_BY_COLLECTION = QUERY + "collection_id = ?";
            final String DELETE_BY_DATASOURCE = QUERY + "datasource_id = ?";
            // Reaching the last branch means collectionName was empty, so the precondition
            // guarantees that datasourceId is not.
            if (collectionId != null && StringUtils.isNotEmpty(datasourceId)) {
                deleteStatement = conn.prepareStatement(DELETE_BY_COLLECTION_AND_DATASOURCE);
                deleteStatement.setInt(1, collectionId);
                deleteStatement.setString(2, datasourceId);
            } else if (collectionId != null) {
                deleteStatement = conn.prepareStatement(DELETE_BY_COLLECTION);
                deleteStatement.setInt(1, collectionId);
            } else {
                deleteStatement = conn.prepareStatement(DELETE_BY_DATASOURCE);
                deleteStatement.setString(1, datasourceId);
            }

            int affectedRows = deleteStatement.executeUpdate();
            LOG.info("Deleted " + affectedRows + " from archiver metadata for collection " + collectionName + " datasource " + datasourceId);
        } catch (Exception ex) {
            LOG.error("Error performing delete for collection  " + collectionName + " datasource " + datasourceId, ex);
            throw new ArchivingException(ArchivingErrors.General, "Error performing delete for collection " + collectionName + " datasource " + datasourceId, ex);
        } finally {
            closeQuietly(deleteStatement, conn);
        }
    }

    /*
    Fetches all raw document names and calls processor synchronously
     */
    @Override
    public void processCollection(String collectionName, Processor processor) throws IOException {
        ArchivingChecks.checkArgument(collectionName, "collection id");
        ArchivingChecks.checkArgument(processor, "processor");
        // For an unknown collection this returns without calling the processor.
        Integer collectionId = getCollectionOrSelect(collectionName);
        if (collectionId == null) {
            return;
        }
        Connection conn = null;
        PreparedStatement selectStatement = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            final String SELECT = "select orig_raw_doc_name from raw_docs where collection_id = ?";
            selectStatement = conn.prepareStatement(SELECT);
            selectStatement.setInt(1, collectionId);
            rs = selectStatement.executeQuery();
            // The processor runs while the result set and pooled connection stay open, so slow
            // processing holds a connection for the whole scan. An exception from the processor
            // stops the scan and is wrapped as General.
            while (rs.next()) {
                processor.process(rs.getString(1));
            }
        } catch (Exception ex) {
            LOG.error("Error processing docs for  " + collectionName, ex);
            throw new ArchivingException(ArchivingErrors.General, "Error processing docs for   " + collectionName, ex);
        } finally {
            closeQuietly(rs, selectStatement, conn);
        }
    }

    /**
     * Callers pass the result set first, then statements, then the connection, and they are closed
     * in that order. Nulls are skipped, so locals that were never assigned can be passed.
     */
    private void closeQuietly(AutoCloseable... autoCloseables) {
        if (autoCloseables == null) {
            return;
        }
        for (AutoCloseable closeable: autoCloseables) {
            closeQuietly(closeable);
        }
    }

    /**
     * Close failures are only logged, so cleanup in a finally block never replaces an exception
     * already being thrown.
     */
    private void closeQuietly(AutoCloseable autoCloseables) {
        if (autoCloseables == null) {
            return;
        }
        try {
            autoCloseables.close();
        } catch (Exception ex) {
            LOG.warn("Exception closing " + autoCloseables, ex);

        }
    }

    /**
     * A cache hit returns at once. On a miss, the duplicate-key clause id = last_insert_id(id)
     * makes an existing row's id the generated key, so new and already-stored names both yield
     * their id from getGeneratedKeys. Two callers racing on the same new name end with the same
     * id, and the repeated put stores the same value.
     */
    private Integer getCollectionOrSave(String collection) throws ArchivingException {
        Integer id = collections.get(collection);
        if (id != null) {
            return id;
        }
        Connection conn = null;
        PreparedStatement saveStatement = null;
        ResultSet rs = null;
        Integer savedId;
        try {
            conn = dataSource.getConnection();
            final String SAVE_COLLECTION = "insert into collections (collection_name) values (?) on duplicate key update id = last_insert_id(id)";
            saveStatement = conn.prepareStatement(SAVE_COLLECTION, Statement.RETURN_GENERATED_KEYS);
            saveStatement.setString(1, collection);
            int affectedRows = saveStatement.executeUpdate();
            // 1 means a new collection row was created, 2 means the name already existed, and any
            // other count fails.
            switch (affectedRows) {
                case 1:
                    LOG.info("created record for collection " + collection);
                    break;
                case 2:
                    LOG.debug("looked up id for collection " + collection);
                    break;
                default:
                    LOG.error("could not save data for collection " + collection + " affectedRows = " + affectedRows);
                    throw new ArchivingException(ArchivingErrors.General, "Error saving data for collection " + collection + " affectedRows = " + affectedRows);
            }
            rs = saveStatement.getGeneratedKeys();
            if (!rs.next()) {
                LOG.error("could not read saved collection id for " + collection);
                throw new ArchivingException(ArchivingErrors.General, "Error reading saved collection id for " + collection);
            }
            savedId = rs.getInt(1);
        } catch (ArchivingException ex) {
            throw ex;
        } catch (Exception ex) {
            LOG.error("Error saving collection  " + collection, ex);
            throw new ArchivingException(ArchivingErrors.General, "Error saving collection " + collection, ex);
        } finally {
            closeQuietly(rs, saveStatement, conn);
        }
        collections.put(collection, savedId);
        return savedId;
    }

    /**
     * This works like getCollectionOrSave but only reads. A miss returns null and is not cached,
     * so a collection created later is still found by a later call.
     */
    private Integer getCollectionOrSelect(String collection) throws ArchivingException {
        Integer id = collections.get(collection);
        if (id != null) {
            return id;
        }
        Connection conn = null;
        PreparedStatement selectStatement = null;
        ResultSet rs = null;
        Integer selectedId;
        try {
            conn = dataSource.getConnection();
            final String SELECT_COLLECTION = "select id from collections where collection_name = ?";
            selectStatement = conn.prepareStatement(SELECT_COLLECTION);
            selectStatement.setString(1, collection);
            rs = selectStatement.executeQuery();
            if (rs.next()) {
                selectedId = rs.getInt(1);
            } else {
                return null;
            }
        } catch (Exception ex) {
            LOG.error("Error selecting collection  " + collection, ex);
            throw new ArchivingException(ArchivingErrors.General, "Error selecting collection " + collection, ex);
        } finally {
            closeQuietly(rs, selectStatement, conn);
        }
        if (selectedId != null) {
            collections.put(collection, selectedId);
        }
        return selectedId;
    }

    /**
     * Binds each int to placeholders 1, 2 and so on, in order, and collects the first column of
     * every row as a string. The list is complete before returning, so the connection is released
     * before callers use it.
     */
    private List<String> processQuery(String query, int... params) throws IOException {
        Connection conn = null;
        PreparedStatement selectStatement = null;
        ResultSet rs = null;
        List<String> result = new LinkedList<>();
        try {
            conn = dataSource.getConnection();
            selectStatement = conn.prepareStatement(query);
            for (int i = 0; i < params.length; i++) {
                selectStatement.setInt(i + 1, params[i]);
            }
            rs = selectStatement.executeQuery();
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result;
        } catch (Exception ex) {
            LOG.error("Error processing query for " + query, ex);
            throw new ArchivingException(ArchivingErrors.General, "Error processing query for " + query, ex);
        } finally {
            closeQuietly(rs, selectStatement, conn);
        }
    }
}

/*
 * Defines the configuration schema for a MongoDB crawl data source and checks a configured source
 * against a live server. Schema building starts in addConnectorSpecificSchema, which adds the
 * hosts, credentials and read-preference parts, then the collections, oplog and batch-size
 * properties, then the inherited commit and verify-access parts. validate runs the inherited
 * checks, then the host, credential and tag-set checks in that order, and returns at the first
 * group that reports errors. It then builds client options through MongoDBUtils, opens a
 * MongoClient with or without credentials, probes the connection, optionally probes read access,
 * checks oplog access, and closes the client in a finally block. The check helpers share no
 * fields: validate passes each one the same errors list, and each helper appends to it.
 */
package com.ixsadex.connectors.mongodb;

import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.utils.StringUtils;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.MongoTimeoutException;
import com.mongodb.ServerAddress;
import com.mongodb.Tag;
import com.mongodb.TagSet;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDBItemType extends DataSourceType {

    /**
     * These keys name the fields inside each entry of the hosts list.
     * MongoDBUtils.getListServerAddress reads the same "host" and "port" literals, so a rename has
     * to be made in both places.
     */
    public final static String PROPERTY_HOST = "host";
    public final static String PROPERTY_PORT = "port";

    /**
     * Key inside each credentials entry. MongoDBUtils.getListCredentials reads "username",
     * "password" and "database" as literals.
     */
    public final static String PROPERTY_USERNAME = "username";

    public final static String PROPERTY_PASSWORD = "password";

    public final static String PROPERTY_DATABASE = "database";

    public final static String COLLECTIONS = "collections";

    public final static String CONVERTER_CLASS = "converter_class";

    /**
     * This flag is required by the schema. When it is true, validate also requires that
     * collections in the "local" database can be listed.
     */
    public final static String PROCESS_OPLOG = "process_oplog";

    public final static String LAST_TIMESTAMP = "last_timestamp";

    public final static String PROPERTY_LIST_HOSTS = "list_hosts";

    public final static String PROPERTY_LIST_CREDENTIALS = "list_credentials";

    public final static String BATCH_SIZE_SOLR_COMMIT = "batch_size_solr_commit";

    /** ReadPreferences **/
    public final static String PROPERTY_READ_PREFERENCES = "read_preferences";
    public final static String PROPERTY_READ_PREFERENCES_TITLE = "Read Preference Modes";
    public final static String PROPERTY_READ_DESCRIPTION = "Read preference describes how MongoDB clients route read operations to the members of a replica set.";

    /* Tag Sets */
    public final static String PROPERTY_TAG_SET_LIST = "tag_set_list" ;
    /**
     * The tag data is nested: tag_set_list holds items, each item has a tag_set array, and each
     * tag_set entry holds a tag_name and a tag_value. MongoDBUtils.toTagSetList reads "tag_set" as
     * a literal.
     */
    public final static String PROPERTY_TAG_SET = "tag_set";
    public final static String PROPERTY_TAG_NAME = "tag_name";
    public final static String PROPERTY_TAG_VALUE = "tag_value";
    public final static String PROPERTY_TAG_SET_LIST_TITLE = "Read Preference Tag Sets";
    public final static String PROPERTY_TAG_SET_LIST_DESC = "A list of Tag Sets used for non-primary read modes" ;

    /** Read Preferences allowed values **/
    public static final String SECONDARY = "secondary";
    /**
     * These strings are also the case labels in MongoDBUtils.configureMongoClientOptions, which
     * matches them exactly. Changing a value here changes which read mode a stored setting
     * selects.
     */
    public static final String SECONDARY_PREFERRED = "secondary preferred";
    public static final String PRIMARY = "primary";
    public static final String PRIMARY_PREFERRED = "primary preferred";
    public static final String NEAREST = "nearest";

    private static final Logger logger = LoggerFactory.getLogger(MongoDBItemType.class);

    protected MongoDBItemType() {
        super("Database",
                "Crawl a MongoDB database. For recrawls, the crawler can use the oplog in MongoDB to discover new content and updates to existing content (updated " +
                        "or removed documents). If a full re-synchronization is required, it can be done by selecting the option and starting the crawl again.",
                "MongoDB");
    }

    @Override
    protected void addConnectorSpecificSchema() {
        schema.withRequired(PROPERTY_LIST_HOSTS, PROCESS_OPLOG);

        addHostProperties();
        addCredentialsProperties();
        addReadPreferenceProperties();

        // The default "*.*" matters in checkAccess: any value containing "*.*" switches to the
        // all-databases check instead of per-database checks.
        schema.withProperty(COLLECTIONS,
                StringType.create()
                        .withDescription("The MongoDB collections to index, in the format 'databaseName.collection'. Multiple collections can be separated by commas." +
                                " The default '*.*' means that all databases and all collections of each database will be crawled (limited by user access).")
                        .withMinLength(1).withDefaultValue("*.*")
                        .withTitle("MongoDB Collections to index"));

        schema.withProperty(PROCESS_OPLOG, BooleanType.create().withDefaultValue(true)
                .withDescription("Process updates from the oplog. Disable this option to perform a full synchronization of content in MongoDB collections with the index.")
                .withTitle("Process OPLog"));

         schema.withProperty(BATCH_SIZE_SOLR_COMMIT, IntegerType.create().withDefaultValue(1000L)
                .withDescription("The number of documents every time solr_commit will be made.").withTitle("Batch size Solr commit"));

        // These two inherited helpers run after the connector properties. validate later reads a
        // "verify_access" property to decide whether to run the access checks.
        addCommitSchema();

        addVerifyAccessSchema();

    }

    /**
     * Builds an optional array of credential rows. The schema does not require the inner fields,
     * but validate rejects any row whose database, username or password is missing or empty.
     */
    protected void addCredentialsProperties() {

        ObjectType credentials = ObjectType.create().withTitle("Credentials");
        credentials.withProperty(PROPERTY_DATABASE,
                StringType.create().withTitle("Database")
                        .withDescription("The database where the user is defined"));

        credentials.withProperty(PROPERTY_USERNAME,
                StringType.create().withTitle("Username")
                        .withDescription("The username to use if the MongoDB instance requires a username and password."));

        credentials.withProperty(PROPERTY_PASSWORD,
                StringType.create().withTitle("Password")
                        .withHints(new String[]{"secret"})
                        .withDescription("The password to use if the MongoDB instance requires a username and password."));

       ArrayType<Object> sourceCredentials = ArrayType.createObjectArray(credentials)
                .withTitle("Credentials")
                .withDescription("Credentials for Mongo databases");

        schema.withProperty(PROPERTY_LIST_CREDENTIALS, sourceCredentials);
    }

    /**
     * Neither the host nor the port field has its own default. The localhost:27017 default quoted
     * in their descriptions comes from the single-entry list set as the array default.
     */
    protected void addHostProperties() {

        ObjectType hosts = ObjectType.create().withTitle("Hosts");
        hosts.withProperty(PROPERTY_HOST,
                StringType.create().withTitle("Host")
                        .withDescription("The hostname of the MongoDB instance. The default is 'localhost'."));

        hosts.withProperty(PROPERTY_PORT,
                IntegerType.create().withTitle("Port")
                        .withDescription("The port of the MongoDB instance. The default '27017'."));

        // The port is stored as an Integer, the type that MongoDBUtils casts the port to when it
        // builds a ServerAddress.
        Map<String, Object> defaultHostAndPort = new HashMap<String, Object>();
        defaultHostAndPort.put(PROPERTY_HOST, "localhost");
        defaultHostAndPort.put(PROPERTY_PORT, 27017);
        ArrayType<Object> sourceHosts = ArrayType.createObjectArray(hosts).withTitle("Hosts").withDefaultValue(Collections.singletonList(defaultHostAndPort)).withDescription("Host and ports of Mongo nodes");

        schema.withProperty(PROPERTY_LIST_HOSTS, sourceHosts);
    }

    protected void addReadPreferenceProperties() {

        /** A List with Read Preference modes (primary by default) **/
        StringType readPreferences = StringType.create().withTitle(PROPERTY_READ_PREFERENCES_TITLE).withDefaultValue(PRIMARY);
        // The allowed values are exactly the five mode constants, and the default is primary, the
        // one mode that never uses tag sets.
        readPreferences.withAllowedValues(PRIMARY, PRIMARY_PREFERRED, SECONDARY, SECONDARY_PREFERRED, NEAREST);
        readPreferences.withDescription(PROPERTY_READ_DESCRIPTION);
        schema.withProperty(PROPERTY_READ_PREFERENCES, readPreferences);

        /* Tag Sets */
        ObjectType tagSetItem = ObjectType.create().withTitle("Tag Sets Item").withDescription("Tag Set Item");
        ObjectType tag = ObjectType.create().withTitle("Tags");
        // Name and value default to an empty string. checkTagSetList rejects only null, so empty
        // strings reach the driver's Tag and TagSet constructors.
        tag.withProperty(PROPERTY_TAG_NAME, StringType.create()
                .withTitle("Tag Name").withDescription("Name of the tag").withDefaultValue(""));
        tag.withProperty(PROPERTY_TAG_VALUE, StringType.create()
                .withTitle("Tag Value").withDescription("Value of the tag").withDefaultValue(""));
        ArrayType tagSet = (ArrayType) ((ArrayType) ArrayType.createObjectArray(tag).withTitle("Tag Set")
                .withDescription("Set of Tags")).withDefaultValue(Collections.emptyList());

        tagSetItem.withProperty(PROPERTY_TAG_SET, tagSet);
        ArrayType<Object> tagSetList = ArrayType.createObjectArray(tagSetItem).withTitle(PROPERTY_TAG_SET_LIST_TITLE)
                .withDescription(PROPERTY_TAG_SET_LIST_DESC).withDefaultValue(Collections.emptyList());
        schema.withProperty(PROPERTY_TAG_SET_LIST, tagSetList);

        // Groups the mode and its tag sets under one heading.
        schema.withPropertyGroup("Read Preferences Selection", new String[]{PROPERTY_READ_PREFERENCES, PROPERTY_TAG_SET_LIST});
    }

    @Override
    public List<ValidationError> validate(DataSource ds) {

        // When the inherited checks report anything, no server contact is attempted and those
        // errors are returned alone.
        List<ValidationError> errors = super.validate(ds);
        if (!errors.isEmpty()) {
            return errors;
        }

        MongoClient mongoServer = null;
        String collections = (String) ds.getProperty(COLLECTIONS);
        // These unchecked casts assume list-of-map values shaped like the array schemas above. A
        // differently shaped value fails with a ClassCastException before the try block.
        List<Map<String, Object>> hostsList = (List<Map<String, Object>>) ds.getProperty(PROPERTY_LIST_HOSTS);
        List<Map<String, Object>> credentialsList = (List<Map<String, Object>>) ds.getProperty(PROPERTY_LIST_CREDENTIALS);

        // Each later step relies on the earlier checks having passed. For example,
        // getListServerAddress and getListCredentials read entries without any null checks.
        checkHostProperties(hostsList, errors);
        if (!errors.isEmpty()) {
            return errors;
        }

        checkCredentialsProperties(credentialsList, errors);
        if (!errors.isEmpty()) {
            return errors;
        }

        List<Map<String, Object>> tagSetMapList = (List<Map<String, Object>>) ds.getProperty(PROPERTY_TAG_SET_LIST);

        checkTagSetList(tagSetMapList, errors);
        if (!errors.isEmpty()) {
            return errors;
        }
        // Conversion happens only after checkTagSetList succeeded, because toTagSetList does not
        // check for null names or values.
        List<TagSet> mongoTagSetList = MongoDBUtils.toTagSetList(tagSetMapList);

        // Falls back to "primary" when the property is absent. configureMongoClientOptions matches
        // the value case-sensitively, so a value such as "Secondary" falls to its default branch
        // and becomes primary.
        String readPreference = ds.getString(PROPERTY_READ_PREFERENCES, "primary");
        MongoClientOptions options = MongoDBUtils.configureMongoClientOptions(readPreference, mongoTagSetList);

        // This is a warning only. Tag sets given with primary are dropped in
        // configureMongoClientOptions, and validation continues.
        if (tagSetMapList != null && !tagSetMapList.isEmpty() && readPreference.equalsIgnoreCase("primary")) {
            logger.warn("ReadPreference 'primary' is selected, the list of Tag Sets will not be used");
        }

        try {

            List<ServerAddress> listServerAddress = MongoDBUtils.getListServerAddress(hostsList);
            // A missing or empty credentials list selects an unauthenticated client. Access errors
            // then label the user as "anonymous".
            if (credentialsList == null || (credentialsList != null && credentialsList.isEmpty())) {
                mongoServer = new MongoClient(listServerAddress, options);

                // Building a MongoClient does not by itself prove the servers answer.
                // checkConnection forces a round trip by iterating listDatabases and records only
                // timeout failures.
                checkConnection(mongoServer, hostsList, errors);
                if (!errors.isEmpty()) {
                    return errors;
                }

                // Access is probed only when verify_access is present and StringUtils.getBoolean
                // reads it as true. Otherwise only the connection and oplog checks run.
                if (ds.getProperty("verify_access") != null && StringUtils.getBoolean(ds.getProperty("verify_access"))) {
                    checkAccess(collections, mongoServer, "anonymous", errors);
                    if (!errors.isEmpty()) {
                        return errors;
                    }
                }
                logger.info("MongoClient created without credentials");
            } else {

                List<MongoCredential> listCredentials = MongoDBUtils.getListCredentials(credentialsList);
                mongoServer = new MongoClient(listServerAddress, listCredentials, options);
                checkConnection(mongoServer, hostsList, errors);
                if (!errors.isEmpty()) {
                    return errors;
                }

                if (ds.getProperty("verify_access") != null && StringUtils.getBoolean(ds.getProperty("verify_access"))) {

                    // The label passed on is the list's toString form, for example "[u1, u2]",
                    // which then appears inside the access error messages.
                    List<String> users = getUsersFomCredentials(mongoServer.getCredentialsList());
                    checkAccess(collections, mongoServer, users.toString(), errors);
                    if (!errors.isEmpty()) {
                        return errors;
                    }
                }
                logger.info("MongoClient created with credentials");
            }
            // The oplog lives in the "local" database, so being able to list its collections is
            // the test. The error is added but the method still falls through to the log line and
            // returns normally.
            boolean oplog = ds.getBoolean(PROCESS_OPLOG);
            if (oplog && !hasCollectionsReadAccess(mongoServer, "local")) {
                errors.add(new ValidationError("properties." + PROCESS_OPLOG, oplog, "Not enough permissions to access the oplog"));
            }

            logger.info("Mongodb Connector will work with the following MongoClientOptions: {} and  ReadPreferences: {}", mongoServer.getMongoClientOptions(), mongoServer.getReadPreference());
        } catch (Throwable ex) {
            errors.add(new ValidationError("properties." + PROPERTY_HOST, hostsList, "value.not.allowed", ex));
            return errors;
        } finally {
            // Runs on every path, including the early returns inside the try. The client exists
            // only to probe the configuration and is never handed out.
            if (mongoServer != null) {
                mongoServer.close();
            }
        }
        return errors;
    }

    /**
     * Any value containing "*.*" leads to one all-databases listing. Otherwise the value is split
     * on commas, and only the text before the first dot of each piece is checked. For
     * "shop.orders,shop.users", database "shop" is checked twice. Pieces are not trimmed.
     */
    private void checkAccess(String collections, MongoClient mongoServer, String username, List<ValidationError> errors) {

        if (collections.indexOf("*.*") != -1) {
            checkAccessToAllDatabases(mongoServer, username, errors);
        } else {
            String[] databasesAndCollections = collections.split(",");
            for (String databaseAndCollection : databasesAndCollections) {
                if (databaseAndCollection.indexOf(".") == -1) {
                    errors.add(new ValidationError("properties." + COLLECTIONS, databaseAndCollection, "value.not.allowed",
                            new Exception("Value in property '" + COLLECTIONS + "': '" + databaseAndCollection + "' is incorrect")));
                    // A piece without a dot stops the whole scan after one error. Permission
                    // failures from checkAccessToReadCollections do not stop the loop, so several
                    // can pile up.
                    return;
                }
                String database = databaseAndCollection.split("\\.")[0];
                checkAccessToReadCollections(database, mongoServer, username, errors);
            }
        }
    }

    /**
     * The error is keyed on properties.username even in the anonymous case, where the label is
     * "anonymous".
     */
    private void checkAccessToReadCollections(String databaseName, MongoClient mongoServer, String username, List<ValidationError> errors) {
        if (!hasCollectionsReadAccess(mongoServer, databaseName)) {
            errors.add(new ValidationError("properties.username", username, "value.not.allowed",
                    new Exception("Users " + username + " do not have permissions to read collections on database: " + databaseName)));
        }
    }

    public void checkAccessToAllDatabases(MongoClient mongoServer, String username, List<ValidationError> errors) {

        try {
            // Calling iterator() sends the command. Success means only that no exception was
            // thrown, and the database names themselves are never read.
            mongoServer.listDatabases().iterator();

        } catch (Throwable ex) {
            String message = "Users: " + username + " " +
                    "does not have permissions to list all existent databases";
            logger.error(message, ex);
            // Records the driver's credential list, not the label, as the rejected value. The
            // label appears only in the message.
            errors.add(new ValidationError("properties." + PROPERTY_LIST_CREDENTIALS, mongoServer.getCredentialsList(), message, ex));
        }
    }

    /**
     * Used both for per-database access and for the oplog check on "local". Any throwable is
     * logged and reported as false, so network and permission failures look the same to callers.
     */
    private boolean hasCollectionsReadAccess(MongoClient mongoServer, String databaseName) {
        try {
            MongoDatabase database = mongoServer.getDatabase(databaseName);
            database.listCollectionNames().iterator();
            return true;
        } catch (Throwable ex) {
            logger.error("Exception trying to list collections from database: " + databaseName, ex);
            return false;
        }
    }

    /**
     * Returns one name per credential, in the order given.
     */
    private List<String> getUsersFomCredentials(List<MongoCredential> credentialsList) {
        List<String> users = new ArrayList<>();
        for (MongoCredential credential : credentialsList) {
            users.add(credential.getUserName());
        }
        return users;
    }

    /**
     * Only a MongoTimeoutException becomes an error. Any other throwable is logged and treated as
     * a working connection. Timeout messages are split into three cases: refused or unknown host,
     * authentication failure, and a plain timeout.
     */
    private void checkConnection(MongoClient mongoServer, List<Map<String, Object>> hostsList, List<ValidationError> errors) {
        try {
            mongoServer.listDatabases().iterator();
        } catch (Throwable ex) {
            if (ex instanceof MongoTimeoutException) {
                logger.error("Exception connecting to Mongo Server:", ex);
                String message = ex.getMessage();
                if (message.contains("MongoSocketOpenException") || message.contains("UnknownHostException")) {
                    String errorMessage = "Connection refused at hosts:" + hostsList;

                    // The parsing keeps the text from the last "servers=[" to the last "]" and
                    // splits it on "address". For a piece such as "=db1:27017, type=UNKNOWN,
                    // exception={X}, caused by {Y}}", the host is taken from "=" to the first ",",
                    // giving "=db1:27017", so the line reads "host=db1:27017 refused with
                    // exception={X}, caused by {Y}".
                    message = message.substring(message.lastIndexOf("servers=["), message.lastIndexOf("]"));
                    String[] hostExceptions = message.split("address");
                    StringBuilder exceptionMessage = new StringBuilder();
                    // Starts at 1 because piece 0 is the text before the first "address" and
                    // describes no server.
                    for (int i = 1; i < hostExceptions.length; i++) {
                        String exceptionAddress = hostExceptions[i];
                        String host = exceptionAddress.substring(exceptionAddress.indexOf("="), exceptionAddress.indexOf(","));
                        String exception = exceptionAddress.substring(exceptionAddress.indexOf("exception"), exceptionAddress.indexOf("}") + 1);
                        String cause = exceptionAddress.substring(exceptionAddress.indexOf("caused by"), exceptionAddress.lastIndexOf("}"));
                        exceptionMessage.append("\nhost" + host + " refused with " + exception + ", " + cause);
                    }
                    errors.add(new ValidationError("properties." + PROPERTY_HOST, hostsList, errorMessage, new Exception(exceptionMessage.toString(), ex)));
                } else if (message.contains("MongoSecurityException")) {
                    List<String> users = getUsersFomCredentials(mongoServer.getCredentialsList());
                    String errorMessage = "Authentication failed with users " + users + ", check if credentials are correct";

                    // The names of the failing user and database are extracted only when the
                    // message mentions "userName". Each slice keeps its key prefix, for example
                    // "userName=u1, " and "source=admin, ".
                    if (message.contains("userName")) {
                        String securityException = message.substring(message.indexOf("MongoSecurityException"), message.lastIndexOf("caused by"));
                        String usersFailed = securityException.substring(securityException.indexOf("userName="), securityException.indexOf("source="));
                        String database = securityException.substring(securityException.indexOf("source="), securityException.indexOf("password="));
                        errorMessage = "Authentication failed for user  " + usersFailed + " on database " + database + "check if credentials are correct";
                    }
                    // The detail exception carries the text from the last "caused by" up to the
                    // last "}", with the timeout kept as its cause.
                    message = message.substring(message.lastIndexOf("caused by"), message.lastIndexOf("}"));
                    errors.add(new ValidationError("properties." + PROPERTY_HOST, users, errorMessage, new Exception(message, ex)));
                } else {
                    errors.add(new ValidationError("properties." + PROPERTY_HOST, hostsList, "Timed out connecting to hosts:" + hostsList, ex));
                }
            } else {
                logger.info("Not problems with connection and authentication");
                logger.warn(ex.getMessage());
            }
        }
    }

    private void checkHostProperties(List<Map<String, Object>> hostsList, List<ValidationError> errors) {
        // A missing or empty list gives one error and stops, since there are no entries to
        // inspect.
        if (hostsList == null || (hostsList != null && hostsList.isEmpty())) {
            errors.add(new ValidationError("properties." + PROPERTY_LIST_HOSTS,
                    hostsList, "At least one 'host:port' is required in the 'Hosts' list."));
            return;
        }

        for (Map<String, Object> hostPort : hostsList) {
            String host = (String) hostPort.get(PROPERTY_HOST);
            if (host == null || (host != null && host.isEmpty())) {
                errors.add(new ValidationError("properties." + PROPERTY_LIST_HOSTS,
                        hostsList, "'Host' property must not be empty."));
                // The first empty host stops the scan. A missing port only adds an error and
                // continues, so several port errors can be reported. The port's type is not
                // checked here.
                return;
            }
            Object port = hostPort.get(PROPERTY_PORT);
            if (port == null) {
                logger.error("Property 'port' must not be null");
                errors.add(new ValidationError("properties." + PROPERTY_PORT, port, "value.not.integer", new Exception("Property 'port' must not be null")));
            }
        }
    }

    private void checkCredentialsProperties(List<Map<String, Object>> credentialsList, List<ValidationError> errors) {
        // A null list means no authentication and passes. An empty list also passes, because the
        // loop never runs.
        if (credentialsList == null) {
            return;
        }
        for (Map<String, Object> credential : credentialsList) {
            String username = (String) credential.get(PROPERTY_USERNAME);
            String password = (String) credential.get(PROPERTY_PASSWORD);
            String database = (String) credential.get(PROPERTY_DATABASE);

            if (database == null || username == null || password == null || database.isEmpty() || username.isEmpty() || password.isEmpty()) {
                errors.add(new ValidationError("properties." + PROPERTY_LIST_CREDENTIALS,
                        credentialsList,
                        "There are empty/incomplete rows in the credential list. Delete row if authentication is not required"));
                // One error covers the whole list and the scan stops at the first incomplete row.
                return;
            }
        }
    }

    /**
     * Walks the tag data in the same way as MongoDBUtils.toTagSetList: null or empty items and
     * empty tag arrays are skipped. It stops at the first null name, null value or rejected set.
     */
    private void checkTagSetList(List<Map<String,Object>> tagSetMapList, List<ValidationError> errors) {

        if(tagSetMapList == null || tagSetMapList.isEmpty()) {
            return;
        }
        for(Map<String, Object> tagSetMap : tagSetMapList) {
            if(tagSetMap == null || tagSetMap.isEmpty()) {
                continue;
            }
            List<Map<String,String>> tagsMapList = (List<Map<String,String>>) tagSetMap.get(PROPERTY_TAG_SET);
            if(tagsMapList == null || tagsMapList.isEmpty() ) {
                continue;
            }
            List<Tag> tagList = new ArrayList<>();
            for(Map<String,String> tagItem : tagsMapList) {
                String tagName = tagItem.get(PROPERTY_TAG_NAME);
                String tagValue = tagItem.get(PROPERTY_TAG_VALUE);
                if(tagName == null) {
                    // Only null is rejected here. The schema's empty-string default passes this
                    // check.
                    errors.add(new ValidationError("properties." + PROPERTY_TAG_NAME, tagName , "tag_name can not be null"));
                    return;
                }
                if(tagValue == null) {
                    errors.add(new ValidationError("properties." + PROPERTY_TAG_VALUE, tagValue , "tag_value can not be null"));
                    return;
                }
                Tag tag = new Tag(tagName, tagValue);
                tagList.add(tag);
            }
            try {
                // The TagSet is built only to surface whatever the driver's constructor rejects,
                // and its message becomes the error. The set itself is discarded, and the real
                // conversion happens later in toTagSetList.
                new TagSet(tagList);
            } catch (Throwable e) {
                errors.add(new ValidationError("properties." + PROPERTY_TAG_SET, tagList , e.getMessage()));
                return;
            }
        }
    }

}

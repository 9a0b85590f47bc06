/*
 * Converts the list-of-map configuration that MongoDBItemType validates into MongoDB driver
 * objects: server addresses, credentials, tag sets, and client options carrying a read preference.
 * The methods are static and keep no state. validate calls them only after its own checks, because
 * only toTagSetList guards against null or empty input.
 */
package com.ixsadex.connectors.mongodb;

import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.Tag;
import com.mongodb.TagSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDBUtils {

    private static final Logger logger = LoggerFactory.getLogger(MongoDBUtils.class);

    /**
     * Builds one ServerAddress per entry, in order. The port is cast to Integer, so a port stored
     * as another numeric type throws a ClassCastException, which validate reports as a host error.
     */
    public static List<ServerAddress> getListServerAddress(List<Map<String, Object>> hostsList) {

        List<ServerAddress> listServerAddress = new ArrayList<>();
        for (Map<String, Object> hostPort : hostsList) {
            String host = (String) hostPort.get("host");
            Integer port = (Integer) hostPort.get("port");
            listServerAddress.add(new ServerAddress(host, port));
        }
        return listServerAddress;
    }

    /**
     * Builds one credential per row, in order. The row's database is passed as the source database
     * where the user is defined, and the password is handed over as a char array.
     */
    public static List<MongoCredential> getListCredentials(List<Map<String, Object>> credentialsList) {
        List<MongoCredential> listCredentials = new ArrayList<>();
        for (Map<String, Object> credential : credentialsList) {
            String username = (String) credential.get("username");
            String password = (String) credential.get("password");
            String database = (String) credential.get("database");
            listCredentials.add(MongoCredential.createCredential(username, database, password.toCharArray()));
        }
        return listCredentials;
    }

    /**
     * Each non-empty item becomes one TagSet, in order. For example, [{tag_set:[{tag_name:dc,
     * tag_value:east}]}, {}] gives one TagSet containing dc=east, and a null or empty list gives
     * an empty result.
     */
    public static List<TagSet> toTagSetList(List<Map<String, Object>> tagSetMapList) {

        List<TagSet> mongoTagSet = new ArrayList<>();
        if (tagSetMapList == null || tagSetMapList.isEmpty()) {
            return mongoTagSet;
        }
        for (Map<String, Object> tagSetMap : tagSetMapList) {
            if (tagSetMap == null || tagSetMap.isEmpty()) {
                continue;
            }
            List<Map<String, String>> tagsMapList = (List<Map<String, String>>) tagSetMap.get("tag_set");
            if (tagsMapList == null || tagsMapList.isEmpty()) {
                continue;
            }
            List<Tag> tagList = new ArrayList<>();
            for (Map<String, String> tagItem : tagsMapList) {
                String tagName = tagItem.get(MongoDBItemType.PROPERTY_TAG_NAME);
                String tagValue = tagItem.get(MongoDBItemType.PROPERTY_TAG_VALUE);
                Tag tag = new Tag(tagName, tagValue);
                tagList.add(tag);
            }
            mongoTagSet.add(new TagSet(tagList));
        }
        return mongoTagSet;
    }

    /**
     * Creates a MongoClientOptions object whit a ReadPreference indicated and TagSets if is required.
     * @param preference
     * @param tagSetList
     * @return The MongoClientOptions object
     */
    public static MongoClientOptions configureMongoClientOptions(String preference, List<TagSet> tagSetList) {

        MongoClientOptions.Builder optionsBuilder = new MongoClientOptions.Builder();

        ReadPreference readPreference;
        // The string must equal one of the mode constants exactly. Anything else falls to the
        // default branch and becomes primary, and primary always ignores the tag list.
        switch (preference) {
            case MongoDBItemType.PRIMARY:
                readPreference = ReadPreference.primary();
                break;
            case MongoDBItemType.PRIMARY_PREFERRED:
                // Tag sets are passed only when at least one exists, so an empty list selects the
                // plain mode.
                readPreference = (tagSetList.size() >= 1) ? ReadPreference.primaryPreferred(tagSetList) :
                        ReadPreference.primaryPreferred();
                break;
            case MongoDBItemType.SECONDARY:
                readPreference = (tagSetList.size() >= 1) ? ReadPreference.secondary(tagSetList) :
                        ReadPreference.secondary();
                break;
            case MongoDBItemType.SECONDARY_PREFERRED:
                readPreference = (tagSetList.size() >= 1) ? ReadPreference.secondaryPreferred(tagSetList) :
                        ReadPreference.secondaryPreferred();
                break;
            case MongoDBItemType.NEAREST:
                readPreference = (tagSetList.size() >= 1) ? ReadPreference.nearest(tagSetList) :
                        ReadPreference.nearest();
                break;
            default:
                readPreference = ReadPreference.primary();
        }

        // Only the read preference is set, and every other client option keeps the builder's
        // default.
        optionsBuilder.readPreference(readPreference);

        logger.info("Set readPreference: " + preference + ", with tagSetsList: " + tagSetList);

        return optionsBuilder.build();
    }

}

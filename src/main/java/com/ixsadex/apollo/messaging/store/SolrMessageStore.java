/*
 * Stores Message objects as Solr documents in the collection named by configuration and reads them
 * back. save flattens a message into fields: fixed suffixed fields for id, recipients, sender,
 * subject, body, type and the schedule as JSON, plus each message-service parameter under its own
 * name. Maps inside a parameter's collection become fields named "<mapKey>___<param>", and every
 * parameter field name is listed in service_param_names_ss. load finds one document by id and type
 * and rebuilds the Message, regrouping those flattened fields into maps. Writes go through the
 * factory's buffering client, while reads and deletes use the plain client for the same
 * collection.
 */
package com.ixsadex.apollo.messaging.store;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**Saves messages to Solr

 */
@Singleton
@AutoBindSingleton(baseClass = MessageStore.class)
public class SolrMessageStore implements MessageStore {

    private static transient Logger log = LoggerFactory.getLogger(SolrMessageStore.class);

    //Hack way to get _ back in there.
    private final static String THREE_UNDERSCORES = "___";
    private final SolrClientFactory solrClientFactory;
    private final ObjectMapper mapper;
    private final SolrMessageStoreConfiguration config;

    @Inject
    public SolrMessageStore(SolrMessageStoreConfiguration config, SolrClientFactory searchClusterComp) {
        this.config = config;
        this.solrClientFactory = searchClusterComp;
        // The same mapper writes the schedule in messageToSolrDoc and reads it in
        // solrDocToMessage, so both sides use one JSON form.
        mapper = ObjectMapperFactory.create();
    }


    @Override
    public void save(Message msg) throws MessageException {
        try {
            // Building the document can throw IOException from JSON writing, which is wrapped
            // below like Solr errors.
            SolrInputDocument doc = messageToSolrDoc(msg);
            //TODO: Make the batch size configurable
            solrClientFactory.getBufferingSolrServer(config.collectionName.get()).add(doc, 100);
        } catch (SolrServerException | IOException e) {
            throw new MessageException("Unable to save Message to Solr", e);
        }
    }

    protected SolrInputDocument messageToSolrDoc(Message msg) throws IOException {
        SolrInputDocument doc = new SolrInputDocument();
        // The id is what load queries on and what delete removes by.
        doc.addField("id", msg.getId());
        // Each recipient becomes one value of a multi-valued field, which solrDocToMessage reads
        // back as a collection or a single string.
        for (String to : msg.getTo()) {
            doc.addField("to_ss", to);
        }

        doc.addField("from_s", msg.getFrom());
        doc.addField("body_txt", msg.getBody());

        doc.addField("subject_txt", msg.getSubject());

        doc.addField("type_s", msg.getType());

        Schedule schedule = msg.getSchedule();

        // A null schedule is written by Jackson as the JSON text null, which reads back as a null
        // Schedule.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        mapper.writeValue(baos, schedule);

        doc.addField("schedule_s", baos.toString("UTF-8"));
        Map<String, Object> messageParams = msg.getMessageServiceParams();
        // A null or empty parameter map adds no parameter fields and no names.
        if (messageParams != null && messageParams.isEmpty() == false) {
            for (String key : messageParams.keySet()) {
                Object obj = messageParams.get(key);
                // A collection's elements become several values of the field named by key; an
                // empty collection adds no values, but its name is still listed below and load
                // then skips it.
                if (obj instanceof Collection) {
                    Collection values = (Collection) obj;
                    if (values.isEmpty() == false) {
                        for (Object value : values) {
                            //handle a Map by flattening each entry into its own field
                            if (value instanceof Map) {
                                // Example: key "headers" holding [{a:1}, {a:2, b:3}] gives
                                // a___headers = [1, 2] and b___headers = [3], with a___headers
                                // listed twice and b___headers once.
                                Map map = (Map) value;
                                for (Object map_key : map.keySet()) {
                                    doc.addField(map_key + THREE_UNDERSCORES + key, map.get(map_key));
                                    doc.addField("service_param_names_ss", map_key + THREE_UNDERSCORES + key);
                                }
                            }
                            else {
                                // Non-map elements of the same collection go under the plain key.
                                doc.addField(key, value);
                            }
                        }
                    }
                } else {
                    // Anything that is not a Collection, including a bare Map, is added as one
                    // value under the key.
                    doc.addField(key, obj);
                }
                // The key itself is always listed; for a collection of maps its own field has no
                // values, so load skips it and rebuilds it from the ___ fields instead.
                doc.addField("service_param_names_ss", key);
            }

        }
        return doc;
    }

    /**
     * Reverses messageToSolrDoc, except that scalar fields come back as strings and one-element
     * lists come back unwrapped.
     */
    private Message solrDocToMessage(SolrDocument doc) {
        ArrayList<String> to = new ArrayList<>();
        // Recipients may come back as a collection or a single string; any other type is ignored.
        Object toObj = doc.get("to_ss");
        if (toObj != null) {
            if (toObj instanceof Collection) {
                for (Object o : (Collection) toObj) {
                    to.add(o.toString());
                }
            } else if (toObj instanceof String) {
                to.add(toObj.toString());
            }
        }
        Schedule schedule = null;
        try {
            // A parse failure is logged and leaves the schedule null.
            schedule = mapper.readValue(doc.get("schedule_s").toString(), Schedule.class);
        } catch (IOException e) {
            log.error("Exception", e);
        }
        // getValue keeps only the first value of a multi-valued field.
        String from = getValue(doc.get("from_s"));
        String subject = getValue(doc.get("subject_txt"));
        String body = getValue(doc.get("body_txt"));
        String id = getValue(doc.get("id"));
        String type = getValue(doc.get("type_s"));
        Map<String, Object> serviceParams = new HashMap<>();
        Map<String, List<Map<String, String>>> groupedMaps = new LinkedHashMap<>();
        // Names can repeat, for example a___headers once per map; reprocessing puts the same
        // values at the same positions again.
        Collection<Object> paramNames = doc.getFieldValues("service_param_names_ss");
        if (paramNames != null) {
            for (Object paramNameObj : paramNames) {
                String paramName = (String) paramNameObj;
                if (paramName.contains(THREE_UNDERSCORES) == false) {
                    Collection<Object> values = doc.getFieldValues(paramName);
                    if (values != null && values.isEmpty() == false) {
                        // A single value is unwrapped, so a one-element list saved under a key
                        // loads as a plain value.
                        if (values.size() == 1) {
                            serviceParams.put(paramName, values.iterator().next());
                        } else {
                            serviceParams.put(paramName, values);
                        }
                    }
                }
                else {
                    // A name like "a___headers" goes into insertion-ordered maps under
                    // "headers", with its values turned into strings; the n-th value goes to the
                    // n-th map. Only the first two split parts are used.
                    String[] keys = paramName.split(THREE_UNDERSCORES);
                    List<Map<String, String>> maps = groupedMaps.get(keys[1]);
                    if (maps == null) {
                        maps = new ArrayList<>();
                        groupedMaps.put(keys[1], maps);
                    }
                    // A listed name with no stored values becomes one null, which String.valueOf
                    // stores as the string "null" in the first map.
                    Collection<Object> values = doc.getFieldValues(paramName);
                    if (values == null || values.isEmpty()) {
                        values = Collections.singletonList(null);
                    }
                    int i = 0;
                    for (Object value : values) {
                        // The list of maps grows only as far as the longest value list for that
                        // parameter.
                        if (maps.size() <= i) {
                            maps.add(new LinkedHashMap<>());//Preserve order
                        }
                        maps.get(i++).put(keys[0], String.valueOf(value));
                    }
                }
            }
        }
        for (Map.Entry<String, List<Map<String, String>>> entry : groupedMaps.entrySet()) {
            List<Map<String, String>> maps = entry.getValue();
            // From the save example, "headers" gets two maps and comes back as a list; a list that
            // held only one map comes back as a bare Map.
            serviceParams.put(entry.getKey(), maps.size() == 1 ? maps.get(0) : maps);
        }
        return new Message(id, type, to, from, subject, body, schedule, serviceParams);
    }

    /**
     * Strings and collections are read; any other non-null type, or an empty collection, yields
     * null.
     */
    private String getValue(Object obj) {
        String result = null;
        if (obj != null) {
            if (obj instanceof Collection) {
                Collection coll = (Collection) obj;
                if (coll.isEmpty() == false) {
                    result = coll.iterator().next().toString();
                }
            } else if (obj instanceof String) {
                result = obj.toString();
            }
        }
        return result;
    }

    @Override
    public Message load(String id, String type) throws MessageException {
        Message result = null;
        SolrClient client = solrClientFactory.getSolrServer(config.collectionName.get());
        if (client != null) {
            try {
                //id + class
                ModifiableSolrParams params = new ModifiableSolrParams();
                // Both values are escaped so query syntax characters in them are matched
                // literally; a null id or type is queried as the text "null".
                params.set("q", "id:" + ClientUtils.escapeQueryChars(String.valueOf(id))
                        + " AND type_s:" + ClientUtils.escapeQueryChars(String.valueOf(type)));
                // Only the first matching document is used.
                params.set("rows", "1");
                QueryResponse response = client.query(params);
                if (response != null) {
                    SolrDocumentList results = response.getResults();
                    if (results != null && results.isEmpty() == false) {
                        result = solrDocToMessage(results.get(0));
                    }
                }
            } catch (SolrServerException | IOException e) {
                throw new MessageException("Unable to load Message from Solr", e);
            }
        }
        return result;
    }

    @Override
    public void delete(String id, String type) throws MessageException {
        try {
            SolrClient client = solrClientFactory.getSolrServer(config.collectionName.get());
            if (client != null) {
                log.info("Deleting message: " + id);
                client.deleteById(id);
            }
        } catch (SolrServerException | IOException e) {
            throw new MessageException(e);
        }
    }
}

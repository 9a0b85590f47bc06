/*
 * Resolves item URLs of the form serviceURL + resource + "/" + id against the resource names held
 * by DrupalAlias. It fetches the item's JSON through the subclass's getJSON and converts it into a
 * DrupalDTO or DrupalNode, with flattened fields, body text as UTF-8 bytes and times in
 * milliseconds. getLinksFromNode walks a node's raw JSON for file and term ids and adds the node's
 * comments from a listing request. It then fetches every linked item in parallel on a fixed daemon
 * pool and collects the results in link order. The pool lasts as long as the client until shutdown
 * stops it.
 */
package crawler.common.drupal;

import crawler.common.drupal.dto.DrupalDTO;
import crawler.common.drupal.dto.DrupalNode;
import crawler.common.drupal.util.DrupalAlias;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps a Drupal REST endpoint ("base/endpoint/resource/id") onto crawl items: tells what a URL
 * points to, turns the JSON of nodes, files, comments and taxonomy terms into {@link DrupalDTO}s
 * and finds the items a node links to, fetching them with a pool of threads. Subclasses supply
 * the transport ({@link #getJSON(String)}).
 */
public abstract class AbstractDrupalClient implements DrupalClient {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractDrupalClient.class);

    protected final String baseURL;
    protected final String serviceURL;
    protected final DrupalAlias alias;
    protected final boolean diagnosticMode;
    private final ExecutorService linkFetchPool;

    protected AbstractDrupalClient(URI baseURI, String endpoint, int threadCount, boolean diagnosticMode, DrupalAlias alias) {
        // Trailing slashes are trimmed, so baseURL never ends in "/" and serviceURL ends in
        // exactly one; e.g. base "B/" and endpoint "rest/" give "B/rest/".
        this.baseURL = stripSlash(baseURI.toString());
        this.serviceURL = baseURL + "/" + stripSlash(endpoint) + "/";
        this.alias = alias;
        this.diagnosticMode = diagnosticMode;
        // Uses at least one thread even when threadCount is zero or negative; daemon threads do
        // not keep the JVM alive on their own.
        this.linkFetchPool = Executors.newFixedThreadPool(Math.max(1, threadCount), r -> {
            Thread t = new Thread(r, "drupal-link-fetch");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * GETs a URL and parses its JSON body.
     *
     * @return a Map or a List, or null when the item does not exist
     */
    protected abstract Object getJSON(String url) throws IOException;

    public String itemURL(String resource, String id) {
        return serviceURL + resource + "/" + id;
    }

    @Override
    public DrupalURLType getType(String url) {
        // Trailing slashes are ignored, so ".../node/5/" is typed like ".../node/5".
        String u = stripSlash(url);
        if (u.equals(baseURL) || u.equals(stripSlash(serviceURL))) {
            return DrupalURLType.BASE;
        }
        if (!u.startsWith(serviceURL)) {
            return DrupalURLType.UNKNOWN;
        }
        // Exactly one resource segment and one non-empty id are required: "node/5" splits to
        // {"node","5"} and is a NODE, while "node/5/edit" has three parts and is UNKNOWN.
        String[] parts = u.substring(serviceURL.length()).split("/");
        if (parts.length != 2 || parts[1].isEmpty()) {
            return DrupalURLType.UNKNOWN;
        }
        String resource = parts[0];
        if (resource.equals(alias.getNode())) {
            return DrupalURLType.NODE;
        } else if (resource.equals(alias.getUser())) {
            return DrupalURLType.USER;
        } else if (resource.equals(alias.getFile())) {
            return DrupalURLType.FILE;
        } else if (resource.equals(alias.getComment())) {
            return DrupalURLType.COMMENT;
        } else if (resource.equals(alias.getTaxonomyTerm())) {
            return DrupalURLType.TAXONOMY_TERM;
        } else if (resource.equals(alias.getTaxonomyVocabulary())) {
            return DrupalURLType.TAXONOMY_VOCABULARY;
        }
        return DrupalURLType.UNKNOWN;
    }

    @Override
    @SuppressWarnings("unchecked")
    public DrupalDTO getDTO(String url) throws IOException {
        DrupalURLType type = getType(url);
        // The base URL, users, vocabularies and unknown URLs carry no content, so getJSON is never
        // called for them.
        switch (type) {
            case NODE:
            case COMMENT:
            case TAXONOMY_TERM:
            case FILE:
                break;
            default:
                return null;
        }
        // The item is requested with ".json" appended; a null reply (e.g. not found) or a List
        // reply yields null.
        Object json = getJSON(stripSlash(url) + ".json");
        if (!(json instanceof Map)) {
            return null;
        }
        Map<String, Object> item = (Map<String, Object>) json;
        switch (type) {
            case NODE:
                return toNode(url, item);
            case COMMENT:
                return toDTO(url, item, "changed", "comment_body");
            case TAXONOMY_TERM:
                return toDTO(url, item, null, "description");
            default:
                // Only FILE can reach this branch, since all other types returned earlier.
                return toFile(url, item);
        }
    }

    @Override
    public Map<String, DrupalDTO> getLinksFromNode(DrupalNode node) throws IOException {
        Set<String> links = new LinkedHashSet<>();
        // File and term links come first, then comment links, in the order found; the set drops
        // links found twice.
        collectLinks(node.getRaw(), links);
        Object nid = node.getRaw().get("nid");
        Object commentCount = node.getRaw().get("comment_count");
        // comment_count is compared as text, so both the number 0 and the string "0" skip the
        // comment listing request.
        if (nid != null && commentCount != null && !"0".equals(commentCount.toString())) {
            // Lists the node's comments filtered by node id; each entry with a cid becomes an item
            // URL of the comment resource.
            Object comments = getJSON(serviceURL + alias.getComment() + ".json?parameters[nid]=" + nid);
            if (comments instanceof List) {
                for (Object c : (List<?>) comments) {
                    if (c instanceof Map && ((Map<?, ?>) c).get("cid") != null) {
                        links.add(itemURL(alias.getComment(), ((Map<?, ?>) c).get("cid").toString()));
                    }
                }
            }
        }
        List<Future<DrupalDTO>> futures = new ArrayList<>();
        List<String> urls = new ArrayList<>(links);
        for (String link : urls) {
            // All fetches are submitted before any result is awaited, so they run concurrently,
            // bounded by the pool size.
            futures.add(linkFetchPool.submit(() -> getDTO(link)));
        }
        Map<String, DrupalDTO> res = new LinkedHashMap<>();
        // Results are read in submission order, so the map keeps link order; links that resolve to
        // null, such as non-content types or missing items, are left out.
        for (int i = 0; i < urls.size(); i++) {
            try {
                DrupalDTO dto = futures.get(i).get();
                if (dto != null) {
                    res.put(urls.get(i), dto);
                }
            } catch (ExecutionException e) {
                // A failed fetch is logged and skipped, so one bad link does not lose the others.
                LOG.warn("Failed to fetch '{}' linked from node '{}'", urls.get(i), node.getID(), e.getCause());
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interrupt into an IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while fetching the links of " + node.getID(), e);
            }
        }
        return res;
    }

    @Override
    public void shutdown() {
        // shutdownNow interrupts running fetches; later getLinksFromNode calls fail with a
        // RejectedExecutionException from submit.
        linkFetchPool.shutdownNow();
    }

    /** Walks the node's field structures for file ids and taxonomy term ids. */
    private void collectLinks(Object value, Set<String> links) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // A map holding fid is taken as a file reference, and otherwise one holding tid as a
            // term reference; its nested values are searched either way, so references nested
            // deeper are found too.
            if (map.get("fid") != null) {
                links.add(itemURL(alias.getFile(), map.get("fid").toString()));
            } else if (map.get("tid") != null) {
                links.add(itemURL(alias.getTaxonomyTerm(), map.get("tid").toString()));
            }
            for (Object v : map.values()) {
                if (v instanceof Map || v instanceof List) {
                    collectLinks(v, links);
                }
            }
        } else if (value instanceof List) {
            for (Object v : (List<?>) value) {
                collectLinks(v, links);
            }
        }
    }

    private DrupalNode toNode(String url, Map<String, Object> item) {
        // content holds the flattened fields; the raw item is kept on the node for
        // getLinksFromNode.
        Map<String, Object> content = flatten(item);
        String body = textOf(item.get("body"));
        return new DrupalNode(url, seconds(item.get("changed")), content,
                body == null ? null : body.getBytes(StandardCharsets.UTF_8), item);
    }

    private DrupalDTO toDTO(String url, Map<String, Object> item, String changedKey, String bodyKey) {
        String body = textOf(item.get(bodyKey));
        // Taxonomy terms pass no time key and so get 0 as their last-modified time.
        return new DrupalDTO(url, changedKey == null ? 0L : seconds(item.get(changedKey)), flatten(item),
                body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    private DrupalDTO toFile(String url, Map<String, Object> item) {
        // The base64 payload is removed from the parsed map before flattening, so it is not
        // indexed as a field.
        Object data = item.remove("file");
        // The MIME decoder ignores line breaks and other characters outside the base64 alphabet in
        // the payload.
        byte[] bytes = data == null ? null : Base64.getMimeDecoder().decode(data.toString());
        return new DrupalDTO(url, seconds(item.get("timestamp")), flatten(item), bytes);
    }

    /**
     * Top-level scalars are kept as they are; Drupal field structures ({"und":[{"value":..}]}) are
     * reduced to their "value" entries.
     */
    private static Map<String, Object> flatten(Map<String, Object> item) {
        Map<String, Object> res = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : item.entrySet()) {
            Object v = e.getValue();
            // e.g. {"body":{"und":[{"value":"x"}]}} flattens to body = "x"; two found values give
            // a list, and none drops the key.
            if (v instanceof Map || v instanceof List) {
                List<Object> values = new ArrayList<>();
                collectValues(v, values);
                if (!values.isEmpty()) {
                    res.put(e.getKey(), values.size() == 1 ? values.get(0) : values);
                }
            } else if (v != null) {
                res.put(e.getKey(), v);
            }
        }
        return res;
    }

    private static void collectValues(Object v, List<Object> values) {
        if (v instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) v;
            // A map with a value key contributes only that value, even beside siblings such as
            // format; other maps are searched only in their nested maps and lists, so their scalar
            // entries are skipped.
            if (map.containsKey("value")) {
                if (map.get("value") != null) {
                    values.add(map.get("value"));
                }
            } else {
                for (Object o : map.values()) {
                    if (o instanceof Map || o instanceof List) {
                        collectValues(o, values);
                    }
                }
            }
        } else if (v instanceof List) {
            for (Object o : (List<?>) v) {
                collectValues(o, values);
            }
        }
    }

    private static String textOf(Object field) {
        List<Object> values = new ArrayList<>();
        if (field instanceof Map || field instanceof List) {
            collectValues(field, values);
        } else if (field != null) {
            values.add(field);
        }
        if (values.isEmpty()) {
            return null;
        }
        // Several values are joined with newlines, e.g. two paragraphs "a" and "b" become "a\nb".
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(v);
        }
        return sb.toString();
    }

    /** Drupal times are Unix seconds; 0 when absent or unreadable. */
    private static long seconds(Object value) {
        if (value == null) {
            return 0L;
        }
        try {
            // Converts seconds to milliseconds, e.g. "1500000000" gives 1500000000000; a
            // non-numeric value such as "abc" gives 0.
            return Long.parseLong(value.toString().trim()) * 1000L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    protected static String stripSlash(String s) {
        String res = s == null ? "" : s.trim();
        // Removes every trailing slash, so "a//" becomes "a"; null becomes an empty string.
        while (res.endsWith("/")) {
            res = res.substring(0, res.length() - 1);
        }
        return res;
    }
}

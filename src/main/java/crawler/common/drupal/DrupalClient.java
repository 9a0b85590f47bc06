package crawler.common.drupal;

import crawler.common.drupal.dto.DrupalDTO;
import crawler.common.drupal.dto.DrupalNode;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Read access to a Drupal site for the crawler. Items are addressed by their URLs.
 */
public interface DrupalClient {

    /** What a URL points to. */
    enum DrupalURLType {
        BASE, NODE, USER, FILE, COMMENT, TAXONOMY_TERM, TAXONOMY_VOCABULARY, UNKNOWN
    }

    DrupalURLType getType(String url);

    /** @return the HTTP status of the login request (200 on success) */
    int login(String username, String password) throws IOException;

    /** @return the item, or null for URLs that carry no content (users, vocabularies, unknown) */
    DrupalDTO getDTO(String url) throws IOException;

    /** The items a node links to (files, taxonomy terms, comments), by URL. */
    Map<String, DrupalDTO> getLinksFromNode(DrupalNode node) throws IOException;

    List<String> getNodesAsLinks() throws IOException;

    List<String> getTaxonomyTermAsLinks() throws IOException;

    void shutdown();
}

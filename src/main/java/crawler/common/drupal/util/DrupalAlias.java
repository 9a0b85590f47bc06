package crawler.common.drupal.util;

/**
 * The resource names under which a Drupal Services endpoint exposes each kind of item (they can be
 * renamed on the Drupal side), e.g. "node" in "http://host/rest/node/12".
 */
public class DrupalAlias {

    private final String node;
    private final String user;
    private final String file;
    private final String comment;
    private final String system;
    private final String taxonomyTerm;
    private final String taxonomyVocabulary;

    public DrupalAlias(String node, String user, String file, String comment, String system,
                       String taxonomyTerm, String taxonomyVocabulary) {
        this.node = node;
        this.user = user;
        this.file = file;
        this.comment = comment;
        this.system = system;
        this.taxonomyTerm = taxonomyTerm;
        this.taxonomyVocabulary = taxonomyVocabulary;
    }

    public String getNode() {
        return node;
    }

    public String getUser() {
        return user;
    }

    public String getFile() {
        return file;
    }

    public String getComment() {
        return comment;
    }

    public String getSystem() {
        return system;
    }

    public String getTaxonomyTerm() {
        return taxonomyTerm;
    }

    public String getTaxonomyVocabulary() {
        return taxonomyVocabulary;
    }
}

/*
 * Turns one piece of user input into a list of data source suggestions. getSuggestions runs the
 * input through every constant of the nested enum, each pairing a type, a title, a priority and a
 * predicate, and keeps the matching checkers in descending priority order. For a type that some
 * connector offers, each such connector builds a config from the input, which
 * getSuggestedDataSource validates and wraps together with any errors. A type that no connector
 * offers still yields a bare suggestion holding only its full type and title.
 */
package com.ixsadex.connectors.suggester;

import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.DataSourceSuggestion;
import com.ixsadex.connectors.utils.UrlUtils;
import com.ixsadex.fusion.connector.plugin.api.suggester.SuggesterUtils;
import com.ixsadex.fusion.connector.plugin.api.suggester.SuggestionChecker;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds all the logic for building DataSource suggestions.
 */
public class Suggester {

    private static Logger LOG = LoggerFactory.getLogger(Suggester.class);

    /**
     * Read by every getSuggestions call to find both the types on offer and the connectors that
     * build configs; this class never changes it after construction.
     */
    private Collection<Connector> connectors;

    public Suggester(Collection<Connector> connectors) {
        this.connectors = connectors;
    }

    /**
     * Generate suggestions for the given input.  The given input string is a URL, domain name, or any additional
     * text that may be required to instantiate and validate a datasource.
     *
     * @param input user-provided input
     * @return list of suggested datasources
     */
    public List<DataSourceSuggestion> getSuggestions(String input) throws Exception {
        LOG.info("Suggesting data sources for input: [{}]", input);

        // Rejected before any predicate runs, since several predicates call startsWith or contains
        // on the input and would fail on null.
        if (null == input || input.isEmpty())
            throw new Exception("Invalid input");

        // Union of the type keys across all connectors, used below to decide between asking
        // connectors for a config and emitting a bare suggestion.
        Set<String> availableTypes = connectors.stream()
                .flatMap(c -> new HashSet<String>(c.getDataSourceTypes().keySet()).stream())
                .collect(Collectors.toSet());

        final List<DataSourceSuggestionChecker> checkers = Arrays.asList(DataSourceSuggestionChecker.values());
        return checkers
                .stream()
                .filter(checker -> checker.test(input))
                .sorted(Comparator.comparing(checker -> checker.priority * -1))
                .flatMap(checker -> {
                    if (availableTypes.contains(checker.getType())) {
                        // A type can appear under more than one connector, and each connector that
                        // lists it contributes its own suggestion, so one checker may yield
                        // several entries.
                        return connectors.stream().flatMap(controller -> controller.getDataSourceTypes().entrySet().stream()
                                .filter(dsTypeEntry -> checker.getType().equals(dsTypeEntry.getKey()))
                                .map(dsTypeEntry -> {
                                    // The connector's type entry builds the config from the raw
                                    // input; a null config becomes a null suggestion, which the
                                    // next filter drops.
                                    return getSuggestedDataSource(controller, dsTypeEntry.getValue().suggestDSConfig(input, dsTypeEntry.getKey()), checker.getFullType(), checker.getTitle());
                                })
                                .filter(Objects::nonNull));
                    } else {
                        // No connector offers this type, so the suggestion carries only the full
                        // type and title and has no config to validate.
                        return Stream.of(new DataSourceSuggestion(checker.getFullType(), checker.getTitle()));
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Instantiate, validate, and wrap the given datasource.
     */
    private DataSourceSuggestion getSuggestedDataSource(Connector connector, DataSource dataSource, String name, String title) {
        // A type that could not build a config from this input is left out of the results instead
        // of producing an empty suggestion.
        if (null == dataSource)
            return null;

        // Built before validation so that, if validation throws, the caller still gets the
        // unvalidated config together with the errors.
        DataSourceSuggestion suggestedObject = new DataSourceSuggestion(dataSource, name, title);
        try {
            // On success the suggestion is rebuilt around the data source that validate returns,
            // replacing the one built from the raw config.
            DataSource validDS = connector.validate(dataSource, true);
            suggestedObject = new DataSourceSuggestion(validDS, name, title);
        } catch (DatasourceValidationException e) {
            //This exception contains the Errors field we want to show up.
            suggestedObject.setErrors(e.getErrors());
            suggestedObject.setValid(false);
        } catch (Throwable t) {
            LOG.error("Error processing ds: {}" + dataSource.getType(), t.getMessage());
            LOG.debug("Error processing ds: {}" + dataSource.getType(), t);
            // Any other failure is turned into a single ValidationError carrying the throwable's
            // message, so callers read errors the same way in both failure cases.
            ValidationError validationError = new ValidationError(null, null, t.getMessage(), t);
            suggestedObject.setErrors(Arrays.asList(validationError));
            suggestedObject.setValid(false);
        }

        return suggestedObject;
    }

    /**
     * Possible datasource types that will be suggested for endpoints
     */
    public enum DataSourceSuggestionChecker implements SuggestionChecker {
        /**
         * A predicate that always returns false means the type is never suggested, because
         * getSuggestions filters out checkers that reject the input before anything else.
         */
        AZURE("azure", "Azure", 106, input -> false),
        /**
         * The type key "alfresco" is what getSuggestions matches against connectors, but the full
         * type reported in suggestions is "lucid.cmis" instead of "lucid.alfresco".
         */
        CMIS("alfresco", "Alfresco", 205, input -> SuggesterUtils.ALFRESCO_PATTERN.matcher(input).matches()) {
            @Override
            public String getFullType() {
                return "lucid.cmis";
            }
        },
        BOX("box", "Box", 206, input -> SuggesterUtils.BOX_PATTERN.matcher(input).matches()),
        DROPBOX("dropbox", "Dropbox", 204, input -> SuggesterUtils.DROPBOX_PATTERN.matcher(input).matches()),
        DRUPAL("drupal", "Drupal", 175, input -> UrlUtils.isValidURL(input, "http", "https")),
        /**
         * Accepts a file URL, an absolute path beginning with "/", or a path matching the Windows
         * path pattern; FILEUPLOAD uses the same test, so both match the same inputs.
         */
        FILE("file", "Local Filesystem", 190, input ->
                UrlUtils.isValidURL(input, "file")
                        || input.startsWith("/")
                        || SuggesterUtils.WINDOWS_PATH_PATTERN.matcher(input).matches()),
        FILEUPLOAD("fileupload", "File Upload", 190, input ->
                UrlUtils.isValidURL(input, "file")
                        || input.startsWith("/")
                        || SuggesterUtils.WINDOWS_PATH_PATTERN.matcher(input).matches()),
        FTP("ftp", "FTP", 183, input -> UrlUtils.isValidURL(input, "ftp", "sftp")),
        GITHUB("github", "GitHub", 203, input -> SuggesterUtils.GITHUB_PATTERN.matcher(input).matches()),
        /**
         * Matches an http(s) address that contains either Drive or Docs URL, or input that begins
         * directly with one of them.
         */
        GOOGLEDRIVE("googledrive", "Google Drive", 202, input ->
                (input.startsWith("http") && (input.contains(SuggesterUtils.DRIVE_URL) || input.contains(SuggesterUtils.DOCS_URL)))
                        || (input.startsWith(SuggesterUtils.DRIVE_URL) || input.startsWith(SuggesterUtils.DOCS_URL))),
        HADOOP("hadoop", "Hadoop", 113, input -> false),
        HDFS("hdfs", "HDFS", 159, input -> UrlUtils.isValidURL(input, "hdfs")),
        JAVASCRIPT("javascript", "JavaScript", 182, input -> false),
        JDBC("jdbc", "JDBC", 181, input -> UrlUtils.isValidURL(input, "jdbc")),
        JIRA("jira", "Jira", 178, input -> UrlUtils.isValidURL(input, "http", "https")),
        JIVE("jive", "Jive", 179, input -> UrlUtils.isValidURL(input, "http", "https")),
        MONGODB("mongodb", "MongoDB", 113, input -> UrlUtils.isValidURL(input, "mongodb")),
        PUSH("push", "Solr Push Endpoint", 108, input -> false),
        S3("s3", "S3", 160, input -> UrlUtils.isValidURL(input, "s3")),
        SALESFORCE("salesforce", "Salesforce", 105, input -> false),
        SERVICENOW("servicenow", "ServiceNow", 174, input -> UrlUtils.isValidURL(input, "http", "https")),
        SHAREPOINT("sharepoint", "Sharepoint", 173, input -> UrlUtils.isValidURL(input, "http", "https")),
        SHAREPOINT_ONLINE("sharepoint-online", "Sharepoint Online", 173, input -> UrlUtils.isValidURL(input, "http", "https")),
        SLACK("slack", "Slack", 176, input -> false),
        SMB("smb", "Windows Share (deprecated)", 177, input -> UrlUtils.isValidURL(input, "smb")),
        /**
         * Accepts an http(s) URL only when it ends with the Solr suffix, or otherwise input
         * matching the ZooKeeper pattern.
         */
        SOLR("solr", "Solr Index", 112, input -> (UrlUtils.isValidURL(input, "https", "http") && input.endsWith(SuggesterUtils.SOLR_SUFFIX)) || SuggesterUtils.ZOOKEEPER_PATTERN.matcher(input).matches()),
        SOLRXML("solrxml", "SolrXML", 111, input -> UrlUtils.isValidURL(input, "file") || input.startsWith("/")),
        SUBVERSION("subversion", "Subversion", 98, input -> UrlUtils.isValidURL(input, "file", "http", "https")
                || input.startsWith("/")
                || SuggesterUtils.WINDOWS_PATH_PATTERN.matcher(input).matches()),
        TWITTER_SEARCH("twitter_search", "Twitter Search", 109, input -> false),
        TWITTER_STREAM("twitter_stream", "Twitter Stream", 110, input -> false),

        /**
         * The highest priority here, so for a plain http(s) address WEB sorts ahead of every other
         * checker that also matches.
         */
        WEB("web", "Web", 200, input -> UrlUtils.isValidURL(input, "http", "https") || SuggesterUtils.WEB_PATTERN.matcher(input).matches()),
        ZENDESK("zendesk", "Zendesk", 180, input -> UrlUtils.isValidURL(input, "http", "https"));

        private final String datasourceType;
        private final String datasourceTitle;
        private final int priority;
        /**
         * Receives the raw input and is only called after getSuggestions has rejected null and
         * empty input.
         */
        private final Predicate<String> checker;

        DataSourceSuggestionChecker(String datasourceType, String datasourceTitle, int priority, Predicate<String> checker) {
            this.datasourceType = datasourceType;
            this.datasourceTitle = datasourceTitle;
            this.priority = priority;
            this.checker = checker;
        }

        public String getType() {
            return datasourceType;
        }

        public String getTitle() {
            return datasourceTitle;
        }

        /**
         * Prefixes the type key, e.g. "web" becomes "lucid.web"; CMIS overrides this method.
         */
        public String getFullType() {
            return String.format("lucid.%s", datasourceType);
        }

        public boolean test(String input) {
            return checker.test(input);
        }

        @Override
        public int getPriority() {
            return priority;
        }
    }
}

/*
 * Describes the IMAP mail data source type. Its schema holds account, host, folder, batch-size and
 * provider-class settings, plus commit and verify-access options. It offers no URL suggestion, and
 * its initial field mapping renames mail fields ahead of the base rules. MailDataConfigXmlProvider
 * reads these same property keys when it builds the DIH config.
 */
package com.ixsadex.connectors.dih;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.models.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Schema for a mail data source.
 */
public class MailDataSourceType extends DataSourceType {

  public static final String EMAIL_HOST = "host";
  public static final String FOLDERS = "folders";
  public static final String FETCH_MAILS_SINCE = "fetch_mails_since";
  public static final String BATCH_SIZE = "batch_size";

  public MailDataSourceType() {
    super("Repository", "IMAP email crawler.", "IMAP");
  }

  protected void addConnectorSpecificSchema() {
    // Of the properties declared in this method, fetch_mails_since is the only optional one.
    schema.withRequired(new String[] {"username", "password", EMAIL_HOST, FOLDERS, BATCH_SIZE, "dih_data_config_xml_provider_class"});

    schema.withProperty("username",
        StringType.create().withDescription("Email account user").withMinLength(1));
    schema.withProperty("password", StringType.create().withDescription("Email account password").withMinLength(1)
        .withHints("secret"));
    schema.withProperty(EMAIL_HOST, StringType.create().withDescription("Email host").withMinLength(1));
    schema.withProperty(FOLDERS, StringType.create().withDescription("Folders to import").withDefaultValue("INBOX"));
    schema.withProperty(FETCH_MAILS_SINCE,
        StringType.create().withDescription("Fetch Mails Since (date/time yyyy-MM-dd hh:mm:ss)"));
    schema.withProperty(BATCH_SIZE,
        IntegerType.create().withDescription("Batch Size").withDefaultValue(100L).withHints("advanced"));
    // The default names the class that builds the DIH data config; the hint marks it as advanced.
    schema.withProperty("dih_data_config_xml_provider_class", StringType.create().withDescription("Internal Configuration (please ignore)")
        .withDefaultValue("com.ixsadex.crawl.dih.MailDataConfigXmlProvider").withHints("advanced") );
    addCommitSchema();
    addVerifyAccessSchema();

  }

  /**
   * Always false, so mail sources are never matched from pasted input, and suggestDSConfig returns
   * null.
   */
  public boolean canHandleInput(String input) {
    // not implemented
    return false;
  }

  public DataSource suggestDSConfig(String input, String dataSourceType) {
    return null;
  }

  @Override
  public FieldMappingConfig getInitialFieldMapping() {
    FieldMappingConfig initial = super.getInitialFieldMapping();

    List<FieldMappingRule> rules = new ArrayList<>();

    /**
     * Basic Email Fields
     */
    rules.add(new FieldMappingRule("from", "author", FieldMappingRule.Operation.MOVE));
    // The mail-specific rules go first in the list, followed by the base rules, e.g. subject is
    // moved to title.
    rules.add(new FieldMappingRule("sentDate", "dateCreated", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("subject", "title", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("content", "body", FieldMappingRule.Operation.MOVE));

    // include the default mapping rules
    rules.addAll(initial.getMappings());

    // The combined config keeps the base config's unmapped setting and is named MailDataSource.
    FieldMappingConfig map = new FieldMappingConfig("MailDataSource", rules, initial.getUnmapped());

    return map;
  }
}

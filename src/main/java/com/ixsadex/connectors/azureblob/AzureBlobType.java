/*
 * Declares the Azure Blob data-source type: the setting keys AzureBlobFetcher reads and the
 * configuration schema that checks them, with container, account and token_secret required and
 * max_bytes optional.
 */
package com.ixsadex.connectors.azureblob;

import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.common.models.Defaults;

public class AzureBlobType extends DataSourceType {

    /**
     * Keys under which the data source stores its settings; AzureBlobFetcher reads the container
     * and account values by these names.
     */
    public final static String AZURE_STORAGE_URL = "storage_url";
    public final static String AZURE_STORAGE_CONTAINER = "storage_container";
    public final static String AZURE_STORAGE_ACCOUNT = "storage_account";

    protected AzureBlobType() {
        super("Repository", "Crawl an Azure Blob Storage instance.", "Azure Blob");
    }

    protected void addConnectorSpecificSchema() {
        // All three must be present, and withMinLength(1) below also rejects empty strings for
        // each of them.
        schema.withRequired(AZURE_STORAGE_CONTAINER, AZURE_STORAGE_ACCOUNT, "token_secret");

        schema.withProperty(AZURE_STORAGE_CONTAINER, StringType.create()
                .withDescription("The name of the Azure container.")
                .withMinLength(1)
                .withTitle("Storage Container")
        );
        schema.withProperty(AZURE_STORAGE_ACCOUNT, StringType.create()
                .withDescription("The Azure storage account name.")
                .withMinLength(1)
                .withTitle("Store Account")
        );

        schema.withProperty("token_secret", StringType.create()
            .withDescription("The Azure storage account token for authentication.")
            .withMinLength(1)
            .withHints("secret")
            .withTitle("Token Secret"));


        // Same default that AzureBlobFetcher.init falls back to; a negative value disables the
        // size limit there.
        schema.withProperty("max_bytes", IntegerType.create()
            .withDescription("The maximum size of a document to crawl in bytes.")
            .withDefaultValue(Defaults.INSTANCE.getLong(Defaults.Group.datasource, "max_bytes"))
            .withTitle("Max Bytes"));

        addCommitSchema();
    }
}

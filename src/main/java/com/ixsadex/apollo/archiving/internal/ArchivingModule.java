/*
 * Decides at injector setup which archiving backend and which metadata store to bind, based on two
 * properties read through ConfigurationManager. The archiver name is looked up in a fixed
 * name-to-class map, and an empty or unknown name falls back to the no-op component. The metadata
 * store property is consulted only after a known archiver is bound; an empty or unknown store name
 * leaves MetadataStore unbound. Every binding is an eager singleton, so the chosen classes are
 * built when the injector starts.
 */
package com.ixsadex.apollo.archiving.internal;

import com.google.common.collect.ImmutableMap;
import com.google.inject.AbstractModule;
import com.ixsadex.apollo.archiving.ArchivingComponent;
import com.ixsadex.apollo.archiving.MetadataStore;
import com.ixsadex.apollo.archiving.NoopArchivingComponentImpl;
import com.ixsadex.apollo.archiving.fs.FSArchivingComponentImpl;
import com.ixsadex.apollo.archiving.mysql.MySqlMetadataStore;
import com.ixsadex.apollo.archiving.s3.DynamoDbMetadataStore;
import com.ixsadex.apollo.archiving.s3.S3ArchivingComponentImpl;
import com.ixsadex.apollo.archiving.solr.SolrArchivingComponentImpl;
import com.ixsadex.apollo.archiving.solr.SolrMetadataStore;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
public class ArchivingModule extends AbstractModule {
    private static final String NOOP = "noop";
    private static final String S3 = "s3";
    private static final String SOLR = "solr";
    private static final String FS = "fs";
    private static final String DYNAMODB = "dynamodb";
    private static final String MYSQL = "mysql";

    /**
     * Keys must match the property value exactly and case-sensitively, so a value of FS counts as
     * unknown.
     */
    private static final Map<String, Class <? extends ArchivingComponent>> archivers =
            ImmutableMap.of(
                    NOOP, NoopArchivingComponentImpl.class,
                    S3, S3ArchivingComponentImpl.class,
                    SOLR, SolrArchivingComponentImpl.class,
                    FS, FSArchivingComponentImpl.class
            );

    /**
     * The solr key appears in both maps, but each map is looked up on its own with its own
     * property.
     */
    private static final Map<String, Class <? extends MetadataStore>> metadataStores =
            ImmutableMap.of(
                    DYNAMODB, DynamoDbMetadataStore.class,
                    SOLR, SolrMetadataStore.class,
                    MYSQL, MySqlMetadataStore.class
            );



    private static final Logger LOG = LoggerFactory.getLogger(ArchivingModule.class);

    @Override
    protected void configure() {
        String archiverName = ConfigurationManager.getConfigInstance().getString("com.ixsadex.apollo.archive.archiver.name");
        // StringUtils.isEmpty treats only null and the empty string as empty, so a value of a
        // single space takes the unknown-archiver branch and logs a warning.
        if (StringUtils.isEmpty(archiverName)) {
            LOG.info("No archiver specified, binding " + NoopArchivingComponentImpl.class.getSimpleName() + " to " +
                    ArchivingComponent.class.getSimpleName());
            bind(ArchivingComponent.class).to(NoopArchivingComponentImpl.class).asEagerSingleton();
        }
        else {
            // Get configured component's class
            Class<? extends ArchivingComponent> archiverClass  = archivers.get(archiverName);
            // An unrecognized name is not an error. It logs a warning and still binds the no-op
            // component so injection can proceed.
            if (archiverClass == null) {
                LOG.warn("Unknown archiver type " + archiverName + ", binding " +
                        NoopArchivingComponentImpl.class.getSimpleName() + " to " +
                        ArchivingComponent.class.getSimpleName());
                bind(ArchivingComponent.class).to(NoopArchivingComponentImpl.class).asEagerSingleton();
            }
            else {
                LOG.info("Binding " + archiverClass.getName() + " to " + ArchivingComponent.class.getSimpleName());
                bind(ArchivingComponent.class).to(archiverClass).asEagerSingleton();

                // Get configured metadata store class
                String metadataStoreName = ConfigurationManager.getConfigInstance().getString("com.ixsadex.apollo.archive.metadatastore.name");
                // Leaves MetadataStore unbound here, even though FSArchivingComponentImpl's
                // injected constructor asks for one.
                if (StringUtils.isEmpty(metadataStoreName)) {
                    LOG.info("Not Binding to " + MetadataStore.class.getSimpleName());
                }
                else {
                    Class<? extends MetadataStore> storeClass = metadataStores.get(metadataStoreName);
                    if (storeClass == null) {
                        LOG.warn("Unknown metadata store type " + metadataStoreName + ", not Binding to " +
                                MetadataStore.class.getSimpleName());
                    }
                    else {
                        LOG.info("Binding " + storeClass.getName() + " to " + MetadataStore.class.getSimpleName());
                        bind(MetadataStore.class).to(storeClass).asEagerSingleton();
                    }
                }
            }
        }
    }
}

/*
 * Makes sure the configured default search cluster is stored, and publishes it to the dependency
 * manager as a DefaultSearchCluster once it is. When dependencies are ready, init compares the
 * configured cluster with the stored one. If they match it publishes at once; otherwise it gives
 * the poller a SearchClusterWatcher to run every 10 seconds. Each watcher run validates the
 * configured cluster, writes it to the store and returns the object to publish, or returns absent
 * when nothing was written. The defaultSearchCluster field is shared by init, the watcher and the
 * published objects.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Optional;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.ExternalDependencyPoller;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStoreException;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton @AutoBindSingleton
public class DefaultSearchClusterRegistrar
{
    private static final Logger log = LoggerFactory.getLogger(DefaultSearchClusterRegistrar.class);

    private final SearchClusterStore searchClusterStore;
    private final ConfigurationComponent configurationComponent;
    private final SearchClusterValidator searchClusterValidator;
    /**
     * Not final because init assigns it from configuration and may replace it with the equal
     * stored copy; watchers read it, so init must run before any watcher call.
     */
    private SearchCluster defaultSearchCluster;
    private final ExternalDependencyPoller poller;

    @Inject
    public DefaultSearchClusterRegistrar(SearchClusterStore searchClusterStore,
                                         ConfigurationComponent configurationComponent,
                                         SearchClusterValidator searchClusterValidator,
                                         ExternalDependencyPoller poller)
    {
        this.searchClusterStore = searchClusterStore;
        this.configurationComponent = configurationComponent;
        this.searchClusterValidator = searchClusterValidator;
        this.poller = poller;
    }

    @WhenReady
    public void init(SearchClusterStore searchClusterStore, DependencyManager dependencyManager)
    {
        log.info("Initializing");
        defaultSearchCluster = configurationComponent.getDefaultSearchCluster();
        // The lookup is by id only, so a stored cluster with the same id but different settings
        // reaches the update branch rather than the create branch.
        ItemReadStore.ItemAndVersion<SearchCluster> existingSC = searchClusterStore.getItem(defaultSearchCluster.getId());
        if (!existingSC.isPresent()) {
            log.info("Default search cluster does not yet exist; when Solr comes up, we'll create it: " + defaultSearchCluster);
            // let's try to create it every 10 seconds ...
            poller.watch(new SearchClusterWatcher(dependencyManager), 10, TimeUnit.SECONDS);
        } else if (!existingSC.get().equals(defaultSearchCluster)) {
            log.info("Default search cluster needs update; when Solr comes up, we'll update it: " + defaultSearchCluster);
            // let's try to create it every 10 seconds ...
            poller.watch(new SearchClusterWatcher(dependencyManager), 10, TimeUnit.SECONDS);
        } else {
            log.info("Default search cluster '" + defaultSearchCluster.getId() + "' already exists: " + existingSC.get());
            // The stored instance equals the configured one, so publishing it changes nothing
            // visible to consumers.
            defaultSearchCluster = existingSC.get();
            dependencyManager.isReady(new DefaultSearchCluster() {
                @Override
                public SearchCluster getDefaultSearchCluster() {
                    return defaultSearchCluster;
                }
            });
        }
    }

    /**
     * A present result carries the DefaultSearchCluster to publish. Absent means validation failed
     * or the store threw, and nothing new is known to be stored.
     */
    public class SearchClusterWatcher implements Callable<Optional<?>> {

        final DependencyManager dependencyManager;

        public SearchClusterWatcher(DependencyManager dependencyManager) {
            this.dependencyManager = dependencyManager;
        }

        @Override
        public Optional<? extends DefaultSearchCluster> call() {
            try {
                // The validator returns null when the cluster is usable and an error message
                // otherwise; the message is only logged.
                String res = searchClusterValidator.validate(defaultSearchCluster);
                if (res == null) {
                    log.info("Creating default search cluster named '" + defaultSearchCluster.getId() +
                            "' pointing to " + defaultSearchCluster.getConnectString() + " (" + defaultSearchCluster.toString() + ")");

                    // Written only after validation passes, so an unreachable cluster is never
                    // stored by this path.
                    searchClusterStore.putItem(defaultSearchCluster.getId(), defaultSearchCluster);

                    return Optional.of(new DefaultSearchCluster() {
                        @Override
                        public SearchCluster getDefaultSearchCluster() {
                            return defaultSearchCluster;
                        }
                    });
                } else {
                    log.warn("Could not create default search cluster named '" + defaultSearchCluster.getId() +
                            "' pointing to " + defaultSearchCluster.getConnectString() + " (" + defaultSearchCluster.toString() +
                            ") due to the following validation error: " + res + "\nWe will retry.");
                }
            } catch (ItemStoreException e) {
                // Store failures are logged and end in absent, like a validation failure.
                log.warn("Could not create the default search cluster", e);
            }
            return Optional.absent();
        }
    }

    public interface DefaultSearchCluster {
        SearchCluster getDefaultSearchCluster();
    }
}

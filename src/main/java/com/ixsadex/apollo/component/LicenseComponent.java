/*
 * Answers license questions, such as capability scopes and the expiration date, from a
 * cluster-wide Ignite cache named license, filling misses from the license REST client. The cache
 * is created in the constructor, but the client arrives later through init; until then, misses are
 * answered with the wildcard value and cached. Each lookup goes through insertOrGetItem, and
 * values expire ten minutes after they are written.
 */
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.client.resources.LicenseClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;
import javax.inject.Inject;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
public class LicenseComponent {
    public static final String FUSION_SERVER = "fusion.server";
    public static final String FUSION_AI = "fusion.ai";
    public static final String FUSION_AI_QA = "fusion.ai.qa";
    public static final String EXPIRATION_DATE = "expiration_date";

    @FunctionalInterface
    interface LicensingSupplier {
        Object apply(String name) throws RESTError;
    }

    private final Logger logger = LoggerFactory.getLogger(LicenseComponent.class);

    /**
     * Empty until init runs; insertOrGetItem checks it to decide between fetching and the wildcard
     * fallback.
     */
    private Optional<LicenseClientResource> licenseClientResourceMaybe = Optional.empty();

    /**
     * Values are wrapped in Optional so that an unlicensed answer can be cached as empty and told
     * apart from a missing entry.
     */
    private IgniteCache<String, Optional<Object>> licenseCache;

    /**
     * Licensing capabilities backed by a read-through cache.
     *
     * When a key is not present in the cache, its value is fetched through the provided supplier
     * (a request to the license client resource), inserted into a replicated cache whose entries
     * expire ten minutes after creation, and then returned.
     *
     * @param ignite The instance of Apache Ignite that we are interacting with
     */
    @Inject
    public LicenseComponent(Ignite ignite) {
        CacheConfiguration config = new CacheConfiguration();
        config.setCacheMode(CacheMode.REPLICATED);
        config.setExpiryPolicyFactory(CreatedExpiryPolicy.factoryOf(new Duration(TimeUnit.MINUTES, 10)));
        config.setName("license");
        licenseCache = ignite.getOrCreateCache(config);

        logger.info("Initialized replicated cache '{}' using config: {}", licenseCache.getName(), config);
        // Seeds the server capability as licensed; once it expires it is fetched like any other
        // key.
        licenseCache.put(FUSION_SERVER, Optional.of("*"));
    }

    @WhenReady
    public void init(LicenseClientResource licenseClientResource) {
        logger.info("Initializing LicenseComponent");
        licenseClientResourceMaybe = Optional.of(licenseClientResource);
    }

    private <T> Optional<T> insertOrGetItem(String key, Class<T> clazz, LicensingSupplier supplier) {
        Optional<Object> capability = licenseCache.get(key);
        // A null result means the key was never stored or has expired.
        if (capability == null) {
            if (licenseClientResourceMaybe.isPresent()) {
                try {
                    capability = Optional.of(supplier.apply(key));
                } catch (RESTError error) {
                    logger.warn("Capability {} was not found", key);
                    capability = Optional.empty();
                }
            } else {
                logger.warn("License client resource is not present");
                // Before init the wildcard is cached too, and it outlives init until it expires.
                capability = Optional.of("*");
            }
            licenseCache.put(key, capability);
        }
        // An empty entry stays empty; a present value is cast to the caller's type.
        return capability.map(c -> clazz.cast(c));
    }

    public Optional<String> getCapability(String capability) {
        // The licensed value is the scope entry of the capability returned by the client.
        return insertOrGetItem(capability, String.class, key -> licenseClientResourceMaybe.get().getCapability(key).get("scope"));
    }

    public Optional<Date> getExpirationDate() {
        return insertOrGetItem(EXPIRATION_DATE, Date.class, key -> licenseClientResourceMaybe.get().getLicense().getExpirationDate());
    }

    public boolean isCapabilityLicensed(String capability) {
        // Licensed means the cached value is present, including the wildcard; only an empty cached
        // entry counts as unlicensed.
        return getCapability(capability).isPresent();
    }

    public boolean isFusionServerCapabilityLicensed() {
        return isCapabilityLicensed(FUSION_SERVER);
    }
}

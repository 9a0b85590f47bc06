/*
 * Exposes the connectors entry of the shared license, plus the license expiry, through one
 * injected singleton. Each method delegates straight to the injected license component with no
 * caching, so every call reflects the license as it is then.
 */
package com.ixsadex.apollo.jobs.backends.connector;

import com.google.inject.Singleton;
import com.ixsadex.apollo.component.LicenseComponent;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Date;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class ConnectorsLicenseComponent {

    private static final Logger logger = LoggerFactory.getLogger(ConnectorsLicenseComponent.class);
    /**
     * Package-private key under which the license lists the licensed connectors.
     */
    final static String FUSION_CONNECTORS = "fusion.connectors";
    private final LicenseComponent licenseComponent;

    @Inject
    public ConnectorsLicenseComponent(final LicenseComponent licenseComponent) {
        this.licenseComponent = licenseComponent;
    }

    /**
     * The same lookup as getCapability(), reduced to whether a value is present.
     */
    public boolean isLicensed() {
        return licenseComponent.getCapability(FUSION_CONNECTORS).isPresent();
    }

    public Optional<String> getCapability() {
        return licenseComponent.getCapability(FUSION_CONNECTORS);
    }

    public Optional<Date> getExpirationDate() {
        return licenseComponent.getExpirationDate();
    }
}

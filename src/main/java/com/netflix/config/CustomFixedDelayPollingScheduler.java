/*
 * Archaius fixed-delay polling scheduler that passes each polled value through ConfigValueTrimmer
 * before applying it to the configuration. A full result adds or changes every listed key and then
 * removes keys no longer present. An incremental result applies its added, changed and deleted
 * maps in that order. In both cases, deletions are skipped when the scheduler ignores deletes from
 * the source.
 */
package com.netflix.config;

import com.ixsadex.apollo.config.ConfigValueTrimmer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

public class CustomFixedDelayPollingScheduler extends FixedDelayPollingScheduler {

    private DynamicPropertyUpdater dynamicPropertyUpdater = new DynamicPropertyUpdater();

    /**
     * Exposes the inherited polling Runnable so a caller can run one poll directly.
     */
    public Runnable getRunnable(PolledConfigurationSource source, Configuration config) {
        return getPollingRunnable(source, config);
    }

    @Override
    protected void populateProperties(PollResult result, Configuration config) {
        // A null or unchanged result leaves the configuration untouched.
        if (result == null || !result.hasChanges()) {
            return;
        }
        if (!result.isIncremental()) {
            // full set of properties, so we add new and change existing ones if needed
            Map<String, Object> props = result.getComplete();
            if (props == null) {
                return;
            }
            for (Map.Entry<String, Object> entry:  props.entrySet()) {
                dynamicPropertyUpdater.addOrChangeProperty(entry.getKey(), ConfigValueTrimmer.trimValueIfNeeded(entry.getValue()), config);
            }
            // now remove those that do not appear in the loaded properties
            HashSet<String> existingKeys = new HashSet<>();
            Iterator<String> keyIterator = config.getKeys();
            while (keyIterator.hasNext()) {
                existingKeys.add(keyIterator.next());
            }
            // After the adds above, every key of props is present, so only keys missing from the
            // complete result are removed; for example, config {a,b} with result {a} deletes b.
            if (!isIgnoreDeletesFromSource()) {
                for (String key: existingKeys) {
                    if (!props.containsKey(key)) {
                        dynamicPropertyUpdater.deleteProperty(key, config);
                    }
                }
            }
        } else {
            Map<String, Object> props;
            props = result.getAdded();
            if (props != null) {
                for (Map.Entry<String, Object> entry: props.entrySet()) {
                    dynamicPropertyUpdater.addOrChangeProperty(entry.getKey(), ConfigValueTrimmer.trimValueIfNeeded(entry.getValue()), config);
                }
            }
            props = result.getChanged();
            if (props != null) {
                for (Map.Entry<String, Object> entry: props.entrySet()) {
                    dynamicPropertyUpdater.addOrChangeProperty(entry.getKey(), ConfigValueTrimmer.trimValueIfNeeded(entry.getValue()), config);
                }
            }
            if (!isIgnoreDeletesFromSource()) {
                // Only the names of deleted entries matter; their values are never read.
                props = result.getDeleted();
                if (props != null) {
                    for (String name: props.keySet()) {
                        dynamicPropertyUpdater.deleteProperty(name, config);
                    }
                }
            }
        }
    }

}

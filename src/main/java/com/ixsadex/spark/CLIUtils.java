/*
 * Parses command-line arguments into properties of a new Apollo composite configuration, then
 * installs that configuration globally through Archaius's ConfigurationManager.
 */
package com.ixsadex.spark;

import com.ixsadex.apollo.config.ApolloConfigurationFactory;
import com.ixsadex.apollo.config.ReloadableCompositeConfiguration;
import com.netflix.config.ConfigurationManager;

import org.apache.commons.configuration.AbstractConfiguration;

public class CLIUtils {
    public static void readCommandlineArgs(String[] args) {
        String key = null;
        ReloadableCompositeConfiguration configuration = new ApolloConfigurationFactory().createConfiguration();

        // Support -key=value
        // Support -key value
        for (String arg : args) {
            if (key == null) {
                // Strips all leading dashes; with split limit 2, "--a=b=c" sets key "a" to "b=c".
                key = arg.replaceFirst("^-+", "");
                if (key.contains("=")) {
                    String[] kv = key.split("=", 2);
                    setProperty(kv[0], kv[1], configuration);
                    key = null;
                }
            }
            else {
                // The previous argument was a bare key, so this one is its value, dashes included;
                // a final key with no value is dropped.
                setProperty(key, arg, configuration);
                key = null;
            }
        }

        ConfigurationManager.install(configuration);
    }

    private static void setProperty(String key, String value, AbstractConfiguration config){
        config.setProperty(key, value);
        System.out.println("Setting " + key + " = " + value);
    }
}

/*
 * Prints the configuration the agent reports for the chosen services, either as whole JSON or as a
 * single dotted property. The output goes to the log or to a file given with -o. Named services
 * are expanded through ServiceUtil, while no names sends a status request with an empty list. The
 * request goes to the running agent, or to the local agent when none is running.
 */
package com.ixsadex.apollo.shell.commands;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.ixsadex.apollo.agent.ServiceUtil;
import com.ixsadex.apollo.agent.model.ServiceStatus;
import com.ixsadex.apollo.agent.model.StatusRequest;
import com.ixsadex.apollo.agent.model.StatusResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Option;

@Command(scope = "service", name = "config", description = "Prints the configuration that would be used to start a service.")
public class DumpConfigurationCommand extends AbstractServiceCommand {

    @Option(name = "-o", aliases = "--output", description = "Output config to file")
    public String file;

    /**
     * A dotted path into the JSON form of the config, such as "a.b".
     */
    @Option(name = "-p", aliases = "--property", description = "Output only one property from config")
    public String propertyName;

    @Override
    protected Object doExecute() throws Exception {

        // Null and empty arguments both become an empty list, so getConfiguration never sees null.
        if (serviceNames != null && !serviceNames.isEmpty()) {
            getConfiguration(serviceNames);
        } else {
            getConfiguration(Collections.emptyList());
        }

        return null;
    }
    private void getConfiguration(List<String> serviceNames) {

        List<String> names;
        if (!serviceNames.isEmpty()) {
            names = ServiceUtil.getServices(serviceNames, configuration);
        } else {
            names = Collections.emptyList();
        }

        // isAgentRunning false gives getAgent(true), which selects the local agent.
        StatusResponse response = getAgent(!isAgentRunning()).status(new StatusRequest(names));

        if (response.getServices() != null) {
            List<String> output = new ArrayList<>(response.getServices().size());
            for (ServiceStatus serviceStatus : response.getServices()) {
                try {
                    if (propertyName != null) {
                        List<String> nestedPropertyNames = Splitter.on('.').splitToList(propertyName);
                        // Converting the config to a JsonNode tree lets each path segment be
                        // looked up with get.
                        JsonNode jsonNode = application.getObjectMapper().convertValue(serviceStatus.getConfig(), JsonNode.class);
                        for (String curPropertyName : nestedPropertyNames) {
                            jsonNode = jsonNode.get(curPropertyName);
                            // A missing segment ends the walk with null, so that service adds
                            // nothing to the output.
                            if (jsonNode == null) {
                                break;
                            }
                        }
                        if (jsonNode != null) {
                            output.add(jsonNode.asText());
                        }
                    } else {
                        String out = application.getObjectMapper().writeValueAsString(serviceStatus.getConfig());
                        output.add(out);
                    }
                } catch (IOException e) {
                    log.error("Error writing configuration of '" + serviceStatus.getServiceName() + "': {}", e.getMessage());
                }
            }

            // With two services the result is "[{...},{...}]", a JSON array; a single service
            // prints its value without brackets.
            String out = Joiner.on(',').join(output);
            if (output.size() > 1) {
                out = "[" + out + "]";
            }
            if (file != null) {
                // FileOutputStream replaces any existing file, and try-with-resources closes it
                // even when the write fails.
                try (FileOutputStream fileOut = new FileOutputStream(new File(file))) {
                    IOUtils.write(out, fileOut, "UTF-8");
                } catch (IOException e) {
                    log.error("Could not write output to file '" + file + "': " + e.getMessage());
                }
            } else {
                log.info(out);
            }
        }

        // This still runs after any output has been printed, so a partial result can come with an
        // error.
        if(!response.isSuccessful()) {
            log.error("Error getting configuration for {} : " + response.getErrorMessage() + " (error code " + response.getErrorCode() + ")", serviceNames);
        }
    }
}

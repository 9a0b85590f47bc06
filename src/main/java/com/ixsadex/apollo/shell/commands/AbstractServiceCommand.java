/*
 * Base for the service shell commands. It holds the service-name arguments and the repeated -P
 * key=value options that the shell fills in. It also owns a shared daemon thread pool for watching
 * start and stop progress, and provides two helpers for subclasses. isAgentRunning forces an agent
 * lookup before asking whether the agent is running, and getPropertyOverrides turns the -P strings
 * into a map.
 */
package com.ixsadex.apollo.shell.commands;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractServiceCommand extends BaseCommand {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Five-second polling period for subclasses; RunCommand passes it to LaunchFuture.pollUntil
     * when waiting on services.
     */
    protected final static long POLL_INTERVAL_MILLIS = 5000;

    // Daemon pool for watching service start/stop progress.
    protected final static ListeningExecutorService threadPool =
            MoreExecutors.listeningDecorator (Executors.newCachedThreadPool(
                    new ThreadFactoryBuilder()
                            .setNameFormat("start-stop-watcher-%d")
                            .setDaemon(true)
                            .setUncaughtExceptionHandler((t, e) -> {
                                // Exceptions that escape a watcher task are only logged at info
                                // level, so a failing watcher never takes down the shell.
                                LoggerFactory.getLogger(AbstractServiceCommand.class)
                                        .info("Error while starting: ", e);
                            }).build()));


    /**
     * Left null when no name is given; RunCommand treats null as the default group but keeps an
     * empty list as it is.
     */
    @Argument(index = 0, name="serviceName",
            description = "Name of the service(s) to start. Default is the group default.",
            required = false, multiValued = true)
    @Completion(ServiceNamesCompleter.class)
    protected List<String> serviceNames;


    @Option(name = "-P",
            description = "optional properties to send to the service (as key=value)",
            required = false, multiValued = true)
    protected List<String> propList;

    @Override
    public Object execute() throws Exception {
        return super.execute();
    }

    protected boolean isAgentRunning() {
        // trigger agent lookup before checking whether it is running
        application.getAgentFactory().getAgent(false);
        // now take the return value
        boolean res =  application.getAgentFactory().isRunning();
        log.trace("shouldRunInAgent = {}", res);
        return res;
    }

    /**
     * Parse the key-value pairs from the -P option.
     */
    protected Map<String, String> getPropertyOverrides(){
        // Null and empty both yield an immutable empty map, so callers that want to add entries
        // must copy it first.
        if(propList == null || propList.isEmpty()) return Collections.emptyMap();

        Map<String, String> map = new HashMap<>();
        for(String s : propList) {
            // The limit of 2 splits only at the first '=', so "opts=a=b" gives key "opts" and
            // value "a=b", while "opts" alone throws.
            String[] keyValue = s.split("=", 2);
            if(keyValue.length != 2) {
                throw new IllegalArgumentException("Property '" + s + "' must be in key=value format");
            }
            // When a key appears twice, the later value replaces the earlier one.
            map.put(keyValue[0], keyValue[1]);
        }
        return map;
    }

}

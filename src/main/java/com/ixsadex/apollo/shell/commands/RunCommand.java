/*
 * Runs services in the foreground. It starts them through StartCommand, then blocks, polling until
 * any of them reaches a terminal state. When interrupted, it stops those services and ends the JVM
 * with status 128 plus the signal number. It also adds destroyOnAgentExit=true to the properties
 * sent to the service. The two installTermHandler helpers register a handler through sun.misc by
 * reflection.
 */
package com.ixsadex.apollo.shell.commands;

import com.ixsadex.apollo.agent.LaunchFuture;
import com.ixsadex.apollo.agent.ServiceUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.console.Signal;
import org.apache.karaf.shell.api.console.SignalListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(scope = "service", name="run", description = "Run an service in the foreground")
public class RunCommand extends StartCommand {

    private static final Logger log = LoggerFactory.getLogger(RunCommand.class);


    @Override
    public Object doExecute() throws Exception {

        // Null means no name was given, so the services of the group "default" are polled. An
        // empty list is kept as it is.
        List<String> servicesToPoll = serviceNames;
        if(serviceNames == null) {
            servicesToPoll = ServiceUtil.getServices(Collections.<String> emptyList(), configuration);
        }

        try {
            // The services are started first; polling only begins once StartCommand's doExecute
            // has returned.
            Object o = super.doExecute();

            // poll until any service reaches a terminal state
            LaunchFuture.pollUntil(getAgent(!shouldRunInAgent()),
                    servicesToPoll, POLL_INTERVAL_MILLIS, null,
                    s -> s.stream().anyMatch(status -> status.getState().isTerminal()));

            // Reached once any polled service is terminal; the others are not stopped here.
            return o;

        } catch (InterruptedException ex) {
            log.warn("Shutting down gracefully.");

            // SIGINT is signal 2, so this exits with status 130.
            gracefullyExit(servicesToPoll, Signal.INT);

            return null;
        }
    }

    private void gracefullyExit(List<String> servicesToStop, Signal signal) {
        stopServices(servicesToStop);
        // System.exit means the method never returns normally, so the return null after the call
        // is not reached.
        System.exit(signal.getNumeric() + 128); // exit status is 128 + signal number
    }

    /**
     * Wraps the Karaf listener in a dynamic proxy that implements sun.misc.SignalHandler; any
     * method called on the proxy forwards the given signal. Returns the previously installed
     * handler, or null on failure.
     */
    private Object installTermHandler(final SignalListener sh, final Signal signal) {
        try {
            Class<?> signalHandlerClass = Class.forName("sun.misc.SignalHandler");
            Object signalHandler = Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {signalHandlerClass}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            sh.signal(signal);
                            return null;
                        }
                    });

            return installTermHandler(signalHandler, signal);

        } catch(Exception e) {
            log.error("Unable to install a signal handler to catch " + signal.name() + " signals. The system will " +
                    "not react appropriately if it receives a signal while running services in the foreground");
            return null;
        }
    }

    private Object installTermHandler(Object sunSignalHandler, Signal signal) {
        try {
            Class<?> signalClass = Class.forName("sun.misc.Signal");
            Class<?> signalHandlerClass = Class.forName("sun.misc.SignalHandler");

            Method handleMethod = signalClass.getMethod("handle", signalClass, signalHandlerClass);

            // Calls Signal.handle(new Signal(name), handler) reflectively, so no compile-time
            // dependency on sun.misc is needed; the signal name comes from the Karaf enum.
            return handleMethod.invoke(null, signalClass.getConstructor(String.class).newInstance(signal.name()), sunSignalHandler);
        } catch(Exception e) {
            log.error("Unable to install a signal handler to catch " + signal.name() + " signals. The system will " +
                    "not react appropriately if it receives a signal while running services in the foreground");
            return null;
        }
    }

    @Override
    protected Map<String,String> getPropertyOverrides() {
        // The parent may return an immutable empty map, so the entries are copied into a HashMap
        // before the flag is added.
        Map<String,String> overrides = new HashMap<String,String>(super.getPropertyOverrides());
        overrides.put("destroyOnAgentExit", "true");
        return overrides;
    }
}

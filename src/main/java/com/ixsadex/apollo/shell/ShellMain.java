/*
 * Starts the Karaf standalone shell with the agent's configuration and Application available to
 * commands as registry services. The no-argument constructor loads the base configuration,
 * installs it into Archaius, loads the Application and sets the Karaf name, history file and user.
 * createSessionFactory wraps the base factory in DelegatingSessionFactory, which registers those
 * services, swaps the exit command, starts a Pipe thread that turns ctrl-c, ctrl-d and TERM/INT
 * signals into interrupts when a session has no input stream, and wraps child sessions in
 * PrintingHeadlessSession so command results are printed. Commands come from class names listed in
 * a classpath resource, plus a config alias. The process exit status comes from a system property
 * that commands set through setExitCode.
 */
package com.ixsadex.apollo.shell;

import com.ixsadex.apollo.Application;
import com.ixsadex.apollo.agent.config.ConfigUtil;
import com.ixsadex.apollo.config.ReloadableCompositeConfiguration;
import com.ixsadex.apollo.shell.commands.DumpConfigurationCommand;
import com.ixsadex.apollo.shell.commands.ReallyExitCommand;
import com.ixsadex.apollo.shell.commands.ServiceNamesCompleter;
import com.netflix.config.ConfigurationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Enumeration;
import java.util.Objects;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.felix.service.threadio.ThreadIO;
import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.console.History;
import org.apache.karaf.shell.api.console.Registry;
import org.apache.karaf.shell.api.console.Session;
import org.apache.karaf.shell.api.console.SessionFactory;
import org.apache.karaf.shell.api.console.Signal;
import org.apache.karaf.shell.api.console.SignalListener;
import org.apache.karaf.shell.api.console.Terminal;
import org.apache.karaf.shell.impl.action.command.ActionCommand;
import org.apache.karaf.shell.impl.action.command.ManagerImpl;
import org.apache.karaf.shell.impl.console.HeadlessSessionImpl;
import org.apache.karaf.shell.impl.console.commands.ExitCommand;
import org.apache.karaf.shell.impl.console.standalone.Main;
import org.apache.karaf.shell.support.ShellUtil;
import org.fusesource.jansi.Ansi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellMain extends Main {

    private static final Logger log = LoggerFactory.getLogger(ShellMain.class);

    /**
     * A system property rather than a field, so a command can set the exit code through the static
     * setExitCode and main can read it after run returns.
     */
    private static final String EXIT_CODE = "agent.error_code";

    /**
     * Both fields are registered in the session factory's registry in createSessionFactory, which
     * is how commands reach them.
     */
    protected final Application application;
    protected final AbstractConfiguration configuration;

    public ShellMain() {
        // Order matters here: the configuration is installed into Archaius before
        // Application.load, so the global Archaius configuration is already in place when the
        // application loads.
        final ReloadableCompositeConfiguration config = getConfiguration();

        // initialize Archaius with the configuration
        ConfigurationManager.install(config);

        application = Application.load(config);

        // configure the console and session
        System.setProperty("karaf.name", "fusion");

        // setup history location
        System.setProperty("karaf.history",
                new File(config.getString("agent.historyFile", config.getString("agent.var.dir")), ".fusion/fusion.history").getPath());

        // use the pre-configured "admin" user
        setUser("admin");

        // save the initialized configuration
        configuration = config;
    }

    /**
     * Used by callers that already hold an application and configuration; unlike the no-argument
     * constructor it neither installs Archaius nor sets the admin user, but it applies the same
     * karaf.name and history rule.
     */
    public ShellMain( Application application, AbstractConfiguration configuration ) {
        this.application = application;
        this.configuration = configuration;

        System.setProperty("karaf.name", "fusion");

        System.setProperty("karaf.history",
                new File(configuration.getString("agent.historyFile", configuration.getString("agent.var.dir")), ".fusion/fusion.history")
                        .getPath());
    }

    /**
     * The Fusion shell supports cross-scope commands
     */
    @Override
    public boolean isMultiScopeMode() {
        return true;
    }

    /**
     * The Fusion shell uses its own command discovery resource.
     *
     * @see Main
     */
    @Override
    public String getDiscoveryResource() {
        // Each file at this path lists one fully qualified Action class per line; discoverCommands
        // below reads it.
        return "META-INF/services/fusion/commands";
    }

    /**
     * Overrides the base class discoverCommands method to install some default
     * command aliases.
     *
     * @see Main
     */
    @Override
    protected void discoverCommands( final Session session, final ClassLoader cl, final String resource )
            throws IOException, ClassNotFoundException {
        // One manager holds both the alias and every discovered command, and registers them into
        // the session's registry and the factory's registry.
        final ManagerImpl manager =
                new ManagerImpl(session.getRegistry(), session.getFactory().getRegistry(), true);

        // Aliases are registered before the discovered commands.
        registerAliases(manager, session.getFactory().getRegistry());

        // getResources returns every copy of the resource on the classpath, so command lists from
        // all jars are combined.
        Enumeration<URL> urls = cl.getResources(resource);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream()))) {
                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    line = line.trim();
                    // Lines are trimmed, and blank lines and lines starting with # are skipped; a
                    // listed class that cannot be loaded throws ClassNotFoundException, which
                    // stops discovery of all remaining lines.
                    if (line.length() > 0 && line.charAt(0) != '#') {
                        Class<?> actionClass = cl.loadClass(line);
                        manager.register(actionClass);
                    }
                }
            }
        }
    }

    /**
     * Installs some aliases you can use to access some common agent commands.
     */
    private void registerAliases( ManagerImpl manager, Registry registry ) {
        // A failure here is only logged, so the shell still starts, just without the alias.
        try {
            // Scope * with name config makes DumpConfigurationCommand reachable as config,
            // whatever its own scope and name are.
            registry.register(createAlias(manager, "*", "config", DumpConfigurationCommand.class));
        } catch (Exception e) {
            log.warn("Error while setting default command aliases: " + e.toString());
        }
    }

    private AliasCommand createAlias( ManagerImpl manager, String scope, String name, Class<? extends Action> actionClass ) {
        return new AliasCommand(manager, scope, name, actionClass);
    }

    /**
     * We override the <code>createSessionFactory</code> method so we can register
     * the application and configuration with the session as well as some other
     * services.
     */
    @Override
    protected SessionFactory createSessionFactory( ThreadIO threadio ) {
        // create a standard Karaf session but delegate to it
        final SessionFactory sessionFactory = new DelegatingSessionFactory(super.createSessionFactory(threadio));

        // register additional services with the session factory
        sessionFactory.getRegistry().register(application);
        // The Application and configuration objects are registered as services so commands can
        // look them up from the registry.
        sessionFactory.getRegistry().register(configuration);

        // customize some of the default Karaf shell commands
        sessionFactory.getRegistry().unregister(new ExitCommand());
        // The stock ExitCommand is unregistered just above and ReallyExitCommand takes its place.
        sessionFactory.getRegistry().register(new ReallyExitCommand());
        // The completer is built from the configuration passed to the constructor.
        sessionFactory.getRegistry().register(new ServiceNamesCompleter(configuration));

        return sessionFactory;
    }

    private ReloadableCompositeConfiguration getConfiguration() {
        // The serviceName property is set to agent before the configuration is loaded from the
        // fusion and fusion-default names.
        System.setProperty("serviceName", "agent");
        return ConfigUtil.loadBaseConfiguration(false, true, new String[]{"fusion", "fusion-default"});
    }

    /**
     * Runs the shell and looks for any "agent.error_code" system property that
     * was set as a result of running the command requested by the user. If an
     * "agent.error_code" system property is found, the shell will make it it's
     * own and exit with the error code specified by the user. If no
     * "agent.error_code" system property is found, 0 is used as the default
     * error code to signal successful non-error operation.
     *
     */
    public static void main( String[] args ) {
        Ansi.ansi();

        try {
            // run is inherited from the Karaf Main base class; it drives command discovery and
            // session creation through the overrides above.
            new ShellMain().run(args);
        } catch (Throwable e) {
            // log the failure so an administrator can see it to help diagnose the problem
            e.printStackTrace();
            log.error("Cannot continue...exiting", e);
            // Any Throwable from construction or run ends the process with status 1, after the
            // stack trace is printed and logged.
            System.exit(1);
        }

        // exit with the code set by the executed command, if any
        String errorCode = System.getProperty(EXIT_CODE, "0");
        // For example, a command that calls setExitCode(3) leaves the property at "3", so the
        // process exits with 3; with no call the default "0" gives a normal exit.
        System.exit(Integer.parseInt(errorCode));
    }

    /**
     * Each call overwrites the property, so only the last exit code set before main finishes is
     * used.
     */
    public static void setExitCode( int exitCode ) {
        System.setProperty(EXIT_CODE, Integer.toString(exitCode));
    }

    /**
     * Creates an overloaded feature of Karaf's ActionCommand that redirects
     * commands in the current scope or cross-scope to an alternate scope and
     * name.
     */
    @SuppressWarnings({"serial"})
    public static class AliasCommand extends ActionCommand {

        // These shadow the wrapped action's own scope and name: getScope and getName report the
        // alias, while super.getScope and super.getName still report the action's own values.
        private final String scope;
        private final String name;

        public AliasCommand( ManagerImpl manager, String scope, String name, Class<? extends Action> actionClass ) {
            super(manager, actionClass);
            this.scope = scope;
            this.name = name;
        }

        public String getScope() {
            return scope;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            // The action's own description, followed by its real scope:name in parentheses.
            return super.getDescription() + " (alias for " + super.getScope() + ":" + super.getName() + ")";
        }

        @Override
        public boolean equals( Object o ) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof AliasCommand)) {
                return false;
            }
            AliasCommand that = (AliasCommand) o;
            // Equality uses only the alias scope and name, not the target action class, so two
            // aliases with the same scope and name are equal even when they point at different
            // actions; hashCode matches this.
            return Objects.equals(scope, that.scope) && Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(scope, name);
        }

        @Override
        public String toString() {
            return "AliasCommand{" +
                    "scope='" + scope + '\'' +
                    ", name='" + name + '\'' +
                    ", redirectTo='" + getActionClass() + '\'' +
                    '}';
        }
    }

    /**
     * Daemon thread that reads System.in byte by byte and interrupts the session thread on ctrl-c,
     * ctrl-d or a TERM/INT signal. Being a daemon, it never keeps the JVM alive after the shell
     * ends.
     */
    private class Pipe extends Thread {

        final PrintStream err;
        final InputStream in;
        private final Session session;
        private final Thread sessionThread;

        public Pipe( PrintStream err, InputStream in, Session session, Thread sessionThread ) {
            super("Karaf shell pipe thread");
            setDaemon(true);
            this.err = err;
            this.in = in;
            this.session = session;
            this.sessionThread = sessionThread;
        }

        public void run() {

            // On a signal the listener only reports it and interrupts the session thread; the
            // signal's default action does not run while this handler is installed.
            SignalListener signalListener = signal -> {
                err.println("\nReceived a " + signal + " signal.");
                sessionThread.interrupt();
            };

            Object origTermHandler = null;
            Object origIntHandler = null;
            // When karaf.ignoreInterrupts is set, no handlers are installed and the ctrl-c and
            // ctrl-d checks below are also skipped.
            if (!ShellUtil.getBoolean(session, "karaf.ignoreInterrupts")) {
                origTermHandler = installTermHandler(signalListener, Signal.TERM);
                origIntHandler = installTermHandler(signalListener, Signal.INT);
            }
            // Outside Windows the loop polls available() every 50 ms instead of blocking in read;
            // on Windows it reads directly and blocks.
            boolean useAvailable = !System.getProperty("os.name").toLowerCase().contains("windows");
            try {
                for (; ; ) {
                    if (useAvailable && in.available() == 0) {
                        Thread.sleep(50);
                    } else {
                        int c = in.read();
                        if (c == -1) {
                            // End of stream ends the loop; ctrl-d also ends it, while ctrl-c
                            // interrupts the session thread and keeps reading.
                            break;
                        } else if (c == 4 && !ShellUtil.getBoolean(session, "karaf.ignoreInterrupts")) {
                            // ctrl-d: emulate a ctrl-c event
                            err.print("^D");
                            err.flush();
                            sessionThread.interrupt();
                            break;
                        } else if (c == 3 && !ShellUtil.getBoolean(session, "karaf.ignoreInterrupts")) {
                            // ctrl-c: wake up blocked threads
                            err.println("^C");
                            sessionThread.interrupt();
                        }
                    }
                }
            } catch (Throwable t) {
                // Any Throwable, including an InterruptedException from the sleep, ends the thread
                // silently; the finally block still runs.
                return;
            } finally {
                // Only handlers that were actually replaced are restored, each through the Object
                // overload because the saved value is typed as Object.
                if (origTermHandler != null) {
                    installTermHandler(origTermHandler, Signal.TERM);
                }
                if (origIntHandler != null) {
                    installTermHandler(origIntHandler, Signal.INT);
                }
            }
        }

        // sun.misc signal classes are accessed by reflection so they stay optional
        private Object installTermHandler( final SignalListener sh, final Signal signal ) {
            try {
                Class<?> signalHandlerClass = Class.forName("sun.misc.SignalHandler");
                Object signalHandler =
                        Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{signalHandlerClass}, new InvocationHandler() {
                            public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable {
                                sh.signal(signal);
                                return null;
                            }
                        });
                // signalHandler is typed as Object, so this resolves to the second overload below,
                // not back to this one.
                return installTermHandler(signalHandler, signal);
            } catch (Exception e) {
                log.error("Unable to install a signal handler to catch " + signal.name()
                        +
                        " signals. The system will not react appropriately if it receives a signal while running services in the foreground");
                return null;
            }
        }

        /**
         * Calls the static Signal.handle by reflection, so the receiver is null, with a new Signal
         * named after the Karaf signal, such as TERM or INT. It returns the handler that was
         * installed before, or null on any failure.
         */
        private Object installTermHandler( Object sunSignalHandler, final Signal signal ) {
            try {
                Class<?> signalClass = Class.forName("sun.misc.Signal");
                Class<?> signalHandlerClass = Class.forName("sun.misc.SignalHandler");

                return signalClass.getMethod("handle", signalClass, signalHandlerClass).invoke(
                        null,
                        signalClass.getConstructor(String.class).newInstance(signal.name()),
                        sunSignalHandler);
            } catch (Exception e) {
                log.error("Unable to install a signal handler to catch " + signal.name()
                        +
                        " signals. The system will not react appropriately if it receives a signal while running services in the foreground");
                return null;
            }
        }

    }


    /**
     * This is a hack class to work around the case where Karaf will throw away the return value
     * from a Main Session, however Fusion relies on Karaf printing the return value.
     *
     * It works by wrapping the normal default session and echoing anything returned from the delegate
     * session's {@link Session#execute(CharSequence)} to the configured console.
     */
    private class DelegatingSessionFactory implements SessionFactory {
        /**
         * Every call forwards to the base factory; only create with a terminal adds a Pipe, and
         * only the child-session create wraps its result.
         */
        SessionFactory delegate;

        public DelegatingSessionFactory( SessionFactory sessionFactory ) {
            this.delegate = sessionFactory;
        }

        @Override
        public Registry getRegistry() {
            return delegate.getRegistry();
        }

        @Override
        public Session create( InputStream in, PrintStream out, PrintStream err, Terminal term, String encoding, Runnable closeCallback ) {
            // With no input stream, a Pipe reads System.in and interrupts the thread calling
            // create, which is treated as the session thread.
            Session session = delegate.create(in, out, err, term, encoding, closeCallback);
            if (in == null) {
                new Pipe(err, System.in, session, Thread.currentThread()).start();
            }
            return session;
        }

        @Override
        public Session create( InputStream in, PrintStream out, PrintStream err ) {
            // Sessions created this way are returned unwrapped, so their results are not printed
            // by this class.
            return delegate.create(in, out, err);
        }

        @Override
        public Session create( InputStream in, PrintStream out, PrintStream err, Session session ) {
            // Child sessions are wrapped so their command results get printed.
            return new PrintingHeadlessSession(delegate.create(in, out, err, session));
        }
    }

    /**
     * See {@link DelegatingSessionFactory} for details as to why this works.
     */
    private class PrintingHeadlessSession implements Session {
        private final Session delegate;

        public PrintingHeadlessSession( Session delegate ) {
            this.delegate = delegate;
        }

        @Override
        public Object execute( CharSequence commandline ) throws Exception {
            // A non-null result is printed to the session console and still returned to the
            // caller; a null result prints nothing.
            Object retVal = delegate.execute(commandline);
            if (retVal != null) {
                final CharSequence toPrint;
                if (delegate instanceof HeadlessSessionImpl) {
                    // A HeadlessSessionImpl delegate formats the result through its underlying
                    // session's format with level 0; any other delegate uses toString.
                    toPrint = ((HeadlessSessionImpl) delegate).getSession().format(retVal, 0);
                } else {
                    toPrint = retVal.toString();
                }
                getConsole().println(toPrint.toString());
            }
            return retVal;
        }

        /**
         * This and every method below forwards unchanged to the wrapped session.
         */
        @Override
        public Object get( String name ) {
            return delegate.get(name);
        }

        @Override
        public void put( String name, Object value ) {
            delegate.put(name, value);
        }

        @Override
        public InputStream getKeyboard() {
            return delegate.getKeyboard();
        }

        @Override
        public PrintStream getConsole() {
            return delegate.getConsole();
        }

        @Override
        public String readLine( String prompt, Character mask ) throws IOException {
            return delegate.readLine(prompt, mask);
        }

        @Override
        public Terminal getTerminal() {
            return delegate.getTerminal();
        }

        @Override
        public History getHistory() {
            return delegate.getHistory();
        }

        @Override
        public Registry getRegistry() {
            return delegate.getRegistry();
        }

        @Override
        public SessionFactory getFactory() {
            return delegate.getFactory();
        }

        @Override
        public String resolveCommand( String name ) {
            return delegate.resolveCommand(name);
        }

        @Override
        public void close() {
            delegate.close();
        }

        @Override
        public void run() {
            delegate.run();
        }
    }
}

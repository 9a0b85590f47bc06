/*
 * Wraps one pipeline stage so that a chain of these wrappers, linked through next, can run a
 * message from start to finish. process decides for each message whether to skip the delegate:
 * configured skip, simulated side effects or a false JavaScript condition all skip it. Otherwise
 * process times the delegate and runs it with this wrapper as its output, and send hands the
 * message to the next wrapper or reports the end of the pipeline. Signals bypass the skip decision
 * and are forwarded after the delegate handles them. init must run before process so that the
 * condition is compiled, and failures are metered, reported to the context's stage callback and
 * kept in a bounded queue of recent errors.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Optional;
import com.google.common.collect.EvictingQueue;
import com.ixsadex.apollo.util.ScriptEngineFactory;

import java.time.Instant;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Implements StageOutput so the delegate can be given this wrapper as its output and move a
 * message on by calling send.
 */
public class RuntimeStage<M> implements Stage<M,StageConfig>, Lifecycle, StageOutput<M> {
    private static final Logger LOG = LoggerFactory.getLogger(RuntimeStage.class);
    /**
     * The wrapped stage, held with its configuration type erased by the unchecked cast in the
     * constructor, so one wrapper type fits stages of any config class.
     */
    @SuppressWarnings("unchecked")
    private final Stage<M, StageConfig> delegate;
    /**
     * Config passed in at construction and used for timer names and emit callbacks; the skip and
     * condition checks read delegate.getConfiguration() instead.
     */
    private final StageConfig delegateConfig;
    /**
     * Absent for the last wrapper, in which case send marks the pipeline done instead of
     * forwarding.
     */
    private final Optional<RuntimeStage<M>> next;
    private final MetricRegistry metricRegistry;

    /**
     * Keeps only the 50 most recent failures of delegate.process, so adding a 51st evicts the
     * oldest; writers lock on the queue itself.
     */
    private final Collection<ThrowableAndMessage<M>> errors = EvictingQueue.create(50);
    /**
     * Number of delegate.process calls currently running on any thread, incremented and
     * decremented around each call.
     */
    private final AtomicInteger inflightMessages = new AtomicInteger(0);

    @SuppressWarnings("unchecked")
    public <C extends StageConfig> RuntimeStage(Stage<M,C> delegate, C delegateConfig, Optional<RuntimeStage<M>> next,
                                                MetricRegistry metricRegistry) {
        this.delegate = (Stage<M, StageConfig>) delegate;
        this.delegateConfig = delegateConfig;
        this.next = next;
        this.metricRegistry = metricRegistry;
    }

    public Stage<M,? extends StageConfig> getDelegate() {
        return delegate;
    }

    public StageConfig getDelegateConfig() {
        return delegateConfig;
    }

    public Optional<RuntimeStage<M>> getNext() {
        return next;
    }

    /**
     * The third argument is ignored because the delegate always receives this wrapper as its
     * output, which is why send can pass null to the next stage.
     */
    @Override
    public void process(M message, Context context, StageOutput<M> unused) {
        final Instant enter = Instant.now();

        // Tags log lines with the current stage id; each downstream stage overwrites it, and only
        // send at the end of the pipeline removes it.
        MDC.put("stageId", getId());
        if (context.isSignal()) {
            final Optional<Context.Signal> signal = context.getSignal();

            if (signal.isPresent()) {
                // In the signal path the skip checks only mark meters: the delegate still handles
                // the signal and the message is still forwarded.
                if (getConfiguration().isSkip()) {
                    metricRegistry.meter("signal-skip").mark();
                } else if (context.getBoolean("simulate", false) && delegate instanceof WithSideEffects && ((WithSideEffects)delegate).hasSideEffects()) {
                    metricRegistry.meter("signal-skip-side-effects").mark();
                }

                metricRegistry.meter(signal.get().getSignal()).mark();
                handleSignal(signal.get().getSignal(), signal.get().getValue(), context);
                send(message, context);
                return;
            }

            // This shouldn't happen, but handling it in case of silly programmer mistakes
            throw new IllegalStateException("Context said it was a signal, but no signal was returned");

        } else {
            //we don't compound skip or exception, it is one branch or the other
            //there is only one branch where work actually gets done (typically)
            final boolean shouldSkip;
            if (getConfiguration().isSkip()) {
                metricRegistry.meter("skip").mark();
                shouldSkip = true;
            } else if (context.getBoolean("simulate", false) && delegate instanceof WithSideEffects && ((WithSideEffects)delegate).hasSideEffects()) {
                metricRegistry.meter("skip-side-effects").mark();
                shouldSkip = true;
            } else {
                try {
                    // Managed mode is read again for every message; when it is on, no condition is
                    // evaluated, which matches init never compiling one in that case.
                    if (!initManagedModeEnabled()) {
                        if (!evaluateConditionalScript(message, context)) {
                            metricRegistry.meter("condition-fail").mark();
                            shouldSkip = true;
                        } else {
                            shouldSkip = false;
                        }
                    } else {
                        metricRegistry.meter("condition-bypass").mark();
                        shouldSkip = false;
                    }
                } catch (Exception e) {
                    // A failing condition is not treated as a skip: the error goes to the stage
                    // callback and the message stops here with an exception, whether or not
                    // throwOnError is set.
                    metricRegistry.meter("condition-error").mark();
                    context.getStageCallback().onStageError(message, context, delegate.getId(), getConfiguration(), e);
                    throw new RuntimeException("Stage " + getConfiguration().getId() + " encountered an error evaluating the conditional script", e);
                }
            }

            if (shouldSkip) {
                send(message, context);
            } else {
                // For example, type http, id fetch and label main give process.http.fetch.main;
                // without a label the name ends at the id.
                String timerName = String.format("process.%s.%s", delegateConfig.getType(), getId());
                if (delegateConfig.getLabel() != null) {
                    timerName += "." + delegateConfig.getLabel();
                }
                Timer.Context timer = metricRegistry.timer(timerName).time();
                Throwable processThrowable = null;
                try {
                    // The count and the timer cover the whole delegate call, so if the delegate
                    // calls send before returning they also include the time spent in every
                    // downstream stage.
                    inflightMessages.getAndIncrement();
                    // The delegate decides whether to call send; the wrapper never forwards a
                    // processed message itself.
                    delegate.process(message, context, this);
                } catch (Throwable t) {
                    // Throwable is caught, so Errors are recorded too, and after a failure the
                    // message goes no further unless the delegate had already sent it.
                    processThrowable = t;
                    synchronized (errors) {
                        errors.add(new ThrowableAndMessage<M>(message, t));
                    }
                } finally {
                    inflightMessages.getAndDecrement();
                    timer.stop();
                }

                if(processThrowable != null) {
                    metricRegistry.meter("error").mark();
                    context.getStageCallback().onStageError(message, context, delegate.getId(), getConfiguration(), processThrowable);
                    // By default the error is only metered and reported, and process returns
                    // normally. With throwOnError set it propagates instead, and if an upstream
                    // delegate called send synchronously, that upstream wrapper's catch records it
                    // again as its own error.
                    if (context.getBoolean("throwOnError", false)) {
                        throw new RuntimeException("Stage " + getConfiguration().getId() + " encountered an error", processThrowable);
                    }
                }
            }
        }
    }

    // Hands the message to the next stage, or finishes the pipeline when this is the last stage
    @Override
    public void send(M message, Context context) {
        // Runs the next stage on the current thread, so the call stack grows by one wrapper per
        // stage; the last argument to onStageEmit is true only at the final stage.
        if (next.isPresent()) {
            context.getStageCallback().onStageEmit(message, context, delegate.getId(), getDelegateConfig(), false);
            next.get().process(message, context, null);
        } else {
            context.getStageCallback().onStageEmit(message, context, delegate.getId(), getDelegateConfig(), true);
            metricRegistry.meter("done").mark();
            // A message that never reaches the end of the pipeline leaves the last stage id set on
            // this thread.
            MDC.remove("stageId");
        }
    }

    @Override
    public void handleSignal(String signal, String value, Context context) {
        delegate.handleSignal(signal, value, context);
    }

    @Override
    public ContextFactory getContextFactory() {
        return delegate.getContextFactory();
    }

    @Override
    public String getId() {
        return delegate.getId();
    }

    @Override
    public Class<M> getMessageClass() {
        return delegate.getMessageClass();
    }

    @Override
    public MetricRegistry getMetricRegistry() {
        return delegate.getMetricRegistry();
    }

    @Override
    public boolean managedModeEnabled() {
        return delegate.managedModeEnabled();
    }

    @Override
    public StageConfig getConfiguration() {
        return delegate.getConfiguration();
    }

    /**
     * Pairs a failed message with what it threw, as stored in the recent-error queue.
     */
    public static class ThrowableAndMessage<M> {
        public final M message;
        public final Throwable t;
        public ThrowableAndMessage(M message, Throwable t) {
            this.message = message;
            this.t = t;
        }
    }

    /**
     * A point-in-time read of a counter that other threads may change right after.
     */
    public int getInflightMessageCount() {
        return inflightMessages.get();
    }

    /**
     * Returns the live queue, not a copy; process adds to it while holding the queue's monitor.
     */
    public Collection<ThrowableAndMessage<M>> getRecentErrors() {
        return errors;
    }

    // CONDITIONAL SCRIPT

    private boolean managedMode;
    /**
     * Result of evaluating the condition at init: null when there is no condition, a Boolean
     * constant, or a script function object invoked for each message.
     */
    private Object evaluatedScript;
    /**
     * Engine that produced evaluatedScript, needed to invoke function conditions.
     */
    private ScriptEngine scriptEngine;

    public boolean initManagedModeEnabled() {
        //check if this stage has managed mode - call it to get information
        managedMode = delegate.managedModeEnabled();
        // This needs to return the value in addition to storing it. We use the returned
        // value to decide if we should initialize condition js.
        return managedMode;
    }

    @Override
    public void init() {
        // With skip configured nothing is initialised, not even the delegate; process then never
        // runs the delegate for messages, though signals still reach it.
        if (!getConfiguration().isSkip()) {
            // The condition is compiled before delegate.init, so a condition that fails to compile
            // aborts init with the delegate left uninitialised.
            if (!initManagedModeEnabled()) {
                // NOTE: if this stage has managed mode then a conditional script is not used
                initConditionJs();
            }
            // Init the delegate
            delegate.init();
        }
    }

    @Override
    public void start() {
        // start and stop reach only delegates that implement Lifecycle and do nothing for the
        // others.
        if (delegate instanceof Lifecycle) {
            ((Lifecycle) delegate).start();
        }
    }

    @Override
    public void stop() {
        if (delegate instanceof Lifecycle) {
            ((Lifecycle) delegate).stop();
        }
    }

    private void initConditionJs() {
        // The engine is fetched even without a condition; with a null or empty condition
        // evaluatedScript stays null and every message passes.
        scriptEngine = ScriptEngineFactory.get();
        String script = getConfiguration().getCondition();
        if (script == null || script.isEmpty()) {
            return;
        }
        CompiledScript compiledScript;
        try {
            // Engines that cannot compile get a wrapper that evaluates the source text again on
            // each eval.
            if (ScriptEngineFactory.isCompilable()) {
                compiledScript = ((Compilable) scriptEngine).compile(script);
            } else {
                compiledScript = new NotReallyCompiledScript(script);
            }
        } catch (ScriptException e) {
            throw new RuntimeException("Could not compile javascript", e);
        }

        ScriptContext ctx = scriptEngine.getContext();
        // add logger in case it's needed
        ctx.setAttribute("logger", LOG, ScriptContext.ENGINE_SCOPE);
        // logger and console both refer to the same SLF4J logger in engine scope, so condition
        // scripts can log through either name.
        ctx.setAttribute("console", LOG, ScriptContext.ENGINE_SCOPE);
        try {
            // Evaluating the top level sorts the condition into kinds: a Boolean result becomes a
            // constant, any other non-null object is kept as a callable, and a snippet that throws
            // here is retried through wrapScript.
            evaluatedScript = compiledScript.eval(ctx);
            if (evaluatedScript == null) {
                throw new RuntimeException("Could not run javascript '" + script + "', it returned null value");
            } else if (evaluatedScript instanceof Boolean) {
                LOG.debug("Javascript '{}' returned boolean result '{}', treating it as a constant value", script, evaluatedScript);
            } else {
                LOG.debug("Javascript '{}' returned '{}' which might be a function definition, not wrapping it / calling as is", script, evaluatedScript.getClass());
            }
        } catch (ScriptException e) {
            // Check if it is something like a simple snippet "errors.length == 0" or a function definition
            // In case of simple snippet - try to wrap it into a function e.g. "function(request){return errors.length == 0;}"
            LOG.debug("Javascript '{}' throwed '{}', treating it as a snippet that needs to be wrapped into a function", script, e.getMessage(), e);
            evaluatedScript = wrapScript(script, ctx);
        }
    }

    private Object wrapScript(String script, ScriptContext ctx) {
        // Wrap the snippet with the stage's function template and evaluate it into a callable object
        String wrappedScript = String.format(((AbstractStage) delegate).getConditionScriptFuncWrapper(), script);
        LOG.debug("Wrapping javascript snippet '{}' into a function: '{}'", script, wrappedScript);
        try {
            CompiledScript compiledWrappedScript = ScriptEngineFactory.isCompilable()
                    ? ((Compilable) scriptEngine).compile(wrappedScript)
                    : new NotReallyCompiledScript(wrappedScript);
            // Any failure here, including a ScriptException, aborts init with a RuntimeException.
            return compiledWrappedScript.eval(ctx);
        } catch (Exception e) {
            throw new RuntimeException("Could not evaluate script '" + wrappedScript + "'", e);
        }
    }

    /**
     * Evaluates the javascript condition if this stage has one.
     */
    @SuppressWarnings("unchecked")
    public boolean evaluateConditionalScript(M request, Context context) throws Exception {
        // Without init, or with no condition, every message passes.
        if (evaluatedScript == null) {
            return true;
        }
        LOG.debug("Running conditional script for stage " + this.getClass().getSimpleName());
        Object res;
        try {
            // constant
            if (evaluatedScript instanceof Boolean) {
                res = (Boolean) evaluatedScript;
            } else {
                // function:
                // extra arguments depend on the type to modify
                Object[] args = ArrayUtils.addAll(new Object[] {evaluatedScript}, ((AbstractStage) delegate)
                        .getConditionScriptFuncArguments(request, context));
                res = ((Invocable) scriptEngine).invokeMethod(evaluatedScript, "call", args);
            }
            LOG.debug("Conditional script result: " + res);
        } catch (Throwable e) {
            LOG.warn("Failed to run javascript condition", e);
            throw new Exception("Failed to run conditional script on stage " + this.getClass().getSimpleName(), e);
        }
        if (res == null) {
            throw new Exception("Result from conditional script for stage " + this.getClass().getSimpleName()
                    + " is null when should be boolean");
        } else if (res instanceof Boolean) {
            // A Boolean result is stored in the context under conditionalScriptResult before
            // returning; other types, such as a number 1, are rejected rather than coerced.
            context.set("conditionalScriptResult", res);
            return (Boolean) res;
        } else {
            throw new Exception("Result from conditional script for stage " + this.getClass().getSimpleName() + " is " + res.getClass().getSimpleName() + " when should be boolean");
        }
    }

    /**
     * Used in place of compilation when the engine is not Compilable: each eval parses and runs
     * the source again with whatever engine the factory returns at that moment.
     */
    private static class NotReallyCompiledScript extends CompiledScript {
        private final String script;

        public NotReallyCompiledScript(String script) {
            this.script = script;
        }

        @Override
        public Object eval(ScriptContext context) throws ScriptException {
            return ScriptEngineFactory.get().eval(script, context);
        }

        @Override
        public ScriptEngine getEngine() {
            return ScriptEngineFactory.get();
        }
    }
}

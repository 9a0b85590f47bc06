/*
 * Wraps calls in the failsafe library's retry loop, with a policy built from connector retry
 * settings: exponential backoff, retry and duration limits, and a retry-on rule combining caller
 * predicates with regex exclusions. In the config-built policy, predicates added through
 * withRetryOn are read at each failure, so they take effect even when added after construction.
 * get and run rethrow every runtime failure as FailsafeException.
 */
package com.ixsadex.fusion.connector.plugin.ext.retryer.failsafe;

import com.google.common.base.Strings;
import com.ixsadex.fusion.connector.component.CheckedRunnable;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;

/**
 * Provides support to retry an operation using a failsafe {@link RetryPolicy} built from the
 * connector's retry configuration.
 */
public class FailsafeRetryer implements Retryer {

    private final RetryConfig.Properties retryConfig;

    private final RetryPolicy retryPolicy;

    private List<Predicate<Throwable>> retryOnPredicates = new ArrayList();

    /**
     * Shared by every caller that gets the default, so withRetryOn and withRetryIf on it change
     * the one instance.
     */
    public static FailsafeRetryer DEFAULT = new FailsafeRetryer();

    private FailsafeRetryer(){
        retryConfig = null;
        // Zero retries means each call runs exactly once and its failure is passed on.
        retryPolicy = new RetryPolicy().withMaxRetries(0);
    }

    public FailsafeRetryer(RetryConfig.Properties retryConfig) {
        this.retryConfig = retryConfig;
        retryPolicy = new RetryPolicy();
        retryPolicy
            .withBackoff(retryConfig.delayMs(), retryConfig.maxDelayTimeMs(),
                TimeUnit.MILLISECONDS, retryConfig.delayFactor())
            .withMaxRetries(retryConfig.maxRetries())
            .withMaxDuration(retryConfig.maxTimeLimitMs(), TimeUnit.MILLISECONDS)
            .retryOn(t -> {
                // Data retriever custom "retry on" predicates
                if (!retryOnPredicates.isEmpty()) {
                    // A matching caller predicate forces a retry before exclusions are looked at;
                    // if none matches and there are no exclusions, the failure is not retried,
                    // otherwise the exclusion check below decides.
                    if (retryOnPredicates.stream().filter(p -> p.test(t)).findAny().isPresent()) {
                        return true;
                    }
                    if (isCollectionNullOrEmpty(retryConfig.errorExclusions())) {
                        return false;
                    }
                }

                // Common "retry on" predicates
                if (isCollectionNullOrEmpty(retryConfig.errorExclusions())) {
                    // Reached with no exclusions only when no caller predicates are registered, so
                    // every failure is retried.
                    return true;
                }
                // Each exclusion is compiled per failure and must match the whole canonical class
                // name or the whole message; for example java\.io\.IOException excludes
                // IOException itself but not FileNotFoundException.
                for (String doNotRetryExceptionRegex : retryConfig.errorExclusions()) {
                    Pattern pattern = Pattern.compile(doNotRetryExceptionRegex);
                    if (pattern.matcher(t.getClass().getCanonicalName()).matches()) {
                        return false;
                    } else if (!Strings.isNullOrEmpty(t.getMessage())
                        && pattern.matcher(t.getMessage()).matches()) {
                        return false;
                    }
                }
                return true;
            });
    }

    private <E> boolean isCollectionNullOrEmpty(Collection<E> collection) {
        return collection == null || collection.isEmpty();
    }

    public <T> T get(Callable<T> callable) {
        T response;
        try {
            response = Failsafe.with(retryPolicy).get(callable);
        } catch (FailsafeException e1) {
            throw e1;
        } catch (RuntimeException e) {
            // Other runtime exceptions are wrapped so callers of get and run see FailsafeException
            // either way.
            throw new FailsafeException(e);
        }
        return response;
    }

    @Override
    public void run(CheckedRunnable runnable) {
        try {
            Failsafe.with(retryPolicy).run(() -> runnable.run());
        } catch (FailsafeException e1) {
            throw e1;
        } catch (RuntimeException e) {
            throw new FailsafeException(e);
        }
    }

    @Override
    public Retryer withRetryOn(Predicate<Throwable> throwablePredicate) {
        retryOnPredicates.add(throwablePredicate);
        return this;
    }

    /**
     * Allows a retry to occur if a specific predicate is met.
     *
     * @param predicate the predicate that if met a retry should occur.
     * @param <T> the class of the response object.
     * @return the Retryer for the purposes of a fluent interface.
     */
    public <T> Retryer withRetryIf(Predicate<T> predicate) {
        // Tests each call result, cast unchecked to T; this registers on the policy itself, unlike
        // the list behind withRetryOn.
        retryPolicy.retryIf(o -> {
            return predicate.test((T) o);
        });
        return this;
    }
}

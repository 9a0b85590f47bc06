package com.ixsadex.fusion.connector.plugin.retryer;

import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static factory for guava-retrying Retryers that use exponential backoff and optional attempt
 * statistics.
 */
public class RetryHelper {

  private static final Logger logger = LogManager.getLogger(RetryHelper.class);

  /** Creates an exponential retryer.
   * At least one of throwablePredicates, resultPredicates, or exceptionsToRetry
   *   collections must be non-empty, otherwise this will throw an IllegalArgumentException
   *
   * @param retryRequestId A string that identifies this request.
   *                       Useful for correlating attempt sets when troubleshooting.
   * @param multiplier     For the exponential wait time: ((2^attempt) * multiplier) will be the delay in milliseconds before attempting the next try
   * @param maxSleepTimeMs For the exponential wait time, maxiumum value of an exponential wait in milliseconds
   * @param maxWaitTimeMs  Total time in milliseconds after which retrying stops, used when maxRetries is not set
   * @param maxRetries     Maximum number of attempts, used when it is at least 1
   * @param doNotRetryExceptionRegexes When encountering an exception, if it matches one of these, it will not be retried
   * @param retryStats     Optional statistics collector for attempts
   * @param throwablePredicates   These predicates take an exception and return true if a retry should be done
   * @param resultPredicates  These predicates take the result of the underlying struct after it has been executed and return true if a retry should be done.
   *                          E.g. you've sent off an http request and gotten a 500 code in the result.
   * @param exceptionsToRetry A retry is done if the exception is of one of these types
   *
   * */
  public static <S> Retryer<S> exponentialRetryBuilder(
    final String retryRequestId,
    final Long multiplier,
    final Long maxSleepTimeMs,
    final Long maxWaitTimeMs,
    final Integer maxRetries,
    final Set<String> doNotRetryExceptionRegexes,
    final RetryStats retryStats,
    final List<Predicate<Throwable>> throwablePredicates,
    final List<Predicate<S>> resultPredicates,
    final List<Class<? extends Throwable>> exceptionsToRetry
  ) {

    // At least one retry condition is required. doNotRetryExceptionRegexes does not count toward
    // this.
    if (isCollectionEmpty(throwablePredicates)
      && isCollectionEmpty(resultPredicates)
      && isCollectionEmpty(exceptionsToRetry)
    ) {
      throw new IllegalArgumentException("You need to supply one or more of " +
        "throwablePredicates, resultPredicates, or exceptionsToRetry when " +
        "calling exponentialRetryBuilder.");
    }

    // The wait before the next try is multiplier * 2^attempt ms, capped at maxSleepTimeMs. With
    // multiplier 100 and a cap of 1000, the waits are 200, 400, 800, 1000, 1000 ms. Both values
    // are unboxed, so a null fails here.
    RetryerBuilder<S> builder = RetryerBuilder.<S>
      newBuilder()
      .withWaitStrategy(
        WaitStrategies.exponentialWait(multiplier, maxSleepTimeMs, TimeUnit.MILLISECONDS)
      );

    // A null maxRetries, or one below 1, switches to a total-time limit. maxWaitTimeMs must then
    // be non-null.
    if (maxRetries != null && maxRetries >= 1) {
      builder.withStopStrategy(StopStrategies.stopAfterAttempt(maxRetries));
    } else {
      builder.withStopStrategy(StopStrategies.stopAfterDelay(maxWaitTimeMs, TimeUnit.MILLISECONDS));
    }

    // Runs after every attempt, including a first attempt that succeeds.
    builder.withRetryListener(new RetryListener() {
        @Override
        public <V> void onRetry(Attempt<V> attempt) {
          if (attempt.hasException()) {
            if (retryStats != null) {
              retryStats.logFailedAttempt(attempt.getAttemptNumber());
            }
            // Matches only a level of exactly DEBUG. At DEBUG, the trailing throwable argument
            // makes log4j attach the stack trace.
            if (logger.getLevel().equals(Level.DEBUG)) {
              // We'll always attach the stack trace when we're in debug
              logger.info(
                "Exception may need retry for request={}, attemptNumber={}, errorMsg=[{}]",
                retryRequestId,
                attempt.getAttemptNumber(),
                attempt.getExceptionCause().getMessage(),
                attempt.getExceptionCause()
              );
            } else if (attempt.getAttemptNumber() > 1) {
              // Don't spam the logs if the error gets sorted out on the first attempt.
              logger.info(
                "Exception may need retry for request={}, attemptNumber={}, errorMsg=[{}]",
                retryRequestId,
                attempt.getAttemptNumber(),
                attempt.getExceptionCause().getMessage()
              );
            }
          } else if (attempt.hasResult()) {
            if (retryStats != null) {
              retryStats.logSuccessfulAttempt(attempt.getAttemptNumber());
            }
            // Waiting time is recorded only when at least one retry happened.
            if (attempt.getAttemptNumber() > 1) {
              if (retryStats != null) {
                retryStats.addTimeAwaitingRetry(attempt.getDelaySinceFirstAttempt());
              }
              logger.info(
                "Retryer able to get result for request={} on attemptNumber={}, " +
                  "Time since first attempt: {} ms",
                retryRequestId, attempt.getAttemptNumber(), attempt.getDelaySinceFirstAttempt()
              );
            } else {
              logger.debug(
                "Retryer received result on first attempt for request={}. Time taken: {} ms",
                retryRequestId, attempt.getDelaySinceFirstAttempt()
              );
            }
          }
        }
      }
    );

    // Exception predicates are OR'd: any one returning true causes a retry.
    if (throwablePredicates != null) {
      throwablePredicates.forEach(
        retryPredicate ->
          builder.retryIfException(retryPredicate)
      );
    }

    // This predicate returns true for every exception that matches no regex. An empty set
    // therefore retries every exception. A matching exception is still retried if another
    // predicate accepts it.
    if (doNotRetryExceptionRegexes != null) {
      builder.retryIfException(
        input -> {
          for (String doNotRetryExceptionRegex : doNotRetryExceptionRegexes) {
            // matches() needs a whole-string match. For example, "java\\.io\\..*" matches
            // java.io.IOException.
            Pattern pattern = Pattern.compile(doNotRetryExceptionRegex);
            if (pattern.matcher(input.getClass().getCanonicalName()).matches()) {
              return false;
            }
            // A null or empty message is skipped, so only the class name is tested.
            if (!Strings.isNullOrEmpty(input.getMessage())
              &&
              pattern.matcher(input.getMessage()).matches()
            ) {
              return false;
            }
          }
          return true;
        }
      );
    }

    // Result predicates are OR'd the same way as the exception predicates.
    if (resultPredicates != null) {
      resultPredicates.forEach(
        resultPredicate ->
          builder.retryIfResult(resultPredicate)
      );
    }

    if (exceptionsToRetry != null) {
      exceptionsToRetry.forEach(
        ex ->
          builder.retryIfExceptionOfType(ex)
      );
    }
    return builder.build();
  }

  /**
   * Treats null and empty the same.
   */
  public static boolean isCollectionEmpty(Collection<?> coll) {
    return ( coll == null || coll.isEmpty() );
  }

}

package com.ixsadex.apollo.archiving;

import com.ixsadex.apollo.common.error.ArchivingErrors;

import org.apache.commons.lang3.StringUtils;

/**
 * Every failure is an ArchivingException, and so an IOException. Argument and pre-condition
 * failures carry InvalidInput; post-condition failures carry InvalidState.
 */
public class ArchivingChecks {

  /**
   * Checks that the argument is not null, a string argument is not empty and a numeric argument is positive
   * @param arg argument to be checked
   * @param argName name of the argument
   * @throws ArchivingException
   */
  public static void checkArgument(Object arg, String argName) throws ArchivingException {
    // Only null, empty strings and Integer or Long values of 0 or less are rejected. Any other
    // non-null type, such as a byte array, passes unchecked.
    if(arg instanceof String) {
      if (!StringUtils.isNotEmpty((String) arg))
        throw new ArchivingException(ArchivingErrors.InvalidInput, argName + " is empty");
    } else if(arg instanceof Integer) {
      if (!((Integer) arg > 0))
        throw new ArchivingException(ArchivingErrors.InvalidInput, argName + " should be > 0");
    } else if(arg instanceof Long) {
      if (!((Long) arg > 0))
        throw new ArchivingException(ArchivingErrors.InvalidInput, argName + " should be > 0");
    } else if (arg == null) {
      throw new ArchivingException(ArchivingErrors.InvalidInput, argName + " is null");
    }
  }

  /**
   * Checks that passed condition is true
   * @param condition true if pre-condition checks have passed
   * @param msg message in case condition is false
   * @throws ArchivingException
   */
  public static void checkPreCondition(boolean condition, String msg) throws ArchivingException {
    if(! condition)
      throw new ArchivingException(ArchivingErrors.InvalidInput, msg);
  }

  /**
   * Checks that passed condition is true
   * @param condition true if post-condition checks have passed
   * @param msg message in case condition is false
   * @throws ArchivingException
   */
  public static void checkPostCondition(boolean condition, String msg) throws ArchivingException {
    if(! condition)
      throw new ArchivingException(ArchivingErrors.InvalidState, msg);
  }
}

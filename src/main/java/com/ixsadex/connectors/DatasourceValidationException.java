/*
 * Checked exception for a rejected data source configuration that carries a list of
 * ValidationError entries beside its message. Every constructor funnels into the three-argument
 * one, which copies the given errors into its own list. The shorter forms wrap the message, or the
 * cause's message, in one error coded value.not.allowed with an empty key unless one is given.
 */
package com.ixsadex.connectors;

import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatasourceValidationException extends Exception
{
  private List<ValidationError> errors = new ArrayList<>();
  private static final long serialVersionUID = -3538382812801819133L;

  public DatasourceValidationException(String msg)
  {
    this(msg, null, Collections.singletonList(new ValidationError("", "value.not.allowed", msg)));
  }

  public DatasourceValidationException(String key, String msg)
  {
    this(msg, null, Collections.singletonList(new ValidationError(key, "value.not.allowed", msg)));
  }

  public DatasourceValidationException(String msg, ValidationError error)
  {
    this(msg, null, Collections.singletonList(error));
  }

  public DatasourceValidationException(String msg, List<ValidationError> errors)
  {
    this(msg, null, errors);
  }

  public DatasourceValidationException(String msg, Throwable cause)
  {
    this(msg, cause, Collections.singletonList(new ValidationError("", "value.not.allowed", cause.getMessage())));
  }

  public DatasourceValidationException(String msg, Throwable cause, List<ValidationError> errors)
  {
    super(msg, cause);
    if (errors != null) {
      this.errors.addAll(errors);
    }
  }

  public List<ValidationError> getErrors() {
    return errors;
  }


  public String toString()
  {
    String res = getMessage();
    if (res == null) {
      res = "";
    }
    if (!errors.isEmpty())
    {
      if (res.length() > 0) {
        res = res + ", ";
      }
      // For example, message "bad" with one error gives "bad, errors: [..]", while a null message
      // gives just "errors: [..]".
      res = res + "errors: " + errors.toString();
    }
    return res;
  }
}

package com.ixsadex.connectors.models;

import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;

import java.util.Collections;
import java.util.List;

/**
 * Datasource that can be created or has already been created. Or has been created but it's either invalid or has errors.
 */
public class DataSourceSuggestion {
  private final String type;
  private final String title;
  /**
   * Fixed at construction: false only through the two-argument constructor.
   */
  private final Boolean isInstalled;
  private final DataSource config;

  /**
   * Boolean rather than boolean so that null can mean validation was not run or not needed.
   */
  private Boolean valid;
  private List<ValidationError> errors;

  /**
   * Use when a connector is not installed on the system.
   */
  public DataSourceSuggestion(String type, String title) {
    // Not installed: there is no config, and valid and errors stay null as "not checked".
    this.type = type;
    this.title = title;
    this.isInstalled = false;
    this.config = null;
    this.valid = null;
    this.errors = null;
  }

  /**
   * Use when a connector is installed.
   */
  public DataSourceSuggestion(DataSource config, String type, String title) {
    // Installed suggestions start as valid with no errors until setValid or setErrors say
    // otherwise. Collections.emptyList is immutable, so errors must be replaced through setErrors
    // rather than added to.
    this.config = config;
    this.valid = true;
    this.errors = Collections.emptyList();
    this.isInstalled = true;
    this.type = type;
    this.title = title;
  }

  @Override
  public String toString() {
    return "DataSourceSuggestion{" +
        "type='" + type + '\'' +
        ", title=" + title +
        ", isInstalled=" + isInstalled +
        ", config=" + config +
        ", valid=" + valid +
        ", errors=" + errors +
        '}';
  }

  public String getType() {
    return type;
  }

  public String getTitle() {
    return title;
  }

  /**
   * The connector for this datasource is installed.
   * @return true if the connector is installed, false otherwise
   */
  public Boolean isInstalled() {
    return isInstalled;
  }

  /**
   * The generated configuration for the suggested data source. Can be null if the connector is not installed.
   * @return null if there is no config generated for the datasource
   */
  public DataSource getConfig() {
    return config;
  }

  /**
   * Flag signaling if the datasource is valid.
   * @return true if valid, false if is invalid and null if this check was not executed or was not needed.
   */
  public Boolean isValid() {
    return valid;
  }
  /**
   * Takes a primitive, so once set, valid can never go back to null through this setter.
   */
  public void setValid(boolean valid) {
    this.valid = valid;
  }

  /**
   * Returns the validation errors.
   * @return null if this check was not executed or was not needed
   */
  public List<ValidationError> getErrors() {
    return errors;
  }
  public void setErrors(List<ValidationError> errors) {
    this.errors = errors;
  }
}

/*
 * Collects the outcome of an import as lists of message strings grouped by kind, plus a status and
 * a token naming a reusable temporary zip file. Jackson builds it through the creator constructor
 * and ignores unknown JSON keys, while Java code can start from the no-arg constructor and append
 * to the lists.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.LinkedList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ImportResult {

    /**
     * Field initializers give every list a fresh empty LinkedList, but only the no-arg constructor
     * keeps them; the creator constructor runs after the initializers and overwrites each list
     * with its argument.
     */
    @Annotations.SchemaProperty(title = "Conflicts")
    public List<String> conflicts = new LinkedList<>();
    @Annotations.SchemaProperty(title = "Variables warnings")
    public List<String> variablesWarnings = new LinkedList<>();
    @Annotations.SchemaProperty(title = "Variables errors")
    public List<String> variablesErrors = new LinkedList<>();
    @Annotations.SchemaProperty(title = "Variables substitutions")
    public List<String> variablesSubstitutions = new LinkedList<>();
    @Annotations.SchemaProperty(title = "Validation warnings")
    public List<String> validationWarnings = new LinkedList<>();
    @Annotations.SchemaProperty(title = "Validation errors")
    public List<String> validationErrors = new LinkedList<>();
    @Annotations.SchemaProperty(title = "Import errors")
    public List<String> importErrors = new LinkedList<>();
    @Annotations.SchemaProperty(title = "Import actions")
    public List<String> importActions = new LinkedList<>();
    @Annotations.SchemaProperty(title = "status")
    public String status;
    @Annotations.SchemaProperty(title = "Reusable temp zip file")
    public String zipFileToken;

    /**
     * A key missing from the JSON arrives as null, so a payload without "conflicts" leaves
     * conflicts null rather than empty. status is not a creator parameter and stays null unless it
     * is assigned through its public field.
     */
    @JsonCreator
    public ImportResult(@JsonProperty("conflicts") List<String> conflicts,
                        @JsonProperty("variablesWarnings") List<String> variablesWarnings,
                        @JsonProperty("variablesErrors") List<String> variablesErrors,
                        @JsonProperty("variablesSubstitutions") List<String> variablesSubstitutions,
                        @JsonProperty("validationWarnings") List<String> validationWarnings,
                        @JsonProperty("validationErrors") List<String> validationErrors,
                        @JsonProperty("importErrors") List<String> importErrors,
                        @JsonProperty("importActions") List<String> importActions,
                        @JsonProperty("zipFileToken") String zipFileToken) {
        this.conflicts = conflicts;
        this.variablesWarnings = variablesWarnings;
        this.variablesErrors = variablesErrors;
        this.variablesSubstitutions = variablesSubstitutions;
        this.validationWarnings = validationWarnings;
        this.validationErrors = validationErrors;
        this.importErrors = importErrors;
        this.importActions = importActions;
        this.zipFileToken = zipFileToken;
    }

    /**
     * Starts with all eight lists empty and mutable, so callers can add to them directly; status
     * and zipFileToken stay null.
     */
    public ImportResult() {
    }
}

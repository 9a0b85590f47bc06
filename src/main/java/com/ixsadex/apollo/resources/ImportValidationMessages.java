/*
 * Gathers the fixed texts used when reporting on import validation and on the import itself. They
 * are interface constants, which are implicitly public static final, so callers use them without
 * an instance.
 */
package com.ixsadex.apollo.resources;

public interface ImportValidationMessages {
  /**
   * These are overall outcome messages for version parsing, for validation and for the import
   * result.
   */
  String CANT_PARSE_IMPORT_FUSION_VERSION = "Can't parse import fusion version";
  String CANT_PARSE_FUSION_VERSION = "Can't parse fusion version";
  String CANT_IMPORT = "Can't import";
  String VALIDATION_WAS_NOT_COMPLETED_BECAUSE_OF_SYSTEM_ERROR = "Validation was not completed because of system error";
  String VALIDATION_FOUND_ERRORS = "Validation found errors";
  String VALIDATION_COMPLETED_WITH_NO_ERRORS = "Validation completed with no errors";
  String IMPORT_WAS_NOT_PERFORMED_BECAUSE_VALIDATION_ERRORS_EXIST = "Import was not performed because validation errors exist";
  String THERE_ARE_CONFLICTS = "There are conflicts";
  String IMPORT_WAS_NOT_COMPLETED_BECAUSE_OF_SYSTEM_ERROR = "Import was not completed because of system error";
  String IMPORT_WAS_COMPLETED = "Import was completed";
  String IMPORT_WAS_COMPLETED_WITH_ERRORS = "Import was completed with errors";
  String MERGE_IS_NOT_SUPPORTED_WITH_APPKIT = "MERGE import policy is not supported with appkit";

  /**
   * These are readable names for each object category, so that reports can group entries by kind.
   */
  String INDEX_PIPELINES = "Index Pipelines";
  String QUERY_PIPELINES = "Query Pipelines";
  String SEARCH_CLUSTERS = "Search clusters";
  String COLLECTIONS = "Collections";
  String BLOBS = "Blobs";
  String FEATURES = "Features";
  String DATASOURCES = "Datasources";
  String PARSING_CONFIGURATIONS = "Parsing configurations";
  String FUSION_APPS = "Fusion Apps";
  String OBJECT_GROUPS = "Object groups";
  String LINKS = "Links";
  String TASKS = "Tasks";
  String SPARK_JOBS = "Spark jobs";
  String JOBS = "Jobs";
  String EXPERIMENTS = "Experiments";
  String CUSTOM_RULE_TYPES = "Custom Rule Types";
  String APPKIT_APPS = "Appkit Applications";

  /**
   * These are sentence fragments, each meant to be joined with an object name or detail, as in a
   * name followed by "was created".
   */
  String USER_HAS_NO_RIGHTS_TO = "User has no rights to";
  String THERE_ARE_NO_RESOURCES_FOR_JOBS = "There are no resources for jobs";
  String WAS_CREATED = "was created";
  String WAS_UPDATED = "was updated";
  String WAS_DELETED_AND_CREATED = "was deleted and created";
  String CREATE_COLLECTION = "createCollection";
  String OVERWRITTEN_FEATURE = "Overwritten feature";

  /**
   * Profile labels and the message for features that point at collections missing from the import.
   */
  String OVERWRITE_COLLECTION = "overwriteCollection";
  String INDEX_PROFILES = "Index Profiles";
  String QUERY_PROFILES = "Query Profiles";
  String IMPORT_FILE_CONTAINS_FEATURES_FOR_UNKNOWN_COLLECTIONS = "Import file contains features for unknown collections";

  /**
   * Both texts end with a colon, so the list of profile names is meant to follow them.
   */
  String CALL_INDEX_PIPELINES = "call index pipelines for following index profiles:";
  String CALL_QUERY_PIPELINES = "call query pipelines for following query profiles:";

  /**
   * These are failures that apply when the import runs inside an app context.
   */
  String CONTEXT_APP_DOES_NOT_EXIST = "Context app does not exist";
  String CONTEXT_APP_DOES_NOT_IMPORT_APPS = "Can't import apps in app context";
}

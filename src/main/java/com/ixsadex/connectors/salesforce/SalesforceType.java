/*
 * Defines the Salesforce data source type: it registers the configuration schema (credentials,
 * environment flag, objects to crawl, optional SOQL query, login host) and checks a configured
 * source by actually connecting to Salesforce. validate runs the inherited schema checks first. It
 * then builds a SalesforceService around a client that is either injected through
 * setSalesforceClient or created from the data source, and takes one of two paths. With no SOQL
 * query it compares each configured object name with the objects the org reports; with a query it
 * runs it and checks the first returned record and one child-relationship record. The service is
 * shut down in a finally block whichever path runs.
 */
package com.ixsadex.connectors.salesforce;

import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.salesforce.dto.SalesforceQueryPageDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceSObjectDescribeDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceSObjectMap;
import com.ixsadex.connectors.salesforce.exception.SalesforceInvalidSOQLException;
import com.ixsadex.connectors.salesforce.util.SalesforceMetadataUtil;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceFieldsWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceType extends DataSourceType {

  private static Logger logger = LoggerFactory.getLogger(SalesforceType.class);

  /**
   * Property keys used both to declare the schema and to read values back from a DataSource, so
   * changing one of these strings changes which stored setting is read.
   */
  public static final String SALESFORCE_USERNAME = "salesforce_username";
  public static final String SALESFORCE_PASSWORD = "salesforce_password";
  public static final String CONNECTED_APP_CLIENT_ID = "connected_app_client_id";
  public static final String CONNECTED_APP_CLIENT_SECRET = "connected_app_client_secret";
  public static final String OBJECTS_TO_CRAWL = "objects_to_crawl";
  public static final String DIAGNOSTIC_MODE = "diagnostic_mode";
  public static final String IS_PRODUCTION_ENVIRONMENT = "is_production_environment";
  public static final String ENABLE_SECURITY_TRIMMING = "enable_security_trimming";
  public static final String SOQL_QUERY = "soql_query";

  /**
   * Created on the first validate call only when still null, then reused by later calls unless
   * replaced through setSalesforceClient.
   */
  private SalesforceClient salesforceClient;

  protected SalesforceType() {
    super("Repository",
        "Connects to a Salesforce web service. " +
        "This connector requires that you have a Developer Edition organization and have enabled the Salesforce REST API.",
        "Salesforce");
  }

  /**
   * Adds this connector's properties to the inherited schema; the four credential strings need at
   * least one character and are marked required at the end, while password and client secret also
   * carry the "secret" hint.
   */
  @Override
  protected void addConnectorSpecificSchema() {

    schema.withProperty(SALESFORCE_USERNAME,
            StringType.create()
                .withTitle("Salesforce username")
                .withMinLength(1)
        );
    schema.withProperty(SALESFORCE_PASSWORD,
            StringType.create()
                .withTitle("Salesforce password")
                .withMinLength(1)
                .withHints("secret")
        );
    schema.withProperty(CONNECTED_APP_CLIENT_ID,
            StringType.create()
                .withTitle("Salesforce Client Id")
                .withDescription("Salesforce connected app Consumer Key")
                .withMinLength(1)
        );
    schema.withProperty(CONNECTED_APP_CLIENT_SECRET,
            StringType.create()
                .withTitle("Salesforce Client secret")
                .withDescription("Salesforce connected app Consumer Secret")
                .withMinLength(1)
                .withHints("secret")
        );
    schema.withProperty(ENABLE_SECURITY_TRIMMING,
            BooleanType.create()
                .withTitle("Enable Security Trimming")
                .withDescription("Security trimming restricts query results to records the user is allowed to access by " +
                    "indexing user access information with other document metadata. Enable this option to index user access metadata.")
                .withDefaultValue(false)
        );
    schema.withProperty(IS_PRODUCTION_ENVIRONMENT,
            BooleanType.create()
                .withTitle("Is production environment")
                .withDescription("Set to true for production instances and false for sandboxes.")
                .withDefaultValue(true)
        );
    // The default object list comes from setDefaultObjetsToCrawl, so a new source starts with ten
    // standard objects selected.
    schema.withProperty(OBJECTS_TO_CRAWL,
            ArrayType.createStringArray(StringType.create())
                .withTitle("Objects to crawl")
                .withDescription("List of objects to crawl, separated by commas and no spaces.")
                .withDefaultValue(setDefaultObjetsToCrawl())
        );
    // maximum SOQL query length
    schema.withProperty(SOQL_QUERY,
            StringType.create()
                .withTitle("Custom SOQL query")
                .withDescription("Optional SOQL query to limit or join records fetched for indexing.")
                .withDefaultValue("")
                .withMaxLength(15000)
                .withHints("lengthy")
        );
    schema.withProperty(DIAGNOSTIC_MODE,
            BooleanType.create()
                .withTitle("Diagnostic Mode")
                .withDefaultValue(false)
                .withHints("advanced")
        );
    schema.withProperty(SalesforceFetcher.LOGIN_URL,
            StringType.create()
                .withTitle("Login URL")
                .withDescription("Optional host to log in at, in place of login.salesforce.com or test.salesforce.com.")
                .withHints("advanced")
        );
    // Groups the object list and the SOQL query together because either one decides what is
    // fetched; getUserConcepts demands at least one of them.
    schema.withPropertyGroup("Limit Documents", OBJECTS_TO_CRAWL, SOQL_QUERY);

        // Only the credentials are required by the schema; the rule that objects or a query must
        // be set is enforced later, during validate.
        schema.withRequired(SALESFORCE_USERNAME);

        schema.withRequired(SALESFORCE_PASSWORD);

        schema.withRequired(CONNECTED_APP_CLIENT_ID);

        schema.withRequired(CONNECTED_APP_CLIENT_SECRET);
  }

  @Override
  public List<ValidationError> validate(DataSource dataSource) {
    List<ValidationError> errors = super.validate(dataSource);
    // Connection checks run only when schema validation passed, so missing credentials never reach
    // the service.
    if (!errors.isEmpty()) return errors;

    logger.info("Validating Salesforce datasource");

    if(salesforceClient == null){
      salesforceClient = SalesforceFetcher.createRESTClient(dataSource);
    }

    // The service gets an empty object set here; the objects to check are read separately in
    // validateConceptsList.
    SalesforceService salesforceService = new SalesforceService(salesforceClient,dataSource.getString(SALESFORCE_USERNAME),
        dataSource.getString(SALESFORCE_PASSWORD),
        dataSource.getString(CONNECTED_APP_CLIENT_ID),
        dataSource.getString(CONNECTED_APP_CLIENT_SECRET), dataSource.getBoolean(DIAGNOSTIC_MODE),
        dataSource.getBoolean(IS_PRODUCTION_ENVIRONMENT), Collections.<String>emptySet());
    salesforceService.setLoginUrl(dataSource.getString(SalesforceFetcher.LOGIN_URL));


    String soqlQuery = dataSource.getString(SOQL_QUERY);


    try{

      // A null or empty query selects the object-list path; any other text, even whitespace only,
      // goes to the SOQL path.
      if((soqlQuery == null) || soqlQuery.isEmpty()){ //concepts list
        return validateConceptsList(dataSource, salesforceService);
      }else{                                          //soql query
        return validateSOQLQuery(soqlQuery, salesforceService);
      }
    }finally{
      // Runs after either path returns or throws, so the service is shut down on every outcome.
      salesforceService.shutdown();
    }
  }

  /**
   * Reports one error for each configured object the org does not list; a failure to connect or
   * list objects yields a single credentials error and stops. For example, objects ["Case","Foo"]
   * against an org that lists Case gives one error ("Object","Foo","Invalid object").
   */
  private List<ValidationError> validateConceptsList(DataSource dataSource, SalesforceService salesforceService){
    logger.info("Validating concepts list");

    List<ValidationError> errors = new ArrayList<>();
    //1. Test connection
    SalesforceSObjectMap availableConcepts = null;
    Set<String> userConcepts = null;

    try{
      salesforceService.start();
      availableConcepts = salesforceService.getAvailableSObjects();
    }catch(Throwable t){
      logger.info("Error retrieveing sobjects", t);
      errors.add(new ValidationError("", "", "Problem retrieving objects, check credentials", t));
      return errors;
    }

    //2. Make sure user concepts exists in the available concepts
    try{
      // On this path the query is already empty, so an empty object list always throws here and
      // the message becomes the only error.
      userConcepts = getUserConcepts(dataSource);
    }catch (ConnectorException e){
      errors.add(new ValidationError("", "", e.getMessage(),e));
      return errors;
    }

    try{
      //go over each user concept, validate if we have such concept in the available concepts list
      for(String currentConcept : userConcepts){
        if(!availableConcepts.containsKey(currentConcept)){
          logger.info("Invalid concept: {}",currentConcept);

          errors.add(new ValidationError("Object", currentConcept,"Invalid object"));
        }
      }
    }catch(Throwable t){
      errors.add(new ValidationError("", "", t.getMessage(), t));
    }
    return errors;
  }

  /**
   * Runs the encoded query once and inspects only what it returns; no records, or no type
   * attribute on the first record, ends validation with an empty error list.
   */
  private List<ValidationError> validateSOQLQuery(String soqlQuery, SalesforceService salesforceService){
    logger.info("Validating SOQL query");

    List<ValidationError> errors = new ArrayList<>();

    // Repeats the schema's 15000-character cap so an over-long query is rejected before any
    // network call.
    if(soqlQuery.length()>15000){
      errors.add(new ValidationError("Custom SOQL query", soqlQuery,"SOQL query size limit exceeded"));
      return errors;
    }

    try{
      //1. Encode SOQL Query
      soqlQuery = salesforceService.encodeSOQLQuery(soqlQuery);

      //2. test SOQL
      salesforceService.start();
      SalesforceQueryPageDTO queryPageDTO = new SalesforceQueryPageDTO();

      try{
        queryPageDTO = salesforceService.executeSOQL(soqlQuery,null);
      }catch(NullPointerException e){
        errors.add(new ValidationError("Custom SOQL query", soqlQuery ,"The SOQL query should have the Id field on the SELECT statement of the main and sub-queries"));
        logger.error("Error parsing response",e);
        return errors;
      }

      Set<Map.Entry<String, Object>> recordsSet = queryPageDTO.getRecords().entrySet();
      // A query that returns no rows cannot be checked, so it passes.
      if(recordsSet.size() == 0){
        logger.info("Unable to validate SOQL query, no records found");
        return errors;
      }

      Map.Entry<String, Object> firstContentData = recordsSet.iterator().next();
      // The first record's type attribute names the object type that the describe call and field
      // checks below use.
      String contentType = SalesforceMetadataUtil.getTypeAttribute((Map<String, Object>) firstContentData.getValue());

      if(contentType == null){
        logger.info("Unable to validate SOQL query, no concept type found");
        return errors;
      }

      // The describe data supplies the child relationship names used below to tell sub-query
      // results apart from ordinary fields.
      SalesforceSObjectDescribeDTO describeData = salesforceService.getSObjectMetadata(contentType);

      SalesforceFieldsWrapper fieldsHolder = salesforceService.getFields(describeData);

      try{
        logger.info("validating main query");
        // Checks the same first record against its type; a SalesforceInvalidSOQLException ends
        // validation with its message as the only error.
        salesforceService.validateConceptData((Map<String, Object>) recordsSet.iterator().next().getValue(),contentType);
        }catch(SalesforceInvalidSOQLException e) {
        errors.add(new ValidationError("", "", e.getMessage()));
        return errors;
      }

      // only the first record of the first child relationship found is validated
      for (Map.Entry<String, Object> currentContent : recordsSet) {
        Map<String, Object> contentData = (Map<String, Object>) currentContent.getValue();

        for (Map.Entry<String, Object> currentContentEntry : contentData.entrySet()) {

            // Keys that are not child relationships of the main type are plain fields and are
            // skipped.
            if (!fieldsHolder.childRelationships.contains(currentContentEntry.getKey())) continue;

            logger.info("Child relationship found: {}", currentContentEntry.getKey());

            // A null value means this record has no children for that relationship, so the next
            // key is tried.
            if (currentContentEntry.getValue() == null) continue;

            Map<String, Object> childData = (Map<String, Object>) currentContentEntry.getValue();

            // Sub-query results nest their rows under a "records" key as a list of field maps.
            List<Map<String, Object>> childRecords = (List<Map<String, Object>>) childData.get("records");

            if (childRecords.size() == 0) {
              logger.info("No child data to validate");
              continue;
            }

            String childContentType = SalesforceMetadataUtil.getTypeAttribute(childRecords.get(0));
            // A child record without a type attribute is still validated, under the name
            // "unknown".
            childContentType = (childContentType == null) ? "unknown" : childContentType;

            try{
              logger.info("validating sub-query");
              salesforceService.validateConceptData(childRecords.get(0), childContentType);
              return errors;
            }catch(SalesforceInvalidSOQLException e){
              errors.add(new ValidationError("", "", e.getMessage()));
              return errors;
            }
        }
      }

    }catch(Throwable t){
      errors.add(new ValidationError("", "", t.getMessage(),t));
      logger.info("Error validation SOQL query: " + t.getMessage(), t);
      return errors;
    }

    return errors;
  }

  /**
   * Returns the configured object names with duplicates removed by the HashSet, e.g.
   * ["Case","Case","Account"] gives {Case, Account}. An empty or absent list returns an empty set
   * when a SOQL query is set, and throws when the query is also empty.
   */
  public static Set<String> getUserConcepts(DataSource ds) throws ConnectorException{
    Set<String> response = new HashSet<>();

    // The property is cast to a list of strings without a check, so a value of another type fails
    // here with a ClassCastException.
    List<String> conceptsString = (List<String>) ds.getProperty(OBJECTS_TO_CRAWL);
    String soqlQuery = ds.getString(SOQL_QUERY);

    logger.info("Objects set by user: {}", conceptsString);

    if(conceptsString != null && ! conceptsString.isEmpty()){
      response.addAll(conceptsString);
      logger.info("Objects loaded: {}", response.toString());
    }else if(soqlQuery == null || soqlQuery.isEmpty()){
      throw new ConnectorException("A list of concepts or a SOQL query should be set");
    }else{
      return Collections.emptySet();
    }

    return response;
  }

  /**
   * Replaces the client used by later validate calls, since validate creates one only while this
   * field is null.
   */
  public void setSalesforceClient(SalesforceClient client){
    this.salesforceClient = client;
  }

  /**
   * Supplies the schema's default for objects_to_crawl; Arrays.asList returns a fixed-size list.
   */
  private List<String> setDefaultObjetsToCrawl(){
    return Arrays.asList(
        "Case",
        "CaseComment",
        "CaseHistory",
        "CaseFeed",
        "FeedComment",
        "Asset",
        "Account",
        "Contact",
        "Opportunity",
        "Product2");
  }

}

package com.ixsadex.connectors.salesforce;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.salesforce.dto.RecordDeserializer;
import com.ixsadex.connectors.salesforce.dto.SObjectDeserializer;
import com.ixsadex.connectors.salesforce.dto.SalesforceAccessTokenDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceBaseDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceChildRelationshipFieldDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceDescribeFieldDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceQueryPageDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceRecordsDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceSObjectDescribeDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceSObjectList;
import com.ixsadex.connectors.salesforce.dto.SalesforceSObjectMap;
import com.ixsadex.connectors.salesforce.exception.SalesforceApiException;
import com.ixsadex.connectors.salesforce.exception.SalesforceApiLimitExceededException;
import com.ixsadex.connectors.salesforce.exception.SalesforceInvalidSOQLException;
import com.ixsadex.connectors.salesforce.util.SalesforceConstants;
import com.ixsadex.connectors.salesforce.util.SalesforceLRUCache;
import com.ixsadex.connectors.salesforce.util.SalesforceMetadataUtil;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceDocumentChildWrapper;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceFieldsWrapper;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceResponseWrapper;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceResultsWrapper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceService {

	private final Logger logger = LoggerFactory.getLogger(SalesforceService.class);
	// Salesforce client to perform the requests
	private SalesforceClient salesforceClient;
	// Base URL retrieved after logging in Salesforce and which represents the URL for the current Salesforce application (e.g. https://cs8.salesforce.com)
	private String baseURL;
	// User name for logging into Salesforce instance
	private String username;
	// Password for the given username
	private String password;
	// Salesforce application ID 
	private String client_id;
	// Salesforce application secret
	private String client_secret;
	// Whether extra diagnostic information is logged
	private boolean diagnosticMode;
	// Whether the connector is pointing to a live or test Salesforce instance
	private boolean isProductionEnvironment;
	// Gson object for serializing/deserializing all type of data
	private Gson objectMapper;
	// Users information
	private SalesforceQueryPageDTO usersList;
	// Permission set assignments information
	private SalesforceQueryPageDTO permissionSetAssignmentsList;
	// Object permissions information
	private SalesforceQueryPageDTO objectPermissionsList;
	// Mapping between concept names and list the users which have access to it
	private Map<String, Set<String>> usersIdByConceptNameMap;
	// Mapping between profile ids and the ids of the users belonging to it
	private Map<String, List<String>> usersIdByProfileIdMap;
	// Map which stores the users by permission set id
	private Map<String, Set<String>> authorizedUsersByPermissionSet;
	// The list of administrator users
	private List<String> administratorUsersList;
	// The list of all the Salesforce content types
	private Set<String> conceptsList;
	// The URL to run all the queries against
	private String queryApiPath;
	// Cache of the content types metadata, keyed by the describe URL
	private Map<String, SalesforceSObjectDescribeDTO> conceptMetadataCache;
	// The host whose /services/oauth2/token logs in, in place of login/test.salesforce.com
	private String loginUrl;

	public SalesforceService(SalesforceClient salesforceClient, String username, String password, String client_id, String client_secret,
			boolean diagnosticMode, boolean isProductionEnvironment, Set<String> conceptsList) {
		// Define class attributes
		this.salesforceClient = salesforceClient;
		this.diagnosticMode = diagnosticMode;
		this.isProductionEnvironment = isProductionEnvironment;
		this.conceptsList = conceptsList;
		this.username = username;
		this.password = password;
		this.client_id = client_id;
		this.client_secret = client_secret;
		// Initializing GSON serializer/deserializer
		GsonBuilder builder = new GsonBuilder();
		// Adding the deserialized classes
		builder.registerTypeAdapter(SalesforceRecordsDTO.class, new RecordDeserializer());
		// Records and sObject maps need these custom deserializers. In the loaders, records come
		// back as maps keyed by Id.
		builder.registerTypeAdapter(SalesforceSObjectMap.class, new SObjectDeserializer());
		// Pretty printing affects only the JSON written to the logs.
		objectMapper = builder.setPrettyPrinting().create();
		// Initializing the local cache
		conceptMetadataCache = Collections.synchronizedMap(new SalesforceLRUCache<String, SalesforceSObjectDescribeDTO>(100));
	}

	/**
	 * Remove trailing slash.
	 * 
	 * @param url
	 * @return
	 */
	public String normalize(String url) {
		// Only one trailing slash is removed.
		if (url.endsWith("/")) {
			return url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * Building the authentication POST parameters according to the Salesforce API
	 * (username and password OAuth flow).
	 * 
	 * @return
	 * @throws SalesforceApiException 
	 */
	public UrlEncodedFormEntity encodeData() throws SalesforceApiException {
		// Defining the list of parameters defined by Salesforce
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		// Username and password
		parameters.add(new BasicNameValuePair("username", username));
		parameters.add(new BasicNameValuePair("password", password));
		// Salesforce application properties
		parameters.add(new BasicNameValuePair("client_id", client_id));
		parameters.add(new BasicNameValuePair("client_secret", client_secret));
		// The username and password authentication is selected
		parameters.add(new BasicNameValuePair("grant_type", "password"));
		// Attempting to generate the entity and throwing exception when an error is detected 
		try {
			return new UrlEncodedFormEntity(parameters);
		} catch (Throwable t) {
			// Any failure to build the form entity is rethrown as SalesforceApiException.
			throw new SalesforceApiException("Error encoding parameters", t);
		}
	}
	
	/**
	 * Simple method to transform the raw response to the corresponding DTO.
	 * @param responseString
	 * @param typeToCast
	 * @return
	 * @throws JsonSyntaxException
	 * @throws ParseException
	 * @throws IOException
	 */
	public SalesforceBaseDTO processGetResponse(String responseString, Type typeToCast) throws JsonSyntaxException, ParseException, IOException {	
		if(diagnosticMode) {
			// In diagnostic mode the body is parsed twice. The first copy is re-serialized with
			// pretty printing for the log, and the returned object comes from the second parse.
			String data = objectMapper.toJson(objectMapper.fromJson(responseString, typeToCast));		
			logger.info("Response: {}",  data);
		}
		return objectMapper.fromJson(responseString, typeToCast);		
	}
	
	/**
	 * Handles the different response's status and processes them accordingly.
	 * @param baseResponse
	 * @param queryURL
	 * @throws SalesforceApiException 
	 */
	public void validateResponse(SalesforceResponseWrapper baseResponse, String queryURL) throws Exception {
		int httpStatus = baseResponse.httpStatus;
		// API limit usage validation
		if(baseResponse.apiUsageHeader != null) {
			// The usage header is checked before the status. Reaching the limit therefore throws
			// even on a 200 response.
			validateApiUsage(baseResponse.apiUsageHeader);
		}
		// Handling each possible HTTP code from Salesforce
		switch(httpStatus) {
		case HttpStatus.SC_OK: {
			// Successful operation, do nothing 
			break;
		}
		case HttpStatus.SC_MULTIPLE_CHOICES: {
			throw new SalesforceApiException("Multiple values found for the ID on " +queryURL);
		}
		case HttpStatus.SC_NOT_MODIFIED: {
			throw new SalesforceApiException("The concept has not changed: " + queryURL);
		}
		case HttpStatus.SC_BAD_REQUEST: {
			throw new SalesforceApiException("The request is not correct: " + queryURL);
		}
		case HttpStatus.SC_UNAUTHORIZED: {
			throw new SalesforceApiException("The request is not authorized");
		}
		case HttpStatus.SC_FORBIDDEN: {
			throw new SalesforceApiException("The current user has not the permissions to access the resource");
		}
		case HttpStatus.SC_NOT_FOUND: {
			throw new SalesforceApiException("Can not found the resource: " + queryURL);
		}
		case HttpStatus.SC_METHOD_NOT_ALLOWED: {
			throw new SalesforceApiException("Method not allowed for query: " + queryURL);
		}
		case HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE: {
			throw new SalesforceApiException("Unsupported media type for request: " + queryURL);
		}
		case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
			throw new SalesforceApiException("Internal server error during request: " + queryURL);
		}
		// Any other status, for example 201 or 204, is only logged, and the caller goes on to
		// parse the body.
		default: {
			logger.info("Unexpected http status {} for URL: ", httpStatus, queryURL);
		}
		}
	}

	/**
	 * Method which validates the current usage headers returned by Salesforce that indicate how many 
	 * requests are being made to it in the context of each session.
	 * @param apiUsage
	 * @throws Exception
	 */
	public void validateApiUsage(String apiUsage) throws Exception {
		logger.info("API usage: {}", apiUsage);
		if(apiUsage == null) {
			// If header is missing it won't be inspected
			return;
		}
		// The header value is split on '='. Values with no '=' or with more than one are not
		// inspected.
		String[] headerValueSplitted = apiUsage.split("=");
		if(headerValueSplitted.length == 2) {
			// The value is expected as <current usage>/<limit>
			String[] usageValueSplitted = headerValueSplitted[1].split("/");
			try {
				int currentUsage = Integer.parseInt(usageValueSplitted[0]);
				int limit = Integer.parseInt(usageValueSplitted[1]);
				// Validating if current governor usage exceeds the limit
				if(currentUsage >= limit) {
					throw new SalesforceApiLimitExceededException("Salesforce connector reached the limit of allowed requests: " + apiUsage);
				}
			} catch(NumberFormatException nfe) {
				logger.info("Api usage can not be validated: " + apiUsage);
			}
		}
	}
	
	/**
	 * Builds the query to Salesforce
	 * @param url
	 * @param parameters
	 * @return
	 */
	public String buildURL(String url, String... parameters) {
		// Building the query
		StringBuilder queryURL = new StringBuilder();
		queryURL.append(url);
		// Looking for parameters
		if(parameters != null && parameters.length > 0) {
			queryURL.append("?");
			// Adding each of the parameters
			for(String currentParameter : parameters) {
				// Parameters are appended as given, so they must already be encoded. The built
				// queries use '+' for spaces for this reason.
				queryURL.append("&").append(currentParameter);
			}
		}
		return queryURL.toString();
	}

	/**
	 * Executes each of the given queries against the given URL and wraps the results
	 * @param url
	 * @param queries
	 * @return
	 * @throws Exception
	 */
	public SalesforceResultsWrapper executeBatchQueries(String url, List<String> queries) throws Exception {
		SalesforceResultsWrapper response = new SalesforceResultsWrapper();
		int resultsIndex = 0;
		for(String currentQuery : queries) {
			// Executing each of the queries
			SalesforceQueryPageDTO queryPageResult = (SalesforceQueryPageDTO) request(url, SalesforceConstants.SALESFORCE_QUERY_PAGE_TYPE, "q=" + currentQuery);
			logger.info("Number of instances retrieved {}", queryPageResult.getRecords().size());
			// Adding the results to the list
			response.resultsList.add(queryPageResult);
			// Updating the minor index
			if(queryPageResult.getRecords().size() < response.resultsList.get(response.minorResultIndex).getRecords().size()) {
				response.minorResultIndex = resultsIndex;
			}
			resultsIndex++;
		}
		return response;
	}

	/**
	 * Executes each of the next records' URLs and wrapps the results
	 * @param queries
	 * @return
	 * @throws Exception
	 */
	public SalesforceResultsWrapper executeBatchNextRecordsURLs(List<String> queries) throws Exception {
		SalesforceResultsWrapper response = new SalesforceResultsWrapper();
		int resultsIndex = 0;
		for(String currentNextRecordURL : queries) {
			// Executing each of the queries
			SalesforceQueryPageDTO queryPageResult = (SalesforceQueryPageDTO) request(baseURL + currentNextRecordURL, SalesforceConstants.SALESFORCE_QUERY_PAGE_TYPE);
			logger.info("Numbers of instances retrieved {}", queryPageResult.getRecords().size());
			// Adding the results to the list
			response.resultsList.add(queryPageResult);
			// Updating the minor index
			if(queryPageResult.getRecords().size() < response.resultsList.get(response.minorResultIndex).getRecords().size()) {
				response.minorResultIndex = resultsIndex;
			}
			resultsIndex++;
		}
		return response;
	}
	
	/**
	 * Merges the previous remaining pages with the current one.
	 * @param resultsWrapper
	 * @param remainingInstances
	 * @return
	 */
	public SalesforceQueryPageDTO merge(SalesforceResultsWrapper resultsWrapper, Set<SalesforceQueryPageDTO> remainingInstances) {
		// Safety condition
		if(resultsWrapper.resultsList.size() == 0) {
			// With no pages the caller gets an empty page, and remainingInstances is left
			// untouched.
			return new SalesforceQueryPageDTO();
		}
		logger.info("Minor result index: {}", resultsWrapper.minorResultIndex);
		// Copying back all the instances that were left when merging the previous query results
		resultsWrapper.resultsList.addAll(remainingInstances);
		// Since all the remaining instances where copied to the results wrapper they must be removed now
		remainingInstances.clear();

		// Removing the minor result for analyzing
		SalesforceQueryPageDTO minorResult = resultsWrapper.resultsList.remove(resultsWrapper.minorResultIndex);

		// Showing some diagnostic showing the size of the results lists before the merge
		if(diagnosticMode) {
			StringBuilder builder = new StringBuilder();			
			builder.append("\n\nMerging:\n");
			for(SalesforceQueryPageDTO page : resultsWrapper.resultsList) {
				builder.append("\tMerging page size " + page.getRecords().size()).append(" - ").append(page).append("\n");
			}
			logger.info(builder.toString());
		}
		
		// Adding minor results' next url
		if(minorResult.getNextRecordsUrl() != null) {
			// The chosen page's own next URL is listed first, ahead of those of the other pages.
			minorResult.addNextRecordsURLsList(minorResult.getNextRecordsUrl());
		}
		
		Iterator<SalesforceQueryPageDTO> resultsIterator = resultsWrapper.resultsList.iterator();
		// Iterating over the other result's
		while(resultsIterator.hasNext()) {
			// Retrieving each of the results
			SalesforceQueryPageDTO currentResult = resultsIterator.next();			
			if(diagnosticMode) {
				logger.info("Copying results from {} to minor result, size {}", currentResult, currentResult.getRecords().size());
			}
			// Iterating over each of the minor result instances
			for(Map.Entry<String, Object> currentEntry : minorResult.getRecords().entrySet()) {
				String instanceId = currentEntry.getKey();
				// Removing the current instance to determine if it should be remaining to be combined with minor result
				@SuppressWarnings("unchecked")
				Map<String, Object> value = (Map<String, Object>) currentEntry.getValue();
				@SuppressWarnings("unchecked")
				Map<String, Object> mapToCopy = (Map<String, Object>) currentResult.getRecords().remove(instanceId);
				// If the instance was found on the result, copy the entries
				if(mapToCopy != null) {
					// Keys present in both maps, such as Id, take the other page's value.
					value.putAll(mapToCopy);
				}
			}
			// Adding the next URL
			String nextRecordsURL = currentResult.getNextRecordsUrl();
			if(nextRecordsURL != null) {
				minorResult.addNextRecordsURLsList(nextRecordsURL);
				// The URL is cleared once moved. A page kept in remainingInstances therefore does
				// not hand the same next URL over again on a later merge.
				currentResult.setNextRecordsUrl(null);
			} 
			// If the process was completed it is discarded
			if(currentResult.getRecords().size() == 0) {
				resultsIterator.remove();
			} else {
				// Otherwise it is stored for combining next time
				remainingInstances.add(currentResult);
			}
		}
		
		if(diagnosticMode) {
			StringBuilder stringBuilder = new StringBuilder();			
			stringBuilder.append("\n\nMinor result instances: ").append(minorResult.getRecords().size());
			stringBuilder.append("\nRemaining instances:\n");
			for(Iterator<SalesforceQueryPageDTO> remainingInstancesIterator = remainingInstances.iterator(); remainingInstancesIterator.hasNext();) {
				SalesforceQueryPageDTO currentResults = remainingInstancesIterator.next();
				stringBuilder.append("\n\tSize: ").append(currentResults.getRecords().size()).append("  Object: ").append(currentResults).append("\n");
			}
			stringBuilder.append("\nNext urls:").append(minorResult.getNextRecordsURLsList().toString());			
			logger.info(stringBuilder.toString());
		}
		return minorResult;
	}
	
	/**
	 * Method that given a concept name, the list of fields to retrieve and the where
	 * clauses, generates the corresponding queries considering the query length limite.
	 * @param concept
	 * @param fields
	 * @param whereClauses
	 * @throws Exception 
	 */
	public List<String> buildQueries(String concept, Set<String> fields, List<String> whereClauses) throws Exception {
		List<String> response = new ArrayList<String>();
		if(fields == null) {
			// Null fields produce no queries, and callers that require exactly one query then
			// return early.
			return response;
		}
		
		int whereClausesLength = 0;
		if(whereClauses != null) {
			// Calculating the total length of the where clauses, adding blank spaces
			for(String currentClause : whereClauses) {
				whereClausesLength += currentClause.length() + 1;
			}
		}

		// Calculating the max length for each query
		int sizeLimit = 14985 - concept.length() - 1 - whereClausesLength - 5 - 1 - 2 - 1 - 2;
		logger.info("Query size limit {} ", sizeLimit);
		// Retrieving the number of fields on the current concept
		int fieldsSize = fields.size();
		logger.info("Building select statement with {} fields", fieldsSize);

		int currentQueryLength = 0;		
		Iterator<String> fieldsIterator = fields.iterator();
		// Validating if the current concept has fields
		if(fieldsSize == 0) {
			response.add(buildSimpleQuery(concept, whereClauses));
			return response;
		}
		// Iterating over every field
		while(fieldsIterator.hasNext()) {
			StringBuilder currentQueryStringBuilder = new StringBuilder();
			// Building the initial of the query
			currentQueryStringBuilder.append("SELECT").append("+").append("Id");
			currentQueryLength = currentQueryStringBuilder.length();
			// Adding all the possible fields to the select clause, keeping a reserve of 41 characters
			while((currentQueryLength + 40 + 1 < sizeLimit) && fieldsIterator.hasNext()) {
				String currentFieldName = fieldsIterator.next();
				// Adding the field to the query
				currentQueryStringBuilder.append(",").append(currentFieldName);
				// Updating the total length of the query 
				currentQueryLength += currentFieldName.length() + 3;
			}
			// The resulting shape is SELECT+Id,ProfileId+FROM+User+ORDER+BY+Id. With a single
			// clause it is SELECT+Id+FROM+Profile+WHERE+name='System+Administrator'+ORDER+BY+Id.
			// Spaces are already '+', so the string can go straight into the URL.
			currentQueryStringBuilder.append("+").append("FROM").append("+").append(concept)
			.append("+");
			// Validating if there are where clauses
			if(whereClauses != null) {
				// Getting the number of where clauses
				int size = whereClauses.size();
				// Adding the where literal
				currentQueryStringBuilder.append("WHERE").append("+");
				// Appending all clauses
				if(size == 1) {
					currentQueryStringBuilder.append(whereClauses.get(0));
				} else {
					// Building the where clause with several elements
					for(int index = 0; index < size; index++) {
						currentQueryStringBuilder.append(whereClauses.get(index++)).append(whereClauses.get(index));
					}
				}
				currentQueryStringBuilder.append("+");
			}
			// Order by clause
			currentQueryStringBuilder
			.append("ORDER+BY").append("+")
			.append("Id");
			if(diagnosticMode) {
				logger.info("Query length: {} \t\t Query: {}", currentQueryLength, currentQueryStringBuilder.toString());
			}
			response.add(currentQueryStringBuilder.toString());
		}
		return response;
	}

	/**
	 * Retrieves the instances of the given concept after applying the corresponding where clauses. 
	 * It validates if the connector should retrieve all the instances or not
	 * @param currentConcept
	 * @param fields
	 * @param whereClauses
	 * @param isQueryAll
	 * @param nextRecordsURLsList
	 * @param remainingInstances
	 * @return
	 * @throws Exception 
	 */
	public SalesforceQueryPageDTO getConceptEntries(String currentConcept, Set<String> fields, List<String> whereClauses, boolean isQueryAll, 
			List<String> nextRecordsURLsList, Set<SalesforceQueryPageDTO> remainingInstances) throws Exception {
		// Safety condition
		if(currentConcept == null) {
			throw new SalesforceApiException("Invalid concept");
		}
		// Variable used to store the API request URL to retrieve the corresponding object
		String queryURL = null;
		// Validation if there is a previous url.
		if(nextRecordsURLsList != null) {
			logger.info("Executing next page query");
			SalesforceResultsWrapper resultsWrapper = executeBatchNextRecordsURLs(nextRecordsURLsList);
			return merge(resultsWrapper, remainingInstances);
		}
		// The connector should retrieve all the instances in deleted status
		if(!isQueryAll) {
			// Setting the request URI
			queryURL = baseURL + "/services/data/v32.0/query.json";
		} else {
			// Building the URI to retrieve data based on the where clause
			queryURL = baseURL + "/services/data/v32.0/queryAll.json";
		}
		
		logger.info("Executing query for the first time");

		List<String> queriesList = buildQueries(currentConcept, fields, whereClauses);
		SalesforceResultsWrapper resultsWrapper = executeBatchQueries(queryURL, queriesList);
		return merge(resultsWrapper, remainingInstances);
	}
	
	/**
	 * Start the connection to Salesforce	
	 * @throws Exception 
	 */
	public void start() throws Exception {		
		// Starting the http client
		salesforceClient.start();
		// Retrieving access token parameters
		SalesforceResponseWrapper responseWrapper = getAccessTokenData(); 
		// Converting the response to object for easy manipulation
		SalesforceAccessTokenDTO accessTokenDTO = getAccessTokenDTOFromString(responseWrapper.body);
		// Defining the token to perform queries		
		salesforceClient.setAccessToken(accessTokenDTO.getAccess_token());
		// Retrieving the base URL returned by the access token service and removing the traling slash
		baseURL = normalize(accessTokenDTO.getInstance_url());
		// queryApiPath is used by the permission loaders and getUserByAlias.
		queryApiPath = baseURL + "/services/data/v32.0/query.json";		
	}

	/**
	 * Stopping the http client
	 */
	public void shutdown() {
		salesforceClient.shutdown();
	}

	protected SalesforceAccessTokenDTO getAccessTokenDTOFromString(String responseString) throws SalesforceApiException {
		SalesforceAccessTokenDTO accessTokenDTO = null;
		try {
			accessTokenDTO = objectMapper.fromJson(responseString, SalesforceConstants.SALESFORCE_ACCESS_TOKEN_TYPE);
		} catch(Throwable e) {
			throw new SalesforceApiException("Error parsing access token", e);
		}
		// Validating if there was an error retrieving access token
		if(accessTokenDTO == null || accessTokenDTO.getAccess_token() == null || accessTokenDTO.getAccess_token().isEmpty()) {
			throw new SalesforceApiException("Retrieved invalid access token");
		}
		if(accessTokenDTO.getInstance_url() == null || accessTokenDTO.getInstance_url().isEmpty()) {
			throw new SalesforceApiException("Retrieved invalid instance URL");
		}
		logger.info("Access token and instance URL were retrieved correctly");
		return accessTokenDTO;
	}


	protected SalesforceResponseWrapper getAccessTokenData() throws Exception {
		// Building the list of parameters for the POST request
		UrlEncodedFormEntity entity = encodeData();
		// Setting the service to query storing the base DOMAIN
		String accessTokenURL = isProductionEnvironment ? "https://login.salesforce.com/services/oauth2/token" : "https://test.salesforce.com/services/oauth2/token";
		if (loginUrl != null && !loginUrl.trim().isEmpty()) {
			accessTokenURL = loginUrl.trim().replaceAll("/+$", "") + "/services/oauth2/token";
		}
		// Performing the request
		SalesforceResponseWrapper postResponse = salesforceClient.doPostRequest(accessTokenURL, entity);
		// Validating the response	
		validateResponse(postResponse, accessTokenURL);
		return postResponse;
	}

	
	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	/**
	 * Retrieves all the available concepts for the current Salesforce instance
	 * @return
	 * @throws Exception 
	 */
	public SalesforceSObjectMap getAvailableSObjects() throws Exception {
		// Retrieving the URL to retrieve all the Salesforce available concepts
		String getSObjectsURL = baseURL + "/services/data/v32.0/sobjects.json";
		// Executing the request
		SalesforceSObjectList availableConcepts = (SalesforceSObjectList) request(getSObjectsURL, SalesforceConstants.SALESFORCE_SOBJECT_LIST_TYPE);
		return availableConcepts.getSobjects();
	}
	
	/**
	 * Retrieves the metadata from a given Salesforce concept
	 * @param currentConcept
	 * @return
	 * @throws Exception 
	 */
	public SalesforceSObjectDescribeDTO getSObjectMetadata(String currentConcept) throws Exception {
		StringBuilder queryURL = new StringBuilder();
		// Building the query to fetch the metadata
		queryURL
		.append(baseURL).append("/services/data/v32.0")
		.append("/sobjects").append("/")
		.append(currentConcept)
		.append("/describe").append(".json");
		
		String queryString = queryURL.toString();
		// Trying to retrieve the previous value for the request
		SalesforceSObjectDescribeDTO objectDescribeDTO = conceptMetadataCache.get(queryString);
		if(objectDescribeDTO == null) {
			// The get and put are not one atomic step. Two threads missing together both send the
			// request, and the later put replaces the earlier one.
			objectDescribeDTO = (SalesforceSObjectDescribeDTO) request(queryString, SalesforceConstants.SALESFORCE_SOBJECT_DESCRIBE_TYPE);
			// Storing the response at the cache
			conceptMetadataCache.put(queryString, objectDescribeDTO);
			return objectDescribeDTO;
		} else if(diagnosticMode) {
			logger.info("Metadata for concept {} was found in cache", currentConcept);
		}
		return objectDescribeDTO;
	}
	
	
	/**
	 * Executes a complete round of requests processing any type of data which means that
	 * it executes the request, processes the response and converts it to a specific DTO.
	 * @param url
	 * @param typeToCast
	 * @param parameters
	 * @return
	 * @throws Exception
	 */
	public SalesforceBaseDTO request(String url, Type typeToCast, String... parameters) throws Exception {
		// Building query URL
		String queryURL = buildURL(url, parameters);
		// After sending the query to Salesforce it is processed with the corresponding validation
		SalesforceResponseWrapper getResponse = salesforceClient.doGetRequest(queryURL);
		// Validating the query retrieved correctly the results
		validateResponse(getResponse, queryURL.toString());
		// Processing and deserializing the data
		return processGetResponse(getResponse.body, typeToCast);
	}	
	
	//######################################################
	//################ METADATA METHODS ####################
	//######################################################
	
	
	/**
	 * Method which retrieves the corresponding metadata given information
	 * generated in following steps.
	 * @param instanceData
	 * @param fieldsHolder
	 * @param acls
	 * @return
	 */
	public SalesforceDocumentChildWrapper processMetadata(Map<String, Object> instanceData, SalesforceFieldsWrapper fieldsHolder, Set<String> acls) {
		SalesforceDocumentChildWrapper documentChildWrapper = SalesforceMetadataUtil.processInstanceData(instanceData, baseURL, fieldsHolder, acls, diagnosticMode);
		return documentChildWrapper;
	}
	
	//######################################################
	//##################### COMMANDS #######################
	//######################################################
	
	
	/**
	 * Method which deletes all the instances from solr that are represented in the given input set 
	 * @param toDelete
	 * @param job
	 * @throws Exception
	 */
	public void deleteFromSolr(Set<String> toDelete, ConnectorJob job) throws Exception {
		Iterator<String> idsIterator = toDelete.iterator();
		StringBuilder deleteBatchQuery = new StringBuilder();
		int deleteCounter = 0;
		while(idsIterator.hasNext()) {
			// Document ids are built as baseURL + "/" + record id. The prefix query also removes
			// embedded documents whose ids start with that id followed by '#'.
			String id = baseURL + "/" + idsIterator.next();
			// Scaping the id for SolrJ query
			String escapedID = ClientUtils.escapeQueryChars(id);
			// Query for delete the given generated ID and its embedded documents
			deleteBatchQuery.append(String.format("_query_:{!field f='id' v='%s'} OR _query_:{!prefix f='id' v='%s#'}", escapedID, escapedID));
			// Controlling the required query to be executed without affecting the delete performance
			if(deleteCounter < 9 && idsIterator.hasNext()) {
				deleteBatchQuery.append(" OR ");
				deleteCounter++;
			} else {
				if(diagnosticMode) {
					logger.info("Deleting query batch: {}", deleteBatchQuery.toString());
				}
				// Building the delete command and process it
				PipelineDocument delete = PipelineDocument.newDeleteByQuery(deleteBatchQuery.toString(), false);
				job.getPipeline().process(delete, job.getPipelineContext());
				deleteCounter = 0;
				deleteBatchQuery = new StringBuilder();
			}
		}
	}
	
	//######################################################
	//################## PERMISSIONS #######################
	//######################################################
	
	/**
	 * Retrieves all the users to which the current user has access, which must be called at the beginning of the process
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void loadUsers() throws Exception {
		// Storing the Ids by Profile Id
		usersIdByProfileIdMap = new HashMap<String, List<String>>();
		// Initialize a map which stores the fields
		Set<String> fields = new HashSet<String>();
		fields.add("ProfileId");
		// loadUsers must run before loadAdministratorUsers and loadPermissionSetAssignment,
		// because both read usersIdByProfileIdMap.
		List<String> queriesList = buildQueries("User", fields, null);
		// Exactly one query is expected. Otherwise the method returns with the profile map left
		// empty.
		if(queriesList.size() != 1) {
			logger.info("Problem generating queries: {}" + queriesList.toString());
			return;
		}
		usersList = (SalesforceQueryPageDTO) request(queryApiPath, SalesforceConstants.SALESFORCE_QUERY_PAGE_TYPE, "q=" + queriesList.get(0));
		SalesforceRecordsDTO userRecords = usersList.getRecords();
		logger.info("Loaded {} users", userRecords.size());
		// Retrieving the Ids of all the retrieved users ordered by Profile Id
		for(Map.Entry<String, Object> currentEntry : userRecords.entrySet()) {
			// Extracting the user data; its Id is the map key
			Map<String, Object> currentUserMap = (Map<String, Object>) currentEntry.getValue();
			// Extracting the profile Id value for the current user to store it at the map
			String profileId = (String) currentUserMap.get("ProfileId");
			// Retrieving the corresponding Ids list
			List<String> newUserIdsList = usersIdByProfileIdMap.get(profileId);
			// Creating an entry for the current profile Id
			if(newUserIdsList == null) {
				usersIdByProfileIdMap.put(profileId, newUserIdsList = new ArrayList<String>());
			}
			// Adding the current user to this list
			newUserIdsList.add(currentEntry.getKey());
		}
		if(diagnosticMode) {
			logger.info("User Ids by Profile Id:\n {}", objectMapper.toJson(usersIdByProfileIdMap));
		}
	}
	
	/**
	 * Loads the users who are administrators
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	public void loadAdministratorUsers() throws Exception {
		List<String> whereClauses = new ArrayList<String>();
		StringBuilder builder = new StringBuilder();
		builder.append("name");
		builder.append("=");
		builder.append("'");
		builder.append("System+Administrator");		
		builder.append("'");
		whereClauses.add(builder.toString());
		// An empty field set makes buildQueries emit an Id-only query, which is all that is needed
		// to get the profile Id.
		List<String> queriesList = buildQueries("Profile", Collections.<String>emptySet(), whereClauses);
		if(queriesList.size() != 1) {
			logger.info("Problem generating queries: {}" + queriesList.toString());
			return;
		}
		SalesforceQueryPageDTO administratorsList = (SalesforceQueryPageDTO) request(queryApiPath, SalesforceConstants.SALESFORCE_QUERY_PAGE_TYPE, "q=" + queriesList.get(0));
		SalesforceRecordsDTO administratorRecords = administratorsList.getRecords();
		int profilesFound = administratorRecords.size();
		logger.info("System Administrator profiles found: {}", profilesFound);
		// Validating if the profile was found. If it wasn't this iteration is skipped
		if(profilesFound == 0) {
			logger.info("System Administrator profile was not found");
			return;
		}
		// Extracting the System administration profile id
		String systemProfileId = administratorRecords.keySet().iterator().next();
		// Retrieving the list of system administrators to avoid handling the null pointer exception
		administratorUsersList = usersIdByProfileIdMap.get(systemProfileId);
		if(administratorUsersList == null) {
			logger.info("No system administrator users were loaded");
			return;
		}
		if(diagnosticMode) {
			logger.info("System administrators loaded({}): {}", administratorUsersList.size(), objectMapper.toJson(administratorUsersList));
		}
	}
	
	/**
	 * Method which load the users which have a permission set assigned
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void loadPermissionSetAssignment() throws Exception {
		authorizedUsersByPermissionSet = new HashMap<String, Set<String>>();
		// Initializing the field attributes 
		Set<String> fields = new HashSet<String>();
		fields.add("AssigneeId");
		fields.add("PermissionSetId");
		// The relationship field comes back as a nested "PermissionSet" map, which
		// getProfileIdFromPermissionSet reads.
		fields.add("PermissionSet.ProfileId");
		List<String> queriesList = buildQueries("PermissionSetAssignment", fields, null);
		if(queriesList.size() != 1) {
			logger.info("Problem generating queries: {}" + queriesList.toString());
			return;
		}
		permissionSetAssignmentsList = (SalesforceQueryPageDTO) request(queryApiPath, SalesforceConstants.SALESFORCE_QUERY_PAGE_TYPE, "q=" + queriesList.get(0));
		SalesforceRecordsDTO permissionSetAssignmentRecords = permissionSetAssignmentsList.getRecords();
		logger.info("Loaded {} permissions set assignments", permissionSetAssignmentRecords.size());
		// Iterating over the permission set records
		for(Map.Entry<String, Object> currentEntry : permissionSetAssignmentRecords.entrySet()) {
			Map<String, Object> currentPermissionSetAssignmentMap = (Map<String, Object>) currentEntry.getValue();
			// Retrieving the id of the current permission set
			String permissionSetId = (String) currentPermissionSetAssignmentMap.get("PermissionSetId");
			// Extracting the user id
			String userId = (String) currentPermissionSetAssignmentMap.get("AssigneeId");
			// Retrieving the users' ids set for the current permission set
			Set<String> authorizedUsersSet = authorizedUsersByPermissionSet.get(permissionSetId);
			// Initializing the list
			if(authorizedUsersSet == null) {
				authorizedUsersByPermissionSet.put(permissionSetId, authorizedUsersSet = new HashSet<String>());
			}
			// Adding the current user id				
			authorizedUsersSet.add(userId);
			if(diagnosticMode) {
				logger.info("Authorized users for permissionSet {}: {}", permissionSetId, authorizedUsersSet);
			}
			// Retrieving the profile id and adding all the related users, if they exist
			String profileId = getProfileIdFromPermissionSet(currentPermissionSetAssignmentMap);
			// Validating the id is filled
			if(profileId != null) {
				// The Ids or users related to the profile Id
				List<String> profileUsersList = usersIdByProfileIdMap.get(profileId);
				if(profileUsersList != null) {
					if(diagnosticMode) {
						logger.info("Authorized users of profile {} for permissionSet {}: {}", profileId, permissionSetId, profileUsersList);
					}
					// When the permission set belongs to a profile, every user of that profile is
					// also authorized.
					authorizedUsersSet.addAll(profileUsersList);
				}
			}
		}
		if(diagnosticMode) {
			logger.info("Authorized users by permission Set Id:\n {}", objectMapper.toJson(authorizedUsersByPermissionSet));
		}		
	}
	
	/**
	 * Retrieve the users who has object permissions
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void loadObjectPermissions() throws Exception {
		// This must run after loadPermissionSetAssignment, because it reads
		// authorizedUsersByPermissionSet. Administrators are only included if
		// loadAdministratorUsers ran first.
		usersIdByConceptNameMap = new HashMap<String, Set<String>>();
		// Initializing the list of fields to retrieve 
		Set<String> fields = new HashSet<String>();
		fields.add("ParentId");
		fields.add("SobjectType");		
		// Initializing the where clauses
		List<String> whereClauses = new ArrayList<String>();
		// Only permissions that grant read access are loaded.
		whereClauses.add("PermissionsRead=true");
		// Building the query 
		List<String> queriesList = buildQueries("ObjectPermissions", fields, whereClauses);
		if(queriesList.size() != 1) {
			logger.info("Problem generating queries: {}" + queriesList.toString());
			return;
		}
		objectPermissionsList = (SalesforceQueryPageDTO) request(queryApiPath, SalesforceConstants.SALESFORCE_QUERY_PAGE_TYPE, "q=" + queriesList.get(0));
		SalesforceRecordsDTO objectPermissionRecords = objectPermissionsList.getRecords();
		logger.info("Loaded {} object permissions", objectPermissionRecords.size());
		// validation which controls if the system administrator users were already loaded
		boolean addAdministratorUsers = administratorUsersList != null; 
		// Iterating over the permission set records
		for(Map.Entry<String, Object> currentEntry : objectPermissionRecords.entrySet()) {
			// Retrieving the parent Id (permission set Id) since it will be used to search for the authorized users
			Map<String, Object> currentObjectPermissionMap = (Map<String, Object>) currentEntry.getValue();
			// Retrieving the concept name which is used as the key
			String conceptName = (String) currentObjectPermissionMap.get("SobjectType");
			// Validating if the concept is included in the list of concepts to be imported
			if(!conceptsList.contains(conceptName)) {
				// Concepts not being imported are skipped, so they never get an entry.
				continue;
			}
			if(diagnosticMode) {
				logger.info("Storing authorized users for concept: {}", conceptName);
			}
			
			String permissionSetId = (String) currentObjectPermissionMap.get("ParentId");
			// Retrieving the list of users
			Set<String> usersList = usersIdByConceptNameMap.get(conceptName);
			// Initializing if it is null
			if(usersList == null) {
				// The entry is created even when no users are found. The concept then maps to an
				// empty set.
				usersIdByConceptNameMap.put(conceptName, usersList = new HashSet<String>());
			}
			// Retrieving the authorized users associated with the given permission set id
			Set<String> authorizedUsers = authorizedUsersByPermissionSet.get(permissionSetId);
			// If there are authorized users they must be stored for the current concept
			if(authorizedUsers != null) {
				// Adding the users to the list of authorized users by content type
				usersList.addAll(authorizedUsers);
				if(diagnosticMode) {
					logger.info("Authorized users for concept {}: {}", conceptName, authorizedUsers.toString());
				}
				// Trying to add system administrator user ids if they exist
				if(addAdministratorUsers) {
					// Administrators are added only together with a permission set that has users.
					usersList.addAll(administratorUsersList);
					if(diagnosticMode) {
						logger.info("Adding system administrator users to concept {}", conceptName);
					}
				}
			} else {
				if(diagnosticMode) {
					logger.info("No authorized users were found for concept {}", conceptName);
				}
			}			
		}
		if(diagnosticMode) {
			logger.info("User Ids by concept name:\n {}", objectMapper.toJson(usersIdByConceptNameMap));
		}
	}
	
	/**
	 * Returns the list of authorized users for the given concept
	 * @param concept
	 * @return
	 */
	public Set<String> getAuthorizedUsersByConcept(String concept) {
		// Validating if the users for the previously read list were wrote
		if(usersIdByConceptNameMap == null) {
			logger.info("Users were not retrieved");
			// Before loadObjectPermissions has run, every concept yields an empty set.
			return Collections.emptySet();
		}
		Set<String> response = usersIdByConceptNameMap.get(concept);
		if(diagnosticMode) {
			logger.info("Authorized users for concept {}: {}", concept, response!=null?response.toString():"[Null]");
		}
		// Returning the response if it is not null
		return response != null ? response : Collections.<String>emptySet();
	}
	
	/**
	 * Retrieve the profile ID for the a permission set
	 * @param permissionSetAssignmentMap
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private String getProfileIdFromPermissionSet(Map<String, Object> permissionSetAssignmentMap) {
		// Retrieving the permissionSet entry to navigate it
		Map<String, Object> permissionSetMap = (Map<String, Object>) permissionSetAssignmentMap.get("PermissionSet");
		// Extracting the id of the current profile
		String profileId = (String) permissionSetMap.get("ProfileId");
		return profileId != null ? profileId : "";
	}

	//######################################################
	//################ AUXILIARY METHODS ###################
	//######################################################	
	
	
	/**
	 * Receives an input alias and tries to execute that retrieve the corresponding Id to it.
	 * @param alias
	 * @return
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	public String getUserByAlias(String alias) throws Exception {
		// Building the query to retrieve the Ids
		Set<String> fields = new HashSet<String>();
		fields.add("alias");
		// Building the where clause
		List<String> whereClauses = new ArrayList<String>();
		StringBuilder builder = new StringBuilder();
		builder.append("alias");
		builder.append("=");
		builder.append("'");
		// Escaping backslashes and quotes so the alias stays inside the SOQL string literal
		builder.append(alias == null ? null : alias.replace("\\", "\\\\").replace("'", "\\'"));		
		builder.append("'");
		whereClauses.add(builder.toString());
		// Generating the list of queries to be executed
		List<String> queriesList = buildQueries("User", fields, whereClauses);
		// Validating if a query was generated
		if(queriesList.size() != 1) {
			logger.info("Problem generating queries: {}", queriesList.toString());
			return null;
		}
		// Executing the query 
		SalesforceQueryPageDTO userPageDTO = (SalesforceQueryPageDTO) request(queryApiPath, SalesforceConstants.SALESFORCE_QUERY_PAGE_TYPE, "q=" + queriesList.get(0));
		logger.info("Retrieved user {}", userPageDTO.getRecords().size());
		// Retrieving the only id
		if(userPageDTO.getRecords().size() == 0) {
			logger.info("No users were retrieved");
			return null;
		}
		// Only the first returned record is used when several users share the alias.
		String key = (String) (userPageDTO.getRecords().keySet().toArray())[0];
		Map<String, Object> userMap = (Map<String, Object>) userPageDTO.getRecords().get(key);
		String response = (String) userMap.get("Id");
		logger.info("user id retrieved {}", response);
		return response;
	}
	
	
	/**
	 * Build the query which has the lowest possible size, by only querying for the Salesforce property "Id"
	 * @return
	 */
	private String buildSimpleQuery(String concept, List<String> whereClauses) {
		StringBuilder simpleQueryStringBuilder = new StringBuilder();
		// Building the initial of the query
		simpleQueryStringBuilder.append("SELECT")
		.append("+")
		.append("Id");
		// Updating the select concept
		simpleQueryStringBuilder.append("+").append("FROM")
		.append("+")
		.append(concept)
		.append("+");
		// Building the where clause only if there is at least one clause 
		if(whereClauses != null) {
			// Building the where clause
			int size = whereClauses.size();
			simpleQueryStringBuilder.append("WHERE").append("+");
			// Appending all clauses
			if(size == 1) {
				simpleQueryStringBuilder.append(whereClauses.get(0));
			} else {
				// Building the where clause with several elements
				for(int index = 0; index < size; index++) {
					simpleQueryStringBuilder.append(whereClauses.get(index++)).append(whereClauses.get(index));
				}
			}
			simpleQueryStringBuilder.append("+");
		}
		// Adding the order by clause
		simpleQueryStringBuilder.append("ORDER+BY").append("+")
		.append("Id");
		return simpleQueryStringBuilder.toString();
	}

	
	/**
	 * Executes the input SOQL	
	 * @param soql
	 * @param nextRecordsURL
	 * @return
	 * @throws Exception 
	 */
	public SalesforceQueryPageDTO executeSOQL(String soql, String nextRecordsURL) throws Exception {	
		// Validating if there is a previous next records URL, which implies that some query was already executed
		if(nextRecordsURL == null) {
			// soql is sent as given, so it must already be encoded, for example with
			// encodeSOQLQuery.
			return (SalesforceQueryPageDTO) request(baseURL + "/services/data/v32.0/query.json", SalesforceConstants.SALESFORCE_QUERY_PAGE_TYPE, "q=" + soql);
		}	
		// Executing the request URL to retrieve the next page		
		return (SalesforceQueryPageDTO) request(baseURL + nextRecordsURL, SalesforceConstants.SALESFORCE_QUERY_PAGE_TYPE);
	}
	
	/**
	 * Extracts the fields attributes that will be used for the following queries or serialization.
	 * @param sObjectDescribeDTO
	 * @return
	 */
	public SalesforceFieldsWrapper getFields(SalesforceSObjectDescribeDTO sObjectDescribeDTO) {
		// The wrapper where all the information about the fields will be stored
		SalesforceFieldsWrapper fieldsHolder = new SalesforceFieldsWrapper();
		// Storing the Id fields
		List<String> idFields = new ArrayList<String>();
		// Storing the fields' names and types
		Map<String, String> fieldTypesByFieldNames = new TreeMap<String, String>();
		// Storing the children relationship field
		List<String> childRelationships = new ArrayList<String>();
		// Wrapping all the information inside the wrapper
		fieldsHolder.idFields = idFields;
		fieldsHolder.fieldTypeByFieldName = fieldTypesByFieldNames;
		fieldsHolder.childRelationships = childRelationships;
		// Setting up all the ID fields names
		if(sObjectDescribeDTO.getFields() != null) {
			// Iterating over each of the fields
			for(SalesforceDescribeFieldDTO currentField : sObjectDescribeDTO.getFields()) {
				// Adding all the fields except Id to the list
				if(!currentField.getName().equals("Id")) {
					// Id is left out because buildQueries always selects Id itself. Listing it
					// here would put it in the select list twice. The TreeMap keeps the fields
					// sorted by name.
					fieldTypesByFieldNames.put(currentField.getName(), currentField.getType());
				}
				// Information used to validate if the record should be deleted or added
				if(currentField.getName() != null && currentField.getSoapType() != null && currentField.getSoapType().equals("tns:ID")) {
					idFields.add(currentField.getName());
				}
			}
		}
		// Adding the child fields if they exist
		if(sObjectDescribeDTO.getChildRelationships() != null) {
			for(SalesforceChildRelationshipFieldDTO currentChildRelationship : sObjectDescribeDTO.getChildRelationships()) {
				String relationshipName = currentChildRelationship.getRelationshipName();
				// Only adding the relationshipNames which are not null
				if(relationshipName != null) {
					childRelationships.add(relationshipName);
				}
			}
		}
		
		if(diagnosticMode) {
			StringBuilder builder = new StringBuilder();
			builder.append("\n\nId fields:\n");
			for(String currentIdField : idFields) {
				builder.append("\tID field: ").append(currentIdField).append("\n");
			}
			
			builder.append("\n\nFields with types:\n");
			for(String key : fieldTypesByFieldNames.keySet()) {
				builder.append("\t").append(key).append(" - ").append(fieldTypesByFieldNames.get(key)).append("\n");
			}
			builder.append("\n\nChild Relationships:\n");
			for(String name : childRelationships) {
				builder.append("\t").append(name).append("\n");
			}
			logger.info(builder.toString());
		}
		return fieldsHolder;
	}
	
	//######################################################
	//################ VALIDATION METHODS ##################
	//######################################################
	
	private String getConceptDataId(Map<String, Object> conceptData) {
		return (String) conceptData.get("Id");
	}

	/**
	 * Validates that instances of the current concept have an ID field. If that field is missing
	 * then the connector can not continue processing that field because the information won't be complete
	 * @param conceptData
	 * @param contentType
	 * @throws SalesforceInvalidSOQLException 
	 */
	public void validateConceptData(Map<String, Object> conceptData, String contentType) throws SalesforceInvalidSOQLException {
		String id = getConceptDataId(conceptData);
		if(id == null) {
			throw new SalesforceInvalidSOQLException("Content type " + contentType + " is missing Id field.");
		}
	}

	/**
	 * Encodes and SOQL query encoding blank spaces and other symbols in order to make it compatible with HTTP
	 * @param soqlQuery
	 * @return
	 */
	public String encodeSOQLQuery(String soqlQuery) {
		// Replacing all blank spaces
		soqlQuery = soqlQuery.replaceAll("\\s+", "+");
		// Replacing the symbols
		soqlQuery = soqlQuery.replaceAll("<", "%3c");
		// Only '<' and '>' are escaped here. Other characters pass through unchanged.
		soqlQuery = soqlQuery.replaceAll(">", "%3E");
		return soqlQuery;
	}
	
	/**
	 * Adds a new concept name to the list of concepts to be imported.
	 * @param conceptName
	 */
	public void addConcept(String conceptName) {
		// An empty set from the constructor is replaced, so later additions no longer appear in
		// the caller's set.
		if(conceptsList == null || conceptsList.size() == 0) {
			// If the concepts list is null or empty a new set is created
			conceptsList = new HashSet<String>();
		}
		// Adding this new concept name to the elements to be imported
		conceptsList.add(conceptName);
	}
}

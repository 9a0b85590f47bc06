/*
 * Serves the /objects REST endpoints that export chosen objects and validate or import an earlier
 * export. For export, ExportParametersProcessor turns the request into a map of object types to
 * ids, ExportBuilder builds an ExportContainer, and createResponse either returns that container
 * as JSON or writes it into a temporary zip. That zip also holds blob contents, Solr config sets
 * and query rewrite rule dumps, and is streamed back to the client. For validate and import, the
 * data arrives as raw JSON, as an uploaded zip, or as a token naming a zip kept by TmpFileManager
 * (for example one saved by /substitutions). It is unpacked by extract, has its variable
 * placeholders filled in by convert, and is checked by ImportValidator; only import then runs
 * Importer. The temporary files are shared across calls through string tokens: import deletes its
 * token's file when done, while validate and /substitutions leave theirs in place.
 */
package com.ixsadex.apollo.resources;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.ok;

import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.client.resources.ObjectExportImportClientResource;
import com.ixsadex.apollo.client.resources.QueryRewriteClientResource;
import com.ixsadex.apollo.common.ObjectImportExportConstants;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.ExportContainer;
import com.ixsadex.apollo.common.models.FusionApp;
import com.ixsadex.apollo.common.models.ImportResult;
import com.ixsadex.apollo.common.models.ImportSubstitutions;
import com.ixsadex.apollo.common.util.Pair;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.rest.ExtraMediaTypes;
import com.ixsadex.apollo.rest.ObjectMapperJaxRsProvider;
import com.ixsadex.apollo.rest.ObjectTypesWithIds;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.Authorizer;
import com.ixsadex.apollo.security.GlobPermission;
import com.ixsadex.apollo.security.HttpMethod;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.importexport.ImportExportErrors;
import com.ixsadex.apollo.solr.Utils;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.usage.ServerInfo;
import com.ixsadex.apollo.util.BlobPathUtils;
import com.ixsadex.spark.query.StreamingResultsIterator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Export/Import objects methods
 */
@ServiceName("objects")
@Path("/objects")
@Produces("application/json")
@Consumes("application/json")
public class ObjectExportImportResource extends AbstractResource implements ObjectExportImportClientResource {

  private static final Logger LOG = LoggerFactory.getLogger(ObjectExportImportResource.class);

  /**
   * Variable name that convert fills from the "context" query parameter when the data declares it
   * and no value for it was supplied.
   */
  private static final String APP_ID = "app.id";

  /**
   * Chooses the branch in createResponse: ARCHIVE writes a zip and returns a Response, JSON
   * returns the container object as is.
   */
  private enum Format {ARCHIVE, JSON}

  public static final AuthorizationContext ALLOW_ALL_GET = new AuthorizationContext(Authorizer.ALLOW_ALL, new Subject(
      "import-validator", Collections.singletonList(
      GlobPermission.newBuilder().addMethod(HttpMethod.GET).setPath("/*/**").build())));

  /**
   * Zip entry names looked up by extract and processSubstitutions; createResponse writes only the
   * objects.json entry, and values.json is only ever read here.
   */
  static final String ZIP_EXPORT_JSON_FILE_NAME = "objects.json";
  static final String ZIP_PASSWORD_VALUES_FILE_NAME = "values.json";

  /**
   * Zip prefixes; the blob and query rewrite prefixes are joined directly to
   * BlobPathUtils.rootPath(id), whereas the configsets prefix is followed by an explicit "/".
   */
  public static final String ZIP_BLOBS_PREFIX = "blobs";
  public static final String ZIP_SOLR_CONFIGS_PREFIX = "configsets";
  public static final String ZIP_QUERY_REWRITE_STAGING_PREFIX = "query_rewrite_staging";
  public static final String ZIP_QUERY_REWRITE_PREFIX = "query_rewrite";

  private final ClientComponent clientComponent;
  private final ServerInfo serverInfo;
  private final ObjectMapper objectMapper;
  private final LinkManager linkManager;
  private final TmpFileManager tmpFileManager;
  private final SolrClientFactory solrClientFactory;
  private final FusionClient fusionClient;
  private final ConfigurationComponent configurationComponent;

  /**
   * Injected per request; getAppId reads its "context" query parameter during validate and import.
   */
  @Context
  UriInfo uriInfo;

  @Inject
  public ObjectExportImportResource(
      ServiceInstanceFactory serviceFactory,
      ClientComponent clientComponent,
      ServerInfo serverInfo,
      ObjectMapperJaxRsProvider objectMapperProvider,
      LinkManager linkManager,
      SolrClientFactory solrClientFactory,
      FusionClient fusionClient,
      TmpFileManager tmpFileManager,
      ConfigurationComponent configurationComponent) {

    super(serviceFactory);

    this.linkManager = linkManager;
    this.tmpFileManager = tmpFileManager;

    LOG.debug("Initializing {}", ObjectExportImportResource.class);

    this.clientComponent = clientComponent;
    this.serverInfo = serverInfo;
    // The mapper comes from the JAX-RS provider, so reading imports and writing exports use the
    // same configuration.
    this.objectMapper = objectMapperProvider.getContext(ObjectMapper.class);
    this.solrClientFactory = solrClientFactory;
    this.fusionClient = fusionClient;
    this.configurationComponent = configurationComponent;
    LOG.debug("Successfully initialized {}", ObjectExportImportResource.class);
  }

  /**
   * Same work as exportJson, but the zip variant carries the higher qs (0.9 against 0.85), so it
   * is picked when a client accepts both types. A missing "deep" parameter reaches ExportBuilder
   * as false but makes createResponse include query rewrites, because that check treats null as
   * true.
   */
  @GET
  @Path("/export")
  @Timed
  @Produces("application/zip; qs=0.9")
  public Response exportZip(
      @Context AuthorizationContext context,
      @QueryParam("type") List<String> types,
      @Context ObjectTypesWithIds objectTypesWithIds,
      @QueryParam("filterPolicy") @DefaultValue("system") ObjectImportExportConstants.FilterPolicy filterPolicy,
      @QueryParam("deep") Boolean deepExport
  ) throws RESTError {

    ExportParametersProcessor processor =
        new ExportParametersProcessor(linkManager, clientComponent, serverInfo, context, objectMapper, filterPolicy);
    // Resolves the "type" names and context ids into the object types and ids to export; its
    // exceptions surface as RESTError before any archive work starts.
    Map<FusionObjectType, List<String>> requestedTypes = processor.processParameters(types, objectTypesWithIds, deepExport);

    return (Response) createResponse(
        new ExportBuilder(
            clientComponent,
            serverInfo,
            context,
            requestedTypes,
            objectMapper,
            filterPolicy,
            deepExport != null && deepExport)
            .build(), Format.ARCHIVE, deepExport);
  }

  /**
   * Returns the built container directly; with Format.JSON, createResponse skips blob, config set
   * and query rewrite content.
   */
  @GET
  @Path("/export")
  @Timed
  @Produces("application/json; qs=0.85")
  public ExportContainer exportJson(
      @Context AuthorizationContext context,
      @QueryParam("type") List<String> types,
      @Context ObjectTypesWithIds objectTypesWithIds,
      @QueryParam("filterPolicy") @DefaultValue("system") ObjectImportExportConstants.FilterPolicy filterPolicy,
      @QueryParam("deep") Boolean deepExport
  ) throws RESTError {

    ExportParametersProcessor processor = new ExportParametersProcessor(linkManager, clientComponent, serverInfo, context, objectMapper, filterPolicy);
    Map<FusionObjectType, List<String>> requestedTypes = processor.processParameters(types, objectTypesWithIds, deepExport);

    return (ExportContainer) createResponse(
        new ExportBuilder(
            clientComponent,
            serverInfo,
            context,
            requestedTypes,
            objectMapper,
            filterPolicy,
            deepExport != null && deepExport)
            .build(), Format.JSON, deepExport);
  }

  /**
   * Runs every import check without changing anything. When the data is a zip, the temporary file
   * is kept and its token is returned in zipFileToken, so a later import can send "importToken"
   * instead of uploading the archive again.
   */
  @POST
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Path("/validate")
  @Timed
  @Stateful(redirectAll = true)
  public ImportResult validate(
      @Context AuthorizationContext context,
      FormDataMultiPart form
  ) throws RESTError {

    if (form == null) {
      throw new RESTError(BAD_REQUEST, ImportExportErrors.MalformedImportFile, "Request has to contain Multi Part Form Data");
    }

    FormDataBodyPart importDataPart = form.getField("importData");
    FormDataBodyPart importTokenPart = form.getField("importToken");
    if (importDataPart == null && importTokenPart == null) {
      throw new RESTError(BAD_REQUEST, ImportExportErrors.MalformedImportFile, "Multi form \"importData\" or \"importToken\" parameter has to be set");
    }

    Map<String, String> pwdsValues = null;
    String importZipToken = null;
    try {
      String importDataString;

      // Short-circuit order matters: when a token is present, checkIfImportDataIsArchive is not
      // called, so a token with no importData part is accepted, and a token sent together with
      // importData wins.
      if (importTokenPart != null || checkIfImportDataIsArchive(importDataPart)) {

        File tmpZipFile;
        if (importTokenPart == null) {
          // The new file's token is the left element of the pair and its path is the right
          // element.
          Pair<String, File> importFilePair = tmpFileManager.newFile("import");
          tmpZipFile = importFilePair.getRight();

          InputStream inputStream = new BufferedInputStream(importDataPart.getValueAs(InputStream.class));
          Files.copy(inputStream, tmpZipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
          IOUtils.closeQuietly(inputStream);

          importZipToken = importFilePair.getLeft();
        } else {
          // Forcing text/plain makes getValue return the part body as the token string.
          importTokenPart.setMediaType(MediaType.TEXT_PLAIN_TYPE);
          importZipToken = importTokenPart.getValue();
          tmpZipFile = tmpFileManager.getFile(importZipToken);
        }

        ImportConfigs importConfigs = extract(tmpZipFile);

        importDataString = importConfigs.exportContainerString;
        // values.json from the archive supplies the variable values unless the form sends a
        // non-empty "variableValues" part below.
        if (importConfigs.passwordData != null) {
          pwdsValues = importConfigs.passwordData;
        }
      }
      else {
        importDataString = extractImportData(importDataPart);
      }

      FormDataBodyPart pwdsFormDataBodyPart = form.getField("variableValues");
      Map<String, String> formPwdsValues = null;
      if (pwdsFormDataBodyPart != null) {
        formPwdsValues = extractPasswordsData(pwdsFormDataBodyPart);
      }
      // The form map replaces the archive map rather than merging with it: with archive values
      // {a:1, b:2} and form values {a:9}, only a is supplied, so a declared b is then reported as
      // missing.
      if (formPwdsValues != null && !formPwdsValues.isEmpty()) {
        pwdsValues = formPwdsValues;
      }

      ImportResult importResult = new ImportResult();
      importResult.zipFileToken = importZipToken;

      String appId = getAppId(uriInfo);

      ReportingStringSubstitutor strSubstitutor = new ReportingStringSubstitutor();
      // convert returns null when a declared variable has no value, which is why the variable
      // errors are checked before _validate.
      ExportContainer importData = convert(
          importDataString, 
          importResult,
          pwdsValues, 
          strSubstitutor,
          appId);

      if (!importResult.variablesErrors.isEmpty()) {
        importResult.status = "Validation found errors";
        return importResult;
      }

      // Cleared so that the status read by callers is the one ImportValidator sets.
      importResult.status = null;
      return _validate(importData, pwdsValues, context, null, importResult, appId);
    } catch (IOException e) {
      LOG.error("Error processing import file", e);
      throw new RESTError(BAD_REQUEST, ImportExportErrors.MalformedImportFile, e);
    }
  }

  /**
   * Builds a fresh ImportValidator for each call; validate passes a null conflict policy and
   * import passes the requested import policy.
   */
  private ImportResult _validate(ExportContainer importData, Map<String, String> pwdsValues, AuthorizationContext context, ObjectImportExportConstants.ImportPolicy conflictPolicy, ImportResult importResult, String appId) throws RESTError {
    return new ImportValidator(context, objectMapper, importResult, fusionClient, configurationComponent).validate(importData, pwdsValues, conflictPolicy, appId);
  }

  /**
   * Performs the same preparation as validate, then validates with the import policy, and runs
   * Importer only when validation reports exactly "Validation completed with no errors". The
   * temporary zip named by the token is deleted afterwards, on both success and failure.
   */
  @POST
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Path("/import")
  @Timed
  @Stateful(redirectAll = true)
  public ImportResult importData(
      @Context AuthorizationContext context,
      @QueryParam("importPolicy") ObjectImportExportConstants.ImportPolicy importPolicy,
      FormDataMultiPart form
  ) throws RESTError {

    // The policy is checked first, so a request with no importPolicy fails before its form is
    // looked at.
    if (importPolicy == null) {
      throw new RESTError(BAD_REQUEST, ImportExportErrors.OverwritePolicyNotSet);
    }

    if (form == null) {
      throw new RESTError(BAD_REQUEST, ImportExportErrors.MalformedImportFile, "Request has to contain Multi Part Form Data");
    }

    FormDataBodyPart importDataPart = form.getField("importData");
    FormDataBodyPart importTokenPart = form.getField("importToken");
    if (importDataPart == null && importTokenPart == null) {
      throw new RESTError(BAD_REQUEST, ImportExportErrors.MalformedImportFile, "Multi form \"importData\" or \"importToken\" parameter has to be set");
    }

    Map<String, String> pwdsValues = null;
    // Stays null for a raw JSON import and is handed to Importer as null in that case.
    File tmpZipFile = null;
    String importZipToken = null;
    try {
      String importDataString;

      if (importTokenPart != null || checkIfImportDataIsArchive(importDataPart)) {

        if (importTokenPart == null) {
          Pair<String, File> importFilePair = tmpFileManager.newFile("import");
          tmpZipFile = importFilePair.getRight();

          InputStream inputStream = new BufferedInputStream(importDataPart.getValueAs(InputStream.class));
          Files.copy(inputStream, tmpZipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
          IOUtils.closeQuietly(inputStream);

          importZipToken = importFilePair.getLeft();
        } else {
          importTokenPart.setMediaType(MediaType.TEXT_PLAIN_TYPE);
          importZipToken = importTokenPart.getValue();
          tmpZipFile = tmpFileManager.getFile(importZipToken);
        }

        ImportConfigs importConfigs = extract(tmpZipFile);

        importDataString = importConfigs.exportContainerString;
        if (importConfigs.passwordData != null) {
          pwdsValues = importConfigs.passwordData;
        }
      }
      else {
        importDataString = extractImportData(importDataPart);
      }
      FormDataBodyPart pwdsFormDataBodyPart = form.getField("variableValues");
      Map<String, String> formPwdsValues = null;
      if (pwdsFormDataBodyPart != null) {
        formPwdsValues = extractPasswordsData(pwdsFormDataBodyPart);
      }
      if (formPwdsValues != null && !formPwdsValues.isEmpty()) {
        pwdsValues = formPwdsValues;
      }

      ImportResult importResult = new ImportResult();
      String appId = getAppId(uriInfo);
      
      ReportingStringSubstitutor strSubstitutor = new ReportingStringSubstitutor();
      ExportContainer importData = convert(
          importDataString, 
          importResult, 
          pwdsValues,
          strSubstitutor,
          appId);

      if (!importResult.variablesErrors.isEmpty()) {
        importResult.status = "Import was not performed because validation errors exist";
        return importResult;
      }

      importResult.status = null;
      importResult = _validate(importData, pwdsValues, context, importPolicy, importResult, appId);

      // An exact string comparison: any other status, null included, stops the import.
      if (!"Validation completed with no errors".equals(importResult.status)) {
        importResult.status = "Import was not performed because validation errors exist";
        return importResult;
      }

      importResult.status = null;
      // Importer receives the same substitutor used by convert, together with the temporary zip,
      // which is still present because the finally block runs only after this call returns.
      return new Importer(objectMapper, solrClientFactory, fusionClient).importData(importData, importResult, importPolicy, tmpZipFile, strSubstitutor, appId);

    } catch (IOException e) {
      LOG.error("Error processing import file", e);
      throw new RESTError(BAD_REQUEST, ImportExportErrors.MalformedImportFile, e);
    } finally {
      // Runs after a return or a throw alike; importZipToken is null when the data was raw JSON.
      tmpFileManager.deleteFile(importZipToken);
    }
  }

  /**
   * Maps "context=app:shop" to "shop" and "context=shop" to "shop", and returns null when the
   * parameter is absent.
   */
  private String getAppId(UriInfo uriInfo) {
    if (uriInfo.getQueryParameters().containsKey("context")) {
      String contextParam = uriInfo.getQueryParameters().getFirst("context");
      return contextParam.startsWith("app:") ? contextParam.substring(4) : contextParam;
    }
    return null;
  }

  /** Processes substitutions if the imported zip file uses variable placeholders.
   * @param is ZIP Archive containing <code>objects.json</code>
   * @return map of substituted properties and values (optionally)
   * @throws RESTError
   */
  @POST
  @Path("/substitutions")
  @Consumes({"application/zip"})
  @Produces({MediaType.APPLICATION_JSON})
  @Timed
  @Stateful(redirectAll = true)
  public ImportSubstitutions processSubstitutions(InputStream is) throws RESTError {

    // The body is saved under a new token that is reported back in zipFileToken and not deleted
    // here, so a later validate or import can reuse it through "importToken".
    Pair<String, File> importFilePair = tmpFileManager.newFile("import");
    File tmpZipFile = importFilePair.getRight();
    try {
      Files.copy(is, tmpZipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException ex) {
      LOG.error("Error saving to temporary import file", ex);
      throw new RESTError(BAD_REQUEST, ImportExportErrors.CantSaveToTmpFile, ex);
    }

    IOUtils.closeQuietly(is);

    boolean foundObjects = false;
    boolean foundValues = false;
    ImportSubstitutions result = new ImportSubstitutions();
    String token = importFilePair.getLeft();
    result.zipFileToken = token;

    FileInputStream fileInputStream = null;
    com.ixsadex.apollo.util.IOUtils.NotClosableZipInputStream zipInputStream = null;
    try {
      fileInputStream = new FileInputStream(tmpZipFile);
      zipInputStream = new com.ixsadex.apollo.util.IOUtils.NotClosableZipInputStream(new BufferedInputStream(fileInputStream));

      ZipEntry entry = zipInputStream.getNextEntry();
      // Reading stops once both entries are found or the archive runs out of entries, so entries
      // after them are never read.
      while (entry != null && (!foundObjects || !foundValues)) {
        if (ZIP_EXPORT_JSON_FILE_NAME.equals(entry.getName())) {
          // Only the declared properties are taken from objects.json. The
          // NotClosableZipInputStream keeps Jackson, which by default closes the source it reads,
          // from closing the archive before getNextEntry.
          ImportSubstitutions importSubstitutions = objectMapper.readValue(zipInputStream, ImportSubstitutions.class);
          result.properties = importSubstitutions.properties;
          foundObjects = true;
        } else if (ZIP_PASSWORD_VALUES_FILE_NAME.equals(entry.getName())) {
          result.values = objectMapper.readValue(zipInputStream, HashMap.class);
          foundValues = true;
        }
        entry = zipInputStream.getNextEntry();
      }

      // This RESTError is thrown inside the try, so the catch below logs it and rethrows it
      // wrapped in a new MalformedImportFile error.
      if (!foundObjects)
        throw new RESTError(BAD_REQUEST, ImportExportErrors.MalformedImportFile, "Archive has to have \"" + ZIP_EXPORT_JSON_FILE_NAME + "\"");
      
      return result;
    } catch (Exception ex) {
      LOG.error("Can't parse import file", ex);
      throw new RESTError(BAD_REQUEST, ImportExportErrors.MalformedImportFile, ex);
    } finally {
      // Closing is first enabled on the wrapper so that the real zip stream is released.
      if (zipInputStream != null) {
        zipInputStream.enableClose();
        IOUtils.closeQuietly(zipInputStream);
      }
      IOUtils.closeQuietly(fileInputStream);
    }
  }

  /**
   * Returns the parsed container with placeholders filled in, or null when any declared variable
   * lacks a value. Example: declared {app.id, host}, values {host:x, extra:y}, context "app:shop".
   * app.id becomes "shop", nothing is missing, and "extra" produces a warning. Only host and
   * app.id are passed to the substitutor, and the substituted text is then parsed.
   */
  private ExportContainer convert(String importDataString, ImportResult importResult, Map<String, String> pwdsValues, ReportingStringSubstitutor strSubstitutor, String appId) throws RESTError {

    if (pwdsValues == null)
      pwdsValues = Collections.emptyMap();

    ImportSubstitutions importSubstitutions;
    try {
      // A first parse of the unsubstituted text reads just the declared properties, which lists
      // the variables before any replacement happens.
      importSubstitutions = objectMapper.readValue(importDataString, ImportSubstitutions.class);
    } catch (IOException e) {
      LOG.error("Error reading SubstitutedProperty section", e);
      throw new RESTError(BAD_REQUEST, ImportExportErrors.MalformedImportFile, e);
    }

    // A missing properties list counts as declaring no variables.
    Set<String> declaredVariables = importSubstitutions.properties == null ? Collections.emptySet() : importSubstitutions.properties.stream().map(p -> p.id).collect(Collectors.toSet());

    // Copying leaves the caller's map untouched and allows the put below even when the input was
    // the immutable empty map.
    pwdsValues = new HashMap<>(pwdsValues);

    // A value supplied explicitly takes priority over the application id from the context.
    if (appId != null && declaredVariables.contains(APP_ID) && !pwdsValues.containsKey(APP_ID))
      pwdsValues.put(APP_ID, appId);

    Set<String> notFoundVariables = Sets.difference(declaredVariables, pwdsValues.keySet());

    if (!notFoundVariables.isEmpty()) {
      // Each missing name becomes one error entry; any error means the container is not parsed
      // below.
      importResult.variablesErrors.addAll(notFoundVariables.stream().map(s -> "Missing value for  " + s).collect(Collectors.toList()));
    }

    // Values for undeclared names are reported once as a warning and are then dropped before
    // substitution.
    Set<String> notUsedVariables = Sets.difference(pwdsValues.keySet(), declaredVariables);

    if (!notUsedVariables.isEmpty()) {
      importResult.variablesWarnings.add("Values will not be used: " + notUsedVariables);
    }

    Map<String, String> pwdsValuesToBeUsed = new HashMap<>(pwdsValues);
    pwdsValuesToBeUsed.keySet().retainAll(declaredVariables);
    // The substitutor records which variables it actually replaced; those names are reported as
    // substitutions and the same instance is later passed to Importer.
    strSubstitutor.setVariables(pwdsValuesToBeUsed);
    String substitutedImportDataString = strSubstitutor.replace(importDataString);

    Set<String> variablesResolved = strSubstitutor.getVariablesResolved();

    if (!variablesResolved.isEmpty()) {
      importResult.variablesSubstitutions.addAll(variablesResolved.stream().map(s -> "Substituted  " + s).collect(Collectors.toList()));
    }

    // Parsing happens only once every declared variable has a value, so half-substituted text is
    // never turned into objects.
    if (importResult.variablesErrors.isEmpty()) {
      try {
        return objectMapper.readValue(substitutedImportDataString, ExportContainer.class);
      } catch (IOException e) {
        LOG.error("Can't parse import string after variables substitution", e);
        throw new RESTError(BAD_REQUEST, ImportExportErrors.MalformedImportFile, e);
      }
    }

    return null;
  }

  /**
   * Holds what extract found in an archive: objects.json as raw text and values.json as a map.
   */
  private static class ImportConfigs {

    String exportContainerString;
    Map<String, String> passwordData;
  }

  /**
   * Fields stay null for entries the archive lacks. A missing objects.json is rejected as malformed.
   */
  private ImportConfigs extract(File data) throws RESTError {

    // The archive is read in entry order and stops once both known entries are found; a missing
    // objects.json is thrown inside the try and rethrown wrapped in a new MalformedImportFile
    // error.
    ImportConfigs importConfigs = new ImportConfigs();

    com.ixsadex.apollo.util.IOUtils.NotClosableZipInputStream zipInputStream = null;
    FileInputStream fileInputStream = null;
    try {
      fileInputStream = new FileInputStream(data);
      zipInputStream = new com.ixsadex.apollo.util.IOUtils.NotClosableZipInputStream(new BufferedInputStream(fileInputStream));
      ZipEntry entry;

      boolean foundObjects = false;
      boolean foundValues = false;
      entry = zipInputStream.getNextEntry();
      while (entry != null && (!foundObjects || !foundValues)) {
        if (ZIP_EXPORT_JSON_FILE_NAME.equals(entry.getName())) {
          // Kept as unparsed text because convert replaces placeholders in the text before
          // parsing; commons-io decodes it with the platform default charset.
          importConfigs.exportContainerString = IOUtils.toString(zipInputStream);
          foundObjects = true;
        } else if (ZIP_PASSWORD_VALUES_FILE_NAME.equals(entry.getName())) {
          // The not-closable wrapper keeps Jackson from closing the archive, so later entries can
          // still be read.
          importConfigs.passwordData = objectMapper.readValue(zipInputStream, HashMap.class);
          foundValues = true;
        }
        entry = zipInputStream.getNextEntry();
      }

      if (!foundObjects)
        throw new RESTError(BAD_REQUEST, ImportExportErrors.MalformedImportFile, "Archive has to have \"" + ZIP_EXPORT_JSON_FILE_NAME + "\"");

    } catch (Exception ex) {
      LOG.error("Can't parse import file", ex);
      throw new RESTError(BAD_REQUEST, ImportExportErrors.MalformedImportFile, ex);
    } finally {
      if (zipInputStream != null) {
        zipInputStream.enableClose();
        IOUtils.closeQuietly(zipInputStream);
      }
      IOUtils.closeQuietly(fileInputStream);
    }

    return importConfigs;
  }

  /**
   * JSON format returns the container unchanged. ARCHIVE writes entries in this order:
   * objects.json, each blob's content, each collection's Solr config set, then the query rewrite
   * dumps. The finished file is streamed back and deleted once the response is written. Any
   * failure while building deletes the temporary file and becomes a 400 "Unknown" error.
   */
  private Object createResponse(ExportContainer container, Format format, Boolean deepExport) throws RESTError {
    boolean includeBlobContent = CollectionUtils.isNotEmpty(container.objects.blobs);
    boolean includeSolrConfigSets = CollectionUtils.isNotEmpty(container.objects.collections);
    // A null deep flag includes the rewrites, as does true; only an explicit false leaves them
    // out.
    boolean includeQueryRewrites = deepExport == null || deepExport;
    boolean archive = format == Format.ARCHIVE;

    if (archive) {

      Pair<String, File> pair = tmpFileManager.newFile("export");

      OutputStream output = null;
      try {
        // Failing to open the temporary file is a 500 error, unlike failures later in the build.
        output = new FileOutputStream(pair.getRight());
      } catch (Throwable e) {
        LOG.error("Error writing into temp file for export " + pair.getRight().getAbsolutePath(), e);
        IOUtils.closeQuietly(output);
        tmpFileManager.deleteFile(pair.getLeft());
        throw new RESTError(INTERNAL_SERVER_ERROR, ImportExportErrors.CantCreateTmpFile, "Error writing into temp file for export " + pair.getRight().getAbsolutePath());
      }

      try {
        // Jackson closes the target it writes to by default; the not-closable wrapper keeps the
        // archive open for the entries that follow.
        com.ixsadex.apollo.util.IOUtils.NotClosableZipOutputStream zip = new com.ixsadex.apollo.util.IOUtils.NotClosableZipOutputStream(new BufferedOutputStream(output));
        zip.putNextEntry(new ZipEntry(ZIP_EXPORT_JSON_FILE_NAME)); // this is the JSON inside
        objectMapper.writeValue(zip, container);
        zip.closeEntry();

        if (includeBlobContent) {
          // Fails with a RESTError when no Blob client is registered; the catch at the end turns
          // that into the generic build error.
          BlobClientResource blobClientResource = getClientResource(BlobClientResource.class, "Blob", clientComponent);

          for (Blob blob : container.objects.blobs) {
            try {
              // Blob "a/b" becomes the entry "blobs" followed by rootPath("a/b"). A NOT_FOUND from
              // the fetch is raised before the entry is opened, so a missing blob leaves no empty
              // entry; any other error aborts the export.
              Response resp = blobClientResource.getBlob(blob.getId());
              zip.putNextEntry(new ZipEntry(ZIP_BLOBS_PREFIX + BlobPathUtils.rootPath(blob.getId())));
              IOUtils.copy(resp.readEntity(InputStream.class), zip);
              zip.closeEntry();
              resp.close();
            } catch (RESTError error) {
              if (error.httpStatus == NOT_FOUND) {
                LOG.info("Skipping export of Blob " + blob.getId() + " because it doesn't exist anymore");
              } else {
                throw error;
              }
            }
          }
        }

        if (includeSolrConfigSets) {
          for (Collection collection : container.objects.collections) {
            SolrClient solrClient = solrClientFactory.getSolrClientForCollection(collection.getId());
            // Config sets are exported only for collections served by a SolrCloud client; other
            // collections get no configsets entries.
            if (solrClient instanceof SolrCloudClient) {
              SolrCloudClient solrCloudClient = (SolrCloudClient) solrClient;
              String solrCollection = collection.solrParams.name;
              String configSetName = solrCloudClient.getConfigSetManager().getConfigSetForCollection(solrCollection);
              String zkPath = solrCloudClient.getConfigSetManager().getPathForConfigSet(configSetName);
              // The config set is first downloaded into a temporary directory, which the finally
              // block removes even when copying fails.
              File tmpDir = Utils.createTempFile(true);
              java.nio.file.Path tmpPath = tmpDir.toPath();
              try {
                solrCloudClient.getConfigSetUploader().downloadToDir(tmpDir, zkPath);
                // Each regular file becomes an entry such as "configsets/docs/conf/solrconfig.xml"
                // for a file conf/solrconfig.xml in collection "docs".
                Files.walk(tmpPath).filter(candidate -> Files.isRegularFile(candidate)).forEach(path -> {
                  String relativePath = tmpPath.relativize(path).toString();
                  try {
                    zip.putNextEntry(new ZipEntry(ZIP_SOLR_CONFIGS_PREFIX + "/" + collection.id + "/" + relativePath));
                    try (InputStream is = Files.newInputStream(path)) {
                      IOUtils.copy(is, zip);
                    }
                    zip.closeEntry();
                  } catch (IOException e) {
                    // The lambda cannot throw a checked IOException, so it is wrapped; the
                    // Throwable catch at the end still handles it.
                    throw new UncheckedIOException("Could not export Solr config file " + relativePath + " for collection " + collection.id, e);
                  }
                });
              } finally {
                FileUtils.deleteQuietly(tmpDir);
              }
            }
          }
        }

        if (includeQueryRewrites) {
          // getClientResource throws when no QueryRewrite client is registered, so the export
          // fails in that case.
          QueryRewriteClientResource client = getClientResource(QueryRewriteClientResource.class, "QueryRewrite", clientComponent);
          for (FusionApp app : container.objects.fusionApps) {
            exportQueryRewritesForApp(app, container.objects.collections, zip);
          }
        }

        // Closing must be enabled before close() writes the zip directory and flushes the buffered
        // file stream; without it the file would be incomplete.
        zip.enableClose();
        zip.close();

        // Runs when the response body is written, after this method has returned; the finally
        // block deletes the temporary file even when the client connection fails.
        StreamingOutput stream = outputStream -> {
          try {
            Files.copy(pair.getRight().toPath(), outputStream);
            outputStream.flush();
            outputStream.close();
          } finally {
            tmpFileManager.deleteFile(pair.getLeft());
          }
        };


        Response.ResponseBuilder res = ok(stream).header(HttpHeaders.CONTENT_TYPE, "application/zip");
        return res.build();

      } catch (Throwable e) {
        LOG.error("Error when building archive", e);
        IOUtils.closeQuietly(output);
        tmpFileManager.deleteFile(pair.getLeft());
        throw new RESTError(BAD_REQUEST, ImportExportErrors.Unknown, "Error when building export archive");
      }
    } else {
      return container;
    }
  }

  protected void exportQueryRewritesForApp(FusionApp app, List<Collection> collections, com.ixsadex.apollo.util.IOUtils.NotClosableZipOutputStream zip) throws IOException {
    // For app "shop", this looks for the collections "shop_query_rewrite_staging" and
    // "shop_query_rewrite", and their rules go under "query_rewrite_staging" and "query_rewrite"
    // joined to rootPath("shop").
    final String appId = app.getId();
    // Takes the QUERY_REWRITE collection in the export whose id is this app's id plus the suffix.
    // With no staging collection the live collection is skipped as well.
    Optional<Collection> maybeQrwStaging =
        collections.stream().filter(c -> c.type == Collection.CollectionType.QUERY_REWRITE && c.id.equals(appId + "_query_rewrite_staging")).findFirst();
    if (!maybeQrwStaging.isPresent()) {
      LOG.debug("Query rewrite staging collection not found for the {} application.", appId);
      return;
    }
    streamRules(ZIP_QUERY_REWRITE_STAGING_PREFIX + BlobPathUtils.rootPath(appId), maybeQrwStaging.get().getId(), zip);

    Optional<Collection> maybeQrw =
        collections.stream().filter(c -> c.type == Collection.CollectionType.QUERY_REWRITE && c.id.equals(appId + "_query_rewrite")).findFirst();
    if (!maybeQrw.isPresent()) {
      LOG.debug("Query rewrite collection not found for the {} application.", appId);
      return;
    }

    streamRules(ZIP_QUERY_REWRITE_PREFIX + BlobPathUtils.rootPath(appId), maybeQrw.get().getId(), zip);
  }

  /**
   * Exports every document of the collection (match-all query) as one JSON file named after the
   * collection id under appPath.
   */
  protected void streamRules(String appPath, String collectionId, com.ixsadex.apollo.util.IOUtils.NotClosableZipOutputStream zip) throws IOException {
    final SolrQuery loadDocsQuery = new SolrQuery("*:*");
    loadDocsQuery.set("collection", collectionId);

    zip.putNextEntry(new ZipEntry(appPath + "/" + collectionId + ".json"));
    try {
      exportCollectionToJsonInZip(zip, collectionId, loadDocsQuery);
    } finally {
      zip.closeEntry();
    }
  }

  /**
   * Streams the results as one JSON array, one document at a time, so the whole collection is
   * never held in memory. An empty collection gives "[]". A comma is written before every document
   * except the first. "_version_" is removed before each document is written.
   */
  protected void exportCollectionToJsonInZip(com.ixsadex.apollo.util.IOUtils.NotClosableZipOutputStream zip, String collectionId, SolrQuery loadDocsQuery) throws IOException {
    int count = 0;
    final byte[] comma = ",".getBytes(StandardCharsets.UTF_8);
    // One map is reused for every document and cleared after each write; being a HashMap, it does
    // not keep Solr's field order.
    final Map<String, Object> docMap = new HashMap<>();
    StreamingResultsIterator docsToLoad = new StreamingResultsIterator(solrClientFactory.getSolrServer(collectionId), loadDocsQuery);
    zip.write("[".getBytes(StandardCharsets.UTF_8));
    while (docsToLoad.hasNext()) {
      SolrDocument doc = docsToLoad.next();
      doc.removeFields("_version_");
      if (count > 0) {
        zip.write(comma);
      }

      for (Map.Entry<String, Object> e : doc.entrySet()) {
        docMap.put(e.getKey(), e.getValue());
      }

      zip.write(objectMapper.writeValueAsBytes(docMap));
      ++count;
      docMap.clear();
    }
    zip.write("]".getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Returns the part body as text; a null part gives null.
   */
  private static String extractImportData(FormDataBodyPart data) {
    if (data == null)
      return null;
    data.setMediaType(MediaType.TEXT_PLAIN_TYPE);
    return data.getValue();
  }

  /**
   * Decides between raw JSON (false) and zip (true). A JSON media type or a ".json" file name wins
   * outright, so "a.json" sent as application/zip is read as JSON. Otherwise a zip media type or a
   * ".zip" name, such as "export.zip" sent as application/octet-stream, counts as an archive.
   * Anything else is rejected with a 400 error.
   */
  private static boolean checkIfImportDataIsArchive(FormDataBodyPart data) throws RESTError {
    if (data == null)
      throw new RESTError(BAD_REQUEST, ImportExportErrors.MalformedImportFile, "Multi form \"importData\" parameter was not set");

    String fileName = data.getContentDisposition().getFileName();
    // A part without a file name is judged by its media type alone.
    if (fileName == null)
      fileName = "";

    MediaType mediaType = data.getMediaType();
    if (!(MediaType.APPLICATION_JSON_TYPE.equals(mediaType) || fileName.endsWith(".json"))) {
      if (ExtraMediaTypes.APPLICATION_ZIP_TYPE.equals(mediaType) || fileName.endsWith(".zip"))
        return true;
      else
        throw new RESTError(BAD_REQUEST, ImportExportErrors.MalformedImportFile, "Multi form \"importData\" part media type has to be \"application/json\" or \"application/zip\"");
    }
    return false;
  }

  /**
   * Parses the "variableValues" part as a JSON object of names to values; a body that is not valid
   * JSON is rejected with MalformedPasswordsMap.
   */
  private static Map<String, String> extractPasswordsData(FormDataBodyPart data) throws RESTError {
    Map<String, String> result;

    if (data == null)
      return Collections.emptyMap();

    // Forcing the JSON media type lets getValueAs read the part with a JSON reader whatever type
    // the client declared.
    data.setMediaType(MediaType.APPLICATION_JSON_TYPE);

    try {
      result = data.getValueAs(HashMap.class);
    } catch (Exception ex) {
      LOG.error("Can't parse passwords file", ex);
      throw new RESTError(BAD_REQUEST, ImportExportErrors.MalformedPasswordsMap, ex);
    }

    return result;
  }

  /**
   * Looks up a registered client for the given resource interface, using Guava's Optional; when
   * none exists it fails with a 500 whose message starts with the given label.
   */
  static <T> T getClientResource(Class<T> clazz, String message, ClientComponent clientComponent) throws RESTError {
    com.google.common.base.Optional<? extends T> optionalClient = clientComponent.getResourceClient(clazz);
    if (optionalClient.isPresent())
      return optionalClient.get();
    else {
      throw new RESTError(INTERNAL_SERVER_ERROR, ImportExportErrors.Unknown, new IllegalStateException(message + " client resource is not available"));
    }
  }

  /**
   * Same lookup as getClientResource, but the client is built with the query parameter hidden=true
   * added to its requests.
   */
  static <T> T getClientResourceWithHidden(Class<T> clazz, String message, ClientComponent clientComponent) throws RESTError {
    com.google.common.base.Optional<? extends T> optionalClient =
        clientComponent.getResourceClientWithQueryParams(clazz, new MultivaluedHashMap<>(Collections.singletonMap("hidden", "true")));
    if (optionalClient.isPresent())
      return optionalClient.get();
    else {
      throw new RESTError(INTERNAL_SERVER_ERROR, ImportExportErrors.Unknown, new IllegalStateException(message + " client resource is not available"));
    }
  }

}

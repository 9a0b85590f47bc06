/*
 * Imports an exported set of objects into the running server through FusionClient resource
 * targets. It creates objects that are missing and, depending on the import policy, skips,
 * overwrites or stops on ones that already exist. importData stores the container, policy, archive
 * file, substitutor and app id in fields that every helper reads. It then walks the object kinds
 * in a fixed order: apps and links first, then blobs, configsets and collections, then pipelines,
 * profiles, datasources, jobs, features and query rewrites, and links again at the end. Errors
 * collect in ImportResult; fatal ones throw ImportException, which importData turns into a failed
 * status.
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.AbstractClientResource;
import com.ixsadex.apollo.client.resources.AbstractCrudClientResource;
import com.ixsadex.apollo.client.resources.AbstractPipelineClientResource;
import com.ixsadex.apollo.client.resources.AppClientResource;
import com.ixsadex.apollo.client.resources.AppkitClientResource;
import com.ixsadex.apollo.client.resources.AppkitCommonClientResource;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.resources.ConnectorsClientResource;
import com.ixsadex.apollo.client.resources.CustomRuleTypeCRUDClientResource;
import com.ixsadex.apollo.client.resources.ExperimentClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexProfileCRUDClientResource;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.LinkClientResource;
import com.ixsadex.apollo.client.resources.ObjectGroupClientResource;
import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryProfileCRUDClientResource;
import com.ixsadex.apollo.client.resources.SearchClusterClientResource;
import com.ixsadex.apollo.client.resources.SparkClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.ObjectImportExportConstants;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.models.ExportContainer;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.FusionApp;
import com.ixsadex.apollo.common.models.ImportResult;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.rest.Util;
import com.ixsadex.apollo.solr.Utils;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.util.BlobPathUtils;
import com.ixsadex.apollo.util.IOUtils;
import com.ixsadex.connectors.models.DataSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.ContentStreamUpdateRequest;
import org.apache.solr.common.util.ContentStreamBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds its collaborators from construction plus the state of the current run: result, container,
 * policy, archive, substitutor, app id and existing collection ids. importData sets these fields
 * before it calls any helper, and the helpers rely on them being set.
 */
@SuppressWarnings("unchecked")
public class Importer {
  private static final Logger LOG = LoggerFactory.getLogger(Importer.class);
  
  /**
   * Display names for each object kind, used only to build the texts of log lines, import actions
   * and import errors.
   */
  private final String INDEX_PIPELINE = "Index Pipeline";
  private final String QUERY_PIPELINE = "Query Pipeline";
  private final String SEARCH_CLUSTER = "Search cluster";
  private final String COLLECTION = "Collection";
  private final String DATASOURCE = "Datasource";
  private final String PARSING_CONFIGURATION = "Parsing configuration";
  private final String FUSION_APP = "Fusion App";
  private final String OBJECT_GROUP = "Object group";
  private final String LINK = "Link";
  private final String TASK = "Task";
  private final String SPARK_JOB = "Spark job";
  private final String JOB = "Job";
  private final String EXPERIMENT = "Experiment";
  private final String APPKIT_APP = "Appkit Application";
  private final String INDEX_PROFILE = "Index Profile";
  private final String QUERY_PROFILE = "Query Profile";
  private final String CUSTOM_RULE = "Custom Rule";
  /**
   * objectMapper serializes datasources and maps the datasource listing; solrClientFactory
   * supplies Solr clients for configset upload and query-rewrite indexing; fusionClient carries
   * every REST call.
   */
  private final ObjectMapper objectMapper;
  private final SolrClientFactory solrClientFactory;
  private final FusionClient fusionClient;
  
  /**
   * Per-run state, overwritten by each importData call; importResult gathers the actions and
   * errors written by every helper.
   */
  private ImportResult importResult;
  private ExportContainer data;
  private ObjectImportExportConstants.ImportPolicy importPolicy;
  private File tmpZipFile;
  private ReportingStringSubstitutor strSubstitutor;
  /**
   * Ids of collections that existed before createCollections wrote anything; set only there and
   * read by enableFeatures under MERGE.
   */
  private Set<String> targetCollectionNames;
  private String appId;
  /**
   * Matching key for blobs: the id passed through BlobPathUtils.cleanPath. It is applied both to
   * archive metadata and to the stored-blob listing, so both sides compare in the same form.
   */
  public static Function<Blob, String> getBlobCleanPathId = aBlob -> BlobPathUtils.cleanPath(aBlob.getId());

  public Importer( ObjectMapper objectMapper, SolrClientFactory solrClientFactory, FusionClient fusionClient) {
    this.objectMapper = objectMapper;
    this.solrClientFactory = solrClientFactory;
    this.fusionClient = fusionClient;
  }
  
  /**
   * Runs one import against the stored fields. Any ImportException skips all remaining steps but
   * keeps what earlier steps already wrote. Recoverable failures only add to importErrors, which
   * decides the final status text.
   */
  public ImportResult importData( ExportContainer data, ImportResult importResult, ObjectImportExportConstants.ImportPolicy importPolicy, File tmpZipFile, ReportingStringSubstitutor strSubstitutor, String appId) {
    this.importResult = importResult;
    this.data = data;
    this.importPolicy = importPolicy;
    this.tmpZipFile = tmpZipFile;
    this.strSubstitutor = strSubstitutor;
    this.appId = appId;
    
    try {
      createFusionApps();
      // First link pass: creates links that are missing and, under OVERWRITE, rewrites existing
      // ones. The second pass at the end lists links again, so links put here count as existing
      // there.
      createLinks(true);
      processFusionType(ObjectGroupClientResource.class, data.objects.objectGroups, OBJECT_GROUP);
      createAppkitApps();
      processFusionType(SearchClusterClientResource.class,
              sc -> sc.listSearchClusters(),
              searchCluster -> sc -> sc.createOrUpdateSearchCluster(searchCluster.getId(), IfMatchHeader.DEFAULT, searchCluster, false),
              searchCluster -> sc -> sc.createSearchCluster(searchCluster, false),
              this.data.objects.searchClusters, SearchCluster::getId, SEARCH_CLUSTER);
      // Runs before createCollections: configsets are uploaded only for collections that do not
      // exist yet, under collection.solrParams.name. createCollections later sets that name to
      // null when it equals the id.
      createBlobsAndConfigsets();
      createCollections();
      // Pipelines use the callback form of processFusionType: listing through
      // AbstractPipelineClientResource, createOrUpdatePipeline for existing ids under OVERWRITE
      // and createPipeline for new ids.
      processFusionType(QueryPipelineClientResource.class,
              p -> ((AbstractPipelineClientResource) p).listPipelines(),
              pipelineDefinition -> p -> {
                QueryPipelineDefinition td = p.createOrUpdatePipeline(pipelineDefinition.getId(), IfMatchHeader.DEFAULT, pipelineDefinition);
              },
              pipelineDefinition -> p -> {
                QueryPipelineDefinition td = p.createPipeline(pipelineDefinition);
              },
              this.data.objects.queryPipelines, PipelineDefinition::getId, QUERY_PIPELINE);
      processFusionType(IndexPipelineClientResource.class,
              p -> ((AbstractPipelineClientResource) p).listPipelines(),
              pipelineDefinition -> p -> {
                IndexPipelineDefinition td = p.createOrUpdatePipeline(pipelineDefinition.getId(), IfMatchHeader.DEFAULT, pipelineDefinition);
              },
              pipelineDefinition -> p -> {
                IndexPipelineDefinition td = p.createPipeline(pipelineDefinition);
              },
              this.data.objects.indexPipelines, PipelineDefinition::getId, INDEX_PIPELINE);
      processFusionType(IndexProfileCRUDClientResource.class, data.objects.indexProfiles, INDEX_PROFILE);
      processFusionType(QueryProfileCRUDClientResource.class, data.objects.queryProfiles, QUERY_PROFILE);
      processFusionType(CustomRuleTypeCRUDClientResource.class, data.objects.customRules, CUSTOM_RULE);
      processFusionType(ParserClientResource.class, this.data.objects.parsers, PARSING_CONFIGURATION);
      createDataSources();
      processFusionType(TaskClientResource.class, this.data.objects.tasks, TASK);
      // Spark job configs follow the same pattern, with updateConfiguration for existing ids and
      // createConfiguration for new ones.
      processFusionType(SparkClientResource.class,
              s -> s.listConfigurations(),
              sparkJobConfig -> s -> s.updateConfiguration(sparkJobConfig.getId(), sparkJobConfig),
              sparkJobConfig -> s -> s.createConfiguration(sparkJobConfig),
              this.data.objects.sparkJobs, SparkJobConfig::getId, SPARK_JOB);
      createJobs();
      processFusionType(ExperimentClientResource.class, this.data.objects.experiments, EXPERIMENT);
      // Features are applied only after createCollections has filled targetCollectionNames;
      // createQueryRewrites then reads the archive a second time.
      enableFeatures();
      createQueryRewrites();
      // Second link pass, after all other objects have been imported.
      createLinks(false);
  
    } catch (ImportException e) {
      // The cause was already recorded in importErrors by logError, so only the status is set
      // here.
      importResult.status = "Import was not completed because of system error";
      return importResult;
    } finally {
      // Deletes the archive on every path, after both archive readers (createBlobsAndConfigsets
      // and createQueryRewrites) have run.
      FileUtils.deleteQuietly(tmpZipFile);
    }
    
    // Errors from recoverable failures do not stop the import; they only change the status text.
    importResult.status = importResult.importErrors.isEmpty() ? "Import was completed" : "Import was completed with errors";
    return importResult;
  }
  
  /**
   * Imports blob content and Solr configsets from the archive. Metadata blobs are split against
   * storage; for example, archive {a,b} and stored {b,c} give overlap {b}, create {a} and update
   * {b}. Each blob entry is streamed to putBlob, and its key is removed from its map. Configset
   * files are unpacked into a temp directory and uploaded per collection once the archive has been
   * read. Keys still left in the maps are reported as not found in the archive.
   */
  private void createBlobsAndConfigsets() {
    // Runs when either list is non-empty, because configsets depend on collection metadata even
    // when no blobs are imported.
    if (data.objects.blobs.isEmpty() && data.objects.collections.isEmpty()) {
      return;
    }
    
    Set<String> blobNames = data.objects.blobs.stream()
            .map(getBlobCleanPathId)
            .collect(Collectors.toSet());
    
    Set<String> targetBlobs;
    try {
      final BlobFilterParams blobFilterParams = new BlobFilterParams();
      // Hidden blobs are listed too, so they count as existing rather than as new.
      blobFilterParams.setShowingHiddenBlobs(true);
      targetBlobs = fusionClient.target(BlobClientResource.class).get(blobsClient -> blobsClient.listBlobManifests(null, false, false, blobFilterParams))
              .orThrow().stream()
              .map(getBlobCleanPathId)
              .collect(Collectors.toSet());
      
    } catch (RESTError error) {
      // logErrorAndFail throws ImportException, so a failed listing ends the whole import.
      logErrorAndFail("Error selecting Blobs from Blob storage", error);
      return;
    }
    
    Set<String> overlap = Sets.intersection(targetBlobs, blobNames);
  
    // Collectors.toMap throws IllegalStateException if two metadata blobs clean to the same id.
    Map<String, Blob> blobsToUpdate = data.objects.blobs.stream()
            .collect(Collectors.toMap(getBlobCleanPathId, Function.identity()));
    Map<String, Blob> blobsToCreate = new HashMap<>(blobsToUpdate);
    blobsToCreate.keySet().removeAll(overlap);
    blobsToUpdate.keySet().retainAll(overlap);
  
    Set<String> collections = data.objects.collections.stream()
            .map(com.ixsadex.apollo.common.models.Collection::getId)
            .collect(Collectors.toSet());
    // Lists existing collections here, separately from createCollections, to tell which configsets
    // belong to new collections; a listing failure throws ImportException.
    Set<String> currentCollections = getAllEntities(CollectionClientResource.class,
            collectionClient -> collectionClient.getCollections(ObjectExportImportResource.ALLOW_ALL_GET),
            com.ixsadex.apollo.common.models.Collection::getId, "collections");
    Set<String> collectionsOverlap = Sets.intersection(currentCollections, collections);
  
    Map<String, com.ixsadex.apollo.common.models.Collection> collectionsToUpdate = data.objects.collections.stream()
            .collect(Collectors.toMap(com.ixsadex.apollo.common.models.Collection::getId, Function.identity()));
    Map<String, com.ixsadex.apollo.common.models.Collection> collectionsToCreate = new HashMap<>(collectionsToUpdate);
    collectionsToCreate.keySet().removeAll(collectionsOverlap);
    collectionsToUpdate.keySet().retainAll(collectionsOverlap);
  
    // Under ABORT, any existing blob stops the import before the archive is opened. Existing
    // collections are checked later, in createCollections.
    if (importPolicy == ObjectImportExportConstants.ImportPolicy.ABORT && !overlap.isEmpty()) {
      logErrorAndFail("Following list of Blobs " + overlap +  " already exists, import stopped");
      return;
    }
    
    // Without an archive file no blob content or configset can be read, so only the not-found
    // report below runs.
    if (tmpZipFile != null) {
      FileInputStream fileInputStream = null;
      try {
        fileInputStream = new FileInputStream(tmpZipFile);
      } catch (IOException e) {
        logErrorAndFail("Could not open temporary zip file " + tmpZipFile.toString(), e);
        return;
      }
      
      // The wrapper lets putBlob, Files.copy and similar consumers read the current entry without
      // closing the archive; enableClose in the finally block allows the final close.
      IOUtils.NotClosableZipInputStream zipInputStream = new IOUtils.NotClosableZipInputStream(new BufferedInputStream(fileInputStream));
      
      Path configSetsTmpDir;
      try {
        // The returned path is used as the directory that configset files are written under and
        // listed from.
        configSetsTmpDir = Utils.createTempFile(true).toPath();
      } catch (IOException e) {
        // The zip stream is not built on this path yet, so only the file stream needs closing.
        org.apache.commons.io.IOUtils.closeQuietly(fileInputStream);
        logErrorAndFail("Could not create temporary directory", e);
        return;
      }
      
      try {
        ZipEntry entry;
        while ((entry = zipInputStream.getNextEntry()) != null) {
          if (entry.isDirectory()) {
            continue;
          }
          
          // Dispatches on the entry's top-level prefix; entries outside the known prefixes are
          // noted as skipped.
          if (entry.getName().startsWith("blobs")) {
            String name = "";
            try {
              // Entry names are substituted first, so the key comes from the substituted path. For
              // blobs/x.json, the text after the prefix is /x.json, which cleanPath and unRootPath
              // normalize for lookup in both maps.
              String substitutedEntryName = strSubstitutor.replace(entry.getName());
              name = BlobPathUtils.unRootPath(BlobPathUtils.cleanPath(substitutedEntryName.substring("blobs".length())));
    
              Blob blob = blobsToCreate.get(name);
              // An entry with no metadata in either map is noted and skipped; getNextEntry then
              // moves past its unread bytes.
              if (blob == null) {
                blob = blobsToUpdate.get(name);
                if (blob == null) {
                  importResult.importActions.add("Skipping blob " + name + " in the archive, as we don't have metadata");
                  continue;
                }
    
                // Under MERGE an existing blob keeps its stored content. Its key stays in
                // blobsToUpdate, which the final report reads only under OVERWRITE.
                if (importPolicy == ObjectImportExportConstants.ImportPolicy.MERGE) {
                  continue;
                }
    
                // Removing the key marks the blob as found, so it is not reported as missing. The
                // action and app link are recorded before the upload, so they remain even if
                // putBlob then fails.
                blobsToUpdate.remove(name);
                importResult.importActions.add("Blob " + BlobPathUtils.cleanPath(blob.getId()) + " " + "was updated");
                createAppLink(blob.getId(), FusionResourceType.BLOB);
              } else {
                blobsToCreate.remove(name);
                importResult.importActions.add("Blob " + BlobPathUtils.cleanPath(blob.getId()) + " " + "was created");
                createAppLink(blob.getId(), FusionResourceType.BLOB);
              }
      
              String blobType;
              Map<String, String> metadata = blob.getMetadata();
              // resourceType, or the legacy subtype when resourceType is absent, is taken out of
              // the map from getMetadata and passed as the blob type. Both keys are removed before
              // the map is wrapped in BlobMetadata.
              if (metadata.containsKey("resourceType")) {
                blobType = metadata.remove("resourceType");
                metadata.remove("subtype");
              } else if (metadata.containsKey("subtype")) {
                // legacy subtype in Blob metadata
                blobType = metadata.remove("subtype");
              } else {
                // Metadata with neither key is stored as UNSPECIFIED.
                blobType = BlobResourceType.UNSPECIFIED.getName();
              }
              BlobMetadata blobMetadata = new BlobMetadata(metadata);
              // Copies blob into an effectively final variable so the lambda below can capture it.
              Blob blobToPut = blob;
              // putBlob reads the body from zipInputStream, which is positioned at the current
              // entry's data.
              Response response = fusionClient.target(BlobClientResource.class)
                      .get(blobsClient -> blobsClient.putBlob(BlobPathUtils.cleanPath(blobToPut.getId()), IfMatchHeader.BLOB_DEFAULT, blobToPut.getContentType(), blobType,
                              blobMetadata, true, "both", zipInputStream))
                      .orThrow();
      
              // The stored checksum comes back in the fusion-blob-md5 header. A missing or
              // different value is recorded as an import error, and the loop moves on to the next
              // entry.
              String savedBlobMd5 = response.getHeaderString("fusion-blob-md5");
              if (savedBlobMd5 != null && savedBlobMd5.equals(blob.getMD5())) {
                // OK
              } else {
                importResult.importErrors.add("Blob " + BlobPathUtils.cleanPath(blob.getId()) + " has wrong md5 " + savedBlobMd5 + ", should be " + blob.getMD5());
              }
            } catch (RESTError error) {
              // The error is recorded and the next entry in the archive is processed.
              logErrorAndContinue("Error modifying blob " + name + " in Blob storage", error);
            }
          } else if (entry.getName().startsWith("configsets")) {
            String path = strSubstitutor.replace(entry.getName());
            String filename = path.substring("configsets".length() + 1);
            
            try {
              // Resolving and normalizing before the startsWith test keeps names such as ../x from
              // being written outside the temp directory.
              Path configFile = configSetsTmpDir.resolve(filename).normalize();
              if (!configFile.startsWith(configSetsTmpDir.normalize())) {
                importResult.importActions.add("Skipping config file " + path + " in the archive because it points outside of the configsets directory");
                continue;
              }
              // Keeps only files inside a per-collection subdirectory or top-level .zip files;
              // configsets/readme.txt, for example, is skipped.
              if (!filename.contains("/") && !filename.endsWith(".zip")) {
                importResult.importActions.add("Skipping config file " + path + " in the archive because it is nether config file in subdirectory for a collection no .zip file");
                continue;
              }
              
              Files.createDirectories(configFile.getParent());
              // Files.copy without options throws if the target already exists, for example on a
              // duplicate entry; the catch then stops the import.
              Files.copy(zipInputStream, configFile);
            } catch (Exception e) {
              logErrorAndFail("Error saving " + filename + " Solr config file to filesystem", e);
              return;
            }
          } else if ((entry.getName().startsWith("query_rewrite_staging") || entry.getName().startsWith("query_rewrite")) && entry.getName().endsWith(".json")) {
            // skip, indexed in createQueryRewrites
          } else if ("objects.json".equals(entry.getName()) || "values.json".equals(entry.getName())) {
            // skip, already processed
          } else {
            // Any other entry is reported and left unread; the next getNextEntry skips it.
            importResult.importActions.add("Skipping unknown file " + entry.getName() + "  in the archive");
          }
        }
        
        // Each top-level item in the temp directory stands for one collection: a directory coll1
        // and a file coll1.zip both give collection id coll1.
        try (Stream<Path> configPaths = Files.list(configSetsTmpDir)) {
        configPaths.forEach(configPath -> {
          Path file = configSetsTmpDir.relativize(configPath);
          boolean isZipped = false;
  
          String collectionId;
          if (Files.isDirectory(configPath)) {
            // assuming that zip file had directory <collection_id> in archive, not a zip
            collectionId = file.getName(0).toString();
          } else if (file.toString().endsWith(".zip")) {
            // one zip file
            collectionId = file.toString().replaceFirst("\\.zip$", "");
            isZipped = true;
          } else {
            // that is really a fatal error
            logErrorAndFail("Found Solr config file " + file + " in the archive and it is neither zip no directory");
            // logErrorAndFail throws ImportException out of the forEach, through the finally block
            // below and up to importData.
            return;
          }
          
          // Configsets are uploaded only for collections about to be created, under
          // collection.solrParams.name, before createCollections may set that name to null.
          if (collectionsToCreate.containsKey(collectionId)) {
            com.ixsadex.apollo.common.models.Collection collection = collectionsToCreate.get(collectionId);
            SolrClient solrClient = solrClientFactory.getSolrClientForSearchCluster(collection.searchClusterId);
            // Config upload needs a SolrCloud client; other search clusters get only a skip note.
            if (!solrClient.isCloud()) {
              importResult.importActions.add("Skipping configset " + file + " in the archive because corresponding search cluster is not SolrCloud");
              return;
            }
            
            SolrCloudClient solrCloudClient = (SolrCloudClient) solrClient;
            try {
              // A nested zip is uploaded from its stream; a directory is uploaded from the
              // unpacked files.
              if (isZipped) {
                try (InputStream is = Files.newInputStream(configPath)) {
                  solrCloudClient.getConfigSetUploader().uploadConfigsFromZipInputStream(is, collection.solrParams.name);
                  importResult.importActions.add("Configset for collection " + collectionId + " was loaded from nested zip");
                }
              } else {
                solrCloudClient.getConfigSetUploader().uploadConfigsForCollection(configPath.toFile(), collection.solrParams.name);
                importResult.importActions.add("Configset for collection " + collectionId + " was loaded from zip subfolders");
              }
            } catch (Exception exception) {
              // Any upload failure throws ImportException out of the forEach, ending the import.
              logErrorAndFail("Could not upload Solr config set from " + file, exception);
            }
          } else if (collectionsToUpdate.containsKey(collectionId)) {
            // Existing collections keep their current configset under every policy.
            importResult.importActions.add("Skipping configset " + file + " in the archive because Fusion has existing collection " + collectionId);
          } else {
            importResult.importActions.add("Skipping configset " + file + " in the archive, as we don't have collection metadata (invalid archive file)");
          }
        });
        }
  
      } catch (IOException e) {
        // A read failure on the archive stops the import; the finally block still cleans up.
        logErrorAndFail("Error reading export zip file", e);
      } finally {
        // Removes the unpacked configsets and closes the archive on every path, including when
        // ImportException passes through.
        FileUtils.deleteQuietly(configSetsTmpDir.toFile());
        if (zipInputStream != null) {
          zipInputStream.enableClose();
          org.apache.commons.io.IOUtils.closeQuietly(zipInputStream);
        } 
        org.apache.commons.io.IOUtils.closeQuietly(fileInputStream);
      }
    }
    
    // Under MERGE, existing blobs are left out of this report because their entries are skipped on
    // purpose.
    List<String> notProcessed = new ArrayList<>(blobsToCreate.keySet());
    if (importPolicy == ObjectImportExportConstants.ImportPolicy.OVERWRITE) {
      notProcessed.addAll(blobsToUpdate.keySet());
    }
    if (!notProcessed.isEmpty()) {
      importResult.importActions.add("Skipping blobs not found in archive " + notProcessed.stream().collect(Collectors.joining(",")));
    }
  }
  
  /**
   * Lists existing objects with hidden=true and maps each to its id. A RESTError is recorded and
   * rethrown as ImportException, so failing to list any kind stops the whole import.
   */
  private <P, K extends AbstractClientResource> Set<String> getAllEntities(Class<K> resourceClass, FusionTarget.RequestCallable<K, Collection<P>> requestCallable, Function<P, String> getId, String name) {
    try {
      return fusionClient.target(resourceClass).queryParam("hidden", "true")
              .get(requestCallable)
              .orThrow().stream()
              .map(getId)
              .collect(Collectors.toSet());
    } catch (RESTError r) {
      throw logError("System error while importing " + name, r);
    }
  }
  
  /**
   * Passes a null type, so createAppLink returns without writing an app link.
   */
  private <K extends AbstractClientResource> void createOrUpdateEntity(Class<K> resourceClass, FusionTarget.RequestRunnable<K> requestRunnable, String id, String name, boolean create) {
    createOrUpdateEntity(resourceClass, requestRunnable, id, name, create, null);
  }

  /**
   * Runs one create or update call, records it as an action and links the object to the app. A
   * RESTError from the call or from the link is recorded, and the caller goes on, because the
   * ImportException returned by logError is discarded. An object written whose link then fails is
   * logged as written and also gets an error.
   */
  private <K extends AbstractClientResource> void createOrUpdateEntity(Class<K> resourceClass, FusionTarget.RequestRunnable<K> requestRunnable, String id, String name, boolean create, FusionResourceType type) {
    try {
      fusionClient.target(resourceClass).run(requestRunnable).throwIfFailed();
      logInfo(name + " " + id + " " + (create ? "was created" : "was updated"));
      createAppLink(id, type);
    } catch (RESTError r) {
      logError("System error while " + (create ? "creating" : "updating") + " " + name + " " + id , r);
    }
  }

  /**
   * Adds an InContextOf link from the resource to the app. It returns without a call when there is
   * no app id, id or type. A RESTError is left to the caller.
   */
  private void createAppLink(String id, FusionResourceType type) throws RESTError {
    if (appId==null || id == null || type == null) {
      return;
    }
    
    Link link = Link.create(FusionResource.create(type, id), FusionResource.app(appId), LinkType.InContextOf );
    fusionClient.target(LinkClientResource.class).run(linkClient -> linkClient.putLink(link)).throwIfFailed();
    logInfo("App context Link " + link.toString() +  " "  + "was created");
  }

  /**
   * CRUD listing: ids come from Entity.getId.
   */
  private Set<String> getAllEntities(Class<? extends AbstractCrudClientResource<? extends Entity>> resourceClass, String name) {
    return getAllEntities(resourceClass, simpleCrudClient -> simpleCrudClient.getAllEntities(), Entity::getId, name);
  }
  
  private <T extends Entity> void updateEntity(Class<? extends AbstractCrudClientResource<T>> resourceClass, T entity, String name) {
    // The link type comes from FusionResourceType.of on the entity's runtime class.
    createOrUpdateEntity(resourceClass, simpleCrudClient -> simpleCrudClient.updateEntity(entity.getId(), IfMatchHeader.DEFAULT, entity), entity.getId(), name, false, FusionResourceType.of(entity.getClass()));
  }
  
  private <T extends Entity> void createEntity(Class<? extends AbstractCrudClientResource<T>> resourceClass, T entity, String name) {
    createOrUpdateEntity(resourceClass, simpleCrudClient -> simpleCrudClient.createEntity(entity), entity.getId(), name, true, FusionResourceType.of(entity.getClass()));
  }
  
  /**
   * Applies the policy per entity against the ids listed up front. MERGE skips existing ids and
   * OVERWRITE updates them. ABORT stops at the first existing id, and entities earlier in the list
   * stay written. Ids not present are created.
   */
  private <T extends Entity> void processFusionType(Class<? extends AbstractCrudClientResource<T>> resourceClass, List<T> entities, String name) {
    if (entities.isEmpty()) {
      return;
    }
  
    Set<String> targetEntitiesNames = getAllEntities(resourceClass, name);
  
    for (T entity : entities) {
      if (targetEntitiesNames.contains(entity.getId())) {
        switch (importPolicy) {
          case MERGE:
            continue;
          case ABORT:
            logErrorAndFail(name + " " + entity.getId() + " already exists, import stopped");
            return;
          case OVERWRITE:
            updateEntity(resourceClass, entity, name);
            break;
          default:
            break;
        }
      } else {
        createEntity(resourceClass, entity, name);
      }
    }
  }
  
  /**
   * Same policy loop as the CRUD form, but the caller supplies the listing call, the id getter and
   * separate per-entity builders for the update and create requests.
   */
  private <K extends AbstractClientResource, T> void processFusionType(Class<K> resourceClass, FusionTarget.RequestCallable<K, Collection<T>> requestCallable, PerEntityRequestRunnable<K, T> perEntityRequestRunnableUpdate, PerEntityRequestRunnable<K, T> perEntityRequestRunnableCreate, List<T> entities, Function<T, String> getId, String name) {
    if (entities.isEmpty()) {
      return;
    }
  
    Set<String> targetEntitiesNames = getAllEntities(resourceClass, requestCallable, getId, name);
  
    for (T entity : entities) {
      if (targetEntitiesNames.contains(getId.apply(entity))) {
        switch (importPolicy) {
          case MERGE:
            continue;
          case ABORT:
            logErrorAndFail(name + " " + getId.apply(entity) + " already exists, import stopped");
            return;
          case OVERWRITE:
            createOrUpdateEntity(resourceClass, perEntityRequestRunnableUpdate.apply(entity), getId.apply(entity), name, false, FusionResourceType.of(entity.getClass()));
            break;
          default:
            break;
        }
      } else {
        createOrUpdateEntity(resourceClass, perEntityRequestRunnableCreate.apply(entity), getId.apply(entity), name, true, FusionResourceType.of(entity.getClass()));
      }
    }
  }

  @FunctionalInterface
  interface PerEntityRequestRunnable<R, T> {
    FusionTarget.RequestRunnable<R> apply(T t);
  }
  
  /**
   * Fusion apps are written with relatedObjects=false and get no app link. A failed create or
   * update is recorded, and the loop goes on.
   */
  private void createFusionApps() {
    if (data.objects.fusionApps.isEmpty()) {
      return;
    }
    
    Set<String> targetFusionAppIdSet = getAllEntities(AppClientResource.class, FUSION_APP);

    for (FusionApp fusionApp : data.objects.fusionApps) {
      if (targetFusionAppIdSet.contains(fusionApp.getId())) {
        switch (importPolicy) {
          case MERGE:
            continue;
          case ABORT:
            logErrorAndFail(FUSION_APP + " " + fusionApp.getId() + " already exists, import stopped");
            return;
          case OVERWRITE:
          try {
            fusionClient.target(AppClientResource.class).queryParam("relatedObjects", "false")
              .run(simpleCrudClient -> simpleCrudClient.updateEntity(fusionApp.getId(), IfMatchHeader.DEFAULT, fusionApp))
              .throwIfFailed();
            logInfo(FUSION_APP + " " + fusionApp.getId() + " "  + "was updated");
          } catch (RESTError r) {
            logErrorAndContinue("System error while updating " + FUSION_APP + "  " + fusionApp.getId(), r);
          }
          break;
          default:
            break;
        }
      } else {
        try {
          fusionClient.target(AppClientResource.class).queryParam("relatedObjects", "false")
            .run(simpleCrudClient -> simpleCrudClient.createEntity(fusionApp))
            .throwIfFailed();
          logInfo(FUSION_APP + " " + fusionApp.getId() + " "  + "was created");
        } catch (RESTError r) {
          logErrorAndContinue("System error while creating " + FUSION_APP + "  " + fusionApp.getId(), r);
        }
      }
    }
  }
  
  /**
   * Links are matched by their toString form. On the first pass, missing links are created and,
   * under OVERWRITE, existing ones are put again. On the second pass, missing links are put
   * without an action entry. Any failed put here stops the import, unlike most other kinds.
   */
  private void createLinks(boolean firstPass) {
    if (data.objects.links.isEmpty()) {
      return;
    }

    Set<String> targetLinkNames = getAllEntities(LinkClientResource.class,
            linkClient -> linkClient.listLinks(null, null, null, true, true),
            Object::toString, LINK);

    for (Link link : data.objects.links) {
      if (targetLinkNames.contains(link.toString())) {
        switch (importPolicy) {
          case MERGE:
            continue;
          case ABORT:
            // Links put on the first pass are listed as existing on the second, so ABORT stops the
            // import only on the first pass.
            if (firstPass) {
              logErrorAndFail(LINK + " " + link.toString() + " already exists, import stopped");
              return;
            }
            else {
              break;
            }
          case OVERWRITE:
            try {
              // OVERWRITE rewrites existing links only on the first pass; on the second it leaves
              // them as they are.
              if (firstPass) {
                fusionClient.target(LinkClientResource.class).run(simpleCrudClient -> simpleCrudClient.putLink(link))
                  .throwIfFailed();
                logInfo(LINK + " " + link.toString() + " "  + "was updated");
              }
            } catch (RESTError r) {
              logErrorAndFail("System error while updating " + LINK + "  " + link.toString(), r);
            }
            break;
          default:
            break;
        }
      } else {
        try {
          fusionClient.target(LinkClientResource.class).run(simpleCrudClient -> simpleCrudClient.putLink(link)).throwIfFailed();
          if (firstPass) {
            logInfo(LINK + " " + link.toString() + " "  + "was created");
          }
        } catch (RESTError r) {
          logErrorAndFail("System error while creating " + LINK + "  " + link.toString(), r);
        }
      }
    }
  }
  
  /**
   * Jobs are keyed by the simple name of their job resource. Existing configs are fetched one by
   * one, and only those that are not default count as existing. Both create and update go through
   * setJobConfig, without a resource type, so no app link is written.
   */
  private void createJobs() {
    if (data.objects.jobs.isEmpty()) {
      return;
    }
  
    Set<String> resourceNames = getAllEntities(JobClientResource.class,
            jobClient -> jobClient.listJobs(null, null, null), 
            jv -> jv.getResource().getSimpleName(), JOB);
    
    Set<String> targetJobNames = new HashSet<>();
    
    try {
      for (String resourceName : resourceNames) {
        final JobConfig jobConfig;
        try {
          jobConfig = fusionClient.target(JobClientResource.class).get(jobClient -> jobClient.getJobConfig(resourceName))
                  .orThrow();
          
        } catch (RESTError error) {
          // A 404, or the connector-configuration message, just skips that resource. Any other
          // RESTError leaves the loop and stops the import.
          if ( Response.Status.NOT_FOUND.equals(error.httpStatus) 
                  || "Connector configuration is required.".equals(error.getMessage()) ) {
            LOG.warn("Ignoring " + error.getMessage() + " for " + resourceName);
          } else {
            throw error;
          }
          continue;
        }
        
        // we have created default ones for all resource names
        if (!jobConfig.isDefault()) {
          // A target that has only the default config is not counted, so the imported job is
          // written and logged as created.
          targetJobNames.add(jobConfig.getJobResource().getSimpleName());
        }
      }
    } catch (RESTError r) {
      logErrorAndFail("System error while importing " + JOB, r);
      return;
    }
  
    for (JobConfig job : data.objects.jobs) {
      if (targetJobNames.contains(job.getJobResource().getSimpleName())) {
        switch (importPolicy) {
          case MERGE:
            continue;
          case ABORT:
            logErrorAndFail(JOB + " " + job.getJobResource().getSimpleName() + " already exists, import stopped");
            return;
          case OVERWRITE:
            createOrUpdateEntity(JobClientResource.class, jobClient -> jobClient.setJobConfig(job.getJobResource().getSimpleName(), job), job.getJobResource().getSimpleName(), JOB, false);
            break;
          default:
            break;
        }
      } else {
        createOrUpdateEntity(JobClientResource.class, jobClient -> jobClient.setJobConfig(job.getJobResource().getSimpleName(), job), job.getJobResource().getSimpleName(), JOB, true);
      }
    }
  }
  
  /**
   * Appkit apps are written through importApp for both create and update. MERGE is not supported:
   * the first existing app under MERGE stops the import.
   */
  private void createAppkitApps() {
    if (data.objects.appkitApps.isEmpty()) {
      return;
    }
    
    Set<String> targetAppNames = getAllEntities(AppkitClientResource.class, APPKIT_APP);

    for (AppkitCommonClientResource.AppkitAppExportContainer exportContainer : data.objects.appkitApps) {
      if (targetAppNames.contains(exportContainer.getAppkitApp().getId())) {
        switch (importPolicy) {
          case MERGE:
            logErrorAndFail("MERGE import policy is not supported with appkit");
            return;
          case ABORT:
            logErrorAndFail(APPKIT_APP + " " + exportContainer.getAppkitApp().getId() + " already exists, import stopped");
            return;
          case OVERWRITE:
            createOrUpdateEntity(AppkitClientResource.class, appkitClient -> appkitClient.importApp(exportContainer), exportContainer.getAppkitApp().getId(), APPKIT_APP, false, FusionResourceType.APPKIT_APP);
            break;
          default:
            break;
        }
      } else {
        createOrUpdateEntity(AppkitClientResource.class, appkitClient -> appkitClient.importApp(exportContainer), exportContainer.getAppkitApp().getId(), APPKIT_APP, true, FusionResourceType.APPKIT_APP);
      }
    }
  }
  
  private void createCollections() {
    if (data.objects.collections.isEmpty()) {
      return;
    }
    
    // Stored in the field because enableFeatures reads it later to drop features of existing
    // collections under MERGE.
    targetCollectionNames = getAllEntities(CollectionClientResource.class,
            collectionClient -> collectionClient.getCollections(ObjectExportImportResource.ALLOW_ALL_GET), (c) -> c.id, COLLECTION);
  
    for (com.ixsadex.apollo.common.models.Collection collection : data.objects.collections) {
      if (targetCollectionNames.contains(collection.id)) {
        switch (importPolicy) {
          case MERGE:
            continue;
          case ABORT:
            logErrorAndFail(COLLECTION + " " + collection.id + " already exists, import stopped");
            return;
          case OVERWRITE:
          try {
            // Overwrite passes defaultFeatures=false and pipelines=false; features are applied
            // afterwards by enableFeatures.
            fusionClient.target(CollectionClientResource.class).queryParam("defaultFeatures", "false")
                    .queryParam("pipelines", "false")
                    .run(collectionClient -> collectionClient.overwriteCollection(collection.id, IfMatchHeader.DEFAULT, collection))
                    .throwIfFailed();
            logInfo(COLLECTION + " " + collection.id + " " + "was updated");
            createAppLink(collection.id, FusionResourceType.COLLECTION);
          } catch (RESTError r) {
            logErrorAndContinue("System error while overwriting " + COLLECTION + " " + collection.id, r);
          }
          break;
          default:
            break;
        }
      } else {
        if (collection.id.equals(collection.solrParams.name)) {
          // a Solr collection name equal to the id is left unset on create
          collection.solrParams.name = null;
        }
        try {
          // New collections are created without default features; enableFeatures applies the
          // imported ones afterwards.
          fusionClient.target(CollectionClientResource.class).queryParam("defaultFeatures", "false")
            .run(collectionClient -> collectionClient.createCollection(collection, false))
            .throwIfFailed();
          logInfo(COLLECTION + " " + collection.id + " " + "was created");
          createAppLink(collection.id, FusionResourceType.COLLECTION);
        } catch (RESTError r) {
          logErrorAndContinue("System error while creating " + COLLECTION + " " + collection.id, r);
        }
      }
    }
  }
  
  /**
   * Under MERGE, features of collections that already existed are removed from the container map
   * itself. For each remaining collection, its current features are fetched by name. Every
   * imported feature that differs from its stored counterpart, or has none, is overwritten with
   * its params plus enabled.
   */
  private void enableFeatures() {
    if (data.objects.collections.isEmpty()) {
      return;
    }
  
    if (ObjectImportExportConstants.ImportPolicy.MERGE == importPolicy) {
      data.objects.features.keySet().removeAll(targetCollectionNames);
    }
  
    
    for (Map.Entry<String, List<Feature>> entry : data.objects.features.entrySet()) {
      String collectionId = entry.getKey();
      Map<String, Feature> targetFeatures;
      try {
        // Collectors.toMap throws IllegalStateException if two stored features share a name.
        targetFeatures = fusionClient.target(CollectionClientResource.class).get(collectionsClient -> collectionsClient.listFeatures(collectionId))
          .orThrow().stream().collect(Collectors.toMap(f -> f.name, Function.identity()));
      } catch (RESTError r) {
        logErrorAndContinue("System error while selecting features for collection " + collectionId , r);
        continue;
      }
      for (Feature feature : entry.getValue()) {
        // equals against null is false, so a feature missing on the target is written as well.
        if (!feature.equals(targetFeatures.get(feature.name))) {
          // overwrite
          Map<String, Object> params = new HashMap<>(feature.params);
          params.put("enabled", feature.enabled);
          try {
            fusionClient.target(CollectionClientResource.class).run(collectionsClient -> collectionsClient.overwriteFeature(entry.getKey(), feature.name, true, IfMatchHeader.DEFAULT, params))
              .throwIfFailed();
            logInfo("Overwritten feature " +feature.name + " for collection " + feature.collectionId);
          } catch (RESTError r) {
            logErrorAndContinue("System error while overwriting feature " + feature.name + " for collection " + feature.collectionId, r);
          }
        }
      }
    }
  }
  
  /**
   * Datasources are listed as a raw response and mapped to DataSource with objectMapper. Each one
   * is sent as a JSON string through runChecked, and failures are recorded without stopping the
   * loop.
   */
  private void createDataSources() {
    if (data.objects.dataSources.isEmpty()) {
      return;
    }
  
    List<String> logMessage = new ArrayList<>();
    // add datasource metadata
    data.objects.dataSources.forEach(ds -> logMessage.add("Datasource: [id=" + ds.getId() + ", type=" + ds.getType() + ", created=" + ds.getCreated() + ", modified=" + ds.getModified() + "]"));
    LOG.info("Creating datasources from ConnectorsClientResource [" + String.join(", ",logMessage)  + "]");
    Set<String> targetDsNames;
    try {
      
      List<DataSource> datasources = Util.responseToListOfPojo(fusionClient.target(ConnectorsClientResource.class).queryParam("hidden", "true").get(connectorsClient -> connectorsClient.getDataSources(null)).orThrow(), DataSource.class, objectMapper);
      targetDsNames = datasources.stream().map(ds -> ds.getId()).collect(Collectors.toSet());
    } catch (RESTError r) {
      logErrorAndFail("System error while importing " + DATASOURCE, r);
      return;
    }
  
    for (DataSource dataSource : data.objects.dataSources) {
      if (targetDsNames.contains(dataSource.getId())) {
        switch (importPolicy) {
          case MERGE:
            continue;
          case ABORT:
            logErrorAndFail(DATASOURCE + " " + dataSource.getId() + " already exists, import stopped");
            return;
          case OVERWRITE:
            try {
              // Serialization can throw IOException, which is caught below with RESTError.
              final String dataSourceString = objectMapper.writeValueAsString(dataSource);
              fusionClient.target(ConnectorsClientResource.class).runChecked(connectorsClient -> connectorsClient.updateDataSource(dataSource.getId(), dataSourceString, false))
                .throwIfFailed();
              logInfo(DATASOURCE + " " + dataSource.getId() + " " + "was updated");
              createAppLink(dataSource.getId(), FusionResourceType.DATASOURCE);
            } catch (FusionTarget.UncheckedResponseError r) {
              logErrorAndContinue("System error while updating " + DATASOURCE + " " + dataSource.getId(), r.getCause());
            } catch (RESTError | IOException r) {
              logErrorAndContinue("System error while updating " + DATASOURCE + " " + dataSource.getId(), r);
            }
            break;
          default:
            break;
        }
      } else {
        try {
          final String dataSourceString = objectMapper.writeValueAsString(dataSource);
          fusionClient.target(ConnectorsClientResource.class).runChecked(connectorsClient -> connectorsClient.addDataSource(dataSourceString, false)).throwIfFailed();
          logInfo(DATASOURCE + " " + dataSource.getId() + " " + "was created");
          createAppLink(dataSource.getId(), FusionResourceType.DATASOURCE);
        } catch (FusionTarget.UncheckedResponseError r) {
          // rest error
          logErrorAndContinue("System error while creating " + DATASOURCE + " " + dataSource.getId(), r.getCause());
        } catch (RESTError | IOException r) {
          logErrorAndContinue("System error while creating " + DATASOURCE + " " + dataSource.getId(), r);
        }
      }
    }
  }

  /**
   * Carries no message: the details are already in importErrors when it is thrown, and importData
   * only sets the status.
   */
  private static class ImportException extends RuntimeException {
  }
  
  private void logErrorAndFail(String message) {
    logErrorAndFail(message, null);
  }

  /**
   * Logs the error and adds it to importErrors, then returns, without throwing, the exception a
   * caller may throw.
   */
  private ImportException logError(String message, Throwable e) {
    LOG.error(message, e);
    // A validation error may expand into several import errors; any other throwable, or null,
    // yields one.
    if (e != null && e instanceof RESTValidationError) {
      RESTValidationError validationError = (RESTValidationError) e;
      importResult.importErrors.addAll(ExceptionHandler.handleRESTValidationError(message, validationError));
    } else {
      importResult.importErrors.add(ExceptionHandler.handleThrowable(message, e));
    }
    return new ImportException();
  }
  /**
   * Throws, so callers never continue past it; the return statements after its calls are not
   * reached.
   */
  private void logErrorAndFail(String message, Throwable e) {
    throw logError(message, e);
  }

  private void logErrorAndContinue(String message, Throwable e) {
    // The error is recorded in importErrors and the caller goes on with the next object.
    logError(message, e);
  }
  
  
  /**
   * Records a message both as an import action and in the log.
   */
  private void logInfo(String message) {
    importResult.importActions.add(message);
    LOG.info(message);
  }
  
  /**
   * Reads the archive a second time and indexes each query-rewrite JSON entry into its collection.
   * Only collections present in the container are used, and a failed entry is recorded without
   * stopping the loop.
   */
  private void createQueryRewrites() {
    // nothing to do without an archive file
    if (tmpZipFile == null || !tmpZipFile.isFile() ) {
      return;
    }
    
    Set<String> collections = data.objects.collections.stream()
            .map(com.ixsadex.apollo.common.models.Collection::getId)
            .collect(Collectors.toSet());
    
    FileInputStream fileInputStream = null;
    try {
      fileInputStream = new FileInputStream(tmpZipFile);
    } catch (IOException e) {
      logErrorAndFail("Could not open temporary zip file " + tmpZipFile.toString(), e);
      return;
    }
    IOUtils.NotClosableZipInputStream zipInputStream = new IOUtils.NotClosableZipInputStream(new BufferedInputStream(fileInputStream));
    try {
      ZipEntry entry;
      while ((entry = zipInputStream.getNextEntry()) != null) {
        if (entry.isDirectory()) {
          continue;
        }
        String entryName = entry.getName();
  
        if ((entryName.startsWith("query_rewrite_staging") || entryName.startsWith("query_rewrite")) && entryName.endsWith(".json")) {
          String substitutedEntryName = strSubstitutor.replace(entry.getName());
          String[] pathElms = substitutedEntryName.split("/");
          // Takes the third path segment minus .json; for query_rewrite/x/coll1.json, pathElms[2]
          // is coll1.json, giving coll1.
          String collectionId = pathElms[2].substring(0, pathElms[2].length() - ".json".length());
          if (!collections.contains(collectionId)) {
            importResult.importActions.add("Skipping rewrite collection " + collectionId + " docs in archive, as we don't have metadata");
            continue;
          }
          LOG.info("Indexing query rewrite docs into " + collectionId + " from " + substitutedEntryName);
          try {
            // Posts the bytes of the current entry; the zip stream stays open for the next
            // getNextEntry.
            indexQueryRewriteDocs(zipInputStream, collectionId);
            logInfo("Indexed query rewrite docs into " + collectionId + " from " + substitutedEntryName);
          } catch (Exception exc) {
            // this is not fatal error, need to log it
            logErrorAndContinue("Failed to deserialize query rewrite objects from " + substitutedEntryName + " due to: " + exc, exc);
          }
        }
      }
    } catch (IOException ioExc) {
      logErrorAndFail("Failed to read next entry from zip file: " + tmpZipFile.getAbsolutePath(), ioExc);
    } finally {
      // The archive is closed even after a read failure; a close error is ignored.
      try {
        zipInputStream.enableClose();
        zipInputStream.close();
      } catch (IOException e) {
      }
    }
  }
  
  /**
   * Sends the current entry to the collection's /update/json/docs handler and commits. Errors
   * propagate to createQueryRewrites, which records them.
   */
  private void indexQueryRewriteDocs(IOUtils.NotClosableZipInputStream zipInputStream, String collectionId) throws IOException, SolrServerException {
    ContentStreamUpdateRequest request = new ContentStreamUpdateRequest("/update/json/docs");
    // json.command=false treats the body as documents rather than update commands, and split=/
    // makes each object at the JSON root its own document.
    request.setParam("json.command", "false");
    request.setParam("split", "/");
    request.addContentStream(new ZipContentStream(zipInputStream, tmpZipFile.getName()));
    
    org.apache.solr.client.solrj.SolrClient solrj = solrClientFactory.getSolrServer(collectionId);
    solrj.request(request, collectionId);
    // Commits with waitFlush and waitSearcher both false.
    solrj.commit(collectionId, false, false);
    LOG.info("Imported query rewrite docs into {}", collectionId);
  }
  
  /**
   * Exposes the shared archive stream as a Solr content stream. Solr reads only the current entry,
   * and the wrapper stays open for the next entry.
   */
  private class ZipContentStream extends ContentStreamBase {
    IOUtils.NotClosableZipInputStream zip;
    
    ZipContentStream(IOUtils.NotClosableZipInputStream zip, String name) {
      this.zip = zip;
      this.contentType = "application/json";
      // Size is set to 0 rather than the entry length.
      this.size = 0L;
      this.name = name;
      sourceInfo = name;
    }
    
    @Override
    public InputStream getStream() throws IOException {
      return zip;
    }
  }
}

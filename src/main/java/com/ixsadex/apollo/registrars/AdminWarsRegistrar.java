/*
 * Registers admin web applications shipped as .war files in a bootstrap directory under the
 * application home, once startup reports ready. init keeps the webapp client, lists the war files
 * and, while holding an inter-process lock, passes each one to bootstrapWebapp. For each war, the
 * entity and its links are created only if the entity is missing, and the war is uploaded only if
 * no war metadata exists, so restarts and concurrent processes do not register or upload twice.
 * Both existence checks treat a 404 as absent and rethrow any other REST error.
 */
package com.ixsadex.apollo.registrars;

import com.google.inject.Singleton;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.client.resources.WebappClientResource;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.WebappApp;
import com.ixsadex.apollo.component.BlobCollectionRegistrar;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.InterProcessLockFactory;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class AdminWarsRegistrar {
  private static final Logger LOG = LoggerFactory.getLogger(AdminWarsRegistrar.class);
  /**
   * Lock node path built from the class simple name, so every instance of this class contends for
   * the same lock.
   */
  private static final String LOCK_ZNODE = "/locks/" + AdminWarsRegistrar.class.getSimpleName();

  private final CuratorComponent curatorComponent;
  private final ConfigurationComponent config;
  private final InterProcessLockFactory lockFactory;
  private final LinkManager linkManager;
  private final Path bootstrapDir;
  /**
   * Set in init, not in the constructor; bootstrapWebapp, configExists and warExists all read it,
   * so they may only run after init has stored it.
   */
  private WebappClientResource webappClientResource;

  @Inject
  public AdminWarsRegistrar(
      CuratorComponent curatorComponent,
      ConfigurationComponent config,
      InterProcessLockFactory lockFactory,
      LinkManager linkManager) {
    this.curatorComponent = curatorComponent;
    this.config = config;
    this.lockFactory = lockFactory;
    this.linkManager = linkManager;
    // Resolved once at construction as <app home>/apps/admin-ui/bootstrap-webapps.
    bootstrapDir = Paths.get(config.getAppHomeDirectory().getAbsolutePath(), "apps", "admin-ui", "bootstrap-webapps");
  }

  /**
   * A missing directory only logs a warning and returns; an empty directory logs a warning but
   * still takes the lock with nothing to process.
   */
  @WhenReady
  public void init(
      WebappClientResource webappClientResource, BlobCollectionRegistrar registrar, BlobClientResource blobClientResource) throws Exception, RESTError {

    this.webappClientResource = webappClientResource;

    // Verifications
    /// does the directory containing the wars exist
    if (Files.notExists(bootstrapDir)) {
      LOG.warn("Bootstrap directory " + bootstrapDir.toString() + " is missing");
      return;
    }
    /// is the directory not empty
    try( Stream<Path> dirStream = Files.list(bootstrapDir) ) {
      // Keeps bare file names ending in .war; they are resolved against bootstrapDir again at
      // upload time.
      List<String> files = dirStream
          .map(path -> path.getFileName().toString())
          .filter(fileName -> fileName.endsWith(".war"))
          .collect(Collectors.toList());

      if( files.isEmpty() ) {
        LOG.warn("Bootstrap directory " + bootstrapDir.toString() + " is empty");
      }

      // Bootstrap wars under a shared lock, skipping those already registered
      try (InterProcessLockFactory.ClosableLock lock = lockFactory.acquireClosableLock(LOCK_ZNODE)) {
        for( String file : files ) {
          bootstrapWebapp(file);
        }
      }
    }
  }

  private void bootstrapWebapp(String filename) throws RESTError, IOException {
    // Example: reports.war gives the id and name reports and the context path /reports.
    String name = filename.replace(".war", "");

    if (configExists(name)) {
      LOG.debug("Admin web application " + name + " is already registered, skipping");
    } else {
      LOG.info("Registering Admin web application " + name);
      // The name serves as both the id and the display name of the new entity.
      webappClientResource.createEntity(new WebappApp(name, name, "Admin Web Application " + name, "/" + name, true));

      // Links are added only when missing, so a rerun after a partial failure does not duplicate
      // them.
      linkManager.addLinkIfNotExists(FusionResource.webapp_admin(name), FusionResource.app("_system"), LinkType.InContextOf);
      linkManager.addLinkIfNotExists(FusionResource.webapp_admin(name), FusionResource.group("_shared"), LinkType.IsPartOf);
    }

    // Checked separately from the entity, so an entity created on an earlier run whose upload
    // failed still gets its war now.
    if (warExists(name)) {
      LOG.debug("Admin web application " + name + " war file is registered, skipping");
    } else {
      LOG.info("Uploading " + filename + "...");
      Path path = bootstrapDir.resolve(filename);
      // The file stream is closed by try-with-resources whether the upload returns or throws.
      try (InputStream is = Files.newInputStream(path)) {
        // Upload wars
        webappClientResource.uploadWar(name, new BlobMetadata(), is);
      }
    }
  }

  /**
   * Returns true when getEntity succeeds and false on a 404. Any other status is rethrown so that
   * a failing service is not mistaken for a missing entity.
   */
  private boolean configExists(String name) throws RESTError {
    try {
      webappClientResource.getEntity(name);
      return true;
    } catch (RESTError error) {
      if (error.getHttpStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
        throw error;
      }
      return false;
    }
  }

  /**
   * Same pattern as configExists, but it probes the war blob metadata instead of the entity.
   */
  private boolean warExists(String name) throws RESTError {
    try {
      webappClientResource.getWarMetadata(name);
      return true;
    } catch (RESTError error) {
      if (error.getHttpStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
        throw error;
      }
      return false;
    }
  }
}

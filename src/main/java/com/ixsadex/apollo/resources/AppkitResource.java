/*
 * Serves appkit webapp configurations and lets clients edit an app's war file through editing
 * sessions. Starting a session unpacks the app's war into hidden per-file blobs under
 * webapps/{id}/edits/{sessionId}/. Each blob is tagged with appId and sessionId metadata so it can
 * be listed back, while the session record lives in sessionStore inside one EditingSessions map
 * per app. Files are then read, written and deleted through the blob service, with every path
 * checked to stay under the session prefix. A save or save-as action zips the session's blobs back
 * into a war on a background thread and streams it through a pipe to uploadWar; discarding a
 * session removes its blobs and its record, and deleting an app deletes all its sessions.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.AppkitClientResource;
import com.ixsadex.apollo.client.resources.AppkitCommonClientResource;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.AppkitApp;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.component.ClientFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.pipeline.schema.UUIDSupplier;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.apollo.util.BlobPathUtils;
import com.ixsadex.apollo.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("webapps-appkit")
@Path("/webapps/type/appkit/configs")
public class AppkitResource extends AbstractWebappResource<AppkitApp> implements AppkitClientResource {

    private static final Logger LOG = LoggerFactory.getLogger(AppkitResource.class);

    // all sessions for one app ID
    private final ItemReadWriteStore<EditingSessions> sessionStore;
    /**
     * Cached pool used only by buildZip, to write the rebuilt war into a pipe while the caller
     * reads from the other end.
     */
    private final ExecutorService executorService;
    /**
     * Used only by deleteSession, which reaches the blob service through it with ignoreLinks=true
     * instead of through getBlobClientResource.
     */
    private final FusionClient fusionClient;

    /**
     * Root segment of every session blob path built by blobPrefix.
     */
    private final String blobDir = "webapps";

    @Inject
    AppkitResource(ItemReadWriteStore<AppkitApp> itemStore,
                   ItemReadWriteStore<EditingSessions> sessionStore,
                   ServiceInstanceFactory serviceFactory,
                   LinkManager linkManager,
                   ExecutorComponent executorComponent,
                   FusionClient fusionClient,
                   ClientFactory clientFactory,
                   ConfigurationComponent configurationComponent) {
        // Registers this resource with the base class under the type name "appkit", with
        // APPKIT_WAR as the blob type of each app's war.
        super(AppkitApp.class, itemStore, serviceFactory, clientFactory,
                linkManager, "appkit", BlobResourceType.APPKIT_WAR,
                configurationComponent
        );
        this.sessionStore = sessionStore;

        executorService = executorComponent.getOrCreateCachedThreadPool("appkit-resource-war-creator");
        this.fusionClient = fusionClient;
    }


    /**
     * Sessions are listed before the app is deleted, because listSessions looks the app up through
     * getApp first. Each session is then removed with deleteSession, which clears its blobs and
     * its map entry. If the app delete throws, no session is touched.
     */
    @Override
    protected boolean doDeleteEntity(String id, int version) throws RESTError {
        super.doGetEntity(id);    // verify it exists
        List<AppkitCommonClientResource.EditingSession> sessions = listSessions(id);
        boolean res = super.doDeleteEntity(id, version);

        // delete all associated sessions
        if (!sessions.isEmpty()) {
            for (AppkitCommonClientResource.EditingSession session: sessions) {
                deleteSession(id, session.getId());
            }
        }

        return res;
    }

    /**
     * Discards every session through action, so each session is confirmed to exist before
     * deleteSession removes its blobs and record.
     */
    @Override
    void deleteAllSessions(String id) throws RESTError {
        for (AppkitCommonClientResource.EditingSession session: listSessions(id)) {
            action(id, session.getId(), new AppkitCommonClientResource.DiscardAction());
        }
    }

    /**
     * Returns a copy of the map's values in HashMap order, and an empty list when the app has no
     * stored map; getApp runs first to validate the app ID.
     */
    @Override
    @GET
    @Path("{id}/edits")
    @Produces(MediaType.APPLICATION_JSON)
    public List<AppkitCommonClientResource.EditingSession> listSessions(@PathParam("id") String id) throws RESTError {
        // verify id is valid
        getApp(id);

        ItemReadStore.ItemAndVersion<EditingSessions> maybeItem = sessionStore.getItem(id);
        if (maybeItem.isPresent()) {
            return new ArrayList<>(maybeItem.get().values());
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    @GET
    @Path("{id}/edits/{sessionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public AppkitCommonClientResource.EditingSession getSession(@PathParam("id") String id, @PathParam("sessionId") String sessionId) throws RESTError {
        return getSessionOrFail(id, sessionId);
    }

    /**
     * Shared guard for the per-session endpoints: it validates the app through getApp, then looks
     * the session up in the app's map. A missing map and a missing key both give 404.
     */
    private AppkitCommonClientResource.EditingSession getSessionOrFail(String id, String sessionId) throws RESTError {
        getApp(id);
        ItemReadStore.ItemAndVersion<EditingSessions> maybeItem = sessionStore.getItem(id);
        if (maybeItem.isPresent()) {
            AppkitCommonClientResource.EditingSession session = maybeItem.get().get(sessionId);
            if (session != null) {
                return session;
            }
        }

        throw new RESTError(Response.Status.NOT_FOUND, Errors.WebApplication, "Could not find editing session " + sessionId + " for app " + id);
    }

    /**
     * The stored session records the war blob's version from the fusion-blob-version response
     * header. The record is saved before the war is unpacked, so a failure during unpacking
     * surfaces after the record already exists.
     */
    @Override
    @POST
    @Path("{id}/edits")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public AppkitCommonClientResource.EditingSession startSession(@PathParam("id") String id, AppkitCommonClientResource.EditingSession session) throws RESTError {
        AppkitApp app = getApp(id);

        // app should have a war
        if (app.getWar() == null) {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "There is no war linked to this app, please upload it before starting editing session");
        }

        // get or create new session ID
        if (StringUtils.isBlank(session.getId())) {
            // A blank ID gets a fresh UUID, and the new session is built from the submitted one.
            session = new AppkitCommonClientResource.EditingSession(UUIDSupplier.DEFAULT.get(), session);
        }

        BlobClientResource blobClientResource = getBlobClientResource();

        // get blob version of war file
        Response blobResponse = blobClientResource.getBlob(app.getWar());
        String blobVersion = blobResponse.getHeaderString("fusion-blob-version");

        // verify there are no existing blobs for this sessionID
        if (!listBlobFiles(id, session.getId()).isEmpty()) {
            // Leftover blobs under the same session ID would mix with the unpacked files, so the
            // request is refused. The war response is closed here because its body will not be
            // read.
            blobResponse.close();
            throw new ItemStoreException.ItemAlreadyExistsException("There are existing blobs for editing session " + session.getId() + ", please clean them up before proceeding");
        }

        ItemReadStore.ItemAndVersion<EditingSessions> maybeItem = sessionStore.getItem(id);
        EditingSessions sessions;

        if (maybeItem.isPresent()) {
            sessions = maybeItem.get();
        } else {
            sessions = new EditingSessions();
        }

        session.setVersion(blobVersion);
        sessions.put(session.getId(), session);
        // An existing map is written back with the version read alongside it; the first session
        // for an app creates the item instead.
        if (maybeItem.isPresent()) {
            sessionStore.putItem(id, sessions, maybeItem.version());
        } else {
            sessionStore.createItem(id, sessions);
        }

        // extract war file into blobs of individual files
        BlobMetadata metadata = new BlobMetadata();
        addAppkitMetadata(metadata, id, session.getId());
        // The war body is read only after the record is stored, and expandZip closes this stream
        // when it finishes.
        InputStream warStream = blobResponse.readEntity(InputStream.class);
        String blobPath = blobPrefix(id, session.getId());
        expandZip(warStream, blobPath, metadata);

        return session;
    }

    /**
     * These are the keys listBlobFiles filters on, so every blob written with this metadata is
     * found again by listing. Marking the blobs hidden is why listBlobFiles asks for hidden blobs.
     */
    private void addAppkitMetadata(BlobMetadata metadata, String id, String sessionId) {
        metadata.put("appId", id);
        metadata.put("sessionId", sessionId);
        metadata.setHidden(true);
    }

    /**
     * Uploads each file entry of the war as its own blob under targetBlobPath, and every entry
     * shares the same metadata object.
     */
    private void expandZip(InputStream warStream, String targetBlobPath, BlobMetadata metadata) throws RESTError {
        BlobClientResource blobClientResource = getBlobClientResource();

        // The wrapper keeps putBlob from closing the shared zip stream after each entry.
        // enableClose at the end lets try-with-resources really close it.
        try (IOUtils.NotClosableZipInputStream zipIn = new IOUtils.NotClosableZipInputStream(new BufferedInputStream(warStream))) {
            ZipEntry entry;

            while ((entry = zipIn.getNextEntry()) != null) {
                // Directory entries are skipped because each file entry already carries its full
                // path in its name.
                if (!entry.isDirectory()) {
                    // An entry name such as ../x that would escape the session prefix is rejected
                    // with 400, which stops the expansion partway through.
                    String name = resolveFilePath(targetBlobPath, entry.getName());
                    // Each entry is uploaded with the flag false; only the placeholder upload
                    // below passes true.
                    blobClientResource.putBlob(name, IfMatchHeader.BLOB_DEFAULT, MediaType.APPLICATION_OCTET_STREAM, BlobResourceType.APPKIT_RESOURCE_FILE.getName(), metadata, false, "both", zipIn);
                }

            }

            // send an empty file to commit them all
            String bogusFileName = targetBlobPath + UUID.randomUUID().toString();
            // The random UUID name cannot clash with an unpacked file, and the placeholder is
            // deleted right afterwards, also with the flag true.
            blobClientResource.putBlob(bogusFileName, IfMatchHeader.BLOB_DEFAULT, MediaType.APPLICATION_OCTET_STREAM, BlobResourceType.APPKIT_RESOURCE_FILE.getName(), metadata, true, "both", new ByteArrayInputStream("Committing".getBytes(StandardCharsets.UTF_8)));

            // delete the empty file blob
            blobClientResource.deleteFile(bogusFileName, IfMatchHeader.BLOB_DEFAULT, true);

            // now that we have really finished everything, let's allow zipIn stream to be closed
            zipIn.enableClose();
        } catch (IOException e) {
            // Only IOException is wrapped here; a RESTError from putBlob or resolveFilePath
            // propagates unchanged, and warStream is closed in finally either way.
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.Unknown, new IllegalStateException("Could not expand war file into " + targetBlobPath, e));
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(warStream);
        }
    }

    /**
     * Example: id app1 and session s1 give webapps/app1/edits/s1/ before cleanPath. The trailing
     * slash lets file names be appended directly.
     */
    private String blobPrefix(String id, String sessionId) {
        return BlobPathUtils.cleanPath(blobDir + "/"  + id + "/edits/" + sessionId + "/");
    }

    /**
     * Joins prefix and file, then normalizes both with forward slashes. Example: prefix
     * webapps/a/edits/s/ with file ../t/x normalizes to webapps/a/edits/t/x, which no longer
     * starts with the prefix, so the result is 400. normalize returns null when .. climbs above
     * the root, and that is rejected too. The joined path is returned unnormalized.
     */
    private String resolveFilePath(String prefix, String file) throws RESTError {
        String path = prefix + file;
        String normalized = FilenameUtils.normalize(path, true);
        String normalizedPrefix = FilenameUtils.normalize(prefix, true);
        if (normalized == null || normalizedPrefix == null || !normalized.startsWith(normalizedPrefix)) {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Invalid file path " + file);
        }
        return path;
    }

    /**
     * Reverses the prefixing: for prefix P, the path P + WEB-INF/web.xml yields WEB-INF/web.xml. A
     * blob outside P is treated as an internal error, not a client error.
     */
    private String removeBlobPrefix(String blobPath, String id, String sessionId) {
        String prefix = blobPrefix(id, sessionId);
        if (!blobPath.startsWith(prefix)) {
            throw new IllegalStateException("Blob path " + blobPath + " does not start with expected prefix " + prefix);
        }

        return blobPath.substring(prefix.length());
    }

    /**
     * Rebuilds each blob with its ID stripped to the path relative to the session. Type, size,
     * time, version, MD5 and metadata are kept.
     */
    @Override
    @GET
    @Path("{id}/edits/{sessionId}/files")
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<Blob> listFiles(@PathParam("id") String id, @PathParam("sessionId") String sessionId) throws RESTError {
        getSessionOrFail(id, sessionId);

        return listBlobFiles(id, sessionId).stream()
                .map(blob -> BlobPathUtils.createBlob(removeBlobPrefix(blob.getId(), id,sessionId), blob.getContentType(), blob.getSize(), blob.getModifiedTime(), blob.getVersion(), blob.getMD5(), blob.getMetadata()))
                .collect(Collectors.toList());
    }

    /**
     * Selects the session's files by blob type plus the appId and sessionId metadata written by
     * addAppkitMetadata. At most 10000 rows are requested.
     */
    private Collection<Blob> listBlobFiles(String id, String sessionId) throws RESTError {
        BlobClientResource blobClientResource = getBlobClientResource();
        BlobFilterParams filter = BlobFilterParams.forType(BlobResourceType.APPKIT_RESOURCE_FILE);
        filter.put("appId", id);
        filter.put("sessionId", sessionId);
        filter.put("rows", "10000");
        filter.setShowingHiddenBlobs(true);

        return blobClientResource.listBlobManifests(null, false, false, filter);
    }

    /**
     * Returns the blob service's Response object directly, after the same session and path checks
     * as the other file endpoints.
     */
    @Override
    @GET
    @Path("{id}/edits/{sessionId}/files/{file:.*}")
    @Produces({"application/*", "text/*"})
    public Response getFile(@PathParam("id") String id, @PathParam("sessionId") String sessionId, @PathParam("file") String file) throws RESTError {
        getSessionOrFail(id, sessionId);

        String blobPath = resolveFilePath(blobPrefix(id, sessionId), file);
        return getBlobClientResource().getBlob(blobPath);
    }

    /**
     * If-Match defaults to "0" when absent and is passed through to putBlob with the flag true.
     * The caller's metadata is tagged with appId and sessionId so the file shows up in listFiles.
     */
    @Override
    @PUT
    @Path("{id}/edits/{sessionId}/files/{file:.*}")
    @Consumes("*/*")
    public Response putFile(@PathParam("id") String id, @PathParam("sessionId") String sessionId, @PathParam("file") String file, @HeaderParam("If-Match") @DefaultValue("\"0\"") IfMatchHeader ifMatch, @Context BlobMetadata blobMetadata, InputStream inputStream) throws RESTError {
        getSessionOrFail(id, sessionId);

        String blobPath = resolveFilePath(blobPrefix(id, sessionId), file);
        addAppkitMetadata(blobMetadata, id, sessionId);

        return getBlobClientResource().putBlob(blobPath, ifMatch, MediaType.APPLICATION_OCTET_STREAM, BlobResourceType.APPKIT_RESOURCE_FILE.getName(), blobMetadata, true, "both", inputStream);
    }

    /**
     * Deletes one file after the session and path checks, passing the client's If-Match through.
     */
    @Override
    @DELETE
    @Path("{id}/edits/{sessionId}/files/{file:.*}")
    public void deleteFile(@PathParam("id") String id, @PathParam("sessionId") String sessionId, @PathParam("file") String file, @HeaderParam("If-Match") @DefaultValue("\"0\"") IfMatchHeader ifMatch) throws RESTError {
        getSessionOrFail(id, sessionId);

        String blobPath = resolveFilePath(blobPrefix(id, sessionId), file);
        getBlobClientResource().deleteFile(blobPath, ifMatch, true);
    }

    /**
     * Removes every session blob with the flag false, then commits through a placeholder upload
     * and delete, and finally drops the session from the app's map. When the app has no stored
     * map, the last step is skipped.
     */
    @Override
    @DELETE
    @Path("{id}/edits/{sessionId}")
    public void deleteSession(@PathParam("id") String id, @PathParam("sessionId") String sessionId) throws RESTError {
        FusionTarget<BlobClientResource> target = fusionClient.target(BlobClientResource.class).queryParam("ignoreLinks", "true");
        listBlobFiles(id, sessionId).stream().forEach( blob -> {
            // RESTError is a checked exception, so it is wrapped in a RuntimeException to leave
            // the forEach lambda. The first failed delete stops the loop and leaves the remaining
            // blobs in place.
            try {
                target.run(resource -> {
                    resource.deleteFile(blob.getId(), IfMatchHeader.BLOB_DEFAULT, false);
                }).throwIfFailed();
            } catch (RESTError e) {
                throw new RuntimeException("Could not delete blob " + blob.getId(),e);
            }
        });

        // send an empty file to commit them all
        String bogusFileName = blobPrefix(id, sessionId) + UUID.randomUUID().toString();
        // The placeholder gets empty metadata, so it never matches the session filter in
        // listBlobFiles.
        target.run(resource -> {
            resource.putBlob(bogusFileName, IfMatchHeader.BLOB_DEFAULT, MediaType.APPLICATION_OCTET_STREAM, BlobResourceType.APPKIT_RESOURCE_FILE.getName(), new BlobMetadata(), true, "both", new ByteArrayInputStream("Committing".getBytes(StandardCharsets.UTF_8)));
        }).throwIfFailed();

        // delete the empty file blob
        target.run(resource -> {
            resource.deleteFile(bogusFileName, IfMatchHeader.BLOB_DEFAULT, true);
        }).throwIfFailed();

        // remove session ID from sessions
        ItemReadStore.ItemAndVersion<EditingSessions> maybeSessions = sessionStore.getItem(id);
        if (maybeSessions.isPresent()) {
            EditingSessions sessions = maybeSessions.get();
            sessions.remove(sessionId);
            // Written back with the version read above; the smaller map stays stored even when it
            // is empty.
            sessionStore.putItem(id, sessions, maybeSessions.version());
        }
    }

    /**
     * Discard removes the session. Any other action zips the session's files into a war and
     * uploads it, either to the same app or, for SaveAsAction, to the app that action names. The
     * session itself remains after a save.
     */
    @Override
    @POST
    @Path("{id}/edits/{sessionId}/action")
    @Consumes(MediaType.APPLICATION_JSON)
    public void action(@PathParam("id") String id, @PathParam("sessionId") String sessionId, AppkitCommonClientResource.SessionAction action) throws RESTError {
        // make sure this app and session exist
        getSessionOrFail(id, sessionId);

        if (action instanceof AppkitCommonClientResource.DiscardAction) {
            deleteSession(id, sessionId);
        } else {
            String appId = id;
            if (action instanceof AppkitCommonClientResource.SaveAsAction) {
                appId = ((AppkitCommonClientResource.SaveAsAction) action).getAppId();
            }

            InputStream zippedStream;
            try {
                zippedStream = buildZip(id, sessionId);
            } catch (IOException e) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.Unknown, new IllegalStateException("Could not create zipped stream for war " + blobPrefix(id, sessionId), e));
            }

            // upload war
            uploadWar(appId, new BlobMetadata(), zippedStream);
        }
    }

    /**
     * Returns the read end of a pipe at once, while a task on executorService writes each session
     * blob into a zip entry named by its session-relative path. The two ends of a pipe need
     * separate threads, and the writer blocks whenever the pipe buffer is full until the reader
     * drains it.
     */
    private InputStream buildZip(String id, String sessionId) throws RESTError, IOException {
        BlobClientResource blobClientResource = getBlobClientResource();

        // Set by the writer thread before it closes the pipe, so the reader finds it once it
        // reaches the end of the stream.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        PipedInputStream pipedIn = new PipedInputStream() {
            @Override
            public synchronized int read() throws IOException {
                int b = super.read();
                // after a failed build the end of the pipe is an error, not the end of a whole war
                if (b < 0 && failure.get() != null) {
                    throw new IOException("Could not build war file with blobs", failure.get());
                }
                return b;
            }
        };
        PipedOutputStream pipedOut = new PipedOutputStream(pipedIn);

        // write the zip in the background while the caller reads it from the pipe
        executorService.submit( () -> {
            ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(pipedOut));
            try {
                for (Blob blob: listBlobFiles(id, sessionId)) {
                    Response resp = blobClientResource.getBlob(blob.getId());
                    String filename = removeBlobPrefix(blob.getId(), id, sessionId);
                    zip.putNextEntry(new ZipEntry(filename));
                    // Each blob body is copied whole into its entry, and its response is closed
                    // afterwards.
                    org.apache.commons.io.IOUtils.copy(resp.readEntity(InputStream.class), zip);
                    zip.closeEntry();
                    resp.close();
                }
            } catch (RESTError | IOException e) {
                LOG.warn("Could not build war file with blobs", e);
                failure.set(e);
                // The rethrow ends the task. It is visible only through the Future returned by
                // submit, which is not kept.
                throw new RuntimeException("Could not build war file with blobs", e);
            } finally {
                // The finally block always closes the pipe, so the reader never blocks; when
                // building failed, the reader gets an error at the end of the pipe. Closing the zip writes its
                // central directory.
                org.apache.commons.io.IOUtils.closeQuietly(zip);

                // Flushing pushes any bytes still held by the writer end; closing it then gives
                // the reader end of stream.
                try {
                    pipedOut.flush();
                    pipedOut.close();
                } catch (IOException e) {
                    // nothing to be done
                }
            }
        });

        return pipedIn;
    }

    /**
     * Exports the app with an empty session list, so an export never contains sessions or their
     * files.
     */
    @Override
    public AppkitCommonClientResource.AppkitAppExportContainer exportApp(String id) throws RESTError {
        AppkitApp app = getApp(id);
        List<AppkitCommonClientResource.EditingSession> sessions = Collections.EMPTY_LIST; // don't export these
        return new AppkitCommonClientResource.AppkitAppExportContainer(app, sessions);
    }

    @Override
    public void importApp(AppkitCommonClientResource.AppkitAppExportContainer data) throws RESTError {
        doCreateOrUpdateEntity(data.getAppkitApp());
        setLinks(data.getAppkitApp());

        // delete sessions, will have to recreate identical data
        deleteAllSessions(data.getAppkitApp().getId());
        EditingSessions sessionsMap = new EditingSessions();
        for (AppkitCommonClientResource.EditingSession session: data.getEditingSessions()) {
            sessionsMap.put(session.getId(), session);
        }

        sessionStore.putItem(data.getAppkitApp().getId(), sessionsMap);

    }

    /**
     * Map from session ID to session, stored as one item per app ID in sessionStore. The named
     * subclass gives the store a concrete type.
     */
    public static class EditingSessions extends HashMap<String, AppkitCommonClientResource.EditingSession> {}
}

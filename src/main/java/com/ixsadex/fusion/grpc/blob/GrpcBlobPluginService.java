/*
 * Serves install and uninstall requests by calling PluginInstaller and turning each outcome into a
 * single BlobPluginRes. A returned action is sent with SUCCESS, and a SystemException carrying the
 * NOOP code becomes NOOP. Any other SystemException, or a NullPointerException, becomes FAIL.
 * Outcomes are reported in the response status, not through onError, and each handled path sends
 * one message and then completes the stream.
 */
package com.ixsadex.fusion.grpc.blob;

import com.ixsadex.fusion.grpc.exceptions.PluginInstallerExceptions;
import com.ixsadex.fusion.plugin.exceptions.SystemException;
import com.ixsadex.fusion.proto.pluginmanager.service.BlobPluginProto;
import com.ixsadex.fusion.proto.pluginmanager.service.BlobPluginServiceGrpc;

import io.grpc.stub.StreamObserver;

import javax.inject.Inject;

/**
 * Implement a BlobPluginService for  Install, Update, Delete of Blob plugins.
 *
 * */
public class GrpcBlobPluginService extends BlobPluginServiceGrpc.BlobPluginServiceImplBase {
  private final PluginInstaller pluginInstaller;
  
  @Inject
  GrpcBlobPluginService(final PluginInstaller pluginInstaller) {
    this.pluginInstaller = pluginInstaller;
  }
  
  /**
   * Install, Update or NOOP a plugin installed in pf4j plugin directory.
   * Use a unique md5 to know if the plugin has changed over time and just re-install the newer version.
   *
   * */
  @Override
  public void installOrUpdate(final BlobPluginProto.InstallOrUpdateReq request, final StreamObserver<BlobPluginProto.BlobPluginRes> responseObserver) {
    final BlobPluginProto.BlobPluginRes.Builder responseBuilder = BlobPluginProto.BlobPluginRes.newBuilder();
    
    try {
      // The installer returns UPDATE when a local MD5 or a loaded plugin was replaced and INSTALL
      // otherwise; it rejects a null id or blob name with NullPointerException, handled below.
      BlobPluginProto.BlobPluginRes.PluginInstallAction action = pluginInstaller.install(request.getBlobName(), request.getPluginId());
      responseBuilder.setAction(action);
      success(responseBuilder, responseObserver, "Plugin " + request.getPluginId() + " was installed successfully.");
    } catch (SystemException ex) {
      // The installer raises NOOP when the local MD5 already matches the blob or when no blob for
      // the plugin exists; the exception message is passed back to the caller.
      if (ex.getErrorCode() == PluginInstallerExceptions.PluginInstallerCode.NOOP) {
        noop(responseBuilder, responseObserver, ex.getMessage());
      } else {
        fail(responseBuilder, responseObserver, ex.getMessage());
      }
    } catch (NullPointerException ex) {
      // A fixed message is used here because the exception raised by Preconditions carries no text
      // of its own.
      fail(responseBuilder, responseObserver, "Plugin 'install' failed because no pluginId or blobName was specified.");
    }
  }
  
  /**
   * Unload and delete a plugin that is installed in the fusion instance.
   */
  @Override
  public void uninstall(final BlobPluginProto.UninstallReq request, final StreamObserver<BlobPluginProto.BlobPluginRes> responseObserver) {
    final BlobPluginProto.BlobPluginRes.Builder responseBuilder = BlobPluginProto.BlobPluginRes.newBuilder();
    try {
      // Uninstall raises NOOP when the newest blob's MD5 equals the local one, leaving the plugin
      // installed.
      BlobPluginProto.BlobPluginRes.PluginInstallAction action = pluginInstaller.uninstall(request.getBlobName(), request.getPluginId());
      responseBuilder.setAction(action);
      success(responseBuilder, responseObserver, "Plugin with pluginId '" + request.getPluginId() + "' was uninstalled successfully.");
    } catch (SystemException ex) {
      if (ex.getErrorCode().equals(PluginInstallerExceptions.PluginInstallerCode.NOOP)) {
        noop(responseBuilder, responseObserver, ex.getMessage());
      } else {
        fail(responseBuilder, responseObserver, ex.getMessage());
      }
    } catch (NullPointerException ex) {
      fail(responseBuilder, responseObserver, "Plugin 'uninstall' failed because no pluginId or blobName was specified.");
    }
  }
  
  private static void success(final BlobPluginProto.BlobPluginRes.Builder responseBuilder, final StreamObserver<BlobPluginProto.BlobPluginRes> responseObserver, final String message) {
    setOnCompleteToResponseObserver(BlobPluginProto.BlobPluginRes.PluginInstallStatus.SUCCESS, responseBuilder, responseObserver, message);
  }
  
  private static void fail(final BlobPluginProto.BlobPluginRes.Builder responseBuilder, final StreamObserver<BlobPluginProto.BlobPluginRes> responseObserver, final String message) {
    setOnCompleteToResponseObserver(BlobPluginProto.BlobPluginRes.PluginInstallStatus.FAIL, responseBuilder, responseObserver, message);
  }
  
  private static void noop(final BlobPluginProto.BlobPluginRes.Builder responseBuilder, final StreamObserver<BlobPluginProto.BlobPluginRes> responseObserver, final String message) {
    setOnCompleteToResponseObserver(BlobPluginProto.BlobPluginRes.PluginInstallStatus.NOOP, responseBuilder, responseObserver, message);
  }
  
  /**
   * The builder may already carry the action from the installer; on error paths no action was set,
   * so the response keeps the proto default for that field.
   */
  private static void setOnCompleteToResponseObserver(final BlobPluginProto.BlobPluginRes.PluginInstallStatus status, final BlobPluginProto.BlobPluginRes.Builder responseBuilder, final StreamObserver<BlobPluginProto.BlobPluginRes> responseObserver, final String message) {
    responseBuilder.setStatus(status);
    responseBuilder.setMessage(message);
    // onNext must come before onCompleted, since the stream takes no further messages once
    // completed.
    responseObserver.onNext(responseBuilder.build());
    responseObserver.onCompleted();
  }
}

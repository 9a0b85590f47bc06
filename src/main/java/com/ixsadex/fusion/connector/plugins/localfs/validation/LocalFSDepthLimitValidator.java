package com.ixsadex.fusion.connector.plugins.localfs.validation;

import com.ixsadex.fusion.connector.plugin.api.config.DepthLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.plugins.localfs.LocalFSConfig;
import com.ixsadex.fusion.connector.support.fs.FSFile;
import com.ixsadex.fusion.connector.validation.FSDepthLimitValidator;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalFSDepthLimitValidator implements FSDepthLimitValidator {

  private static final Logger logger = LogManager.getLogger(LocalFSDepthLimitValidator.class);
  private DepthLimitConfig.Properties properties;
  private List<String> initialPaths;

  @Inject
  public LocalFSDepthLimitValidator(LocalFSConfig config) {
    properties = config.properties().depthLimitConfig();
    initialPaths = config.properties().initialFilePaths();
  }

  @Override
  public FetchInputValidationResult validate(FSFile item) {
    final FetchInputValidationResult.Builder builder = FetchInputValidationResult.builder();

    // -1 switches the depth limit off and every item passes.
    if (properties.maxDepth() == -1) {
      return builder.build();
    }

    final String itemPath = item.getPath();
    // Matches any initial path whose whole segments lead the item path. With overlapping roots
    // such as /data and /data/a, findAny does not promise which one is used, and depth is measured
    // from it.
    Optional<String> parent = initialPaths.stream()
      .filter(initialPath -> isUnder(itemPath, initialPath))
      .findAny();

    if (!parent.isPresent()) {
      logger.warn("Item path does not belong to any of the configured \"initialPaths\": [{}], item: [{}]",
        initialPaths, item.getName());
      // Items under no initial path are rejected rather than passed.
      return builder.withErrors("invalid-item").build();
    }

    try {
      final int parentDepth = Paths.get(parent.get()).toAbsolutePath().normalize().getNameCount();
      final int itemDepth = Paths.get(itemPath).toAbsolutePath().normalize().getNameCount();
      // Depth is the difference in name counts, e.g. /data/a/b.txt under /data gives 3 - 1 = 2;
      // the root itself is 0.
      final int finalDepth = itemDepth - parentDepth;

      return finalDepth <= properties.maxDepth() ?
        builder.build() : builder.withErrors("too-deep").build();
    } catch (InvalidPathException e) {
      logger.error("Invalid path", e);
      return builder.withErrors("invalid-item").build();
    }
  }

  private static boolean isUnder(String itemPath, String initialPath) {
    try {
      // Both sides are made absolute, because children are listed with absolute paths while an
      // initial path may be relative to the working directory.
      return Paths.get(itemPath).toAbsolutePath().normalize()
        .startsWith(Paths.get(initialPath).toAbsolutePath().normalize());
    } catch (InvalidPathException e) {
      return false;
    }
  }

}

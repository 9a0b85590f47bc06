/*
 * Checks that the configured initial file paths exist on this machine, through the one validator
 * that validators streams. The outcome depends on how many are missing: none passes, all become
 * errors, some become warnings.
 */
package com.ixsadex.fusion.connector.plugins.localfs.validation;

import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.connector.plugins.localfs.LocalFSConfig;
import com.ixsadex.fusion.schema.ValidationError;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LocalFSConnectorConfigValidator extends Validator.AbstractConnectorConfigValidator<LocalFSConfig> {

  private final Validator<LocalFSConfig, ConnectorConfigValidationResult> pathsValidator = config -> {
    final List<String> initialFilePaths = config.properties().initialFilePaths();

    // Relative paths are checked against the working directory; a string that is not a valid path
    // makes Paths.get throw InvalidPathException, which is not caught.
    final List<Path> doNotExistsPaths = initialFilePaths
      .stream()
      .map(Paths::get)
      .filter(path -> !Files.exists(path))
      .collect(Collectors.toList());

    final ConnectorConfigValidationResult.Builder builder = ConnectorConfigValidationResult.builder(config);
    // All Paths exists
    if (doNotExistsPaths.isEmpty()) {
      return builder.build();
    }
    // None Paths exists
    if (doNotExistsPaths.size() == initialFilePaths.size()) {
      return builder.withErrors(doNotExistsPaths.stream()
        .map(invalidPath -> new ValidationError("initialFilePaths",
          invalidPath.toString(),
          "path does not exists"))
        .collect(Collectors.toSet()))
        .build();
    }

    // Some Paths exists
    return builder.withWarnings(doNotExistsPaths.stream()
      .map(path -> String.format("InitialFilePath %s do not exists", path))
      .collect(Collectors.toSet()))
      .build();
  };

  @Override
  protected Supplier<Stream<Validator<LocalFSConfig, ConnectorConfigValidationResult>>> validators(LocalFSConfig input) {
    // A supplier is returned so that each call gets a fresh stream, since a consumed Stream cannot
    // be reused.
    return () -> Stream.of(pathsValidator);
  }

}

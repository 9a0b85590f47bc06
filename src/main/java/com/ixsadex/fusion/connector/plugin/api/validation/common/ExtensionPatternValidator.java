/*
 * Accepts or rejects a file name by its extension, which is taken after the last dot that follows
 * the last slash or backslash. Exclusions are checked first, so an extension listed in both sets
 * is rejected as excluded. The configured sets are read again on every call.
 */
package com.ixsadex.fusion.connector.plugin.api.validation.common;

import com.ixsadex.fusion.connector.plugin.api.config.NamePatternConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.constants.FetchInputValidatorConstants;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;

import java.util.Locale;
import java.util.Set;

/**
 * Checks a name's extension against the included and excluded extensions (case-insensitive, with
 * or without the leading dot). With included extensions, a name must have one of them.
 */
public class ExtensionPatternValidator {

  private final NamePatternConfig.Properties config;

  public ExtensionPatternValidator(NamePatternConfig.Properties config) {
    this.config = config;
  }

  public FetchInputValidationResult validate(String name) {
    String extension = extension(name);
    Set<String> excluded = config.excludedFileExtensions();
    if (excluded != null && excluded.stream().anyMatch(e -> normalize(e).equals(extension))) {
      return FetchInputValidationResult.builder().withErrors(FetchInputValidatorConstants.EXCLUDED_EXTENSION).build();
    }
    Set<String> included = config.includedFileExtensions();
    // With a non-empty included set, a name without an extension yields an empty string and is
    // rejected unless an entry normalizes to empty.
    if (included != null && !included.isEmpty() && included.stream().noneMatch(e -> normalize(e).equals(extension))) {
      return FetchInputValidationResult.builder().withErrors(FetchInputValidatorConstants.NOT_INCLUDED_EXTENSION).build();
    }
    return FetchInputValidationResult.builder().build();
  }

  private static String extension(String name) {
    if (name == null) {
      return "";
    }
    // Example: "dir.v2/readme" has its last dot before the slash, so it has no extension, while
    // "a/B.PDF" yields "pdf".
    int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    int dot = name.lastIndexOf('.');
    return dot > slash ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
  }

  private static String normalize(String extension) {
    String e = extension.trim().toLowerCase(Locale.ROOT);
    return e.startsWith(".") ? e.substring(1) : e;
  }
}

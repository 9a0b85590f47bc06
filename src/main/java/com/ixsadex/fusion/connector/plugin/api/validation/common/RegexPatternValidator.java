/*
 * Accepts or rejects a path by regular expressions compiled once at construction, so a malformed
 * regex fails the constructor. Each path's result is computed on its first request and then served
 * from a size-bounded cache, so the same path gets the same result object back.
 */
package com.ixsadex.fusion.connector.plugin.api.validation.common;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixsadex.fusion.connector.plugin.api.config.NamePatternConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.constants.FetchInputValidatorConstants;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Checks a path against the exclusive regexes (a match excludes it) and the inclusive regexes
 * (when there are any, a path must match one). Results are cached per path.
 */
public class RegexPatternValidator {

  private final List<Pattern> inclusive;
  private final List<Pattern> exclusive;
  private final LoadingCache<String, FetchInputValidationResult> cache;

  public RegexPatternValidator(NamePatternConfig.Properties config) {
    this.inclusive = compile(config.inclusiveRegexes());
    this.exclusive = compile(config.exclusiveRegexes());
    Integer cacheSize = config.regexCacheSize();
    // A null or negative size falls back to 10,000 entries; zero keeps nothing cached, so every
    // call runs the regexes.
    this.cache = CacheBuilder.newBuilder()
        .maximumSize(cacheSize == null || cacheSize < 0 ? 10_000 : cacheSize)
        .build(CacheLoader.from(this::check));
  }

  private static List<Pattern> compile(Set<String> regexes) {
    return regexes == null ? List.of() : regexes.stream().map(Pattern::compile).collect(Collectors.toList());
  }

  public FetchInputValidationResult validate(String path) {
    // A null path is checked as an empty string and bypasses the cache, whose keys cannot be null.
    return path == null ? check("") : cache.getUnchecked(path);
  }

  private FetchInputValidationResult check(String path) {
    // find() matches anywhere in the path unless the regex is anchored, and an exclusion match
    // wins over any inclusion.
    if (exclusive.stream().anyMatch(p -> p.matcher(path).find())) {
      return FetchInputValidationResult.builder().withErrors(FetchInputValidatorConstants.MATCHES_EXCLUSION_REGEX).build();
    }
    if (!inclusive.isEmpty() && inclusive.stream().noneMatch(p -> p.matcher(path).find())) {
      return FetchInputValidationResult.builder().withErrors(FetchInputValidatorConstants.DOES_NOT_MATCH_INCLUSIVE_REGEX).build();
    }
    return FetchInputValidationResult.builder().build();
  }
}

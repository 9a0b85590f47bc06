package com.ixsadex.apollo.common;

import com.google.common.collect.ImmutableSet;
import com.ixsadex.apollo.links.LinkType;

import java.util.Locale;
import java.util.Set;

/** Options of object export and import. */
public final class ObjectImportExportConstants {

  /** Link types exported along with the objects they connect. */
  public static final Set<LinkType> LINKS_TO_EXPORT = ImmutableSet.of(
      LinkType.InContextOf, LinkType.IsPartOf, LinkType.HasPart, LinkType.DependsOn, LinkType.RelatesTo);

  /** What to do when an imported object already exists. */
  public enum ImportPolicy {
    /** fail the import, listing the conflicts */
    ABORT,
    /** keep existing objects and import only new ones */
    MERGE,
    /** replace existing objects */
    OVERWRITE;

    public static ImportPolicy fromString(String value) {
      return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
  }

  /** Which objects an export leaves out. */
  public enum FilterPolicy {
    /** leave out hidden (system) objects */
    SYSTEM,
    /** export everything requested */
    NONE;

    public static FilterPolicy fromString(String value) {
      return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
  }

  private ObjectImportExportConstants() {
  }
}

/*
 * Holds the blob store settings that Governator binds from the named configuration keys, each with
 * a default given here. Field enumerates the Solr fields of the blob collection. Each constant
 * records its field name and pretty name in static sets while the enum initialises. A constant
 * that is both required and a manifest field also goes into the required-manifest set.
 * BlobCollectionRegistrar reads solrCollection and the RAWDATA field name when it sets up the
 * collection.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.ixsadex.apollo.common.EnumeratedField;
import com.netflix.governator.annotations.Configuration;

import java.util.HashSet;
import java.util.Set;

public class BlobConfiguration {
    @Configuration(value = "com.ixsadex.apollo.blobs.buffer.size.bytes",
            documentation = "How many bytes of the Blob to read in at once while writing")
    public Supplier<Integer> bufferSize = Suppliers.ofInstance(1024 * 1024 * 16);

    @Configuration(value = "com.ixsadex.apollo.blobs.max.size.bytes",
            documentation = "Maximum size in bytes for a Blob")
    public Supplier<Long> maxSize = Suppliers.ofInstance(1024 * 1024 * 8192L); // 8 gb by default

    @Configuration(value = "com.ixsadex.apollo.blobs.solr.collection",
            documentation = "The Solr collection to use for the Solr Blob backend")
    public String solrCollection = "system_blobs";

    @Configuration(value = "com.ixsadex.apollo.blobs.max.number",
            documentation = "Max number of Blobs returned by listBlobManifests")
    public int maxNumber = 10000;

    @Configuration(value = "com.ixsadex.apollo.blobs.solr.cleanup.interval.ms",
            documentation = "The interval in milliseconds that we clean up orphaned partial Blob chunks")
    public int cleanupIntervalMs = 1000 * 60 * 5;

    @Configuration(value = "com.ixsadex.apollo.blobs.solr.cleanup.optimize.threshold.mb",
            documentation = "The threshold in Mb for size of deleted blobs before calling optimize and reclaiming the disk space")
    public int cleanupOptimizeThresholdInMb = 512;

    @Override
    public String toString() {
        // The suppliers are called here, so the text shows their values at the time toString runs.
        return "BlobConfiguration{" +
                "bufferSize=" + bufferSize.get() +
                ", maxSize=" + maxSize.get() +
                ", solrCollection='" + solrCollection + '\'' +
                ", cleanupIntervalMs=" + cleanupIntervalMs +
                ", cleanupOptimizeThresholdInMb=" + cleanupOptimizeThresholdInMb +
                '}';
    }

    // these are the fields in the Solr blob collection
    public enum Field implements EnumeratedField {
        /**
         * The two booleans are isRequired then isManifestField. For example NAME is not required,
         * SIZE is both, and RAWDATA below is neither.
         */
        NAME("name", "name_s", false, true),
        PATH("path", "path_s", false, true),
        SIZE("size", "size_l", true, true),
        MD5("md5", "md5_s", true, true),
        MODIFICATION_TIME("modification time", "modification_time_dt", true, true),
        CONTENT_TYPE("content type", "content_type_s", true, true),
        VERSION("version", "_version_", true, true),
        TYPE("type", "type_s", true, true),
        ID("id", "id", true, true),
        PARTS("parts", "parts_ss", false, true),
        RAWDATA("raw data", "rawdata_bin", false, false),
        SEQUENCE("sequence", "sequence_l", false, false),
        ROOT("root", "_root_", false, false),
        DIRS("dirs", "dirs_ss", false, true),
        DIR("dir", "dir_s", false, true),
        FILENAME("filename", "filename_s", false, true);

        String prettyName;
        String fieldName;
        boolean isRequired;

        /**
         * The sets live in Nested because an enum constructor cannot read the enum's own static
         * fields. The nested class is initialised on first use, so its sets already exist when the
         * constructors run.
         */
        Field(String prettyName, String fieldName, boolean isRequired, boolean isManifestField) {
            this.fieldName = fieldName;
            this.prettyName = prettyName;
            this.isRequired = isRequired;
            this.isManifestField = isManifestField;
            Nested.allFieldNames.add(fieldName);
            Nested.allPrettyNames.add(prettyName);
            // Seven constants meet this test: SIZE, MD5, MODIFICATION_TIME, CONTENT_TYPE, VERSION,
            // TYPE and ID.
            if (isRequired && isManifestField) {
                Nested.requiredManifestFields.add(this);
            }

        }

        static class Nested {
            static final Set<Field> requiredManifestFields = new HashSet<>();
            static final Set<String> allFieldNames = new HashSet<>();
            static final Set<String> allPrettyNames = new HashSet<>();
        }

        /**
         * Returns the set itself rather than a copy.
         */
        public static Set<Field> getRequiredManifestFields() {
            return Nested.requiredManifestFields;
        }

        public static Set<String> getAllFieldNames() {
            return Nested.allFieldNames;
        }

        public static Set<String> getAllPrettyNames() {
            return Nested.allPrettyNames;
        }

        /**
         * This initializer runs before the constructor body, which then overwrites it with the
         * constant's own argument. RAWDATA, for example, ends up false.
         */
        boolean isManifestField = true;

        @Override
        public String getFieldName() {
            return fieldName;
        }

        @Override
        public String getPrettyName() {
            return prettyName;
        }

        @Override
        public boolean isRequired() {
            return isRequired;
        }

        public boolean isManifestField() {
            return isManifestField;
        }
    }
}

package com.ixsadex.connectors.fileupload;

import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.connectors.common.models.DataSourceType;

/**
 * Schema of a file upload data source (lucid.fileupload): the blob the uploaded file was stored
 * as, which {@link FileUploadFetcher} parses into documents.
 */
public class FileUploadType extends DataSourceType {

  public static final String FILE_ID = "fileId";
  public static final String MEDIA_TYPE = "mediaType";

  public FileUploadType() {
    super("Filesystem", "Indexes a file uploaded to the blob store.", "File Upload");
  }

  @Override
  protected void addConnectorSpecificSchema() {
    schema.withRequired(new String[] {FILE_ID});
    schema.withProperty(FILE_ID, StringType.create().withDescription("Id of the uploaded file's blob").withMinLength(1));
    schema.withProperty(MEDIA_TYPE,
        StringType.create().withDescription("Media type of the file, instead of the one it was stored with").withHints("advanced"));
    addCommitSchema();
  }
}

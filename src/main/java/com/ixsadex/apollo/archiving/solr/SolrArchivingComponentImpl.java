/*
 * Stores archived raw documents in a Solr collection as one Solr document per chunk, keyed by the
 * path name/version/chunk. The abstract base drives saveNextChunk, readChunk and deleteVersion.
 * Each chunk document holds the name, version, chunk number, size, bytes and MD5 hex digest, and
 * only the final chunk holds the last-chunk flag. Every write commits at once, and each Solr call
 * gets a client for the configured collection from the factory.
 */
package com.ixsadex.apollo.archiving.solr;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.archiving.AbstractArchivingComponentImpl;
import com.ixsadex.apollo.archiving.ArchivingChecks;
import com.ixsadex.apollo.archiving.ArchivingConfiguration;
import com.ixsadex.apollo.archiving.ArchivingException;
import com.ixsadex.apollo.archiving.ChunkInputStream;
import com.ixsadex.apollo.archiving.MetadataStore;
import com.ixsadex.apollo.common.error.ArchivingErrors;
import com.ixsadex.apollo.component.SolrClientFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrArchivingComponentImpl extends AbstractArchivingComponentImpl {

    private static final Logger LOG = LoggerFactory.getLogger(SolrArchivingComponentImpl.class);

    private String solrCollection;
    private final SolrClientFactory solrClientFactory;

    @Inject
    public SolrArchivingComponentImpl(ArchivingConfiguration conf, ObjectMapper mapper, MetadataStore metadataStore,
                                      SolrClientFactory solrClientFactory) {
        super(conf, metadataStore, mapper);
        solrCollection = conf.solrCollection;
        this.solrClientFactory = solrClientFactory;
    }

    /**
     * A single delete-by-query on the name and version fields removes all chunks of one version,
     * and the commit makes the deletion visible. The name is escaped so characters such as colons
     * or spaces cannot break the query.
     */
    @Override
    protected void deleteVersion(String rawDocumentName, int version) throws IOException {

        ArchivingChecks.checkArgument(rawDocumentName, "raw document name");
        ArchivingChecks.checkArgument(version, "version");

        try {
            SolrClient server = getSolrServer();
            server.deleteByQuery(Field.NAME.getFieldName() + ": \"" + ClientUtils.escapeQueryChars(rawDocumentName) + "\" AND "
                    + Field.VERSION.getFieldName() + ":" + version);
            server.commit();
        } catch(SolrServerException e) {
            throw new IOException("Solr error, could not delete the manifest for Blob " + rawDocumentName, e);
        }
    }

    /**
     * The chunk is fetched by exact id. A missing chunk 1 means the version does not exist, and
     * any other missing chunk raises ChunkNotExist, for example chunk 4 of a three-chunk version.
     */
    @Override
    protected ChunkInputStream readChunk(String rawDocumentName, int version, int chunkNumber) throws IOException {
        String chunkPath = getChunkPath(rawDocumentName, version, chunkNumber);
        ModifiableSolrParams query = new ModifiableSolrParams();
        query.set("q", Field.ID.getFieldName() + ": \"" + ClientUtils.escapeQueryChars(chunkPath) + "\"");
        query.set("rows", "1");

        SolrDocumentList res = querySolr(query);

        if (res.size() != 1) {
            if (chunkNumber == 1) {
                throw new ArchivingException(ArchivingErrors.VerNotExist, "No chunk 1 for version " + version +
                        " of raw document " + rawDocumentName);
            } else {
                throw new ArchivingException(ArchivingErrors.ChunkNotExist, "No chunk " + chunkNumber + " for version " + version +
                        " of raw document " + rawDocumentName);
            }
        }

        SolrDocument doc = res.get(0);
        // saveNextChunk writes this flag only on the last chunk, so an absent value reads as
        // false.
        Boolean last = (Boolean) doc.get(Field.LAST_CHUNK.getFieldName());
        byte[] data = (byte[]) doc.get(Field.RAWDATA.getFieldName());
        return new ChunkInputStream(new ByteArrayInputStream(data), data.length, last != null ? last : false);
    }

    /**
     * Only chunk[offset, offset+size) is stored and hashed. For example, offset 10 with size 90 on
     * a 100-byte array passes, while size 91 fails the precondition.
     */
    @Override
    protected void saveNextChunk(byte[] chunk, int offset, int size, String rawFileName, int version, int chunkNumber, boolean lastChunk) throws IOException {

        ArchivingChecks.checkPreCondition(offset >= 0, "invalid offset");
        ArchivingChecks.checkArgument(chunk, "chunk");
        ArchivingChecks.checkPreCondition(offset + size <= chunk.length, "invalid offset or size to save");

        SolrInputDocument chunkDoc = new SolrInputDocument();
        chunkDoc.addField(Field.NAME.getFieldName(), rawFileName);
        chunkDoc.addField(Field.VERSION.getFieldName(), version);
        chunkDoc.addField(Field.CHUNK.getFieldName(), chunkNumber);
        chunkDoc.addField(Field.SIZE.getFieldName(), size);
        chunkDoc.addField(Field.RAWDATA.getFieldName(), ByteBuffer.wrap(chunk, offset, size));
        if (lastChunk)
            chunkDoc.addField(Field.LAST_CHUNK.getFieldName(), true);

        // Every Java platform must provide MD5, so its absence is treated as unrecoverable rather
        // than as an IOException.
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Could not load MD5 algorithm", e);
        }
        md.update(chunk, offset, size);
        chunkDoc.addField(Field.MD5.getFieldName(), getHexString(md.digest()));

        // The id is the same path that readChunk queries, so the two must stay in step.
        String chunkId = getChunkPath(rawFileName, version, chunkNumber);
        chunkDoc.addField(Field.ID.getFieldName(), chunkId);
        try {
            addAndCommitDocument(chunkDoc, true);
        } catch (SolrServerException e) {
            throw new IOException("Could not add blob part", e);
        }
    }

    /**
     * Builds the prefix shared by all chunks of a version. For example, "report.pdf" and version 3
     * give "report.pdf/3/".
     */
    @NotNull
    private String getVersionFolder(String rawFileName, int version) throws ArchivingException {
        ArchivingChecks.checkArgument(rawFileName, "version");
        ArchivingChecks.checkArgument(version, "version");
        return rawFileName + "/" + version + "/";
    }

    /**
     * For example, chunk 2 of that version gives "report.pdf/3/2".
     */
    @NotNull
    private String getChunkPath(String rawDocumentName, int version, int chunkNumber) throws ArchivingException {
        return getVersionFolder(rawDocumentName, version) + String.valueOf(chunkNumber);
    }

    /**
     * Writes each byte as two lowercase hex digits. Masking with 0xff makes negative bytes
     * positive, so -1 becomes "ff", and a lone digit such as "a" is padded to "0a", which gives an
     * MD5 digest 32 characters.
     */
    public static String getHexString(byte[] mdbytes) {
        // convert the byte to hex format
        StringBuffer hexString = new StringBuffer();
        for (int i=0;i<mdbytes.length;i++) {
            String hex=Integer.toHexString(0xff & mdbytes[i]);
            if(hex.length()==1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * The commit flag lets a caller batch several adds, but saveNextChunk always passes true.
     */
    protected void addAndCommitDocument(SolrInputDocument solrDocument, boolean commit) throws IOException, SolrServerException {
        SolrClient server = getSolrServer();
        server.add(solrDocument);
        if (commit)
            server.commit();
    }

    /**
     * No client is cached here. Each call asks the factory for the client of solrCollection.
     */
    private SolrClient getSolrServer() {
        return solrClientFactory.getSolrServer(solrCollection);
    }

    /**
     * A SolrServerException is wrapped in an IOException that includes the query text, so callers
     * handle only IOException. The returned list may be empty, which readChunk checks through its
     * size.
     */
    protected SolrDocumentList querySolr(SolrParams query) throws IOException {
        QueryResponse resp;
        try {
            resp = getSolrServer().query(query);
        } catch (SolrServerException e) {
            throw new IOException("Failed to execute query [" + query + "] due to: " + e, e);
        }
        return resp.getResults();
    }

}

/*
 * Runs a crawl over an FS as a content fetcher, where preFetch opens the FS and postFetch closes
 * it, so fetch calls happen between them. A fetch input without an ID emits the configured seed
 * paths as candidates. An input with an ID resolves the item and validates it. It emits a delete
 * when the item is gone, or a skip for other errors or an unchanged lastModified. Otherwise it
 * emits content for a file, or child candidates for a directory. The attached metadata carries the
 * lastModified key that isNotModified later reads.
 */
package com.ixsadex.fusion.connector.support.fs;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.plugin.Logging;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PostFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PreFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.constants.FetchInputValidatorConstants;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.support.fs.config.FSProperties;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileSystemFetcher implements ContentFetcher {

    /**
     * Seed paths are read once from config at construction and emitted whenever an input has no
     * ID.
     */
    private final List<String> initialInputs;
    private static final Logger logger = LogManager.getLogger(FileSystemFetcher.class);
    private final FS fs;
    private final ConnectorConfig<? extends FSProperties> config;
    private final Validator<FSFile, FetchInputValidationResult> validator;

    public FileSystemFetcher(final ConnectorConfig<? extends FSProperties> config,
                             final FS fs,
                             final Validator<FSFile, FetchInputValidationResult> validator) {
        this.initialInputs = config.properties().initialFilePaths();
        this.config = config;
        this.fs = fs;
        this.validator = validator;
    }

    @Override
    public PreFetchResult preFetch(final PreFetchContext context) {
        try {
            fs.open();
        } catch (final Exception e) {
            throw new RuntimeException(String.format("Problem opening FS type: %s", fs.getClass()), e);
        }
        return context.newResult();
    }

    @Override
    public PostFetchResult postFetch(final PostFetchContext stopCallContext) {
        try {
            fs.close();
        } catch (final Exception e) {
            throw new RuntimeException(String.format("Problem closing FS type: %s", fs.getClass()), e);
        }
        return stopCallContext.newResult();
    }

    @Override
    public FetchResult fetch(final FetchContext ctx) {

        final FetchInput fetchInput = ctx.getFetchInput();
        logger.debug("Received input: {}", fetchInput);

        // An input without an ID is the seed request, so each initial path is emitted as a
        // candidate and no item is fetched.
        if (!fetchInput.hasId()) {
            logger.info("fetchInput is null");
            for (final String seed : initialInputs) {
                logger.info("emitting initialFilePath: {}", seed);
                ctx.emitCandidate(seed);
            }
            return ctx.newResult();
        }

        final String path = fetchInput.getId();
        // The returned item may not exist; the validator reports that, not this call.
        final FSFile file = fs.get(path);

        // check if we should crawl the given file or directory
        final FetchInputValidationResult validationResult = validator.validate(file);
        if (validationResult.hasErrors()) {

            logger.debug("Not going to crawl fetch input ID={} because of errors {}",
                    fetchInput.getId(), validationResult.getErrors());

            // A missing item becomes a delete rather than a skip; any other error, such as a size
            // or pattern failure, only skips it.
            if (validationResult.getErrors().contains(FetchInputValidatorConstants.NOT_EXIST)) {
                ctx.emitDelete(validationResult.getErrors());
            } else {
                ctx.emitSkip(validationResult.getErrors());
            }
            return ctx.newResult();
        }

        if (isNotModified(fetchInput, file)) {
            Logging.diagnostics(() -> logger.info("lastModified not changed, skipping: {}", fetchInput.getId()));
            ctx.emitSkip(Sets.newHashSet(FetchInputValidatorConstants.NOT_MODIFIED));
            return ctx.newResult();
        }

        // add meta-data
        final HashMap<String, Object> itemData = new HashMap<>();

        final FSProperties properties = config.properties();
        // When metadata is off, the map stays empty, and the same map is passed for both map
        // arguments of the emit calls.
        if (properties.addFileMetadata()) {
            itemData.putAll(getItemMetadata(file));
        }

        if (file.isDirectory()) {
            handleDirectory(ctx, file, itemData, properties);
        } else {
            handleFile(ctx, file, itemData);
        }

        return ctx.newResult();
    }

    private Map<String, Object> getItemMetadata(final FSFile file) {
        return Maps.newHashMap(file.getMetadata());
    }

    /**
     * Returns true only when the input carries a lastModified equal to the item's current value.
     * Null or empty metadata, or no lastModified key, counts as modified. For example, a stored
     * 1000 against a current 1000 skips, while a current 1200 fetches.
     */
    private boolean isNotModified(final FetchInput fetchInput, final FSFile file) {
        if (fetchInput.getMetadata() == null || fetchInput.getMetadata().isEmpty()) {
            return false;
        }
        final Long previousLastModified = (Long) fetchInput.getMetadata().get("lastModified");
        return previousLastModified != null && file.getLastModified() == previousLastModified;
    }

    private void handleFile(final FetchContext ctx,
                            final FSFile file,
                            final HashMap<String, Object> itemData) {
        // it's a file, so stream its content
        final Supplier<InputStream> inputStreamSupplier = file::getInputStream;
        // publish fetchInput to pipeline
        logger.debug("Emitting content {}", file.getPath());
        // The supplier defers opening the stream until the consumer asks for it.
        ctx.emitContent(inputStreamSupplier, itemData, itemData);
    }

    private void handleDirectory(final FetchContext ctx,
                                 final FSFile file,
                                 final HashMap<String, Object> itemData,
                                 final FSProperties properties) {
        // Children are walked whatever this flag is; it only decides whether the directory itself
        // becomes a document.
        if (properties.includeDirectories()) {
            // include the top directory, too.
            logger.debug("Emit document {}", file.getPath());
            ctx.emitDocument(itemData, itemData);
        }
        // carry on with the sub-items
        for (FSFile child : fs.getChildren(file)) {
            // Each child has its own try, so one failing child emits an error and the loop
            // continues with the rest.
            try {
                // check if a sub item should be crawled
                final FetchInputValidationResult validationResult = validator.validate(child);
                // Valid children become candidates by path, so each is validated again and handled
                // in its own fetch call.
                if (validationResult.isValid()) {
                    logger.debug("Emit candidate {}", child);
                    ctx.emitCandidate(child.getPath());
                } else {

                    logger.debug("Not going to crawl sub item {} because of errors {}", child,
                            validationResult.getErrors());

                    // A skipped child still gets its metadata when addFileMetadata is on, so the
                    // skip record describes it.
                    final Map<String, Object> childItemFields = new HashMap<>();
                    if (properties.addFileMetadata()) {
                        for (Map.Entry<String, Object> entry : child.getMetadata().entrySet()) {
                            childItemFields.put(entry.getKey(), entry.getValue());
                        }
                    }
                    ctx.emitSkip(child.getPath(), validationResult.getErrors(), childItemFields);
                }
            } catch (Exception ex) {
                logger.error("FetchInput error", ex);
                ctx.emitError(child.getPath(), ex.getMessage());
                // continue
            }
        }
    }
}

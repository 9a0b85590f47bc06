/*
 * Builds one shaded jar from the class path entries that a delegate ClassPath yields, and returns
 * only that jar's path. create() turns the delegate's paths into file URLs. createShadedJar then
 * either reuses a cached jar named after an MD5 of the inputs or builds a new one. A build packs
 * loose class directories into a temporary jar, runs the Maven shade plugin's DefaultShader over
 * that jar and the real jars with relocations, exclusions and resource transformers, reads every
 * output entry to check it, and copies the result into place. Cache-mode builds are serialized by
 * a lock shared by every instance, and sourceUrlList and hexHash are only filled in once create()
 * has run.
 */
package com.ixsadex.apollo.exec;

import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipException;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.jar.JarArchiveEntry;
import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.shade.DefaultShader;
import org.apache.maven.plugins.shade.ShadeRequest;
import org.apache.maven.plugins.shade.filter.SimpleFilter;
import org.apache.maven.plugins.shade.relocation.Relocator;
import org.apache.maven.plugins.shade.relocation.SimpleRelocator;
import org.apache.maven.plugins.shade.resource.ManifestResourceTransformer;
import org.apache.maven.plugins.shade.resource.ResourceTransformer;
import org.apache.maven.plugins.shade.resource.ServicesResourceTransformer;
import org.apache.xbean.finder.filter.Filter;
import org.apache.xbean.finder.filter.Filters;
import org.codehaus.plexus.logging.AbstractLogger;
import org.codehaus.plexus.util.IOUtil;
import org.objectweb.asm.ClassReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShadedClassPath extends AbstractClassPath {
  /**
   * Shared filter that counts a name as a jar when it parses as a URL and getJarUrlConnection can
   * open it as a jar; its inverse selects loose class directories.
   */
  public static final JarOnlyFilter JAR_ONLY_FILTER = new JarOnlyFilter();
  
  /**
   * Regex filter used by copyJar and copyDirectory that rejects signature files under META-INF,
   * since a copied signature would describe a jar whose contents have been merged with others.
   */
  private static final Filter noSignaturesFileFilter =
      Filters.invert(Filters.patterns("META-INF/.*\\.SF","META-INF/.*\\.DSA","META-INF/.*\\.RSA"));
  
  private static final Logger log = LoggerFactory.getLogger(ShadedClassPath.class);

  /**
   * Source of the jar and directory paths to shade; only its create() is used.
   */
  protected final ClassPath delegate;
  protected final String prefix;
  /**
   * Each key becomes a SimpleRelocator pattern and its value the shaded pattern; both also feed
   * the cache hash.
   */
  protected final Map<String, String> relocations;
  /**
   * Extra shade exclusion patterns, added to the default manifest and signature exclusions and
   * also hashed.
   */
  protected final Set<String> classExclusions;
  /**
   * Entries kept even when an exclusion would drop them; names containing '*' are treated as
   * globs, all others must match exactly.
   */
  protected final Set<String> exclusionOverride;
  /**
   * Where output jars go; null means java.io.tmpdir in cache mode and File.createTempFile's
   * default directory otherwise.
   */
  protected final File targetDirectory;
  protected URLList sourceUrlList; /* is set on create, hence only available after created */
  /**
   * When true the output is named by the input hash and reused across runs; when false every
   * create() writes a fresh temp jar.
   */
  private final boolean cacheJar;

  /**
   * Static, so cache-mode builds in all instances within this JVM run one at a time, and two of
   * them cannot check and write the same hash-named file at once; other processes are not covered.
   */
  private static final Lock fileLock = new ReentrantLock();

  /**
   * MD5 hex of the last cache-mode build's inputs; stays null if only non-cache builds ran.
   */
  private String hexHash;

  public ShadedClassPath(ClassPath delegate, String prefix,
                         Map<String, String> relocations, Set<String> classExclusions,
                         @Nullable File targetDirectory, boolean cacheJar) {
    this(delegate, prefix, relocations, classExclusions, targetDirectory, cacheJar, Collections.emptySet());
  }

  /**
   * Stores the collections as given without copying, so later changes by the caller are seen by
   * create(); a null exclusionOverride becomes an empty set so the shade filter can query it
   * without a null check.
   */
  public ShadedClassPath(ClassPath delegate, String prefix,
                         Map<String, String> relocations, Set<String> classExclusions,
                         @Nullable File targetDirectory, boolean cacheJar, Set<String> exclusionOverride)
  {
    this.delegate = delegate;
    this.prefix = prefix;
    this.relocations = relocations;
    this.classExclusions = classExclusions;
    this.targetDirectory = targetDirectory;
    this.cacheJar = cacheJar;
    this.exclusionOverride = (exclusionOverride != null) ? exclusionOverride : Collections.emptySet();
  }

  @Override
  public Iterator<String> create() throws IOException {
    final Iterator<String> jars = delegate.create();
    // Paths that cannot be turned into URLs are dropped, so this list may be shorter than the
    // delegate's output.
    sourceUrlList = toUrlList(jars);
    if (log.isDebugEnabled()) {
      log.debug("Constructed sourceUrlList=" + sourceUrlList);
    }
    String shadedJar = createShadedJar(sourceUrlList);
    return Iterators.singletonIterator(shadedJar);
  }

  protected String createShadedJar(final URLList list) throws IOException {
    if (this.cacheJar) {
      fileLock.lock();
      try {
        hexHash = getHexHash(list,relocations,classExclusions);
        log.debug("Hex hash is " + hexHash);

        final File directory;
        if (targetDirectory == null) {
          String javaTmpDir = System.getProperty("java.io.tmpdir");
          directory = new File(javaTmpDir);
        } else {
          directory = targetDirectory;
        }

        // For example, prefix "cp-" gives "cp-" followed by 32 lowercase hex digits and ".jar",
        // because MD5 yields 16 bytes; unchanged inputs map to the same file on every run.
        File file = new File(directory, prefix + hexHash + ".jar");
        // Reuse checks only that the file exists, is a readable regular file and is non-empty; its
        // contents are not opened.
        if (isValid(file)) {
          log.info("Found cached jar: " + file.getAbsolutePath());
          return file.getAbsolutePath();
        }
        return createClasspathJar(list, file, relocations, classExclusions);
      } finally {
        fileLock.unlock();
      }
    } else {
      // Without caching, createTempFile already creates an empty file under a random name, which
      // the shade step later deletes and replaces.
      File file = getTempFile(prefix, targetDirectory);
      return createClasspathJar(list, file, relocations, classExclusions);
    }
  }

  public String getHexHash() {
    return hexHash;
  }

  /**
   * Runs the shade, then reopens the result and walks every entry, so a jar whose entries cannot
   * be read fails here rather than in later class loading.
   */
  protected String createClasspathJar(final URLList urlSet, File file, Map<String, String> relocations, Set<String> exclusions) throws IOException {
    try {
      String jarPath = createClasspathJarShade(urlSet, file, relocations, exclusions);
      JarFile jarFile = new JarFile(jarPath);
      Enumeration<JarEntry> jarFileEnumeration = jarFile.entries();
      while (jarFileEnumeration.hasMoreElements()) {
        jarFileEnumeration.nextElement();
      }
      jarFile.close();
      return jarPath;
    } catch (Throwable e) {
      try {
        // Better than waiting for the temp file to be cleaned by O/S later on ...
        if (file.exists()) {
          if (file.delete()) {
            log.info("Removed the shaded jar '{}' due to the exception '{}' ", file.getAbsolutePath(), e.getMessage());
          } else {
            log.error("Failed to remove the shaded jar at path '{}'", file.getAbsolutePath());
          }
        }
      } catch (Exception ignore) {
        log.warn("Failed to remove temp shaded jar {} after {} due to: {}; you should remove this manually",
            file.getAbsolutePath(), e.toString(), ignore.toString());
      }

      if (e instanceof IOException) {
        throw (IOException) e;
      } else {
        throw new RuntimeException(e);
      }
    }
  }

  /*
    Checks to see if the jar file is valid, based on the file metadata only.
   */
  private boolean isValid(File targetFile) {
    return targetFile.exists() &&
      targetFile.canRead() &&
      targetFile.isFile() &&
      targetFile.length() > 0;
  }

  /**
   * Each path becomes a file URI through the three-argument URI constructor, which quotes illegal
   * characters: "/a b/x.jar" becomes file:/a%20b/x.jar.
   */
  private URLList toUrlList(Iterator<String> jars) {
    List<URL> list = new ArrayList<>();
    while (jars.hasNext()) {
      String jar = jars.next();
      try {
        list.add(new URI("file", jar,null).toURL());
      } catch (MalformedURLException|URISyntaxException e) {
        log.warn("Error while locating a jar for shading: ", e);
      }
    }
    return new URLList(list);
  }

  /**
   * The MD5 covers each URL string, the full timestamp of each URL, the full timestamp
   * of each non-jar entry, every relocation pair and every exclusion. Changing any of these
   * changes the cached jar's name.
   */
  protected String getHexHash(URLList urls, Map<String,String> relocations, Set<String> exclusions) {
    // MD5 serves here only as a cache key.
    MessageDigest digest = DigestUtils.getMd5Digest();
    // Order matters: the same URLs in another order give a different hash and so a different
    // cached jar.
    for (URL url : urls) {
      // consider both the url string and the last modified date of this file/folder
      digest.update(url.toExternalForm().getBytes(StandardCharsets.UTF_8));
      try {
        // File.lastModified returns 0 for a missing file, so a missing entry still contributes
        // "0".
        File f = FileUtils.toFile(url);
        digest.update(Long.toString(f.lastModified()).getBytes(StandardCharsets.UTF_8));
      } catch (Exception e) {
        log.error("Error while getting reference to file at url: [",url,"]. Error stack: ",e);
      }
    }

    // Loose class entries are timestamped a second time here, so for them the hash covers the
    // timestamp twice; the existence check skips missing ones.
    URLList classOnlySet = urls.filter(Filters.invert(JAR_ONLY_FILTER));
    for (URL classUrl : classOnlySet) {
      try {
        File file = FileUtils.toFile(classUrl);
        if (file.exists()) {
          digest.update(Long.toString(file.lastModified()).
            getBytes(StandardCharsets.UTF_8));
        }
      } catch (Exception e) {
        log.warn("Could not get timestamp for " +
          classUrl + ". " +
          "Non-terminal, but its timestamp won't be included in the hash. " +
          "Error stack: ", e);
      }
    }

    // and also the relocations
    for (Iterator<Map.Entry<String,String>> it = relocations.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String,String> relocationMapping = it.next();
      digest.update(relocationMapping.getKey().getBytes(StandardCharsets.UTF_8));
      digest.update(relocationMapping.getValue().getBytes(StandardCharsets.UTF_8));
    }

    // and also the exclusions
    for (String exclusion : exclusions) {
      digest.update(exclusion.getBytes(StandardCharsets.UTF_8));
    }

    // The 16 digest bytes become 32 lowercase hex characters.
    return new String(Hex.encodeHex(digest.digest()));
  }

  protected String createClasspathJarShade(final URLList urlSet, File file, Map<String, String> relocations, Set<String> exclusions) throws IOException {
    // file is the target file where we want to write the shaded jar to
    log.info("Shading " + urlSet.size() + " jars. This may take a while.");

    // The temp file sits beside the target and keeps the target's name after the stamp; the shader
    // writes here, and the target is replaced only after the shade returns.
    File tempFile = new File(file.getParentFile(), "_temp_" + System.currentTimeMillis() + "_" + file.getName()); // temp file until we complete the shade

    // setup a shade request
    ShadeRequest shadeRequest = new ShadeRequest();
    shadeRequest.setUberJar(tempFile);

    // first, convert the relocations and exclusion to what the shader expects
    List<Relocator> relocators = new ArrayList<>();
    for (Map.Entry<String,String> entry : relocations.entrySet()) {
      // Null includes and excludes make each relocation apply to every class and resource that
      // matches its key pattern.
      relocators.add(new SimpleRelocator(entry.getKey(), entry.getValue(), null, null)); // TODO: need better inclusions for relocations
    }
    shadeRequest.setRelocators(relocators);

    List<ResourceTransformer> spiTransformer = new ArrayList<>();
    spiTransformer.add(new ServicesResourceTransformer());

    // make sure manifest transformer does not fail if the jar has an existing MANIFEST.MF
    spiTransformer.add(new NewManifestResourceTransformer());
    shadeRequest.setResourceTransformers(spiTransformer);

    Set<File> jars = new HashSet<>(urlSet.size());

    // add all jars directly
    jars.addAll(toFiles(urlSet.filter(JAR_ONLY_FILTER)));

    // the non-jar class directories are packed into a single extra jar
    String jarPath = jarClasses(urlSet, "spark-loose-classes-", null);
    // jarClasses always produces a jar, holding only a manifest when there are no directories, and
    // writes it to the default temp directory rather than targetDirectory.
    jars.add(new File(jarPath));
    
    shadeRequest.setJars(jars);    
    
    List<org.apache.maven.plugins.shade.filter.Filter> filters = new ArrayList<>();

    // handle any exclusions
    Set<String> patterns = Sets.newHashSet("META-INF/MANIFEST.MF","META-INF/*.SF","META-INF/*.DSA","META-INF/*.RSA");
    if (exclusions != null && !exclusions.isEmpty()) {
      patterns.addAll(exclusions);
    }

    // support for fine-grained control over what to leave as is ...
    // if exclusionOverride has any glob patterns, then create matchers for them
    final Map<String,PathMatcher> overrideGlobMatchers = new HashMap<>();
    FileSystem fs = FileSystems.getDefault();
    for (String next : exclusionOverride) {
      if (next.indexOf('*') != -1) {
        try {          
          overrideGlobMatchers.put(next, fs.getPathMatcher("glob:"+next));
        } catch (Exception exc) {
          log.warn("Failed to get PathMatcher for pattern '" + next + "' due to: "+exc);
        }
      }
    }
    
    // handle any filters to exclude/include pieces of the jar during the shading
    filters.add(new SimpleFilter(jars, null, patterns) {
      @Override
      public boolean isFiltered(String classFile) {
        // keep any classes specified in our exclusionOverride
        if (exclusionOverride.contains(classFile)) {
          return false;
        }
        
        if (!overrideGlobMatchers.isEmpty()) {
          Path path = Paths.get(classFile);
          for (Map.Entry<String,PathMatcher> e : overrideGlobMatchers.entrySet()) {
            if (e.getValue().matches(path)) {
              log.debug("Matched class {} to exclusion glob pattern: {}", classFile, e.getKey());
              return false;
            }
          }
        }
        
        // Only entries not kept by an exact or glob override reach the pattern-based exclusion.
        return super.isFiltered(classFile);
      }
    });
    shadeRequest.setFilters(filters);

    // do the actual shade
    DefaultShader shader = new DefaultShader();
    shader.enableLogging(new Slf4jLogger(DefaultShader.class));

    // Rebuilds the transformer list so the reference.conf merger runs after the services and
    // manifest transformers; the original list is copied, not modified.
    List<ResourceTransformer> transformerList = new ArrayList<>();
    List<ResourceTransformer> srcTransformers = shadeRequest.getResourceTransformers();
    if (srcTransformers != null && !srcTransformers.isEmpty()) {
      transformerList.addAll(srcTransformers);
    }
    transformerList.add(new AkkaResourceAppendingTransformer());
    shadeRequest.setResourceTransformers(transformerList);

    try {
      // shade to the file
      shader.shade(shadeRequest);
    } catch (MojoExecutionException e) {
      log.error("Error: ", e);
      URL codeLocation = ClassReader.class.getProtectionDomain().getCodeSource().getLocation();
      log.debug("we were using ASM from: "+codeLocation.toExternalForm());
      // Only the temp file is removed here; the target file is deleted by the catch in
      // createClasspathJar.
      FileUtils.deleteQuietly(tempFile);
      throw new IOException("Failed to shade jars into " + file.getAbsolutePath(), e);
    } finally {
      // the loose-classes jar is only needed as shader input
      FileUtils.deleteQuietly(new File(jarPath));
    }

    // and copy the tempFile to the final place
    if (tempFile.isFile()) {
      // The full entry walk checks the temp jar, so an unreadable result throws before the
      // existing target is deleted or overwritten here.
      JarFile jarFile = new JarFile(tempFile);
      Enumeration<JarEntry> jarFileEnumeration = jarFile.entries();
      while (jarFileEnumeration.hasMoreElements()) {
        jarFileEnumeration.nextElement();
      }
      jarFile.close();

      if (file.isFile()) {
        file.delete();
      }

      // copy the temp shaded jar to the target file
      FileUtils.copyFile(tempFile, file);

      // clean up the temp file
      try {
        if (!tempFile.delete()) {
          // fall back to a quiet delete
          if (!FileUtils.deleteQuietly(tempFile)) {
            log.warn("Failed to delete tmp file {}", tempFile.getAbsolutePath());
          }
        }
      } catch (Exception ignore) {
        log.warn("Exception deleting temp file {}. Exception {}", tempFile.getAbsolutePath(), ignore);
      }
    }

    String absolutePath = file.getAbsolutePath();
    log.info("Shaded jar written to " + absolutePath);
    return absolutePath;
  }

  /**
   * Merges every reference.conf found in the inputs into one entry, following each copy with a
   * newline so the last line of one file cannot run into the first line of the next; the buffer
   * belongs to the instance, and each shade creates a fresh instance.
   */
  public static class AkkaResourceAppendingTransformer implements ResourceTransformer {
    String resource = "reference.conf";
    ByteArrayOutputStream data = new ByteArrayOutputStream();

    public boolean canTransformResource(String r)
    {
      // Matching ignores case, so REFERENCE.CONF is merged too, but the output entry is always
      // named reference.conf.
      if (resource != null && resource.equalsIgnoreCase(r)) {
        return true;
      }

      return false;
    }

    /**
     * The parameter shadows the field, and relocators are not applied to the contents.
     */
    public void processResource(String resource, InputStream is, List<Relocator> relocators)
      throws IOException
    {
      IOUtil.copy(is, data);
      data.write('\n');
  }

    /**
     * Nothing is written when no reference.conf was seen.
     */
    public boolean hasTransformedResource()
    {
      return data.size() > 0;
    }

    public void modifyOutputStream(JarOutputStream jos)
      throws IOException
    {
      jos.putNextEntry(new JarEntry(resource));

      IOUtil.copy(new ByteArrayInputStream(data.toByteArray()), jos);

      // Emptying the buffer lets a later use of the same instance start fresh.
      data.reset();
    }
  }

  /**
   * Packs the non-jar URLs, which are the class directories, into a jar named with prefix plus a
   * random part, written to directory or to the default temp directory when that is null.
   */
  public String jarClasses(URLList urlSet, String prefix, @Nullable File directory) throws IOException {
    URLList classOnlySet = urlSet.filter(Filters.invert(JAR_ONLY_FILTER));
    return createClasspathJar(classOnlySet, prefix, directory);
  }

  /**
   * Keeps only the URLs that open as jars; a file listed twice collapses into one set element.
   */
  private Collection<? extends File> toFiles(URLList filter) {
    Set<File> files = new HashSet<>(filter.size());
    for (URL url : filter) {
      JarURLConnection connection = getJarUrlConnection(url);
      if (connection != null) {
        try {
          files.add(FileUtils.toFile(url));
        } catch (Exception e) {
          log.error("Error:",e);
        }
      }
    }
    return files;
  }

  /**
   * The seen-names set starts with the manifest, so every source manifest is skipped and a single
   * new one is written last; across sources the first entry with a given name wins and later ones
   * are dropped. The log count covers all URLs, not only jars.
   */
  public String createClasspathJar(final URLList urlSet, String prefix, @Nullable File directory) throws IOException {
    log.info("zipping up " + urlSet.size() + " jars");

    File file = getTempFile(prefix, directory);

    try (ZipArchiveOutputStream jarout = openOutputStream(file)) {
      Set<String> files = new HashSet<>();
      files.add("META-INF/MANIFEST.MF");
      for (final URL url : urlSet) {
        JarURLConnection connection = getJarUrlConnection(url);
        if (connection != null) {
          files = copyJar(jarout, connection, files);
        } else {
          final URLConnection conn = url.openConnection();
          try {
            // URLs that are neither jars nor directories are logged and skipped rather than
            // failing the build.
            File urlFile = FileUtils.toFile(conn.getURL());
            if (urlFile.isDirectory()) {
              files = copyDirectory(jarout, conn, files);
            } else {
              String msg = "Do not know how to handle classpath URL " + url;
              log.error(msg);
            }
          } catch (Exception e) {
            String msg = "Failed to parse classpath URL " + url + ":";
            log.error(msg, e);
          }
        }
      }
      writeManifest(jarout);

      // finish writes the central directory, and the try-with-resources then closes the file.
      jarout.finish();
      log.info("Done. " + files.size() + " files written to " + file.getAbsolutePath());
    }
    return file.getAbsolutePath();
  }

  /**
   * Returns a new set that extends origFiles, leaving the caller's set untouched; a
   * duplicate-entry ZipException is ignored, and any other write error is logged, with the entry
   * skipped and its name not recorded.
   */
  protected Set<String> copyJar(ZipArchiveOutputStream jarout, JarURLConnection connection, Set<String> origFiles) throws IOException {
    Set<String> files = new HashSet<>(origFiles);
    final JarFile jarFile = connection.getJarFile();
    Enumeration<JarEntry> entries = jarFile.entries();
    while (entries.hasMoreElements()) {
      JarEntry e = entries.nextElement();
      if (!files.contains(e.getName()) && noSignaturesFileFilter.accept(e.getName())) {
        log.trace("Writing " + e.getName());
        // Built from the source JarEntry, so the name, time and other metadata carry over.
        ArchiveEntry newEntry = new JarArchiveEntry(e);
        try {
          jarout.putArchiveEntry(newEntry);
          if (!e.isDirectory()) {
            try (InputStream is = new BufferedInputStream(jarFile.getInputStream(e))) {
              IOUtils.copy(is, jarout);
            }
          }
          jarout.closeArchiveEntry();
          files.add(e.getName());
        } catch (ZipException ze) {
          if (ze.getMessage().startsWith("duplicate entry")) {
            log.debug("ignoring duplicate jar entry " + e.getName());
          } else {
            log.error("Error while writing " + e.getName() + "; attempting to continue: ", ze);
            continue;
          }
        }
      }
    }
    return files;
  }
  
  public URLList getSourceUrlList() {
    return sourceUrlList;
  }

  /**
   * A fresh Manifest with no attributes is written, so the packed jar carries nothing from the
   * source manifests.
   */
  @SuppressWarnings("deprecation")
  private void writeManifest(ZipArchiveOutputStream jarout) throws IOException {
    Manifest manifest = new Manifest();
    jarout.putArchiveEntry(new JarArchiveEntry("META-INF/MANIFEST.MF"));
    manifest.write(jarout);
    jarout.closeArchiveEntry();
  }

  /**
   * File.createTempFile creates the empty file immediately and throws IllegalArgumentException for
   * a prefix shorter than three characters.
   */
  protected File getTempFile(String prefix, File directory) throws IOException {
    File file;
    if (directory == null) {
      file = File.createTempFile(prefix, ".jar");
    } else {
      file = File.createTempFile(prefix, ".jar", directory);
    }
    return file;
  }

  /**
   * The caller must close the stream; Zip64Mode.Never makes writing fail, instead of producing a
   * Zip64 archive, once the classic zip limits on entry count or size are exceeded.
   */
  protected ZipArchiveOutputStream openOutputStream(File file) throws IOException {
    ZipArchiveOutputStream jarout = new ZipArchiveOutputStream(file);
    jarout.setCreateUnicodeExtraFields(ZipArchiveOutputStream.UnicodeExtraFieldPolicy.ALWAYS);
    jarout.setFallbackToUTF8(true);
    jarout.setUseZip64(Zip64Mode.Never);
    log.debug("Opened " + file.getPath() + " for writing");

    // Prefer UTF-8 for zip names
    jarout.setEncoding("UTF-8");
    return jarout;
  }

  protected Set<String> copyDirectory(ZipArchiveOutputStream jarout, URLConnection url, Set<String> origFiles) throws IOException {
    File directory = FileUtils.toFile(url.getURL());
    String canonicalDirPath = directory.getCanonicalPath();
    Set<String> files = new HashSet<>(origFiles);
    Iterator<File> fileIterator = FileUtils.iterateFilesAndDirs(directory, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
    while (fileIterator.hasNext()) {
      File f = fileIterator.next();
      // The length test skips the root directory, which the iterator also returns, and the +1
      // strips the separator: under root /w/classes, the file /w/classes/a/B.class becomes entry
      // a/B.class.
      if (f.getCanonicalPath().length() > canonicalDirPath.length()) {
        String filename = f.getCanonicalPath().substring(canonicalDirPath.length() + 1);
        if (!filename.isEmpty() && !files.contains(filename) && noSignaturesFileFilter.accept(filename)) {
          log.trace("Writing " + filename);
          try {
            ArchiveEntry entry = jarout.createArchiveEntry(f, filename);
            jarout.putArchiveEntry(entry);
            if (!f.isDirectory()) {
              // Directories get an entry but no content.
              FileUtils.copyFile(f, jarout);
            }
            jarout.closeArchiveEntry();
            files.add(filename);
          } catch (ZipException ze) {
            if (ze.getMessage().startsWith("duplicate entry")) {
              log.info("ignoring duplicate file entry " + filename);
            } else {
              log.error("Error while writing " + filename + "; attempting to continue: ", ze);
              continue;
            }
          }          
        }
      }
    }
    return files;
  }

  /**
   * Adapts the Plexus logger that the shader expects to SLF4J; all output goes to the
   * DefaultShader logger whatever class is passed, clz only names the Plexus logger, and threshold
   * 0 is passed to the superclass.
   */
  static class Slf4jLogger extends AbstractLogger {

    Logger logger = LoggerFactory.getLogger(DefaultShader.class);

    public Slf4jLogger(Class clz) {
      super(0, clz.getName());
    }

    @Override
    public void debug(String message, Throwable throwable) {
      if (throwable != null) {
        logger.debug(message, throwable);
      } else {
        logger.debug(message);
      }
    }

    @Override
    public void info(String message, Throwable throwable) {
      if (throwable != null) {
        logger.info(message, throwable);
      } else {
        logger.info(message);
      }
    }

    @Override
    public void warn(String message, Throwable throwable) {
      if (throwable != null) {
        logger.warn(message, throwable);
      } else {
        logger.warn(message);
      }
    }

    @Override
    public void error(String message, Throwable throwable) {
      if (throwable != null) {
        logger.error(message, throwable);
      } else {
        logger.error(message);
      }
    }

    @Override
    public void fatalError(String message, Throwable throwable) {
      this.error(message, throwable);
    }

    @Override
    public org.codehaus.plexus.logging.Logger getChildLogger(String name) {
      return this;
    }
  }
  
  /**
   * Returns a connection only for URLs that open as jars, and null for everything else instead of
   * throwing.
   */
  public static JarURLConnection getJarUrlConnection(URL url) {
    URLConnection connection;
    try {
      connection = url.openConnection();
    } catch (IOException e) {
      return null;
    }

    if (connection instanceof JarURLConnection) {
      return (JarURLConnection) connection;
    }

    // A file URL is rewrapped as jar:<url>!/ and getJarFile is called to force the file open, so
    // directories and non-zip files fail here and yield null; URLs of other protocols also yield
    // null.
    if (url.getProtocol().equals("file")) {
      try {
        URL jarUrl = new URL("jar", "", url.toExternalForm() + "!/");
        JarURLConnection juc = (JarURLConnection) jarUrl.openConnection();
        juc.getJarFile();
        return juc;
      } catch (IOException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Any parse or open failure counts as "not a jar" and is logged at debug.
   */
  public static class JarOnlyFilter implements Filter {
    public boolean accept(String name) {
      try {
        URL url = new URL(name);
        return getJarUrlConnection(url) != null;
      } catch (Exception e) {
        log.debug("Caught an exception while turning '"+name+"' into a URL. "+
          "Assuming this isn't a jar. "+e.getMessage());
      }
      return false;
    }
  }

  /**
   * The empty processResource ignores every input manifest, so no source attributes are merged
   * into the shaded jar's manifest.
   */
  private static class NewManifestResourceTransformer extends ManifestResourceTransformer {
    @Override
    public void processResource(String resource, InputStream is, List<Relocator> relocators) throws IOException {
      // skip processing and create a new manifest
    }
  }
}

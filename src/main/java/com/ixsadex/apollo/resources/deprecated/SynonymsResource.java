/*
 * Exposes a collection's synonyms.txt as a list of Synonym entries, each holding the terms to
 * match and optional replacement terms. Parsing decodes UTF-8 lines, skips blank lines, comment
 * lines and lines with no usable terms, and splits each remaining line on "=>" and commas.
 * Serializing writes one line per entry in the same "match=>replace" comma form, so a parsed list
 * can be written back.
 */
package com.ixsadex.apollo.resources.deprecated;

import com.ixsadex.apollo.client.resources.deprecated.SynonymsClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Path;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

@Deprecated
@Path("/synonyms")
@ServiceName("synonyms")
public class SynonymsResource extends AbstractSolrResourceResource<List<SynonymsClientResource.Synonym>> implements SynonymsClientResource {

  @Inject
  public SynonymsResource(ClientComponent clientComponent, ServiceInstanceFactory serviceInstanceFactory)
      throws Exception
  {
    super(clientComponent, serviceInstanceFactory);
  }

  @Override
  protected String getConfig() {
    return "synonyms.txt";
  }

  @Override
  protected List<SynonymsClientResource.Synonym> parse(byte[] data) throws Exception {
    return parseFile(data);
  }

  private static List<SynonymsClientResource.Synonym> parseFile(byte[] data) throws Exception {
    List<String> lines = IOUtils.readLines(new ByteArrayInputStream(data), "UTF-8");
    List<SynonymsClientResource.Synonym> result = new ArrayList<>(lines.size());
    for (String line : lines) {
      String item = line.trim();

      if (item.isEmpty() || item.startsWith("#")) {
        continue; // skip empty and commented lines
      }

      // A line without "=>" is treated as a set of terms with no replacement; s2 stays null, so
      // the replace list remains empty.
      String s1 = item;
      String s2 = null;
      if (item.contains("=>")) {
        // The limit of 2 splits only at the first "=>", so "a=>b=>c" gives match ["a"] and replace
        // ["b=>c"].
        String[] parts = item.split("=>", 2);
        s1 = parts[0];
        s2 = parts[1];
      }

      if (s1 == null || s1.trim().isEmpty()) {
        continue; // skip invalid entries
      }

      List<String> match = new ArrayList<>();
      // Example: " x, ,y " splits into " x", " ", "y " and yields ["x", "y"]; blank pieces are
      // dropped, so a match side made only of commas is skipped.
      for (String s : s1.split(",")) {
        String i = s.trim();
        if (!i.isEmpty()) {
          match.add(i);
        }
      }
      if (match.size() == 0) {
        continue;
      }

      List<String> replace = new ArrayList<>();
      if (s2 != null) {
        for (String s : s2.split(",")) {
          String i = s.trim();
          if (!i.isEmpty()) {
            replace.add(i);
          }
        }
      }

      SynonymsClientResource.Synonym syn = new SynonymsClientResource.Synonym();
      syn.match = match;
      // An empty replacement list leaves syn.replace unset, so "a,b=>" parses the same as "a,b".
      if (replace != null && replace.size() > 0) {
        syn.replace = replace;
      }

      result.add(syn);
    }

    return result;
  }

  @Override
  protected byte[] serialize(List<SynonymsClientResource.Synonym> obj) {
    return toByteArray(obj);
  }

  /**
   * An entry with match ["a","b"] and replace ["c"] becomes "a,b=>c\n"; an entry whose match and
   * replace are both null still produces an empty line.
   */
  private static byte[] toByteArray(List<SynonymsClientResource.Synonym> obj) {
    StringBuffer buffer = new StringBuffer();
    for (SynonymsClientResource.Synonym item : obj) {
      if (item.match != null) {
        buffer.append(StringUtils.join(item.match, ","));
      }

      if (item.replace != null && item.replace.size() > 0) {
        buffer.append("=>");
        buffer.append(StringUtils.join(item.replace, ","));
      }
      buffer.append("\n");
    }
    return buffer.toString().getBytes(Charset.forName("UTF-8"));
  }

}

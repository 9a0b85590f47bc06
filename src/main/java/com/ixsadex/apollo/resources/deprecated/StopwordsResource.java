/*
 * Exposes a collection's stopwords.txt as a list of strings, one per line, using the generic
 * config-file endpoints of its base class. Reading decodes UTF-8, trims each line and drops lines
 * that start with '#'. Writing puts a newline after each item and encodes the result as UTF-8.
 */
package com.ixsadex.apollo.resources.deprecated;

import com.ixsadex.apollo.client.resources.deprecated.StopwordsClientResource;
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

@Deprecated
@Path("/stopwords")
@ServiceName("stopwords")
public class StopwordsResource extends AbstractSolrResourceResource<List<String>> implements StopwordsClientResource {

  @Inject
  public StopwordsResource(ClientComponent clientComponent, ServiceInstanceFactory serviceInstanceFactory)
      throws Exception
  {
    super(clientComponent, serviceInstanceFactory);
  }

  @Override
  protected String getConfig() {
    return "stopwords.txt";
  }

  @Override
  protected List<String> parse(byte[] data) throws Exception {
    // Example: the bytes " a \n# note\n\nb" yield ["a", "", "b"]; lines are trimmed and comments
    // dropped, while blank lines are kept as empty strings.
    List<String> lines = IOUtils.readLines(new ByteArrayInputStream(data), "UTF-8");
    List<String> res = new ArrayList<>(lines.size());
    for (String line : lines) {
      String item = line.trim();
      if (item.startsWith("#")) {
        continue;
      }
      res.add(item);
    }
    return res;
  }

  @Override
  protected byte[] serialize(List<String> obj) throws Exception {
    // Every item, including the last, is followed by a newline, so ["a","b"] becomes "a\nb\n"; a
    // get followed by a put loses the file's comments, because parse drops them.
    StringBuffer buffer = new StringBuffer();
    for (String item : obj) {
      buffer.append(item);
      buffer.append("\n");
    }
    return buffer.toString().getBytes(Charset.forName("UTF-8"));
  }

}

/*
 * Each test builds an anonymous pipeline function whose step upper-cases the "title" of a
 * PipelineDocument. It then passes a map or an Item through call and checks that a single result
 * comes back. That result keeps the id and carries the changed title.
 */
package ixsadex.fusion.index.local;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.Lists;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * A pipeline function applied to maps or plain objects gives back maps or objects of the same
 * class, carrying what the pipeline made of each document.
 */
public class AbstractPipelineFunctionTest {

  public static class Item {
    public String id;
    public String title;
  }

  /** A pipeline that upper-cases the title. */
  private static <T> AbstractPipelineFunction<T> upperCaseTitle() {
    return new AbstractPipelineFunction<T>() {
      @Override
      protected Iterable<PipelineDocument> call(PipelineDocument doc) {
        // Needs a non-null "title" on the incoming document, because toString on a missing value
        // throws.
        doc.setField("title", doc.getFirstFieldValue("title").toString().toUpperCase());
        // Returns exactly one document per input, which both tests rely on when they assert a size
        // of 1.
        return Collections.singletonList(doc);
      }
    };
  }

  @Test
  public void mapsComeBackAsMaps() throws Exception {
    Map<String, Object> row = new HashMap<>();
    row.put("id", "1");
    row.put("title", "lamp");
    // The explicit type witness fixes T as the map type, because nothing in this expression lets
    // the compiler infer it.
    List<Map<String, Object>> out = Lists.<Map<String, Object>>newArrayList(AbstractPipelineFunctionTest.<Map<String, Object>>upperCaseTitle().call(row));
    assertEquals(1, out.size());
    assertEquals("LAMP", out.get(0).get("title"));
    assertEquals("1", out.get(0).get("id"));
  }

  @Test
  public void objectsComeBackAsObjectsOfTheirClass() throws Exception {
    Item item = new Item();
    item.id = "2";
    item.title = "cup";
    List<Item> out = Lists.newArrayList(AbstractPipelineFunctionTest.<Item>upperCaseTitle().call(item));
    assertEquals(1, out.size());
    assertEquals("CUP", out.get(0).title);
    assertEquals("2", out.get(0).id);
  }
}

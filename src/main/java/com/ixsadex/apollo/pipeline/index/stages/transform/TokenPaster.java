package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * <p> A simple set of methods to do #paste of values into text. So foo:${bar} returns foo: +
 * getter#bar() How are patterns ${FOO} resolved? Needs to be:</p>
 *
 * <ol>
 * <li>ignored if not present</li>
 * <li>If the pattern is a compound one, like ${X}${U} or ${X ${U}),
 * it must be resolved from the inside out.</li>
 * <li>A pattern is depends on the type of data we got. So EMD uses
 * PipelineDocumentFields.</li>
 * </ol>
 */
public class TokenPaster {
  private static final transient Logger LOG = LoggerFactory.getLogger(TokenPaster.class);
  // TODO: make these patterns compilable
  public static final String DOLLAR_SIGN_PREFIX = "${";
  public static final String DOLLAR_SIGN_SUFFIX = "}";

  /**
   * Returns the value for the pattern from the given data. If any argument is null, or nothing
   * is found, returns an empty string.
   *
   * @param doc from which to grab the value
   * @param pattern to match @return value retrieved from doc, or "" if something fails
   * (doc null, pattern null, name in pattern not found)
   */
  public String returnValueFrom(PipelineDocument doc, String pattern) {
    String result = null;
    if (doc != null && pattern != null) {
      pattern = pattern.trim();
      if (pattern.length() > 0) {
        // The first two characters and the last one are cut without checking that they are "${"
        // and "}"; for example, "${title}" gives "title". After trimming, the pattern needs at
        // least three characters, or substring throws.
        int beginIdx = DOLLAR_SIGN_PREFIX.length();
        int endIdx = pattern.length() - DOLLAR_SIGN_SUFFIX.length();
        String name = pattern.trim().substring(beginIdx, endIdx);
        name = name.trim();
        if (name.length() > 0) {
          // The field's first value must be a String, or the cast throws.
          result = (String) doc.getFirstFieldValue(name);
        }

      }
    }

    return (result == null) ? "" : result;
  }

  /**
   * Returns the value for the pattern from the given data as a String. If any argument is null,
   * or nothing is found, returns an empty string.
   *
   * @param xmlNode from which to grab the value
   * @param pattern to match @return value retrieved from the node, or "" if something fails
   * (node null, pattern null, invalid xpath expression)
   */
  public String returnValueFrom(Node xmlNode, String pattern) {
    String result = null;
    if (xmlNode != null && pattern != null) {
      try {
        // For example, "${/root/title}" evaluates "/root/title" against the node as a string. An
        // invalid expression is logged and gives "".
        XPath xPath = XPathFactory.newInstance().newXPath();

        pattern = pattern.trim();
        if (pattern.length() > 0) {
          int beginIdx = DOLLAR_SIGN_PREFIX.length();
          int endIdx = pattern.length() - DOLLAR_SIGN_SUFFIX.length();
          String expression = pattern.trim().substring(beginIdx, endIdx);
          expression = expression.trim();
          if (expression.length() > 0) {
            result = xPath.compile(expression).evaluate(xmlNode);
          }
        }
      } catch (XPathExpressionException e) {
        LOG.error(e.getMessage());
      }
    }

    return (result == null) ? "" : result;
  }

  /**
   * @return values for pattern, using the doc if pattern is EMD, or node if it is xpath.
   */
  public String returnValueFrom(PipelineDocument doc, Node xmlNode, String pattern) {
    String result = null;
    // The pattern must not be null. After "${", a leading "." or "/" selects XPath, as in
    // "${./name}"; anything else is read as a document field. This check runs before any trimming.
    String nakedPattern = pattern.substring(DOLLAR_SIGN_PREFIX.length());
    if (nakedPattern.startsWith(".") || nakedPattern.startsWith("/")) {
      result = returnValueFrom(xmlNode, pattern);
    } else {
      result = returnValueFrom(doc, pattern); // assumes EMD - TODO: make sure this is the case
      // through validation.
    }
    return result;
  }
}

package com.ixsadex.apollo.security;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Turns a permission path glob into a regular expression: "**" matches anything (also across
 * "/"), "*" matches within one path segment, and "{name}" matches one segment, or only the given
 * values when the permission has a parameter of that name. A trailing "/" is ignored, as it is on
 * requests. For example "/collections/{id}/**" with id=[a, b] matches "/collections/a/x/y".
 */
public class GlobPattern {

  public String buildPatternString(String path, GlobPermission.PermissionParams params) {
    String glob = path.replaceAll("/+$", "");
    StringBuilder regex = new StringBuilder();
    int i = 0;
    while (i < glob.length()) {
      char c = glob.charAt(i);
      if (c == '*') {
        if (i + 1 < glob.length() && glob.charAt(i + 1) == '*') {
          regex.append(".*");
          i += 2;
        } else {
          regex.append("[^/]*");
          i++;
        }
      } else if (c == '{' && glob.indexOf('}', i) > i) {
        int end = glob.indexOf('}', i);
        String name = glob.substring(i + 1, end);
        List<String> values = params != null && params.containsKey(name) ? params.get(name) : null;
        if (values == null || values.isEmpty()) {
          regex.append("[^/]+");
        } else {
          regex.append("(?:");
          for (int v = 0; v < values.size(); v++) {
            if (v > 0) {
              regex.append('|');
            }
            regex.append(Pattern.quote(values.get(v)));
          }
          regex.append(')');
        }
        i = end + 1;
      } else {
        int next = i + 1;
        while (next < glob.length() && glob.charAt(next) != '*' && glob.charAt(next) != '{') {
          next++;
        }
        regex.append(Pattern.quote(glob.substring(i, next)));
        i = next;
      }
    }
    return regex.toString();
  }
}

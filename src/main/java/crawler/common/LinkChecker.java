/*
 * Filters discovered links through three checks in order: a scheme allowlist, then include
 * patterns, then exclude patterns, all fixed at construction. Passing null or no entries turns off
 * any of the checks.
 */
package crawler.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Decides whether a discovered link is followed: its scheme must be legal ("*" allows any), it
 * must match one of the include regexes (if any) and none of the exclude regexes.
 */
public class LinkChecker {

    private final List<String> legalSchemes;
    private final List<Pattern> includes;
    private final List<Pattern> excludes;

    public LinkChecker(String[] legalSchemes, String[] includeRegexes, String[] excludeRegexes) {
        // Null or an empty array turns off the scheme check.
        this.legalSchemes = legalSchemes == null ? new ArrayList<>() : Arrays.asList(legalSchemes);
        this.includes = compile(includeRegexes);
        this.excludes = compile(excludeRegexes);
    }

    public boolean isAllowed(String link) {
        if (link == null) {
            return false;
        }
        if (!legalSchemes.isEmpty() && !legalSchemes.contains("*")) {
            int idx = link.indexOf("://");
            String scheme = idx > 0 ? link.substring(0, idx).toLowerCase(Locale.ROOT) : "";
            if (!legalSchemes.contains(scheme)) {
                return false;
            }
        }
        if (!includes.isEmpty() && !matchesAny(includes, link)) {
            return false;
        }
        return !matchesAny(excludes, link);
    }

    public List<String> filter(Collection<String> links) {
        List<String> res = new ArrayList<>();
        // Keeps the input order; null links are dropped because isAllowed rejects them.
        for (String link : links) {
            if (isAllowed(link)) {
                res.add(link);
            }
        }
        return res;
    }

    private static boolean matchesAny(List<Pattern> patterns, String link) {
        for (Pattern p : patterns) {
            if (p.matcher(link).matches()) {
                return true;
            }
        }
        return false;
    }

    private static List<Pattern> compile(String[] regexes) {
        List<Pattern> res = new ArrayList<>();
        if (regexes != null) {
            for (String r : regexes) {
                // Blank entries are skipped and the rest are trimmed, so empty config values add
                // no pattern; an invalid regex throws PatternSyntaxException here, at
                // construction.
                if (r != null && !r.trim().isEmpty()) {
                    res.add(Pattern.compile(r.trim()));
                }
            }
        }
        return res;
    }
}

package com.ixsadex.spark.sql.util;

/**
 * Utilities for processing SQL strings.
 */
public class SQLUtils {

    /**
     * Rewrites the first bare score column in the select list as "score() as score".
     */
    public static String preprocessSql(String inputSql) {
        if (inputSql.contains("score")) {
            // Only a query with exactly one whitespace-delimited FROM is rewritten. The example
            // "select id, score FROM t" becomes "select id, score() as score from t".
            String[] parts = inputSql.split("(?i)\\s+from\\s+");
            if (parts.length == 2) {
                String part0 = parts[0] + " from ";
                part0 = part0.replaceFirst("(\\W)score(\\W)", "$1score() as score$2");
                StringBuilder newSQL = new StringBuilder(part0);
                newSQL.append(parts[1]);
                inputSql = newSQL.toString();
            }
        }
        return inputSql;
    }

}

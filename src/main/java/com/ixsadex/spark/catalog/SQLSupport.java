/*
 * Normalizes and inspects SQL text with regular expressions. It collapses whitespace, rejects
 * statements that carry statement separators or comment markers outside quoted literals, strips
 * "default." and "`#temp`." qualifiers, and collects table names and type filter values.
 * tablesInSQL and findTypeFilters both run cleanSQL first, so their patterns can rely on single
 * spaces and no trailing semicolon. Column parsing is handed to SolrSQLSupport, with an empty map
 * as the fallback. The class holds no state and all of its members are static.
 */
package com.ixsadex.spark.catalog;

import com.google.common.base.Optional;
import com.ixsadex.spark.query.sql.SolrSQLSupport;

import java.security.AccessControlException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLSupport {

  private static final Logger log = LoggerFactory.getLogger(SQLSupport.class);

  /**
   * Matches a table name prefixed by the schema default, with or without back-ticks, and group 1
   * is the bare name; for example "`default`.`logs`" gives "logs".
   */
  public static final Pattern FULLY_QUALIFIED_TABLE_NAME_REGEX =
      Pattern.compile("`?default`?\\.`?([\\w\\-\\.]+)`?");

  public static final Pattern SHOW_TABLES_IN_REGEX =
      Pattern.compile("^(show tables|show tables in ([\\w`]+)( LIKE (.*?))?)$", Pattern.CASE_INSENSITIVE);

  public static final Pattern SHOW_SCHEMAS_REGEX =
      Pattern.compile("^show schemas(\\slike.*)?$", Pattern.CASE_INSENSITIVE);

  public static final Pattern TABLE_OPS_QUERY_REGEX =
    Pattern.compile("^(CACHE TABLE|CACHE LAZY TABLE|UNCACHE TABLE|DROP TABLE|DROP TABLE IF EXISTS|REFRESH TABLE|DESCRIBE|DESCRIBE EXTENDED)\\s([`\\w\\-\\.]+)$", Pattern.CASE_INSENSITIVE);

  public static final Pattern TABLE_NAMES_IN_SQL1 =
    Pattern.compile("\\sfrom\\s([`\\w\\-\\.]+)\\s?", Pattern.CASE_INSENSITIVE);

  /**
   * Matches a comma-separated FROM list of two to four tables, each with an optional alias, and
   * the table names land in groups 1, 5, 10 and 15, which is why tablesInSQL passes exactly those
   * indexes.
   */
  public static final Pattern TABLE_NAMES_IN_SQL2 =
    Pattern.compile("\\sfrom\\s([`\\w\\-\\.]+)(\\s(as\\s)?([`\\w\\-\\.]+))?,\\s?([`\\w\\-\\.]+)(\\s(as\\s)?([`\\w\\-\\.]+))?(,\\s?([`\\w\\-\\.]+)(\\s(as\\s)?([`\\w\\-\\.]+))?)?(,\\s?([`\\w\\-\\.]+)(\\s(as\\s)?([`\\w\\-\\.]+))?)?", Pattern.CASE_INSENSITIVE);

  public static final Pattern TABLE_NAMES_IN_SQL3 =
      Pattern.compile("\\sjoin\\s([`\\w\\-\\.]+)\\s?", Pattern.CASE_INSENSITIVE);

  public static final Pattern countStarSql =
    Pattern.compile("select (count\\([\\*1]\\)) from ([\\w\\-\\.]+)", Pattern.CASE_INSENSITIVE);

  /**
   * A single-quoted literal in which a doubled quote '' stays inside the literal instead of ending
   * it.
   */
  public static final Pattern TEXT_BLOCK_IN_SQL = Pattern.compile("'(''|[^'])*'");

  public static final Pattern SELECT_STAR_WRAPPER =
      Pattern.compile("^select \\* from \\((\\s?select .+?)\\) (as )?[\\`\\w\\-\\.]+( LIMIT [0-9]+)?$", Pattern.CASE_INSENSITIVE);

  public static final Pattern nestedSolrSubQueryPattern = Pattern.compile("\\(SELECT .*? (\\(SELECT .*?\\) as solr) .*\\)", Pattern.CASE_INSENSITIVE);

  public static final Pattern solrSubQueryPattern = Pattern.compile("\\((\\s?SELECT .*?\\)) as solr", Pattern.CASE_INSENSITIVE);
  public static final Pattern solrCollectionInSqlPattern = Pattern.compile("\\sfrom\\s([\\w\\-\\.]+)\\s?", Pattern.CASE_INSENSITIVE);

  public static final Pattern REFRESH_TABLE =
      Pattern.compile("^refresh table (.*)$", Pattern.CASE_INSENSITIVE);

  public static final Pattern DESCRIBE_TABLE =
      Pattern.compile("^DESCRIBE (EXTENDED )?(.*)$", Pattern.CASE_INSENSITIVE);

  public static final String CONN_CHECK_SQL =
    "SELECT * FROM (SELECT 1 -- validate still connected) LIMIT_ZERO LIMIT 0";

  public static final Pattern CREATE_CATALOG_VIEW = Pattern.compile(
      "^CREATE OR REPLACE TEMPORARY VIEW (.*?) USING fusion_catalog OPTIONS \\(table \\\"(.*?)\\\"(,\\sflush_cache \\\"(true|false)\\\")?(,\\s.*)?\\)$",
      Pattern.CASE_INSENSITIVE);

  /**
   * For example "select a ,\n b from t;" becomes "select a , b from t;", then "select a, b from
   * t;", and finally "select a, b from t" once the one trailing semicolon is cut.
   */
  public static final String cleanSQL(String sql) {
    String sqlStmt = sql.replaceAll("\\s+", " ").trim();
    sqlStmt = sqlStmt.replace(" ( ", " (").replace(" ) ", ") ").replace(" , ", ", ");
    if (sqlStmt.endsWith(";")) {
      sqlStmt = sqlStmt.substring(0, sqlStmt.length()-1);
    }
    return sqlStmt;
  }

  /**
   * SolrSQLSupport's columns are returned only when non-empty; an empty result or any exception is
   * logged and yields Collections.emptyMap(), which callers cannot add to.
   */
  public static Map<String,String> parseColumns(String sqlText) {
    try {
      Map<String,String> cols = SolrSQLSupport.parseColumns(sqlText);
      if (!cols.isEmpty()) {
        return cols;
      }

      log.warn("No columns found for sub-query ["+sqlText+"], cannot push down into Solr!");
    } catch (Exception e) {
      log.warn("Failed to parse columns for sub-query ["+sqlText+"] due to: "+e);
    }
    return Collections.emptyMap();
  }

  /**
   * Deterministic: the same SQL text and table always give the same name, formed as the table
   * name, "_sspd_" and the 32 hex digits of the MD5 digest.
   */
  public static final String getTempTableName(String sqlText, String tableName) {
    String md5 = DigestUtils.md5Hex(sqlText);
    return tableName+"_sspd_"+md5;
  }

  /**
   * Only the first FROM match counts, and the pattern needs whitespace before "from", so text that
   * begins with "from" finds nothing and yields absent.
   */
  public static Optional<String> findSolrCollectionNameInSql(String sqlText) {
    // get the collection name from the FROM clause of the SQL
    Matcher collectionIdMatcher = solrCollectionInSqlPattern.matcher(sqlText);
    if (!collectionIdMatcher.find()) {
      log.warn("No push-down to Solr! Cannot determine collection name from Solr SQL query: "+sqlText);
      return Optional.absent();
    }
    return Optional.fromNullable(collectionIdMatcher.group(1));
  }

  public static String stripSchemaFromTables(String sqlStmt) {
    String origSql = sqlStmt;

    // fully-qualified table names in the FROM or JOIN clause need to be mapped back to the table name
    sqlStmt = sqlStmt.replaceAll("`#temp`\\.", "");

    Matcher fqtnMatcher = SQLSupport.FULLY_QUALIFIED_TABLE_NAME_REGEX.matcher(sqlStmt);
    if (fqtnMatcher.find()) {
      // store off the fully-qualified name and the bare table name
      List<String[]> groups = new LinkedList<String[]>();
      // All matches are gathered first; each full match is then replaced everywhere in the text by
      // its bare name with a literal String.replace.
      do {
        groups.add(new String[]{fqtnMatcher.group(0), fqtnMatcher.group(1)});
      } while (fqtnMatcher.find());

      for (String[] pair : groups) {
        sqlStmt = sqlStmt.replace(pair[0], pair[1]);
      }
      log.debug("Replaced usage of fully-qualified table names in SQL {} to: {}", origSql, sqlStmt);
    }
    return sqlStmt;
  }

  /**
   * Quoted literals are swapped for a placeholder first, so "where a = 'x;y'" passes, while
   * "select 1; select 2" throws AccessControlException.
   */
  public static void checkForSuspiciousSQL(String sqlStmt) {
    // not allowed to contain ; or /* or -- outside a text block
    String sqlWithoutTextBlocks = TEXT_BLOCK_IN_SQL.matcher(sqlStmt).replaceAll("TEXT_BLOCK_HERE");
    if (sqlWithoutTextBlocks.contains(";") || sqlWithoutTextBlocks.contains("--") || sqlWithoutTextBlocks.contains("/*")) {
      throw new AccessControlException("SQL "+sqlStmt+" contains suspicious commands outside of a text block!");
    }
  }

  public static Set<String> tablesInSQL(String sqlStmt) {
    String sqlCollapsed = cleanSQL(sqlStmt);
    Set<String> tables = null;

    // if this is a table operation statement, get the table name directly
    Matcher tableOpsQueryMatcher = TABLE_OPS_QUERY_REGEX.matcher(sqlCollapsed);
    // A table operation such as "DESCRIBE EXTENDED t" returns only that name, keeping any
    // back-ticks or schema, and it returns early, so the immutable singleton never gets the
    // variable names added below.
    if (tableOpsQueryMatcher.find()) {
      return Collections.singleton(tableOpsQueryMatcher.group(2));
    } else {
      tables = new HashSet<String>();

      // The patterns overlap, since the first FROM table is found by both TABLE_NAMES_IN_SQL1 and
      // TABLE_NAMES_IN_SQL2, and the set absorbs the duplicates.
      Matcher fromMatcher = TABLE_NAMES_IN_SQL1.matcher(sqlCollapsed);
      extractTableNames(fromMatcher, tables, new int[] { 1 });

      fromMatcher = TABLE_NAMES_IN_SQL2.matcher(sqlCollapsed);
      extractTableNames(fromMatcher, tables, new int[] { 1, 5, 10, 15 });

      Matcher joinMatcher = TABLE_NAMES_IN_SQL3.matcher(sqlCollapsed);
      extractTableNames(joinMatcher, tables, new int[] { 1 });
    }

    // handle use of variables instead of the "real" table name
    if (sqlCollapsed.contains("$inputCollection")) {
      tables.add("$inputCollection");
    }
    if (sqlCollapsed.contains("${inputCollection}")) {
      tables.add("${inputCollection}");
    }

    return tables;
  }

  /**
   * Groups that did not take part in a match come back null and are skipped; a name qualified with
   * default is cut to its bare name before back-ticks are removed.
   */
  private static void extractTableNames(Matcher tableNameMatcher, Set<String> tables, int[] groups) {
    while (tableNameMatcher.find()) {
      for (int g=0; g<groups.length; g++) {
        String tableName = tableNameMatcher.group(groups[g]);
        if (tableName != null) {
          Matcher fqtnMatcher = SQLSupport.FULLY_QUALIFIED_TABLE_NAME_REGEX.matcher(tableName);
          if (fqtnMatcher.matches()) {
            tableName = fqtnMatcher.group(1);
          }
          tables.add(tableName.replace("`", "")); // remove back-ticks if present
        }
      }
    }
  }

  /**
   * TYPE_FILTER is case sensitive while WHERE_TYPE_IN is not; in both, group 3 holds the value or
   * list, and group 1 is an optional table prefix.
   */
  private static final Pattern TYPE_FILTER = Pattern.compile("(\\w*\\.)?(type|type_s)\\s?=\\s?['\"](.*?)['\"]");
  private static final Pattern WHERE_TYPE_IN = Pattern.compile("(\\w*\\.)?(type|type_s) IN \\((.*?)\\)", Pattern.CASE_INSENSITIVE);
  private static final Pattern TYPE_VALUE = Pattern.compile("['\"](.*?)['\"]");

  /**
   * For example "type = 'a' or t.type_s IN ('b', 'c')" gives {a, b, c}; WHERE_TYPE_IN needs
   * exactly one space around IN, which cleanSQL ensures.
   */
  public static Set<String> findTypeFilters(String rawSql) {
    Set<String> typeFilters = new HashSet<String>();
    String sql = cleanSQL(rawSql);
    Matcher typeFilterRegex = TYPE_FILTER.matcher(sql);
    while (typeFilterRegex.find()) {
      String g = typeFilterRegex.group(3).trim();
      if (!g.isEmpty())
        typeFilters.add(g);
    }

    typeFilterRegex = WHERE_TYPE_IN.matcher(sql);
    while (typeFilterRegex.find()) {
      String g = typeFilterRegex.group(3).trim();
      if (!g.isEmpty()) {
        Matcher typeValMatcher = TYPE_VALUE.matcher(g);
        while (typeValMatcher.find()) {
          typeFilters.add(typeValMatcher.group(1));
        }
      }
    }

    return typeFilters;
  }
}

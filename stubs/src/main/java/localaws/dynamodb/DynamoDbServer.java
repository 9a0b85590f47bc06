/*
 * Stand-in for a local DynamoDB server (the vendor's DynamoDB Local may not be used, and Maven
 * Central serves no other): an in-memory server on this machine that speaks DynamoDB's JSON protocol
 * for CreateTable, GetItem, UpdateItem (SET, ADD; condition expressions) and Scan
 * (filter and projection expressions, one page). The archive's DynamoDB metadata store talks to it
 * when com.ixsadex.apollo.archive.aws.dynamodb.local is true (http://localhost:8000).
 * Run: java -cp <fusion jars> localaws.dynamodb.DynamoDbServer [port [table...]]
 */
package localaws.dynamodb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DynamoDbServer {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final Pattern TOKEN = Pattern.compile("\\s*(<=|>=|<>|[=<>(),+\\-]|[:#]?[A-Za-z_][A-Za-z0-9_.]*)");

  /** Table name to its hash key attribute and items (key value to item). */
  private final Map<String, Table> tables = new ConcurrentHashMap<>();
  private final HttpServer server;

  public DynamoDbServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
  }

  public static void main(String[] args) throws IOException {
    DynamoDbServer server = new DynamoDbServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
    // Further arguments name tables to create, each keyed by its string attribute "id".
    for (int i = 1; i < args.length; i++) {
      server.tables.put(args[i], new Table("id"));
    }
    server.start();
    System.out.println("DynamoDB stand-in listening on " + server.getPort());
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  private static class Table {
    final String hashKey;
    final Map<String, ObjectNode> items = new LinkedHashMap<>();

    Table(String hashKey) {
      this.hashKey = hashKey;
    }
  }

  private static class DynamoException extends Exception {
    final String type;

    DynamoException(String type, String message) {
      super(message);
      this.type = type;
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    JsonNode response;
    try {
      String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
      JsonNode request = MAPPER.readTree(exchange.getRequestBody());
      response = dispatch(target == null ? "" : target.substring(target.indexOf('.') + 1), request);
    } catch (DynamoException e) {
      status = 400;
      response = error(e.type, e.getMessage());
    } catch (Exception e) {
      status = 400;
      response = error("ValidationException", String.valueOf(e.getMessage()));
    }
    byte[] body = MAPPER.writeValueAsBytes(response);
    exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static ObjectNode error(String type, String message) {
    ObjectNode node = MAPPER.createObjectNode();
    node.put("__type", "com.amazonaws.dynamodb.v20120810#" + type);
    node.put("message", message);
    return node;
  }

  private JsonNode dispatch(String operation, JsonNode request) throws Exception {
    if ("CreateTable".equals(operation)) {
      return createTable(request);
    }
    Table table = tables.get(request.path("TableName").asText());
    if (table == null) {
      throw new DynamoException("ResourceNotFoundException", "Requested resource not found: " + request.path("TableName").asText());
    }
    synchronized (table) {
      switch (operation) {
        case "GetItem": {
          ObjectNode item = table.items.get(keyOf(table, request.path("Key")));
          ObjectNode result = MAPPER.createObjectNode();
          if (item != null) result.set("Item", item.deepCopy());
          return result;
        }
        case "UpdateItem":
          return updateItem(table, request);
        case "Scan":
          return scan(table, request);
        default:
          throw new DynamoException("UnknownOperationException", "Unsupported operation " + operation);
      }
    }
  }

  private JsonNode createTable(JsonNode request) throws DynamoException {
    String name = request.path("TableName").asText();
    String hashKey = null;
    for (JsonNode key : request.path("KeySchema")) {
      if ("HASH".equals(key.path("KeyType").asText())) hashKey = key.path("AttributeName").asText();
    }
    if (hashKey == null || tables.putIfAbsent(name, new Table(hashKey)) != null) {
      throw new DynamoException("ResourceInUseException", "Table " + name + " exists or has no hash key");
    }
    ObjectNode description = MAPPER.createObjectNode();
    description.putObject("TableDescription").put("TableName", name).put("TableStatus", "ACTIVE");
    return description;
  }

  private static String keyOf(Table table, JsonNode item) throws DynamoException {
    JsonNode key = item.path(table.hashKey);
    if (key.isMissingNode()) throw new DynamoException("ValidationException", "Missing key " + table.hashKey);
    return key.toString();
  }

  private JsonNode updateItem(Table table, JsonNode request) throws Exception {
    String key = keyOf(table, request.path("Key"));
    ObjectNode old = table.items.get(key);
    ObjectNode item = old != null ? old.deepCopy() : ((ObjectNode) request.path("Key")).deepCopy();
    if (request.hasNonNull("ConditionExpression")
        && !new Parser(request.path("ConditionExpression").asText(), request).condition(old == null ? MAPPER.createObjectNode() : old)) {
      throw new DynamoException("ConditionalCheckFailedException", "The conditional request failed");
    }
    new Parser(request.path("UpdateExpression").asText(), request).update(old == null ? item.deepCopy() : old, item);
    table.items.put(key, item);
    ObjectNode result = MAPPER.createObjectNode();
    if ("ALL_NEW".equals(request.path("ReturnValues").asText())) result.set("Attributes", item.deepCopy());
    return result;
  }

  private JsonNode scan(Table table, JsonNode request) throws Exception {
    List<JsonNode> found = new ArrayList<>();
    for (ObjectNode item : table.items.values()) {
      if (request.hasNonNull("FilterExpression") && !new Parser(request.path("FilterExpression").asText(), request).condition(item)) {
        continue;
      }
      if (request.hasNonNull("ProjectionExpression")) {
        ObjectNode projected = MAPPER.createObjectNode();
        Parser names = new Parser(null, request);
        for (String path : request.path("ProjectionExpression").asText().split(",")) {
          String name = names.name(path.trim());
          if (item.has(name)) projected.set(name, item.get(name));
        }
        found.add(projected);
      } else {
        found.add(item.deepCopy());
      }
    }
    ObjectNode result = MAPPER.createObjectNode();
    result.putArray("Items").addAll(found);
    result.put("Count", found.size());
    result.put("ScannedCount", table.items.size());
    return result;
  }

  /** Recursive-descent reader of condition and update expressions over one request's names and values. */
  private static class Parser {
    private final List<String> tokens = new ArrayList<>();
    private final JsonNode names;
    private final JsonNode values;
    private int pos;

    Parser(String expression, JsonNode request) throws DynamoException {
      this.names = request.path("ExpressionAttributeNames");
      this.values = request.path("ExpressionAttributeValues");
      if (expression == null) return;
      Matcher m = TOKEN.matcher(expression);
      int end = 0;
      while (m.find() && m.start() == end) {
        tokens.add(m.group(1));
        end = m.end();
      }
      if (!expression.substring(end).trim().isEmpty()) {
        throw new DynamoException("ValidationException", "Invalid expression: " + expression);
      }
    }

    String name(String token) {
      return token.startsWith("#") ? names.path(token).asText() : token;
    }

    private String peek() {
      return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String token) {
      if (peek().equalsIgnoreCase(token)) {
        pos++;
        return true;
      }
      return false;
    }

    private String next() throws DynamoException {
      if (pos >= tokens.size()) throw new DynamoException("ValidationException", "Unexpected end of expression");
      return tokens.get(pos++);
    }

    private void expect(String token) throws DynamoException {
      if (!accept(token)) throw new DynamoException("ValidationException", "Expected " + token + " at " + peek());
    }

    boolean condition(JsonNode item) throws DynamoException {
      boolean result = or(item);
      if (pos != tokens.size()) throw new DynamoException("ValidationException", "Unexpected " + peek());
      return result;
    }

    private boolean or(JsonNode item) throws DynamoException {
      boolean result = and(item);
      while (accept("OR")) result |= and(item);
      return result;
    }

    private boolean and(JsonNode item) throws DynamoException {
      boolean result = not(item);
      while (accept("AND")) result &= not(item);
      return result;
    }

    private boolean not(JsonNode item) throws DynamoException {
      if (accept("NOT")) return !not(item);
      if (accept("(")) {
        boolean result = or(item);
        expect(")");
        return result;
      }
      String function = peek().toLowerCase(Locale.ROOT);
      if (function.equals("attribute_exists") || function.equals("attribute_not_exists") || function.equals("begins_with")) {
        pos++;
        expect("(");
        JsonNode first = operand(item);
        JsonNode second = accept(",") ? operand(item) : null;
        expect(")");
        if (function.equals("attribute_exists")) return first != null;
        if (function.equals("attribute_not_exists")) return first == null;
        return first != null && second != null && first.has("S") && first.path("S").asText().startsWith(second.path("S").asText());
      }
      JsonNode left = operand(item);
      String comparator = next();
      JsonNode right = operand(item);
      if (left == null || right == null) return false;
      int cmp = compare(left, right);
      switch (comparator) {
        case "=": return cmp == 0;
        case "<>": return cmp != 0;
        case "<": return cmp < 0;
        case "<=": return cmp <= 0;
        case ">": return cmp > 0;
        case ">=": return cmp >= 0;
        default: throw new DynamoException("ValidationException", "Unknown comparator " + comparator);
      }
    }

    private static int compare(JsonNode left, JsonNode right) {
      if (left.has("N") && right.has("N")) {
        return new BigDecimal(left.path("N").asText()).compareTo(new BigDecimal(right.path("N").asText()));
      }
      return left.equals(right) ? 0 : left.toString().compareTo(right.toString());
    }

    /** A path (value in the item, null when absent) or a :value. */
    private JsonNode operand(JsonNode item) throws DynamoException {
      String token = next();
      if (token.startsWith(":")) {
        JsonNode value = values.get(token);
        if (value == null) throw new DynamoException("ValidationException", "No value for " + token);
        return value;
      }
      return item.get(name(token));
    }

    /** Applies SET and ADD clauses; operands read the item as it was before the update. */
    void update(JsonNode before, ObjectNode item) throws DynamoException {
      while (pos < tokens.size()) {
        String clause = next().toUpperCase(Locale.ROOT);
        do {
          String path = name(next());
          if (clause.equals("SET")) {
            expect("=");
            JsonNode value = operand(before);
            if (peek().equals("+") || peek().equals("-")) {
              boolean plus = next().equals("+");
              value = number(value, operand(before), plus);
            }
            if (value == null) throw new DynamoException("ValidationException", "No value to set " + path);
            item.set(path, value);
          } else if (clause.equals("ADD")) {
            item.set(path, number(before.get(path) == null ? zero() : before.get(path), operand(before), true));
          } else {
            throw new DynamoException("ValidationException", "Unsupported update clause " + clause);
          }
        } while (accept(","));
      }
    }

    private static JsonNode zero() {
      return MAPPER.createObjectNode().put("N", "0");
    }

    private static JsonNode number(JsonNode left, JsonNode right, boolean plus) throws DynamoException {
      if (left == null || right == null || !left.has("N") || !right.has("N")) {
        throw new DynamoException("ValidationException", "Arithmetic needs two numbers");
      }
      BigDecimal a = new BigDecimal(left.path("N").asText());
      BigDecimal b = new BigDecimal(right.path("N").asText());
      return MAPPER.createObjectNode().put("N", (plus ? a.add(b) : a.subtract(b)).toPlainString());
    }
  }
}

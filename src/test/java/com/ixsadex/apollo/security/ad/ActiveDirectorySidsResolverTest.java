/*
 * Starts an in-memory LDAP server laid out like an Active Directory domain: the root DSE names the
 * base DN, and each user entry carries its binary objectSid and tokenGroups. Two tests resolve
 * user names to SID strings directly through ActiveDirectorySidsResolver, covering escaping of the
 * name and a DN that contains a slash. The third builds the active-directory-security-trimming
 * query stage from its JSON config, runs it on a query for jdoe and checks the fq it adds. The
 * directory is started once for the class and every test only reads from it.
 */
package com.ixsadex.apollo.security.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.stages.ActiveDirectorySecurityTrimmingStage;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import javax.ws.rs.core.MultivaluedHashMap;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Resolves a user's SIDs (its own and its tokenGroups) from a directory server in this JVM that holds
 * the entries the way Active Directory returns them; the active-directory-security-trimming query stage
 * turns them into a filter query.
 */
public class ActiveDirectorySidsResolverTest {

  /**
   * Shared by all tests; started in startDirectory and shut down in stopDirectory.
   */
  private static InMemoryDirectoryServer server;

  /** A Windows SID in its binary form: revision, count, 6-byte authority, little-endian sub-authorities. */
  static byte[] sid(int authority, int... subAuthorities) {
    // Eight header bytes plus four per sub-authority; sid(5, 21, 1004, 1105) makes 8 + 3 * 4 = 20
    // bytes.
    ByteBuffer buffer = ByteBuffer.allocate(8 + 4 * subAuthorities.length);
    // Five zero bytes come before the authority byte, so the authority fills only the last of its
    // six bytes and the int is cut to its low byte by the cast.
    buffer.put((byte) 1).put((byte) subAuthorities.length).put(new byte[5]).put((byte) authority);
    // The switch comes after the header, so only the sub-authorities are written little-endian.
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    for (int subAuthority : subAuthorities) {
      buffer.putInt(subAuthority);
    }
    // The buffer was sized exactly, so its backing array is the whole SID with no spare bytes.
    return buffer.array();
  }

  @BeforeClass
  public static void startDirectory() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=corp,dc=example");
    // Without a schema the server accepts AD-style attributes such as objectSid;binary and
    // tokenGroups;binary on a user entry.
    config.setSchema(null);
    // as Active Directory names its base in the root DSE
    config.setCustomRootDSEAttributes(Collections.singletonList(new Attribute("defaultNamingContext", "dc=corp,dc=example")));
    server = new InMemoryDirectoryServer(config);
    server.startListening();
    // The base entry is added first because the user entries are its children.
    server.add(new Entry("dc=corp,dc=example", new Attribute("objectClass", "domain"), new Attribute("dc", "corp")));
    String dn = "cn=John Doe,dc=corp,dc=example";
    // jdoe's own SID plus two group SIDs, which together give the three strings expected for jdoe.
    server.add(new Entry(dn,
        new Attribute("objectClass", "user"),
        new Attribute("sAMAccountName", "jdoe"),
        new Attribute("distinguishedName", dn),
        new Attribute("objectSid;binary", sid(5, 21, 1004, 1105)),
        new Attribute("tokenGroups;binary", Arrays.asList(sid(5, 21, 1004, 513), sid(5, 32, 545)).toArray(new byte[0][]))));
    // A user whose DN contains a slash.
    String slashDn = "cn=Sales/West,dc=corp,dc=example";
    server.add(new Entry(slashDn,
        new Attribute("objectClass", "user"),
        new Attribute("sAMAccountName", "swest"),
        new Attribute("distinguishedName", slashDn),
        new Attribute("objectSid;binary", sid(5, 21, 1004, 1106)),
        new Attribute("tokenGroups;binary", Arrays.asList(sid(5, 21, 1004, 513)).toArray(new byte[0][]))));
  }

  @AfterClass
  public static void stopDirectory() {
    // true also closes any connections that are still open.
    server.shutDown(true);
  }

  @Test
  public void resolvesTheUserSidAndItsGroupSids() throws Exception {
    // The second and third constructor arguments are null; the search base is set just below.
    ActiveDirectorySidsResolver resolver =
        new ActiveDirectorySidsResolver("ldap://localhost:" + server.getListenPort(), null, null);
    resolver.setUserBasedn("dc=corp,dc=example");

    // The result merges the user's own SID with both tokenGroups SIDs, each as
    // S-revision-authority-subauthorities: sid(5, 32, 545) becomes S-1-5-32-545.
    assertEquals(new HashSet<>(Arrays.asList("S-1-5-21-1004-1105", "S-1-5-21-1004-513", "S-1-5-32-545")),
        resolver.resolve("jdoe"));
    // The name is escaped before it goes into the filter, so a wildcard matches no one.
    assertTrue(resolver.resolve("jd*").isEmpty());
  }

  @Test
  public void resolvesAUserWhoseNameHasASlash() throws Exception {
    ActiveDirectorySidsResolver resolver =
        new ActiveDirectorySidsResolver("ldap://localhost:" + server.getListenPort(), null, null);
    resolver.setUserBasedn("dc=corp,dc=example");

    // The slash in the DN must not stop the lookup: the result is the user's SID and the one
    // shared group SID.
    assertEquals(new HashSet<>(Arrays.asList("S-1-5-21-1004-1106", "S-1-5-21-1004-513")), resolver.resolve("swest"));
  }

  @Test
  public void theTrimmingStageFiltersTheQueryByTheUsersSids() throws Exception {
    // enableCache false makes the stage ask the directory on every query.
    StageConfig config = ObjectMapperFactory.create().readValue("{\"type\":\"active-directory-security-trimming\",\"id\":\"ad\","
        + "\"server\":\"ldap://localhost:" + server.getListenPort() + "\",\"enableCache\":false}", StageConfig.class);
    MetricRegistry metrics = new MetricRegistry();
    ActiveDirectorySecurityTrimmingStage stage = new ActiveDirectorySecurityTrimmingStage(new StageAssistFactoryParams("ad",
        DefaultContext.DEFAULT_CONTEXT_FACTORY, metrics, config), new DefaultExecutorComponent(metrics), new DefaultActiveDirectorySidsResolverFactory());
    // init is called before process.
    stage.init();
    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
    params.add("q", "payroll");
    // The stage takes the user from the username request parameter.
    params.add("username", "jdoe");
    QueryRequestAndResponse query = QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET");
    Context context = DefaultContext.newContext();
    // The context carries the DEFAULT authorization context.
    context.put("authorizationContext", AuthorizationContext.DEFAULT);
    stage.process(query, context);
    String fq = query.request.getFirstParam("fq");
    // The filter uses the lucene parser with OR as its default operator, lets through documents
    // with no acl_ss at all, and for each SID adds a WINAS term and a negated WINDS term with
    // every hyphen escaped; the checked pair is for S-1-5-32-545, one of jdoe's group SIDs.
    assertTrue(fq, fq.startsWith("{!lucene q.op=OR} ( *:* -acl_ss:* ) (") && fq.contains(" acl_ss:WINAS\\-1\\-5\\-32\\-545 -acl_ss:WINDS\\-1\\-5\\-32\\-545"));
    // jdoe's own SID appears as well, not only the group SIDs.
    assertTrue(fq, fq.contains("acl_ss:WINAS\\-1\\-5\\-21\\-1004\\-1105"));
  }
}

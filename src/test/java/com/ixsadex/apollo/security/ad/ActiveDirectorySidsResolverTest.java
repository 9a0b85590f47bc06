package com.ixsadex.apollo.security.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Resolves a user's SIDs (its own and its tokenGroups) from a directory server in this JVM that holds
 * the entries the way Active Directory returns them.
 */
public class ActiveDirectorySidsResolverTest {

  private static InMemoryDirectoryServer server;

  /** A Windows SID in its binary form: revision, count, 6-byte authority, little-endian sub-authorities. */
  static byte[] sid(int authority, int... subAuthorities) {
    ByteBuffer buffer = ByteBuffer.allocate(8 + 4 * subAuthorities.length);
    buffer.put((byte) 1).put((byte) subAuthorities.length).put(new byte[5]).put((byte) authority);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    for (int subAuthority : subAuthorities) {
      buffer.putInt(subAuthority);
    }
    return buffer.array();
  }

  @BeforeClass
  public static void startDirectory() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=corp,dc=example");
    config.setSchema(null);
    server = new InMemoryDirectoryServer(config);
    server.startListening();
    server.add(new Entry("dc=corp,dc=example", new Attribute("objectClass", "domain"), new Attribute("dc", "corp")));
    String dn = "cn=John Doe,dc=corp,dc=example";
    server.add(new Entry(dn,
        new Attribute("objectClass", "user"),
        new Attribute("sAMAccountName", "jdoe"),
        new Attribute("distinguishedName", dn),
        new Attribute("objectSid;binary", sid(5, 21, 1004, 1105)),
        new Attribute("tokenGroups;binary", Arrays.asList(sid(5, 21, 1004, 513), sid(5, 32, 545)).toArray(new byte[0][]))));
  }

  @AfterClass
  public static void stopDirectory() {
    server.shutDown(true);
  }

  @Test
  public void resolvesTheUserSidAndItsGroupSids() throws Exception {
    ActiveDirectorySidsResolver resolver =
        new ActiveDirectorySidsResolver("ldap://localhost:" + server.getListenPort(), null, null);
    resolver.setUserBasedn("dc=corp,dc=example");

    assertEquals(new HashSet<>(Arrays.asList("S-1-5-21-1004-1105", "S-1-5-21-1004-513", "S-1-5-32-545")),
        resolver.resolve("jdoe"));
    // The name is escaped before it goes into the filter, so a wildcard matches no one.
    assertTrue(resolver.resolve("jd*").isEmpty());
  }
}

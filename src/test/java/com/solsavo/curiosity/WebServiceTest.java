/*
 * Runs AndroidWebService's post calls against a local HttpServer that each test starts on a free
 * port, over plain HTTP or over HTTPS with a PKCS12 keystore from the test classpath. serve builds
 * the server and returns its URL, post starts a post and idles Device until checkPostComplete
 * reports 1, and assertSucceeded and assertFailed check the three values a finished post exposes.
 * Success means 0, "" and the echoed bytes; failure means -1, "HttpPost error" and null.
 * Device.launch runs before every test, and stop shuts the server and clears the trust store path
 * so one test's trust setting does not reach the next.
 */
package com.solsavo.curiosity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
  private HttpServer server;
  private final AndroidWebService service = new AndroidWebService();

  @Before
  public void launch() throws Exception {
    Device.launch();
  }

  @After
  public void stop() {
    // server stays null in a test that never calls serve, such as the refused-connection test.
    if (server != null) {
      server.stop(0);
    }
    System.clearProperty("javax.net.ssl.trustStore");
  }

  private static String keystore(String name) {
    // The keystore sits at the classpath root; getPath gives a file path usable both by
    // FileInputStream and by the trustStore system property.
    return WebServiceTest.class.getResource("/" + name).getPath();
  }

  /** Serves "echo:" and the posted body, over https when a keystore is named. */
  private String serve(String keystoreName) throws Exception {
    // Port 0 lets the system pick a free port; the chosen port is read back from getAddress when
    // the URL is built.
    InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
    if (keystoreName == null) {
      server = HttpServer.create(address, 0);
    } else {
      KeyStore keys = KeyStore.getInstance("PKCS12");
      keys.load(new FileInputStream(keystore(keystoreName)), "changeit".toCharArray());
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(keys, "changeit".toCharArray());
      SSLContext context = SSLContext.getInstance("TLS");
      // Null trust managers and random source take the defaults; the server side only needs its
      // own key to present a certificate.
      context.init(keyManagers.getKeyManagers(), null, null);
      HttpsServer https = HttpsServer.create(address, 0);
      https.setHttpsConfigurator(new HttpsConfigurator(context));
      server = https;
    }
    server.createContext("/", exchange -> {
      if (exchange.getRequestURI().getPath().equals("/empty")) {
        // Length -1 means no body is sent, so the exchange is closed directly rather than through
        // a response stream.
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
        return;
      }
      // Any path but /empty echoes the request body with a prefix; posting "ping" yields
      // "echo:ping", which assertSucceeded expects.
      byte[] body = ("echo:" + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return (keystoreName == null ? "http" : "https") + "://127.0.0.1:" + server.getAddress().getPort() + "/post";
  }

  /** Posts as the game does and polls until the post completes. */
  private int post(String url) throws Exception {
    int post = service.createPostWithUrl(url, "application/json", "ping".getBytes("UTF-8"));
    Device.idleUntil(() -> service.checkPostComplete(post) == 1);
    assertEquals(1, service.checkPostComplete(post));
    return post;
  }

  private void assertSucceeded(int post) throws Exception {
    assertEquals(0, service.getPostErrorCode(post));
    assertEquals("", service.getPostErrorString(post));
    assertArrayEquals("echo:ping".getBytes("UTF-8"), service.getPostResponseBytes(post));
  }

  private void assertFailed(int post) {
    assertEquals(-1, service.getPostErrorCode(post));
    assertEquals("HttpPost error", service.getPostErrorString(post));
    assertNull(service.getPostResponseBytes(post));
  }

  @Test
  public void postCompletesWithTheResponseAndExpiresWhenDestroyed() throws Exception {
    int post = post(serve(null));
    assertSucceeded(post);
    // Once destroyed, the id still reports complete but with code -2 and "HttpPost expired"
    // instead of its earlier result.
    service.destroyPost(post);
    assertEquals(-2, service.getPostErrorCode(post));
    assertEquals("HttpPost expired", service.getPostErrorString(post));
    assertEquals(1, service.checkPostComplete(post));
  }

  @Test
  public void noContentReplySucceedsWithAnEmptyBody() throws Exception {
    // Swapping the path reaches the 204 branch, which must give success with an empty array, not
    // null.
    int post = post(serve(null).replace("/post", "/empty"));
    assertEquals(0, service.getPostErrorCode(post));
    assertArrayEquals(new byte[0], service.getPostResponseBytes(post));
  }

  @Test
  public void refusedConnectionFails() throws Exception {
    int port;
    // The socket binds a free port and is closed at once, so nothing listens there and the
    // connection is refused.
    try (ServerSocket closed = new ServerSocket(0)) {
      port = closed.getLocalPort();
    }
    assertFailed(post("http://127.0.0.1:" + port + "/post"));
  }

  @Test
  public void httpsSucceedsForACertificateThePlatformTrusts() throws Exception {
    // The trust store is the very keystore the server presents, so the platform trusts its
    // certificate; it must be set before the post starts.
    System.setProperty("javax.net.ssl.trustStore", keystore("localhost.p12"));
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    assertSucceeded(post(serve("localhost.p12")));
    assertTrue(Device.logged("X509TrustManager", "CheckCert succeeded"));
  }

  @Test
  public void httpsRefusesAPinnedNameWhoseFingerprintDiffers() throws Exception {
    // No trust store is set here, and the log shows the pin check rejected the certificate, so the
    // post ends with the same -1 failure as a refused connection.
    assertFailed(post(serve("pinned.p12")));
    assertTrue(Device.logged("X509TrustManager", "CheckCert failed - fingerprint mismatch"));
  }
}

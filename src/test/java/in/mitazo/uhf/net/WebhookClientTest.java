/*
 * Starts a local JDK HttpServer, records the method, Content-Type and body of each request it
 * receives, and checks that WebhookClient.postScan sends one JSON POST per scan and nothing when
 * the URL is blank.
 */
package in.mitazo.uhf.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebhookClientTest {

  @Test public void postsEachScanAsJsonAndNothingForABlankUrl() throws Exception {
    List<String> got = new CopyOnWriteArrayList<>();
    // Port 0 lets the system pick a free port, read back through getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/hook", x -> {
      got.add(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Content-Type") + " "
          + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // Status 204 with length -1 answers without a body.
      x.sendResponseHeaders(204, -1);
      x.close();
    });
    server.start();
    try {
      WebhookClient client = new WebhookClient();
      // A URL of only spaces must produce no request.
      client.postScan("  ", "E200", "", "", "", "E200\n");
      client.postScan("http://127.0.0.1:" + server.getAddress().getPort() + "/hook",
          "E2801170", "E2003412", null, "", ">E2801170,E2003412\n");
      // Polls up to about 5 seconds for the first request, then waits 100 ms more so that a late
      // request from the blank-URL call would still be counted.
      for (int i = 0; i < 500 && got.isEmpty(); i++) Thread.sleep(10);
      Thread.sleep(100);
      assertEquals(1, got.size());
      assertTrue(got.get(0).startsWith("POST application/json; charset=utf-8 {"));
      JSONObject body = new JSONObject(got.get(0).substring(got.get(0).indexOf('{')));
      assertEquals("E2801170", body.getString("epc"));
      assertEquals("E2003412", body.getString("tid"));
      assertEquals("", body.getString("user"));
      assertEquals(">E2801170,E2003412\n", body.getString("line"));
    } finally {
      // Stopped in finally so a failed assertion does not leave the port bound.
      server.stop(0);
    }
  }
}

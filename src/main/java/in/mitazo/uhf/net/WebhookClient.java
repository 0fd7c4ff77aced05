package in.mitazo.uhf.net;

import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Posts each scan to the Auto-mode webhook as JSON, on its own thread, in the order given. */
public class WebhookClient {

    private static final String TAG = "WebhookClient";

    private final ExecutorService net = Executors.newSingleThreadExecutor();

    /** Returns at once; a blank URL sends nothing, and a failed post is only logged. */
    public void postScan(String url, String epc, String tid, String user, String barcode, String line) {
        if (url == null || url.trim().isEmpty()) return;
        net.execute(() -> {
            try {
                byte[] body = new JSONObject()
                        .put("epc", nz(epc)).put("tid", nz(tid)).put("user", nz(user))
                        .put("barcode", nz(barcode)).put("line", nz(line))
                        .toString().getBytes(StandardCharsets.UTF_8);
                HttpURLConnection c = (HttpURLConnection) new URL(url.trim()).openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream o = c.getOutputStream()) {
                    o.write(body);
                }
                int code = c.getResponseCode();
                if (code >= 300) Log.w(TAG, "webhook answered HTTP " + code);
                c.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "webhook post failed: " + e);
            }
        });
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}

/*
 * Starts a local collector that queues each request body, calls UploadShaderVariant, waits for the
 * log-reading child process and then logs Unity lines. The assertions require records to start
 * only after a quality line, take their quality from the latest one, and fill absent fields with
 * defaults.
 */
package com.zenbevio.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UploadShaderVariantTest {

    @Test
    public void shaderLinesAfterAQualityLineArePosted() throws Exception {
        BlockingQueue<String> records = new LinkedBlockingQueue<>();
        HttpServer collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        collector.createContext("/", exchange -> {
            // Each request body is queued as one record for the assertions below.
            records.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        collector.start();
        try {
            SGameJavaPlugins.UploadShaderVariant("http://127.0.0.1:" + collector.getAddress().getPort() + "/shader", "Pixel 8");
            // Unity logs only once the device's log reader follows the log.
            long deadline = System.currentTimeMillis() + 20000;
            // Polls the process's descendants every 50 ms and fails after 20 seconds.
            while (ProcessHandle.current().descendants().noneMatch(p -> p.info().commandLine().orElse("").contains("Unity:D"))) {
                assertTrue("logcat not started", System.currentTimeMillis() < deadline);
                Thread.sleep(50);
            }
            // Logged before any quality line, so it must produce no record: the first one received
            // is for Standard.
            Log.d("Unity", "Compiled shader: Early/Shader, pass: P, stage: vertex, keywords A");
            // Level 3 is expected to tag the next records High, and level 1 later to tag them Low.
            Log.d("Unity", "Unity DeviceLodLevel:3");
            Log.d("Unity", "Compiled shader: Standard, pass: ForwardBase, stage: fragment, keywords FOG_LINEAR SHADOWS");
            Log.d("Unity", "Unity DeviceLodLevel:1");
            Log.d("Unity", "Compiled shader: Hidden/Blit");

            // poll waits up to 20 seconds for each record.
            JSONObject high = new JSONObject(records.poll(20, TimeUnit.SECONDS));
            assertEquals("Pixel 8", high.getString("device"));
            assertEquals("High", high.getString("quality"));
            assertEquals("Standard", high.getString("Compiled shader"));
            assertEquals("ForwardBase", high.getString("pass"));
            assertEquals("fragment", high.getString("stage"));
            assertEquals("FOG_LINEAR SHADOWS", high.getString("keywords"));

            JSONObject low = new JSONObject(records.poll(20, TimeUnit.SECONDS));
            assertEquals("Low", low.getString("quality"));
            assertEquals("Hidden/Blit", low.getString("Compiled shader"));
            // A line with only a shader name gets pass <unnamed>, stage all and keywords <no
            // keywords>.
            assertEquals("<unnamed>", low.getString("pass"));
            assertEquals("all", low.getString("stage"));
            assertEquals("<no keywords>", low.getString("keywords"));
        } finally {
            collector.stop(0);
        }
    }
}

/*
 * Drives PaymentItemsLoadingManager against a local HTTP server serving ITEMS and a temporary
 * price file named by PaymentClient.DATA_PROPERTY. The server can be held on the answer latch so a
 * test can act while a load is pending; awaitLoadEnd then polls the manager's loading flag. The
 * tests cover a load filtered to point items, platform and price failures, and destroy during and
 * after a load.
 */
package com.garbelix.tsh.pay.flow.composing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.tsh.pay.bean.GPCGameItem;
import com.garbelix.tsh.pay.bean.GPCPaymentClientSkuDetails;
import com.garbelix.tsh.pay.bean.PaymentType;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import itemcache.PaymentItemsStore;
import itemcache.PointItemsCache;
import store.PaymentClient;

@RunWith(RobolectricTestRunner.class)
public class PaymentItemsLoadingManagerTest {

    /**
     * The platform offers gems_10, skin_1 and gems_50; allItems adds gems_99. Only skin_1 has a
     * category other than 11.
     */
    private static final String ITEMS = "{\"items\":[{\"productId\":\"gems_10\",\"category\":11},"
            + "{\"productId\":\"skin_1\",\"category\":5},{\"productId\":\"gems_50\",\"category\":11}],"
            + "\"allItems\":[{\"productId\":\"gems_10\",\"category\":11},{\"productId\":\"skin_1\",\"category\":5},"
            + "{\"productId\":\"gems_50\",\"category\":11},{\"productId\":\"gems_99\",\"category\":11}]}";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> queries = new ArrayList<>();
    private final List<Map<GPCGameItem, GPCPaymentClientSkuDetails>> results = new ArrayList<>();
    private final List<GPCException> errors = new ArrayList<>();
    /**
     * A count of zero lets the server answer at once; a test swaps in a latch of one to hold the
     * response.
     */
    private CountDownLatch answer = new CountDownLatch(0);
    private HttpServer platform;
    private PaymentItemsLoadingManager manager;

    @Before
    public void startPlatform() throws Exception {
        platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        platform.createContext("/items", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            try {
                // Holds the response, at most 20 seconds, until the test counts down answer.
                answer.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = ITEMS.getBytes(StandardCharsets.UTF_8);
            // Only a query naming platform android gets the items; any other gets 404, and length
            // -1 sends no body.
            boolean known = exchange.getRequestURI().getQuery().contains("platform=android");
            exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            exchange.getResponseBody().write(known ? body : new byte[0]);
            exchange.close();
        });
        platform.start();
        PlatformCardsLoader.serverUrl = "http://127.0.0.1:" + platform.getAddress().getPort();
        File prices = File.createTempFile("skus", ".txt");
        // Prices are per sku type and product: gems_10 and skin_1 are inapp, gems_50 only subs,
        // and gems_99 has none.
        Files.write(prices.toPath(), "inapp gems_10 $0.99\ninapp skin_1 $4.99\nsubs gems_50 $9.99\n".getBytes());
        System.setProperty(PaymentClient.DATA_PROPERTY, prices.getPath());
    }

    @After
    public void stopPlatform() {
        System.clearProperty(PaymentClient.DATA_PROPERTY);
        platform.stop(0);
    }

    private boolean load(String platformName) {
        manager = new PaymentItemsLoadingManager(activity, PaymentType.INAPP, platformName, "JP", new PaymentItemsStore());
        return manager.loadItems((error, paymentItems) -> {
            errors.add(error);
            results.add(paymentItems);
        });
    }

    /** Once loading is false again the listener can no longer be called for that load. */
    private void awaitLoadEnd() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (manager.loading.get()) {
            // Fails after 20 seconds rather than hanging the run.
            assertTrue("load did not end", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private static String describe(Map<GPCGameItem, GPCPaymentClientSkuDetails> paymentItems) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<GPCGameItem, GPCPaymentClientSkuDetails> entry : paymentItems.entrySet()) {
            // Each entry becomes productId, category and price, with - for missing details, then a
            // semicolon, e.g. gems_10 11 $0.99;.
            sb.append(entry.getKey().getProductId()).append(' ').append(entry.getKey().getCategory()).append(' ')
                    .append(entry.getValue() == null ? "-" : entry.getValue().getPrice()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void loadReportsPointItemsWithStorePricesOnce() throws Exception {
        answer = new CountDownLatch(1);
        assertTrue(load("android"));
        // While the first load waits on the server, a second loadItems on the same manager returns
        // false.
        assertFalse(manager.loadItems((error, paymentItems) -> errors.add(error)));
        answer.countDown();
        awaitLoadEnd();

        assertEquals(1, results.size());
        assertFalse(errors.get(0).isOccurred());
        // skin_1 is dropped as category 5, gems_10 gets its inapp price, and gems_50 has none
        // because its only price is subs; order follows the platform's items.
        assertEquals("gems_10 11 $0.99;gems_50 11 -;", describe(results.get(0)));
        assertEquals("platform=android&country=JP", queries.get(0));
        List<String> cached = new ArrayList<>();
        for (GPCGameItem item : PointItemsCache.pointItems) {
            cached.add(item.getProductId());
        }
        // The point cache takes the category-11 items of allItems, so it also holds gems_99, which
        // items does not offer.
        assertEquals(List.of("gems_10", "gems_50", "gems_99"), cached);
    }

    @Test
    public void platformFailureIsAnErrorAndStoreFailureKeepsNetworkItems() throws Exception {
        assertTrue(load("unknown"));
        awaitLoadEnd();
        // The 404 for platform unknown reaches the listener as an error.
        assertTrue(errors.get(0).isOccurred());

        System.clearProperty(PaymentClient.DATA_PROPERTY);
        assertTrue(load("android"));
        awaitLoadEnd();
        assertFalse(errors.get(1).isOccurred());
        // Without the price file the load still succeeds and lists the point items without prices.
        assertEquals("gems_10 11 -;gems_50 11 -;", describe(results.get(1)));
    }

    @Test
    public void destroyedManagerTellsNoListenerAndCancelsItsTasks() throws Exception {
        answer = new CountDownLatch(1);
        assertTrue(load("android"));
        manager.destroy();
        answer.countDown();
        awaitLoadEnd();

        // Releasing the held response after destroy must not reach the listener.
        assertTrue(errors.isEmpty());
        // A cancelled java.util.Timer throws IllegalStateException on schedule, so this shows
        // destroy cancelled the manager's timer.
        assertThrows(IllegalStateException.class, () -> manager.timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1));
        manager.composer.compose(List.of("gems_10"), List.of(), (error, details) -> errors.add(error));
        assertTrue(errors.get(0).isOccurred());
        assertTrue(((ThreadPoolExecutor) manager.executor).awaitTermination(10, TimeUnit.SECONDS));

        // A load allowed to end before destroy must also leave the executor able to terminate.
        assertTrue(load("android"));
        awaitLoadEnd();
        manager.destroy();
        assertTrue(((ThreadPoolExecutor) manager.executor).awaitTermination(10, TimeUnit.SECONDS));
    }
}

/*
 * Stand-in for the store's payment client (a billing service whose library is not served here).
 * It answers SKU-detail queries from the file named by the system property "paymentclient.data",
 * one product a line: "<type> <productId> <price>". Products that the file doesn't list are left
 * out; with no file named it answers as a store that can't be reached.
 */
package store;

import android.content.Context;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class PaymentClient {

    public static final String DATA_PROPERTY = "paymentclient.data";

    public interface SkuDetailsListener {
        /** error is null on success. */
        void onSkuDetailsResponse(String error, List<SkuDetails> details);
    }

    public static class SkuDetails {
        public final String productId;
        public final String price;

        SkuDetails(String productId, String price) {
            this.productId = productId;
            this.price = price;
        }
    }

    private volatile boolean ended = false;

    public PaymentClient(Context context) {
    }

    public void querySkuDetails(String type, List<String> skus, SkuDetailsListener listener) {
        String data = System.getProperty(DATA_PROPERTY);
        List<SkuDetails> found = new ArrayList<>();
        try {
            if (ended) {
                throw new IOException("client connection ended");
            }
            if (data == null) {
                throw new IOException("store service unavailable");
            }
            for (String line : Files.readAllLines(Paths.get(data))) {
                String[] fields = line.trim().split("\\s+", 3);
                if (fields.length == 3 && fields[0].equals(type) && skus.contains(fields[1])) {
                    found.add(new SkuDetails(fields[1], fields[2]));
                }
            }
        } catch (IOException e) {
            listener.onSkuDetailsResponse(e.toString(), null);
            return;
        }
        listener.onSkuDetailsResponse(null, found);
    }

    public void endConnection() {
        ended = true;
    }
}

/*
 * Fetches the platform's item lists over HTTP on a background thread and hands them, or the
 * failure, to the listener once. loadCards starts the thread, request builds the query, reads the
 * body and disconnects, and parseItems turns each JSON array into GPCGameItems in order. serverUrl
 * is shared by every loader and is read when the thread runs, so it must be set before loadCards.
 */
package com.garbelix.tsh.pay.flow.composing;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.tsh.pay.bean.GPCGameItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the payment platform's server for the items of one platform and country:
 * GET {serverUrl}/items?platform=..&country=.. answers {"items":[..],"allItems":[..]}, each item
 * {"productId":"..","category":11}.
 */
public class PlatformCardsLoader extends BasePaymentCardsLoader {

    public static final String TAG = "PlatformCardsLoader";

    /**
     * The payment platform's address (scheme, host and port); the game sets it before loading.
     */
    public static volatile String serverUrl;

    public final String platform;
    public final String country;

    public PlatformCardsLoader(String platform, String country) {
        this.platform = platform;
        this.country = country;
    }

    /**
     * The request runs on its own thread, which also calls the listener.
     */
    @Override
    public void loadCards(GPCPaymentCardsLoadedListener listener) {
        new Thread(() -> {
            PaymentCardsResult result;
            try {
                // Any exception from request, whether URL, HTTP or JSON, is reported with a null
                // result and is not retried.
                result = request();
            } catch (Exception e) {
                LogUtils.e(TAG, "loadCards failed: " + e);
                listener.onPaymentCardsLoaded(new GPCException("platform items not loaded", e), null);
                return;
            }
            listener.onPaymentCardsLoaded(GPCException.noneException(), result);
        }, TAG).start();
    }

    private PaymentCardsResult request() throws Exception {
        // Both values are URL-encoded, so platform android and country JP give
        // {serverUrl}/items?platform=android&country=JP; an unset serverUrl gives a string
        // starting with null, which the URL constructor rejects.
        URL url = new URL(serverUrl + "/items?platform=" + URLEncoder.encode(platform, "UTF-8")
                + "&country=" + URLEncoder.encode(country, "UTF-8"));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(5000);
        con.setReadTimeout(10000);
        try {
            // Any status other than 200, such as 404, becomes an IOException and so an error for
            // the listener.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + con.getResponseCode() + " from " + url);
            }
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            JSONObject json = new JSONObject(sb.toString());
            // Both keys must hold arrays, or getJSONArray throws and the load fails; an empty
            // array gives an empty list.
            return new PaymentCardsResult(parseItems(json.getJSONArray("items")),
                    parseItems(json.getJSONArray("allItems")));
        } finally {
            // Disconnects on success and on every throw after openConnection.
            con.disconnect();
        }
    }

    private static List<GPCGameItem> parseItems(JSONArray array) throws Exception {
        List<GPCGameItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Each element needs a string productId and an int category, otherwise the whole load
            // fails.
            items.add(new GPCGameItem(item.getString("productId"), item.getInt("category")));
        }
        return items;
    }
}

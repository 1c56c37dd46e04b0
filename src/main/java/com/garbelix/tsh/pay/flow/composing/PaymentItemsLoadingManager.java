/*
 * Loads the payment item list in stages and reports the result once. loadItems claims the loading
 * flag and asks PlatformCardsLoader for cards. The loader's callback is moved onto a single worker
 * thread, which keeps only category-11 items, writes them to the shared PaymentItemsStore and
 * PointItemsCache, and then either finishes or has PaymentItemsComposer build SKU details that
 * come back through onPaymentCardsComposed. finishLoad notifies the listener and resets the flags
 * so a new load can start. If destroy is called during a load, teardown waits until finishLoad
 * runs.
 */
package com.garbelix.tsh.pay.flow.composing;

import itemcache.PaymentItemsStore;
import itemcache.PointItemsCache;

import android.app.Activity;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.tsh.pay.bean.GPCGameItem;
import com.garbelix.tsh.pay.bean.GPCPaymentClientSkuDetails;
import com.garbelix.tsh.pay.bean.PaymentType;
import com.garbelix.tsh.pay.flow.cache.ITEMS_SOURCE;
import com.garbelix.tsh.pay.flow.listener.ILoadItemsListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PaymentItemsLoadingManager implements BasePaymentCardsLoader.GPCPaymentCardsLoadedListener, PaymentItemsComposer.GPCPaymentCardsComposedListener {

    public static final String TAG = "PaymentItemsLoadingManager";

    /**
     * The factory is static, so every manager draws names from one counter: threads are named
     * "LoadItemsTask #1", "#2" and so on, in creation order. The counter is atomic because
     * different managers' executors may create threads at the same time.
     */
    public static final ThreadFactory LOAD_THREAD_FACTORY = new ThreadFactory() {
        public final AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            LogUtils.d(TAG, "LoadItems newThread");
            return new Thread(r, "LoadItemsTask #" + threadCount.getAndIncrement());
        }
    };

    public PaymentItemsComposer composer;
    public Timer timer;
    public PlatformCardsLoader cardsLoader;
    public PaymentItemsStore itemsStore;
    /**
     * loading is true from a successful loadItems until resetState clears it. destroyed is never
     * cleared once set.
     */
    public AtomicBoolean loading = new AtomicBoolean(false);
    public AtomicBoolean destroyed = new AtomicBoolean(false);

    public boolean pendingCompose = false;

    public ILoadItemsListener listener;
    public STAGE stage = STAGE.NONE;
    /**
     * With one core thread, one maximum thread and an unbounded queue, loaded-card callbacks run
     * one at a time, in the order they were submitted. The one-second keep-alive does not apply to
     * the core thread unless core timeout is enabled, which this code does not do.
     */
    public final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>(Integer.MAX_VALUE);
    public final Executor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, taskQueue, LOAD_THREAD_FACTORY);

    /**
     * The timer and composer are created here, and teardown in cancelTasks ends both. The items
     * store is supplied by the caller and is written to by every load.
     */
    public PaymentItemsLoadingManager(Activity activity, PaymentType paymentType, String platform, String country, PaymentItemsStore itemsStore) {
        timer = new Timer();
        composer = new PaymentItemsComposer(activity, paymentType);
        cardsLoader = new PlatformCardsLoader(platform, country);
        this.itemsStore = itemsStore;
    }

    /**
     * compareAndSet tests and claims the loading flag in one atomic step, so only one of two
     * concurrent callers can start a load. The listener and stage are set only after the claim
     * succeeds.
     */
    public boolean loadItems(ILoadItemsListener listener) {
        LogUtils.i(TAG, "loadItems");
        if (!loading.compareAndSet(false, true) || destroyed.get()) {
            LogUtils.d(TAG, "Disable point card loading when a loading task already exists or Manager is destroyed.");
            return false;
        }
        this.listener = listener;
        stage = STAGE.TO_LOAD_ITEMS_FROM_PLATFORM;
        loadFromPlatform();
        return true;
    }

    /**
     * The compareAndSet makes any call after the first one do nothing. When a load is running,
     * teardown is left to finishLoad, which checks destroyed after notifying.
     */
    public void destroy() {
        if (!destroyed.compareAndSet(false, true)) {
            return;
        }
        if (!loading.get()) {
            cancelTasks();
        }
    }

    /**
     * This runs last in finishLoad, so loading is released only after the listener call and any
     * teardown are done.
     */
    public void resetState() {
        listener = null;
        stage = STAGE.NONE;
        loading.set(false);
        pendingCompose = false;
    }

    /**
     * shutdown lets tasks already queued finish, but the executor accepts no new ones.
     * Timer.cancel stops the timer's background thread.
     */
    public void cancelTasks() {
        composer.destroy();
        timer.cancel();
        ((ThreadPoolExecutor) executor).shutdown();
    }

    public void loadFromPlatform() {
        LogUtils.d(TAG, "to platform load items");
        // The loader may call back on any thread. dispatchLoadedCards moves the handling onto this
        // manager's single worker thread.
        cardsLoader.loadCards((error, result) -> dispatchLoadedCards(error, result));
    }

    /**
     * Called by the composer. On success the composed SKU details are saved before finishLoad, so
     * the listener's getPaymentItems call sees them.
     */
    @Override
    public void onPaymentCardsComposed(GPCException error, List<GPCPaymentClientSkuDetails> gpcPaymentClientSkuDetails) {
        if (error.isOccurred()) {
            LogUtils.e(TAG, "onPaymentCardsComposed error.isOccurred");
            finishLoad(GPCException.noneException());
        } else {
            itemsStore.saveSkuDetails(gpcPaymentClientSkuDetails, true);
            LogUtils.i(TAG, "get item list finish");
            finishLoad(error);
        }
        LogUtils.d(TAG, "compose end");
    }

    /**
     * Runs on the worker thread. A network error ends the load at once with that error. Otherwise
     * both lists are cut down to point items before being stored, and then composeIfNeeded decides
     * whether a compose pass is needed.
     */
    @Override
    public void onPaymentCardsLoaded(GPCException error, BasePaymentCardsLoader.PaymentCardsResult result) {
        LogUtils.i(TAG, "onPaymentCardsLoaded");
        if (error.isOccurred()) {
            finishLoad(error);
        } else {
            //Filter point items
            applyItems(ITEMS_SOURCE.LOADED_FROM_NETWORK, filterPointItems(result.getItems()), filterPointItems(result.getAllItems()));
            composeIfNeeded();
        }
    }

    private void dispatchLoadedCards(GPCException error, BasePaymentCardsLoader.PaymentCardsResult result) {
        executor.execute(() -> {
            LogUtils.d(TAG, "onPaymentCardsLoaded");
            onPaymentCardsLoaded(error, result);
        });
    }

    /**
     * The store decides whether composing is needed. If it is, the load finishes later through
     * onPaymentCardsComposed; if not, it finishes now with no error.
     */
    public void composeIfNeeded() {
        LogUtils.i(TAG, "composeIfNeed");
        if (itemsStore.needCompose()) {
            stage = STAGE.TO_LOAD_ITEMS_FROM_STORE;
            composer.compose(itemsStore.getSkus(), itemsStore.getItems(), this);
        } else {
            finishLoad(GPCException.noneException());
        }
    }

    /**
     * The source is recorded before the lists are saved. The full list is also pushed into the
     * static PointItemsCache, so code outside this manager reads the same items.
     */
    public void applyItems(ITEMS_SOURCE source, List<GPCGameItem> items, List<GPCGameItem> allItems) {
        itemsStore.setSource(source);
        itemsStore.saveItems(allItems, items);
        PointItemsCache.updatePointItems(allItems);
    }

    /**
     * The listener is called only when it is present and the manager has not been destroyed. It
     * receives the store's current payment items.
     */
    public void finishLoad(GPCException error) {
        LogUtils.i(TAG, "onLoadFinished");
        if (listener != null && !destroyed.get()) {
            LogUtils.d(TAG, "onLoadFinished--(listener != null)");
            listener.onPaymentItemsLoadFinished(error, itemsStore.getPaymentItems());
        }
        if (destroyed.get()) {
            cancelTasks();
        }
        resetState();
    }

    public enum STAGE {
        NONE, TO_LOAD_ITEMS_FROM_PLATFORM, TO_LOAD_ITEMS_FROM_STORE
    }

    /**
     * Always returns a new list, never null; null or empty input gives an empty list. For example,
     * items with categories [11, 3, 11] give a list of the two category-11 items, in their
     * original order.
     */
    public final List<GPCGameItem> filterPointItems(List<GPCGameItem> items) {
        List<GPCGameItem> mItems = new ArrayList<>();
        if (items != null && items.size() > 0) {
            for (GPCGameItem item : items) {
                if (item.getCategory() == 11) {
                    mItems.add(item);
                }
            }
        }
        return mItems;
    }
}

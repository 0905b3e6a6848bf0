/*
 * Keeps per-layout queues of pre-inflated views so later requests can take one instead of
 * inflating. preloadView creates the queue for a layout and fills it. getView only reads existing
 * queues and inflates directly when there is no queue or the queue is empty. The queue map is
 * guarded by a lock and each queue is concurrent, so preloading and taking views can run on
 * different threads.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 用这个类来负责一些View的复用
 */
public class ViewCache {
    /**
     * Weak, so the cache does not keep the context alive; both public methods return early once it
     * is cleared.
     */
    private WeakReference<Context> contextRef;

    /**
     * Keyed by layout resource id.
     */
    private final SparseArray<ConcurrentLinkedQueue<View>> queues = new SparseArray<>();

    public ViewCache(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Lookup and insert share the lock, so two callers cannot create separate queues for one id.
     */
    private ConcurrentLinkedQueue<View> getQueue(int layoutResId, boolean createIfNotExist) {
        ConcurrentLinkedQueue<View> queue;
        synchronized (queues) {
            queue = queues.get(layoutResId);
            if (queue == null && createIfNotExist) {
                queue = new ConcurrentLinkedQueue<>();
                queues.put(layoutResId, queue);
            }
        }
        return queue;
    }

    /**
     * 该方法用来从缓存的view 列表中获取一个view对象，
     *
     * @param layoutResId 布局资源Id
     * @param parent 父布局
     * @return 布局对应的view 对象
     */
    public View getView(int layoutResId, ViewGroup parent) {
        Context context = contextRef.get();
        if (context == null) {
            Logger.i("getView context is null");
            return null;
        }
        //只查找已有的view队列，不新建
        ConcurrentLinkedQueue<View> inflateViewQueue = getQueue(layoutResId, false);
        // No queue means the layout was never preloaded, so the view is inflated without parent
        // attachment, using the parent only for layout params.
        if (inflateViewQueue == null) {
            //回退策略，没有预加载时直接inflate
            Logger.d("getView from inflate");
            return LayoutInflater.from(context).inflate(layoutResId, parent, false);
        } else {
            // poll removes the view, so each cached view is handed out once and is never returned
            // to the queue.
            View view = inflateViewQueue.poll();
            if (view == null) {
                //回退策略，队列中没有可用的View时直接inflate
                Logger.d("getView inflateViewQueue view is null");
                view = LayoutInflater.from(context).inflate(layoutResId, parent, false);
            }
            return view;
        }
    }

    /**
     * 该方法用来预先生成view
     */
    public void preloadView(int layoutResId, ViewGroup parent, int initViewCount) {
        Context context = contextRef.get();
        if (context == null) {
            Logger.i("preloadView context is null");
            return;
        }
        Logger.d("preloadView initViewCount:" + initViewCount);
        ConcurrentLinkedQueue<View> inflateViewQueue = getQueue(layoutResId, true);
        // The interrupt flag is checked before each inflation, and views already inflated stay
        // queued. Repeated calls for the same layout keep adding to one queue.
        for (int index = 0; index < initViewCount; index++) {
            if (Thread.currentThread().isInterrupted()) {
                Logger.i("preloadView is interrupted");
                return;
            }
            inflateViewQueue.add(LayoutInflater.from(context).inflate(layoutResId, parent, false));
        }
    }
}

/*
 * Keeps a process-wide stack of Weex page activities, each pushed by its own constructor and
 * popped by its onDestroy, together with per-page metadata captured from JJWXNavigtorModule's
 * current parameter and callback. The bulk operations finish pages themselves and clear their
 * inStack flag first, so those pages' onDestroy does not pop a second time. A page that becomes
 * the top again is told through onRollback.
 */
package com.jj.weexhost.weex;

import com.jj.weexhost.weex.module.JJWXNavigtorModule;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * 单例,用于weex-activity管理
 */
public class WXPageQueue {
    private static WXPageQueue instance = null;
    static {
        instance = new WXPageQueue();
    }
    private Stack<WxPageActivity> queue = new Stack<>();
    private Map<WxPageActivity, PageMeta> pageMeta = new HashMap<>();

    public static WXPageQueue getInstance() {
        return instance;
    }

    private WXPageQueue() {
    }

    public WxPageActivity push(WxPageActivity page) {
        // Stores JJWXNavigtorModule.CURRENT_PARAM and CURRENT_CALLBACK as they stand at push time,
        // so they must be set before the page is constructed.
        pageMeta.put(page, new PageMeta(JJWXNavigtorModule.CURRENT_PARAM, JJWXNavigtorModule.CURRENT_CALLBACK));
        return queue.push(page);
    }

    public WxPageActivity pop() {
        WxPageActivity current = queue.pop();
        if (!queue.isEmpty()) {
            WxPageActivity before = queue.peek();
            // The page uncovered by the pop is notified so it can react to being shown again;
            // Stack.pop throws EmptyStackException if the stack was already empty.
            if (before != null) before.onRollback();
        }
        pageMeta.remove(current);
        return current;
    }

    public WxPageActivity peek() {
        return queue.peek();
    }

    public void loadUrl(String url, String initData) {
        WxPageActivity page = peek();
        // Replaces the top page's metadata because the same activity is reused for a new URL.
        pageMeta.put(page, new PageMeta(JJWXNavigtorModule.CURRENT_PARAM, JJWXNavigtorModule.CURRENT_CALLBACK));
        page.loadUrl(url, initData);
    }

    /**
     * 只保留栈底页面,关闭其余页面
     */
    public void refresh() {
        int size = queue.size();
        // Pops size minus one times; with four pages, the top three are finished and the bottom
        // one remains.
        for (int i = 1; i < size; i++) {
            WxPageActivity activity = queue.pop();
            activity.inStack = false;
            activity.finish();
            pageMeta.remove(activity);
        }
    }


    /**
     * 保留栈顶页面,关闭其下方的size个页面
     */
    public void clearBefore(int size) {
        // Acts only when size is smaller than the stack; with four pages and size 1, the top is
        // lifted, the page directly beneath is finished and the top is pushed back, leaving three,
        // while size 3 on three pages changes nothing.
        if (size >= queue.size()) return;
        WxPageActivity current = queue.pop();

        for (int i = 0; i < size && !queue.isEmpty(); i++) {
            WxPageActivity activity = queue.pop();
            activity.inStack = false;
            activity.finish();
            pageMeta.remove(activity);
        }

        queue.push(current);
    }

    public void fixAnchor() {
        queue.peek().isAnchor = true;
    }

    /**
     * With more than one page, finishes pages from the top down until it meets an anchored page
     * below the top, which stays and gets onRollback; the top is finished even when it is itself
     * an anchor, and with no anchor below, every page is finished.
     */
    public void scrollBack() {
        if (queue.size() == 1) return;
        int j = queue.size();
        for (int i = 0; i < j; i++) {
            WxPageActivity activity = queue.peek();
            if (i > 0 && activity.isAnchor) {
                activity.onRollback();
                break;
            }
            queue.pop();
            activity.inStack = false;
            activity.finish();
            pageMeta.remove(activity);
        }
    }

    /**
     * Like scrollBack but keeps the current top: pages beneath it are finished up to the nearest
     * anchor, which stays without being notified, and with no anchor all of them go.
     */
    public void clearToAnchor() {
        if (queue.size() == 1) return;
        WxPageActivity current = queue.pop();
        int j = queue.size();
        for (int i = 0; i < j; i++) {
            WxPageActivity activity = queue.peek();
            if (activity.isAnchor) break;
            queue.pop();
            activity.inStack = false;
            activity.finish();
            pageMeta.remove(activity);
        }
        queue.push(current);
    }

    public int getStackSize() {
        return queue.size();
    }

    public PageMeta getPageMeta(WxPageActivity page) {
        return pageMeta.get(page);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    public class PageMeta {
        private String param;
        private JSCallback callback;

        public PageMeta(String param, JSCallback callback) {
            this.param = param;
            this.callback = callback;
        }

        public String getParam() {
            return param;
        }

        public void setParam(String param) {
            this.param = param;
        }

        public JSCallback getCallback() {
            return callback;
        }

        public void setCallback(JSCallback callback) {
            this.callback = callback;
        }
    }
}

/*
 * Carries a long and a method result so that running it reports the value through success;
 * RoutedTask posts it to the UI thread.
 */
package app.bridge;

import plugin.MethodResult;

// 在主线程把后台计算得到的 long 结果回传给 Flutter。
public final class LongResultCallback implements Runnable {
    public final MethodResult callback;
    public final long value;

    public LongResultCallback(MethodResult callback, long value) {
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        callback.success(value);
    }
}

// Stand-in: a small working replacement for the heaton BLE library's thread helpers,
// written from this project's callers (BleUtil, VideoActivity); only the members they use.
package cn.com.heaton.blelibrary.ble.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadUtils {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static <T> Future<T> submit(Callable<T> task) {
        return POOL.submit(task);
    }

    public static void asyn(Runnable task) {
        POOL.execute(task);
    }
}

/*
 * Runs one cache-related job for MainActivity as a Kotlin Function0 and returns the result as an
 * Object. Kind 0 returns the settings SharedPreferences, kind 1 returns the total byte size of the
 * activity's cache directories, and any other kind deletes those directories and returns the bytes
 * freed.
 */
package app.bridge;

import android.content.Context;

import com.tallarel.x0413.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import kotlin.jvm.functions.Function0;

// 按 kind 执行：0 读取设置，1 统计缓存大小，其余清理缓存并返回释放的字节数。
public final class CacheSizeTask implements Function0<Object> {
    /**
     * 0 and 1 select the read-only jobs; any other value clears the caches.
     */
    public final int kind;
    public final MainActivity activity;

    public CacheSizeTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        try {
            return compute();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private Object compute() throws IOException {
        switch (kind) {
            case 0:
                return activity.getSharedPreferences(
                        "yuyinfang_settings", Context.MODE_PRIVATE);
            case 1:
                // The sum starts at zero, so an empty directory list yields 0.
                long size = 0L;
                for (File cacheDir : activity.getCacheDirs()) {
                    size += MainActivity.directorySize(cacheDir);
                }
                return size;
            default:
                ArrayList<File> cacheDirs = activity.getCacheDirs();
                // Sizes are measured before deleting so the freed amount can be worked out
                // afterwards.
                long beforeClear = 0L;
                for (File cacheDir : cacheDirs) {
                    beforeClear += MainActivity.directorySize(cacheDir);
                }
                for (File cacheDir : cacheDirs) {
                    MainActivity.deleteRecursively(cacheDir);
                }
                long remaining = 0L;
                // Sizes are measured again after deleting to detect files that could not be
                // removed.
                for (File cacheDir : cacheDirs) {
                    remaining += MainActivity.directorySize(cacheDir);
                }
                if (remaining > 0L) {
                    // Any leftover byte turns the clear into an IOException that carries the
                    // remaining count, so this path never reports a partial success.
                    throw sneakyThrow(new IOException("Unable to clear all cache files; " + remaining + " bytes remain"));
                }
                long deletedBytes = beforeClear - remaining;
                // Reaching this line means remaining is not positive, so 5000 bytes before and 0
                // after returns 5000; a negative difference is clamped to 0.
                return deletedBytes >= 0L ? deletedBytes : 0L;
        }
    }

    // 接口方法未声明受检异常，这里把 IOException 原样抛给调用方
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}

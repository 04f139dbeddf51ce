/*
 * Platform stand-in (kd.bos): runs background tasks on their own threads; the start waits for them. A
 * failed task is logged.
 */
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;

public class ThreadPools {
    private static final List<Thread> TASKS = new ArrayList<>();

    public static synchronized void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setUncaughtExceptionHandler((failed, e) -> System.err.println(failed.getName() + " failed: " + e));
        TASKS.add(thread);
        thread.start();
    }

    public static synchronized void awaitAll() throws InterruptedException {
        for (Thread thread : TASKS) {
            thread.join();
        }
        TASKS.clear();
    }
}

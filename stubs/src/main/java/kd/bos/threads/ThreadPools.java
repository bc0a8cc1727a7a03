package kd.bos.threads;

/**
 * Stand-in for the host platform's API: the thread pools. A task runs at once on the caller's thread.
 */
public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}

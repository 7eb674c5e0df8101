package com.ellarel.rapidwright.util;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on one shared pool, or in the calling thread when parallelism is off.
 * The pool starts a thread whenever none is free, so tasks that wait on each other
 * never wait for a thread.
 */
public final class ParallelismTools {

    /**
     * Volatile, so a change from any thread is seen by the next call on every other thread.
     */
    private static volatile boolean parallel = true;

    private static final AtomicInteger threadCount = new AtomicInteger();

    /**
     * A cached pool has no upper limit on threads, and it reclaims threads that sit idle.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        // Thread names are numbered from 1 across the life of the JVM.
        Thread t = new Thread(r, "ParallelismTools-" + threadCount.incrementAndGet());
        // Daemon threads keep the JVM from being held open, so the pool is never shut down.
        t.setDaemon(true);
        return t;
    });

    private ParallelismTools() {
    }

    /**
     * Tells whether tasks run in parallel.
     * @return True if parallelism is on (the default)
     */
    public static boolean getParallel() {
        return parallel;
    }

    /**
     * Turns parallelism on or off.
     * @param value True to run tasks in parallel
     */
    public static void setParallel(boolean value) {
        parallel = value;
    }

    /**
     * Wraps a task as a future that runs when its run() is called.
     * @param task The task
     * @return The unstarted future
     */
    public static <T> RunnableFuture<T> adapt(Callable<T> task) {
        // Ignores the parallel setting. The caller decides where run() is called.
        return new FutureTask<>(task);
    }

    /**
     * Runs all tasks (in parallel when on, in order when off) and waits for them.
     * @param tasks The tasks
     */
    public static void invokeAll(Runnable... tasks) {
        if (!parallel) {
            // When running serially, a task that throws stops the loop, and the tasks after it
            // never run.
            for (Runnable task : tasks) {
                task.run();
            }
            return;
        }
        // Every task is submitted before any is waited on, so the tasks can overlap.
        List<Future<?>> futures = new ArrayList<>(tasks.length);
        for (Runnable task : tasks) {
            futures.add(pool.submit(task));
        }
        // Waits in submission order and throws the first failure it finds. Tasks still running
        // keep running.
        for (Future<?> f : futures) {
            get(f);
        }
    }

    /**
     * Starts a task; when parallelism is off it runs at once in the calling thread.
     * @param task The task
     * @return The task's future
     */
    public static <T> Future<T> submit(Callable<T> task) {
        // The flag is read once per call, so changing it affects only later submits.
        if (parallel) {
            return pool.submit(task);
        }
        FutureTask<T> f = new FutureTask<>(task);
        // Runs to completion here. Any exception is stored in the future and thrown from get().
        f.run();
        return f;
    }

    /**
     * Removes the first future and waits for its value.
     * @param futures The futures
     * @return The first future's value
     */
    public static <T> T joinFirst(Deque<Future<T>> futures) {
        // An empty deque throws NoSuchElementException.
        return get(futures.removeFirst());
    }

    /**
     * Waits for all futures, in list order.
     * @param futures The futures
     */
    public static <T> void join(List<Future<T>> futures) {
        for (Future<T> f : futures) {
            get(f);
        }
    }

    /**
     * Waits for a future's value; a task's failure is rethrown unchecked.
     * @param future The future
     * @return Its value
     */
    public static <T> T get(Future<T> future) {
        try {
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Runtime exceptions and errors are rethrown as they are, and only checked causes get
            // wrapped.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}

/*
 * Wraps a ThreadPoolExecutor that is built on the first execute or remove call from the sizes
 * given to the constructor. Shutdown discards it, so the next call builds a fresh pool. The work
 * queue is an unbounded LinkedBlockingDeque. Once corePoolSize threads are busy, new tasks wait in
 * the queue instead of starting more threads up to maxPoolSize.
 */
package com.vivo.arruler.core.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    private int corePoolSize;
    private int maxPoolSize;
    private long keepAliveSeconds;
    /**
     * Volatile so the unlocked null check in ensureStarted sees a fully built pool that another
     * thread published.
     */
    private volatile ThreadPoolExecutor executor;

    public TaskExecutor(int corePoolSize,int maxPoolSize,long keepAliveSeconds){
        this.corePoolSize=corePoolSize;
        this.maxPoolSize=maxPoolSize;
        this.keepAliveSeconds=keepAliveSeconds;
    }

    public void ensureStarted(){
        if(executor==null){
            // The lock is the ThreadPoolExecutor class object, so pool creation is serialized
            // across every TaskExecutor instance.
            synchronized (ThreadPoolExecutor.class){
                // Second check under the lock stops two threads that both saw null from each
                // building a pool.
                if(executor==null){
                    BlockingQueue<Runnable> queue=new LinkedBlockingDeque<Runnable>();
                    ThreadFactory factory= Executors.defaultThreadFactory();
                    RejectedExecutionHandler handler=new ThreadPoolExecutor.AbortPolicy();
                    executor=new ThreadPoolExecutor(corePoolSize,maxPoolSize,keepAliveSeconds, TimeUnit.SECONDS,queue,factory,handler);
                }
            }
        }
    }

    public synchronized void execute(Runnable runnable){
        ensureStarted();
        executor.execute(runnable);
    }

    public synchronized void remove(Runnable runnable){
        // Remove also starts the pool, so calling it after shutdown creates a new empty pool and
        // removes nothing.
        ensureStarted();
        executor.remove(runnable);
    }
    public synchronized void shutdown(){
        if(executor!=null){
            executor.shutdown();
        }
        // Cleared so a later execute goes through ensureStarted again; the old pool still runs
        // tasks already queued.
        executor=null;
    }
}

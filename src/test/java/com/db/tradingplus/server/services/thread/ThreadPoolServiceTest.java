/*
 * Checks the registry's "Pool" service and "Pools" multi-pool service against their start/stop
 * life cycle. The first test fills the pool with tasks that wait on a latch, forcing both overflow
 * paths, then releases them and waits for both accepted tasks. The second checks that named pools
 * exist only while the service is started and run work on threads named after the pool.
 */
package com.db.tradingplus.server.services.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.threadpool.QueueOverflowException;
import com.db.tradingplus.common.threadpool.ThreadPool;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class ThreadPoolServiceTest {
    @BeforeClass
    public static void useRegistry() {
        // Both services are built by the registry from this file, which must be named before the
        // first lookup.
        System.setProperty("server.registry.file", "offline-registry.xml");
    }

    @Test
    public void runsWorkAndFailsFastWhenItsQueueIsFull() throws Exception {
        ThreadPoolService pool = (ThreadPoolService) Registry.getInstance().lookup("Pool");
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(2);
        // Each task waits for release and then counts down done; done starts at 2, the number of
        // tasks the pool accepts.
        Runnable blocked = () -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                return;
            }
            done.countDown();
        };
        assertThrows(IllegalStateException.class, () -> pool.invoke(blocked));

        pool.start();
        try {
            // Two tasks fill the configured pool; after that the flagged call throws
            // QueueOverflowException and the plain call some RuntimeException.
            pool.invoke(blocked);
            pool.invoke(blocked, true);
            assertThrows(QueueOverflowException.class, () -> pool.invoke(blocked, true));
            assertThrows(RuntimeException.class, () -> pool.invoke(blocked));
            release.countDown();
            // The timeout keeps a stuck task from hanging the run.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally keeps pool threads from outliving a failed assertion.
            pool.stop();
        }
    }

    @Test
    public void givesEachNamedPoolOnlyWhileStarted() throws Exception {
        MultiThreadPoolService pools = (MultiThreadPoolService) Registry.getInstance().lookup("Pools");
        assertThrows(IllegalStateException.class, () -> pools.getThreadPool("orders"));

        pools.start();
        LinkedBlockingQueue<String> threads = new LinkedBlockingQueue<>();
        Runnable work = () -> threads.add(Thread.currentThread().getName());
        ThreadPool orders = pools.getThreadPool("orders");
        // Calling shutdown on a pool handed out by the service still lets it run the next task, as
        // the assertion below expects.
        orders.shutdown();
        orders.invoke(work);
        assertTrue(threads.poll(5, TimeUnit.SECONDS).startsWith("orders-"));
        pools.getThreadPool("prices").invoke(work, true);
        assertTrue(threads.poll(5, TimeUnit.SECONDS).startsWith("prices-"));
        // An unknown pool name throws an exception that carries the requested name.
        NoThreadPoolFoundException unknown = assertThrows(NoThreadPoolFoundException.class, () -> pools.getThreadPool("fx"));
        assertEquals("fx", unknown.getName());

        pools.stop();
        assertThrows(IllegalStateException.class, () -> pools.getThreadPool("orders"));
    }
}

/*
 * Checks that DependencyResolver orders service descriptors so each comes after what it depends
 * on, both through its built-in example in main and through small graphs built here. It also
 * checks that a dependency on an absent id and a cycle both end in an exception.
 */
package com.db.tradingplus.server.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DependencyResolverTest {
    /**
     * A descriptor with only its id and dependency ids set.
     */
    private static ServiceDescriptor service(String id, String... dependencies) {
        ServiceDescriptor descriptor = new ServiceDescriptor();
        descriptor.setId(id);
        descriptor.setDependencies(dependencies);
        return descriptor;
    }

    /**
     * Runs the resolver and keeps just the ids, in resolved order.
     */
    private static List<String> order(ServiceDescriptor... services) throws Exception {
        List<String> ids = new ArrayList<>();
        for (ServiceDescriptor descriptor : new DependencyResolver(services).resolve()) {
            ids.add(descriptor.getId());
        }
        return ids;
    }

    @Test
    public void mainPrintsTheExampleChainDependenciesFirst() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main writes to System.out, so output goes to a buffer and the original stream is
        // restored in finally.
        System.setOut(new PrintStream(printed, true));
        try {
            DependencyResolver.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // %n is the platform line separator, as println writes it; the expected order is 2, then
        // 3, then 1.
        assertEquals(String.format("2%n3%n1%n"), printed.toString());
    }

    @Test
    public void sharedDependenciesComeOnceAndBadGraphsFail() throws Exception {
        // "log" is needed by both db and cache yet appears once, giving 4 ids; the order of db and
        // cache is left unchecked.
        List<String> ids = order(service("app", "db", "cache"), service("db", "log"), service("cache", "log"), service("log"));
        assertEquals(4, ids.size());
        assertEquals("log", ids.get(0));
        assertEquals("app", ids.get(3));

        Exception unknown = assertThrows(Exception.class, () -> order(service("app", "db")));
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("unknowned dependency on the service db"));
        // a needs b, b needs c and c needs a, so no order exists.
        Exception circular = assertThrows(Exception.class, () -> order(service("a", "b"), service("b", "c"), service("c", "a")));
        assertTrue(circular.getMessage(), circular.getMessage().contains("circular dependency"));
    }
}

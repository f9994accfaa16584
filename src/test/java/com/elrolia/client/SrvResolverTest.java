/*
 * Tests SrvResolver with stub lookup functions in place of DNS: the name it queries, how it picks
 * one record, and which inputs or answers it refuses.
 */
package com.elrolia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SrvResolverTest {

    @Test
    void queriesServiceNameAndPicksLowestPriorityThenHighestWeight() throws Exception {
        List<String> queries = new ArrayList<>();
        SrvResolver resolver = new SrvResolver(name -> {
            queries.add(name);
            return List.of(
                    new SrvResolver.SrvRecord(10, 5, 1111, "a.example.com"),
                    new SrvResolver.SrvRecord(10, 60, 2222, "B.Example.com."),
                    new SrvResolver.SrvRecord(20, 100, 3333, "c.example.com"));
        });

        // Priority 10 is lowest, and within it weight 60 beats 5, so B.Example.com. wins and comes
        // back lowercased without its trailing dot on port 2222.
        assertEquals(new ServerEndpoint("b.example.com", 2222), resolver.resolve(" Example.COM. "));
        // The input is trimmed, lowercased and loses its trailing dot before the service prefix is
        // added.
        assertEquals(List.of("_voxelslop._tcp.example.com"), queries);
    }

    @Test
    void missingOrUnavailableRecordsAreUnknownHosts() {
        // An empty answer and a null answer both become UnknownHostException.
        assertThrows(UnknownHostException.class, () -> new SrvResolver(name -> List.of()).resolve("example.com"));
        assertThrows(UnknownHostException.class, () -> new SrvResolver(name -> null).resolve("example.com"));
        // A "." target makes the lookup fail even though another record has a lower priority.
        assertThrows(UnknownHostException.class, () -> new SrvResolver(name -> List.of(
                new SrvResolver.SrvRecord(0, 0, 1, "a.example.com"),
                new SrvResolver.SrvRecord(5, 0, 1, "."))).resolve("example.com"));
    }

    @Test
    void refusesIpLiteralsAndInvalidRecords() {
        SrvResolver resolver = new SrvResolver(name -> List.of());
        // IP literals and the bare root are refused as names before any query.
        assertThrows(IllegalArgumentException.class, () -> resolver.resolve("127.0.0.1"));
        assertThrows(IllegalArgumentException.class, () -> resolver.resolve("::1"));
        assertThrows(IllegalArgumentException.class, () -> resolver.resolve("."));
        // Port 0, a priority of 70000 and a host with an underscore are refused when the record is
        // built.
        assertThrows(IllegalArgumentException.class, () -> new SrvResolver.SrvRecord(0, 0, 0, "a.example.com"));
        assertThrows(IllegalArgumentException.class, () -> new SrvResolver.SrvRecord(70000, 0, 1, "a.example.com"));
        assertThrows(IllegalArgumentException.class, () -> new SrvResolver.SrvRecord(0, 0, 1, "bad_host"));
    }
}

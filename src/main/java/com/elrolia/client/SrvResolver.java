/*
 * Turns a user-entered host into a server endpoint through a DNS SRV lookup under a fixed service
 * prefix. resolve normalizes the name and asks the Lookup, which is JNDI's DNS provider by
 * default, for records. It rejects the answer if no record is usable or if any record marks the
 * service unavailable, then picks one record by a fixed ordering. SrvRecord validates each record
 * and normalizes its target with normalizeDnsName, which ServerConnection also applies to its
 * pinned host, so both compare as lowercase ASCII. Empty answers, unavailable markers and naming
 * errors surface as UnknownHostException.
 */
package com.elrolia.client;

import java.io.IOException;
import java.net.IDN;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public final class SrvResolver {
    public static final String SERVICE_PREFIX = "_voxelslop._tcp.";

    private static final String DNS_TIMEOUT_MILLIS = "2000";
    private static final String DNS_RETRIES = "2";
    /**
     * The choice is deterministic: lowest priority first, then highest weight, then target name
     * and port as tie-breakers; e.g. of (10,5,b), (10,60,c) and (20,100,a), c is selected.
     */
    private static final Comparator<SrvRecord> RECORD_ORDER = Comparator
        .comparingInt(SrvRecord::priority)
        .thenComparing(Comparator.comparingInt(SrvRecord::weight).reversed())
        .thenComparing(SrvRecord::target)
        .thenComparingInt(SrvRecord::port);

    private final Lookup lookup;

    public SrvResolver() {
        this(new JndiLookup());
    }

    public SrvResolver(Lookup lookup) {
        this.lookup = Objects.requireNonNull(lookup, "lookup");
    }

    public ServerEndpoint resolve(String enteredHost) throws IOException {
        String discoveryHost = normalizeDnsName(enteredHost, "Discovery host");
        String queryName = SERVICE_PREFIX + discoveryHost;
        List<SrvRecord> records = lookup.lookup(queryName);
        if (records == null || records.isEmpty()) {
            throw unknownHost("No SRV record was found for " + queryName, null);
        }

        List<SrvRecord> validated = new ArrayList<>(records.size());
        boolean unavailable = false;
        for (int index = 0; index < records.size(); index++) {
            // A null element fails with its index in the message.
            SrvRecord record = Objects.requireNonNull(records.get(index), "SRV record " + index);
            // A single '.' target makes the whole lookup fail, even if other records have real
            // targets.
            if (record.target().equals(".")) {
                unavailable = true;
            } else {
                validated.add(record);
            }
        }
        if (unavailable) {
            throw unknownHost("The SRV record declares " + queryName + " unavailable", null);
        }
        if (validated.isEmpty()) {
            throw unknownHost("No usable SRV record was found for " + queryName, null);
        }
        // validated is non-empty at this point, so orElseThrow never throws.
        SrvRecord selected = validated.stream().min(RECORD_ORDER).orElseThrow();
        return new ServerEndpoint(selected.target(), selected.port());
    }

    @FunctionalInterface
    public interface Lookup {
        List<SrvRecord> lookup(String queryName) throws IOException;
    }

    /**
     * Ranges follow the 16-bit SRV fields: priority and weight may be 0, but port 0 is rejected. A
     * '.' target is kept as is to mark unavailability, and every other target is normalized.
     */
    public record SrvRecord(int priority, int weight, int port, String target) {
        public SrvRecord {
            validateUnsignedShort(priority, "SRV priority");
            validateUnsignedShort(weight, "SRV weight");
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("SRV port is outside 1-65535");
            }
            String rawTarget = Objects.requireNonNull(target, "target").strip();
            target = rawTarget.equals(".") ? "." : normalizeDnsName(rawTarget, "SRV target");
        }
    }

    private static final class JndiLookup implements Lookup {
        @Override
        public List<SrvRecord> lookup(String queryName) throws IOException {
            // Builds a fresh DNS context for each query, with a 2000 ms initial timeout and 2
            // retries.
            Hashtable<String, String> environment = new Hashtable<>();
            environment.put(
                Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.dns.DnsContextFactory");
            environment.put("com.sun.jndi.dns.timeout.initial", DNS_TIMEOUT_MILLIS);
            environment.put("com.sun.jndi.dns.timeout.retries", DNS_RETRIES);

            DirContext context = null;
            try {
                context = new InitialDirContext(environment);
                Attributes attributes = context.getAttributes(queryName, new String[] {"SRV"});
                Attribute attribute = attributes.get("SRV");
                // A name with no SRV attribute yields an empty list, which resolve reports as
                // having no SRV record.
                if (attribute == null) {
                    return List.of();
                }
                List<SrvRecord> records = new ArrayList<>(attribute.size());
                NamingEnumeration<?> values = attribute.getAll();
                try {
                    while (values.hasMore()) {
                        // Each value is the record in text form 'priority weight port target'; one
                        // malformed value aborts the whole lookup with an IOException.
                        records.add(parseRecord(String.valueOf(values.next())));
                    }
                } finally {
                    values.close();
                }
                return List.copyOf(records);
            } catch (NamingException exception) {
                throw unknownHost("DNS SRV lookup failed for " + queryName, exception);
            } finally {
                if (context != null) {
                    try {
                        context.close();
                    } catch (NamingException suppressed) {
                        // Closing the context is best-effort.
                    }
                }
            }
        }

        /**
         * Splits on runs of whitespace and requires exactly four fields. The catch covers both
         * number parsing and SrvRecord's range and name checks, since NumberFormatException is an
         * IllegalArgumentException.
         */
        private static SrvRecord parseRecord(String text) throws IOException {
            String[] fields = text.strip().split("\\s+");
            if (fields.length != 4) {
                throw new IOException("Malformed DNS SRV record: " + text);
            }
            try {
                return new SrvRecord(
                    Integer.parseInt(fields[0]),
                    Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]),
                    fields[3]);
            } catch (IllegalArgumentException exception) {
                throw new IOException("Malformed DNS SRV record: " + text, exception);
            }
        }
    }

    /**
     * Example: ' Mc.Example.ORG. ' becomes 'mc.example.org'. Trailing dots are removed, but a lone
     * '.' is left in place, so it fails the blank check below, as do '' and '...'.
     */
    static String normalizeDnsName(String value, String description) {
        String name = Objects.requireNonNull(value, description).strip();
        while (name.endsWith(".") && name.length() > 1) {
            name = name.substring(0, name.length() - 1);
        }
        if (name.isEmpty() || name.equals(".")) {
            throw new IllegalArgumentException(description + " cannot be blank");
        }
        // Colons are rejected up front, so IPv6 literals get the IP-address message instead of an
        // IDN error.
        if (name.indexOf(':') >= 0) {
            throw new IllegalArgumentException(description + " must be a DNS hostname, not an IP address");
        }
        final String ascii;
        try {
            // STD3 rules limit labels to letters, digits and hyphens; non-ASCII labels are
            // converted to their ASCII form before lowercasing.
            ascii = IDN.toASCII(name, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(description + " is not a valid DNS hostname", exception);
        }
        if (ascii.length() > 253 || looksLikeIpv4Literal(ascii)) {
            throw new IllegalArgumentException(description + " must be a DNS hostname, not an IP address");
        }
        return ascii;
    }

    private static boolean looksLikeIpv4Literal(String value) {
        String[] labels = value.split("\\.", -1);
        if (labels.length != 4) {
            return false;
        }
        for (String label : labels) {
            if (label.isEmpty() || label.length() > 3) {
                return false;
            }
            for (int index = 0; index < label.length(); index++) {
                if (!Character.isDigit(label.charAt(index))) {
                    return false;
                }
            }
            try {
                if (Integer.parseInt(label) > 255) {
                    return false;
                }
            } catch (NumberFormatException exception) {
                return false;
            }
        }
        return true;
    }

    private static void validateUnsignedShort(int value, String description) {
        if (value < 0 || value > 65535) {
            throw new IllegalArgumentException(description + " is outside 0-65535");
        }
    }

    /**
     * UnknownHostException has no constructor that takes a cause, so the cause is attached with
     * initCause.
     */
    private static UnknownHostException unknownHost(String message, Throwable cause) {
        UnknownHostException exception = new UnknownHostException(message);
        if (cause != null) {
            exception.initCause(cause);
        }
        return exception;
    }
}

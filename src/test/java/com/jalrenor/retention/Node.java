/*
 * Builds one full node for the tests: a Host subclass over a JDBC URL, the module's Spring context
 * started on it by HostMain.startModule, and an HTTP server from HostMain.serve on port 0. Tests
 * join two nodes into one cluster by building the second Host from the first's jdbcUrl and access
 * client. bundle and count read and write the database directly, call sends authenticated REST
 * requests, and close stops the server, the context and the host in that order.
 */
package com.jalrenor.retention;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.jalrenor.retention.acl.exception.TargetBundleRetentionException;

import host.HostMain;
import host.HostStandIn;

import org.jfrog.access.client.AccessClient;

import org.glassfish.grizzly.http.server.HttpServer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * One node of the host, as the start joins it: the host stand-in, the module's context on it, and the
 * REST resources served on a free port of 127.0.0.1.
 */
public class Node implements AutoCloseable {
    public final Host host;
    public final AnnotationConfigApplicationContext context;
    private final HttpServer server;

    public record Reply(int status, String reason, String body) {}

    /**
     * The host stand-in, recording the cleanup jobs that the module schedules and cancels; it can be
     * told to fail them (cancels a given number of times), and can share another node's platform config.
     */
    public static class Host extends HostStandIn {
        /**
         * Cron patterns and job tokens in call order, so tests can assert what was scheduled and
         * cancelled on this host.
         */
        public final List<String> scheduled = new ArrayList<>();
        public final List<String> cancelled = new ArrayList<>();
        public boolean failSchedule;
        /**
         * Counts down: while positive, each cancel decrements it and throws, so with 2 the first
         * two cancels fail and the third goes through.
         */
        public int failingCancels;
        /**
         * Bundle names for which markTargetBundleKeep throws instead of marking.
         */
        public final Set<String> failingBundleNames = new HashSet<>();
        public final String jdbcUrl;
        private final AccessClient accessClient;

        public Host(String jdbcUrl, AccessClient sharedAccessClient) throws Exception {
            super(jdbcUrl, null, null);
            this.jdbcUrl = jdbcUrl;
            // With a null shared client the host keeps its own; sharing another node's client
            // makes both nodes read and write one platform config.
            accessClient = sharedAccessClient != null ? sharedAccessClient : super.getAccessClient();
        }

        @Override
        public AccessClient getAccessClient() {
            return accessClient;
        }

        @Override
        public String scheduleRetentionCleanup(String cronPattern) {
            // Throws before recording, so scheduled lists only the crons that were accepted.
            if (failSchedule) {
                throw new TargetBundleRetentionException("scheduler down");
            }
            scheduled.add(cronPattern);
            return super.scheduleRetentionCleanup(cronPattern);
        }

        @Override
        public void cancelScheduledRetentionCleanup(String jobToken) {
            if (failingCancels > 0) {
                failingCancels--;
                throw new TargetBundleRetentionException("scheduler down");
            }
            cancelled.add(jobToken);
            super.cancelScheduledRetentionCleanup(jobToken);
        }

        @Override
        public void markTargetBundleKeep(String bundleName, String bundleVersion, boolean keep) {
            if (failingBundleNames.contains(bundleName)) {
                throw new TargetBundleRetentionException("bundle store down");
            }
            super.markTargetBundleKeep(bundleName, bundleVersion, keep);
        }
    }

    /**
     * A random UUID gives each call a separate in-memory Derby database, which create=true makes
     * Derby create on first connection.
     */
    public static String newDerbyUrl() {
        return "jdbc:derby:memory:" + UUID.randomUUID() + ";create=true";
    }

    public Node() throws Exception {
        this(new Host(newDerbyUrl(), null));
    }

    public Node(Host host) {
        this.host = host;
        this.context = HostMain.startModule(host);
        // Port 0 lets the server take a free port; call reads the actual port back from the
        // listener named grizzly.
        this.server = HostMain.serve(context, 0);
    }

    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    public void bundle(String name, String version, long daysAgo, boolean keep) throws SQLException {
        // One day is 86,400,000 ms, so daysAgo 30 places the bundle 2,592,000,000 ms before now;
        // the same time goes into both date_created and date_distributed.
        long time = System.currentTimeMillis() - daysAgo * 86_400_000L;
        host.getJdbcHelper().executeUpdate("INSERT INTO artifact_bundles (name, version, status, type, date_created, "
                + "date_distributed, storing_repo, keep) VALUES (?, ?, 'COMPLETE', 'TARGET', ?, ?, 'repo', ?)",
                name, version, time, time, keep ? 1 : 0);
    }

    /**
     * Reads the int in the first column of the first row, as a COUNT(*) query returns.
     */
    public int count(String sql, Object... params) throws SQLException {
        try (ResultSet resultSet = host.getJdbcHelper().executeSelect(sql, params)) {
            resultSet.next();
            return resultSet.getInt(1);
        }
    }

    public Reply call(String method, String path, String body) throws IOException {
        // Requests default to the admin user.
        return call("admin", method, path, body);
    }

    public Reply call(String user, String method, String path, String body) throws IOException {
        int port = server.getListener("grizzly").getPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (user != null) {
            // Basic authentication with the user name and an empty password, the Base64 form of
            // "user:"; a null user sends no Authorization header.
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream on status 400 and up, so those replies are
        // read from the error stream, which can be null and then yields an empty body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new Reply(status, connection.getResponseMessage(), text);
    }

    @Override
    public void close() throws Exception {
        // The server stops first so no request reaches a closing context, and the host, which owns
        // the database, goes last.
        server.shutdownNow();
        context.close();
        host.shutdown();
    }
}

/*
 * Tests both key managers against a local HttpServer, which the JDK URL connection reaches as its
 * HTTP proxy, so every sync request lands here whatever host it names. Each reply body is chosen
 * by request path from a shared map, and an empty body is answered with 500. Setup seeds one key
 * for each of type 1 and type 2, then waits for both first syncs. Tests run in name order and
 * share the managers' static state, so each test sees whatever the earlier ones synced or removed.
 */
package com.sohu.video.api.client.apikey;

import static org.junit.Assert.*;

import com.sohu.video.api.client.utils.ApiClientConst;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

/**
 * 经 ApiKeyManager / ApiKeyCoManager 测试; 同步请求经 http.proxyHost 发到本机的 HttpServer, 空响应体时它答 500
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeyManagerTest {

    /**
     * The test thread writes this map while server threads read it, hence the concurrent map.
     */
    private static final Map<String, String> bodies = new ConcurrentHashMap<String, String>();
    private static final AtomicInteger requests = new AtomicInteger();
    private static HttpServer server;
    private static KeyManager manager;
    private static KeyManager coManager;

    @BeforeClass
    public static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
            // A length of -1 means no response body, so a 500 carries none.
            exchange.sendResponseHeaders(body.length == 0 ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Counted only after the exchange is closed, so a count seen by sync means the reply
            // was already sent.
            requests.incrementAndGet();
        });
        server.start();
        // The proxy properties and seeded bodies must be in place before getInstance, since the
        // first sync may run as soon as a manager exists.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Keeps the scheduler from making an update-check request that could reach this server
        // through the proxy and be counted.
        System.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        bodies.put("/auth_key/apikey/1.json", "{\"data\":{\"apikeys\":[{\"key\":\"one\"}]}}");
        bodies.put("/auth_key/apikey/2.json", "{\"data\":{\"apikeys\":[{\"key\":\"two\"}]}}");
        manager = ApiKeyManager.getInstance();
        coManager = ApiKeyCoManager.getInstance();
        // Waits up to 100 × 100 ms, about 10 seconds, for both managers to hold a list.
        for (int i = 0; i < 100 && (manager.getAllKeys() == null || coManager.getAllKeys() == null); i++) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        // A new factory returns the scheduler already registered under the default name, so this
        // stops the one running the sync jobs; true waits for jobs in progress.
        new StdSchedulerFactory().getScheduler().shutdown(true);
        server.stop(0);
    }

    /** 让调度器立即再跑一次 type 1 的同步, 等它跑完 */
    private static void sync(String body) throws Exception {
        bodies.put("/auth_key/apikey/1.json", body);
        Scheduler scheduler = new StdSchedulerFactory().getScheduler();
        int before = requests.get();
        scheduler.triggerJob("syncApiKeyJob-1", ApiClientConst.API_CLIENT_JOB_GROUP);
        // Waits until a new request has been served and no job is still running, so the manager
        // has stored the result before the asserts. The cap is 100 × 50 ms.
        for (int i = 0; i < 100 && (requests.get() == before || !scheduler.getCurrentlyExecutingJobs().isEmpty()); i++) {
            Thread.sleep(50);
        }
        // Fails if the triggered job never reached the server.
        assertTrue(requests.get() > before);
    }

    @Test
    public void firstSyncFillsEachManagersOwnType() {
        assertTrue(manager.check("one"));
        assertFalse(manager.check("two"));
        assertTrue(coManager.check("two"));
        assertFalse(coManager.check("one"));
        // Type 2 holds only its own key, "two".
        assertEquals(1, coManager.getAllKeys().size());
    }

    @Test
    public void rulesOfCheckAndStatus() throws Exception {
        sync("{\"data\":{\"apikeys\":[{\"key\":\"a\"},{\"key\":\"s\",\"status\":3}]}}");
        assertEquals(1, manager.getStatus("a"));
        assertEquals(3, manager.getStatus("s"));
        // A key missing from the list gives 0, while an entry listed without a status gives 1.
        assertEquals(0, manager.getStatus("x"));
        assertEquals(KeyManager.API_KEY_STATUS_UNKNOWN, manager.getStatus(""));
        assertEquals(KeyManager.API_KEY_STATUS_UNKNOWN, manager.getStatus(null));
        assertEquals(2, manager.getAllKeys().size());

        // Removing type 1's entry from the shared map makes the manager act as if it never synced.
        // The list stays gone until the next test's first sync refills it.
        KeyManager.apiKeyMaps.remove(1);
        assertFalse(manager.check("x"));
        assertEquals(KeyManager.API_KEY_STATUS_UNKNOWN, manager.getStatus("a"));
        assertNull(manager.getAllKeys());
    }

    @Test
    public void syncReplacesListAndKeepsItOnBadAnswers() throws Exception {
        sync("{\"data\":{\"apikeys\":[{\"key\":\"a\"}]}}");
        // The blank key and the entry with no key are dropped, and "a" disappears, so each sync
        // replaces the list rather than merging it.
        sync("{\"data\":{\"apikeys\":[{\"key\":\"c\"},{\"key\":\" \"},{\"status\":2}]}}");
        assertTrue(manager.check("c"));
        assertFalse(manager.check("a"));
        assertEquals(1, manager.getAllKeys().size());

        // An empty list, a missing data or apikeys field, and a 500 reply (the empty body) must
        // each leave "c" in place.
        for (String bad : new String[]{"{\"data\":{\"apikeys\":[]}}", "{}", "{\"data\":{}}", ""}) {
            sync(bad);
            assertTrue(bad, manager.check("c"));
            assertEquals(bad, 1, manager.getAllKeys().size());
        }
    }

}

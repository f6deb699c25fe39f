/*
 * Runs the proxy end to end: a full Spring Boot server on a random port forwards /x/<route>
 * requests to a small JDK HttpServer backend. The routes are written into the test classpath's
 * proxy.json. A test configuration adds a ProxyService with priority 1 that adds an X-Auth header
 * and names MarkingProcessor, so the tests also show which service and processor get used. The
 * tests cover plain, JSON and multipart forwarding, cookie and redirect rewriting, body
 * replacement, 404 and 502 replies, reloading of a changed proxy.json, concurrent first loads and
 * URL reverting.
 */
package com.melnelor.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.melnelor.common.proxy.ProxyConfigDefault;
import com.melnelor.common.proxy.ProxyProcessor;
import com.melnelor.common.proxy.ProxyService;
import com.melnelor.common.util.BeanUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ProxyTests {
    /**
     * Fixed binary body for the png route, compared byte for byte to show that the proxy passes
     * non-text bodies unchanged.
     */
    static final byte[] IMAGE = { (byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, 'b', 'a', 'c', 'k', 'e', 'n', 'd' };
    /**
     * Shared by all tests; started once in startBackend and stopped in stopBackend.
     */
    static HttpServer backend;
    /**
     * The file on disk behind the classpath proxy.json, rewritten to change routes.
     */
    static File proxyJson;

    @LocalServerPort
    int port;

    @Autowired
    RestTemplate restTemplate;

    /**
     * A JDK client with its own cookie store, so a cookie set through the proxy is sent back on
     * later requests; by default it does not follow redirects, so the tests can check 302 replies.
     */
    HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @TestConfiguration
    static class PriorityConfig {
        @Bean
        ProxyService priorityProxyService() {
            // Its priority of 1 lets getBeanOfSuitable pick it over any ProxyService of lower
            // priority.
            ProxyService service = new ProxyService() {
                @Override
                public int getPriority() {
                    return 1;
                }

                @Override
                public void authorize(ProxyConfigDefault proxyConfigDefault, HttpServletRequest request, HttpRequest proxyRequest) {
                    // Adds the header that the backend echoes as auth=granted.
                    proxyRequest.addHeader("X-Auth", "granted");
                }
            };
            // MarkingProcessor is public and has a public constructor taking the same three
            // parameters as ProxyProcessor's, so it can be built from this class name.
            service.setProcessorClassName(MarkingProcessor.class.getName());
            return service;
        }
    }

    public static class MarkingProcessor extends ProxyProcessor {
        public MarkingProcessor(HttpServletRequest request, HttpServletResponse response, ProxyService proxyService) {
            super(request, response, proxyService);
        }

        @Override
        public void execute() throws IOException {
            // Added before forwarding so the test can see this processor handled the request.
            response.addHeader("X-Processor", "marking");
            super.execute();
        }
    }

    @BeforeAll
    static void startBackend() throws IOException {
        // Port 0 lets the system pick a free port on the loopback address.
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Picks a reply by the end of the request URI: /cookie sets a cookie, /redirect answers
        // 302, page.html and page.png serve fixed bodies, and any other path gets an echo of the
        // method, URI, Cookie, X-Auth, Content-Type and body.
        backend.createContext("/api/", exchange -> {
            String path = exchange.getRequestURI().toString();
            byte[] body;
            if (path.endsWith("/cookie")) {
                exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/api; HttpOnly");
                body = new byte[0];
            } else if (path.endsWith("/redirect")) {
                // An absolute Location on the backend's own /api, which is the form copyResponse
                // rewrites onto the proxy.
                exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + backend.getAddress().getPort() + "/api/target?a=1");
                // A length of -1 sends the 302 with no body.
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            } else if (path.endsWith("/page.html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                body = "<p>backend page</p>".getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/page.png")) {
                exchange.getResponseHeaders().add("Content-Type", "image/png");
                body = IMAGE;
            } else {
                // The echo the assertions read, e.g. GET /api/hello?q=1&r=2 followed by the
                // cookie=, auth= and type= lines and the request body.
                String text = exchange.getRequestMethod() + " " + path + "\ncookie=" + exchange.getRequestHeaders().getFirst("Cookie")
                    + "\nauth=" + exchange.getRequestHeaders().getFirst("X-Auth")
                    + "\ntype=" + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = text.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("X-Backend", "yes");
            }
            // Backend replies use 201, which the assertions check to confirm that a reply came
            // through from here; -1 marks an empty body.
            exchange.sendResponseHeaders(201, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        backend.start();
        // the test's proxy.json comes first on the classpath
        proxyJson = new ClassPathResource("proxy.json").getFile();
        // Starts with only the /be and /dead routes.
        writeRoutes("");
        // the holder is filled from the first request in this JVM; let this server's fill it
        BeanUtil.getGlobalContextHolder().setServerScheme(null);
    }

    /**
     * Rewrites proxy.json with two routes. /be points at the backend, with one replace item that,
     * for URLs containing page, turns backend into proxy. /dead points at a port with no listener,
     * which gives the 502 case. extra is spliced into the JSON array as further entries.
     */
    static void writeRoutes(String extra) throws IOException {
        int deadPort;
        // Opens and closes a socket to get a port on which nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        String target = "http://127.0.0.1:" + backend.getAddress().getPort() + "/api";
        Files.writeString(proxyJson.toPath(), "[{\"matchExpr\":\"/be\",\"targetUri\":\"" + target + "\","
            + "\"replaceDetail\":[{\"matchExpr\":\"page\",\"replaceRegex\":\"backend\",\"replaceContent\":\"proxy\"}]},"
            + "{\"matchExpr\":\"/dead\",\"targetUri\":\"http://127.0.0.1:" + deadPort + "/api\"}" + extra + "]");
    }

    @AfterAll
    static void stopBackend() throws IOException {
        backend.stop(0);
        // Leaves an empty route list on disk.
        Files.writeString(proxyJson.toPath(), "[]");
    }

    /**
     * Sends a GET through the cookie-keeping client.
     */
    HttpResponse<String> send(String path) throws Exception {
        return browser.send(java.net.http.HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(), BodyHandlers.ofString());
    }

    @Test
    void forwardsRequestsThroughTheSuitableService() throws Exception {
        ResponseEntity<String> get = restTemplate.getForEntity("http://localhost:" + port + "/x/be/hello?q=1&r=2", String.class);
        assertEquals(201, get.getStatusCodeValue());
        assertEquals("yes", get.getHeaders().getFirst("X-Backend"));
        assertEquals("marking", get.getHeaders().getFirst("X-Processor"));
        // cookie=null shows no cookie was sent, auth=granted shows the priority service's
        // authorize ran on the built request, and the query string survived intact.
        assertTrue(get.getBody().startsWith("GET /api/hello?q=1&r=2\ncookie=null\nauth=granted\n"), get.getBody());

        HttpResponse<String> post = browser.send(java.net.http.HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/x/be/items"))
            .header("Content-Type", "application/json").POST(BodyPublishers.ofString("{\"a\":1}")).build(), BodyHandlers.ofString());
        // The JSON body and its Content-Type pass through unchanged.
        assertTrue(post.body().startsWith("POST /api/items\n") && post.body().endsWith("type=application/json\n{\"a\":1}"), post.body());

        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // A non-ASCII field value, checking that UTF-8 text survives the multipart rebuild.
        form.add("note", "张三");
        // Overriding getFilename makes the form encoder send this as a file part named a.txt.
        form.add("file", new ByteArrayResource("file text".getBytes()) {
            @Override
            public String getFilename() {
                return "a.txt";
            }
        });
        String upload = restTemplate.postForObject("http://localhost:" + port + "/x/be/upload", form, String.class);
        // The rebuilt body keeps the multipart type, the field text, the filename and the file
        // contents.
        assertTrue(upload.contains("type=multipart/form-data") && upload.contains("张三")
            && upload.contains("filename=\"a.txt\"") && upload.contains("file text"), upload);
    }

    @Test
    void cookiesAndRedirectsComeBackToTheProxy() throws Exception {
        HttpResponse<String> cookie = send("/x/be/cookie");
        // The backend's Path=/api is replaced by the proxy path /x/be, shown in the form the proxy
        // writes the cookie back.
        assertEquals("sid=abc; path=/x/be; HttpOnly;", cookie.headers().firstValue("Set-Cookie").get());
        // The client stored the cookie under /x/be and sends it back, and the proxy forwards it to
        // the backend.
        assertTrue(send("/x/be/echo").body().contains("cookie=sid=abc"));

        HttpResponse<String> redirect = send("/x/be/redirect");
        // The proxy passes the 302 on instead of following it.
        assertEquals(302, redirect.statusCode());
        assertEquals("http://localhost:" + port + "/x/be/target?a=1", redirect.headers().firstValue("Location").get());
    }

    @Test
    void replaceItemsRewriteTextOnly() throws Exception {
        HttpResponse<String> page = send("/x/be/page.html");
        // The replace item turned backend into proxy in this text/html body.
        assertEquals("<p>proxy page</p>", page.body());
        // 17 is the byte length of the rewritten body, not the 19 bytes the backend sent.
        assertEquals("17", page.headers().firstValue("Content-Length").get());
        HttpResponse<byte[]> image = browser.send(java.net.http.HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/x/be/page.png")).build(),
            BodyHandlers.ofByteArray());
        // The URL matches the item's page expression, but image/png is not text-like, so no item
        // applies and the bytes arrive unchanged.
        assertArrayEquals(IMAGE, image.body());
    }

    @Test
    void unmatchedAndDeadRoutes() throws Exception {
        // No route matches /none, so execute answers 404.
        assertEquals(404, send("/x/none/a").statusCode());
        // /dead points at a closed port, so the send fails and the reply is 502.
        assertEquals(502, send("/x/dead/a").statusCode());
    }

    @Test
    void changedProxyJsonIsPickedUp() throws Exception {
        // Before the rewrite, /fresh has no route.
        assertEquals(404, send("/x/fresh/hello").statusCode());
        writeRoutes(",{\"matchExpr\":\"/fresh\",\"targetUri\":\"http://127.0.0.1:" + backend.getAddress().getPort() + "/api\"}");
        // Pushes the modification time ahead of the time recorded for the earlier write.
        proxyJson.setLastModified(System.currentTimeMillis() + 5000);
        Thread.sleep(300);
        assertEquals(201, send("/x/fresh/hello").statusCode());
    }

    @Test
    void concurrentFirstLoadsReadTheRoutesOnce() throws Exception {
        // Anonymous subclass that exposes the size of the loaded route list.
        var service = new ProxyService() {
            int size() {
                return localProxyConfigDefaultList.size();
            }
        };
        // A single latch releases all 16 threads together so that their first loads overlap.
        CountDownLatch start = new CountDownLatch(1);
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            Thread thread = new Thread(() -> {
                try {
                    start.await();
                } catch (InterruptedException e) {
                }
                service.getProxyConfig("/x/be/a", null);
            });
            thread.start();
            threads.add(thread);
        }
        start.countDown();
        for (Thread thread : threads) {
            thread.join();
        }
        // The route count must equal the number of entries proxy.json holds at that moment,
        // showing that no load added its routes twice.
        assertEquals(JSONArray.parseArray(Files.readString(proxyJson.toPath())).size(), service.size());
    }

    @Test
    void revertUrlMovesAProxyUrlOntoThisServer() throws Exception {
        // Any request through this server fills the global holder if no earlier test has.
        send("/x/none");
        ProxyService service = BeanUtil.getBeanOfSuitable(ProxyService.class);
        // The scheme, host and port become this server's, while the path and query stay the same.
        assertEquals("http://localhost:" + port + "/x/be/doc?id=1", service.revertUrl("https://elsewhere.example:81/x/be/doc?id=1"));
    }
}

/*
 * Boots the whole application context with MockMvc and sends requests to a nested controller built
 * on AbstractController, to check the library's web behaviour from the caller's side. The
 * behaviours covered are API docs settings, home-page forwarding, CORS headers, opt-in response
 * wrapping, exception-to-result mapping, upload filtering, request parameter converters, date
 * output and the controller's download and JSON-writing helpers. Every test goes through the same
 * autowired MockMvc and asserts only on status, headers and body, so the tests share nothing but
 * the context.
 */
package com.melnelor.common;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.melnelor.common.advice.ResponseBodyAnalysis;
import com.melnelor.common.base.DistSerializable;
import com.melnelor.common.controllers.AbstractController;
import com.melnelor.common.exception.ExceptionCast;
import com.melnelor.common.response.impl.CommonCode;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@SpringBootTest
@AutoConfigureMockMvc
@Import(WebLayerTests.TestController.class)
class WebLayerTests {
    @Autowired
    MockMvc mvc;

    /**
     * Plays an application's controller for the caller-side helpers.
     */
    @RestController
    public static class TestController extends AbstractController {
        /**
         * Falls back to "plain" when no value is sent, giving the wrapping and CORS tests a fixed
         * body to compare against.
         */
        @GetMapping("/test/text")
        public String text(@RequestParam(required = false) String value) {
            return value == null ? "plain" : value;
        }

        /**
         * Echoes the parsed map, so the wrapped result can be checked under $.data, and malformed
         * JSON fails before this method runs.
         */
        @PostMapping("/test/json")
        public Map<String, Object> json(@RequestBody Map<String, Object> body) {
            return body;
        }

        @GetMapping("/test/cast")
        public void cast() {
            // The exceptions test expects this request to come back as a failed result with code
            // 10010 and that code's message.
            ExceptionCast.cast(CommonCode.DATA_ALREADY_EXISTS);
        }

        @GetMapping("/test/error")
        public void error() {
            // An exception carrying no code, which the test expects to be rendered as code 99999
            // with "boom" in exceptionMessage.
            throw new IllegalStateException("boom");
        }

        /**
         * Bound by the part name "file"; the test expects a 403 for rejected files, so this method
         * only answers accepted uploads.
         */
        @PostMapping("/test/upload")
        public String upload(MultipartFile file) {
            return "uploaded " + file.getOriginalFilename();
        }

        @GetMapping("/test/arrays")
        public List<Object[]> arrays(@RequestParam(required = false) Integer[] ints, Long[] longs, Double[] doubles, Float[] floats, String[] strings) {
            return Arrays.asList(ints, longs, doubles, floats, strings);
        }

        @GetMapping("/test/person")
        public Person person(@RequestParam Person person) {
            return person;
        }

        @PostMapping("/test/person")
        public Person echo(@RequestBody Person person) {
            return person;
        }

        @GetMapping("/test/download")
        public void download(HttpServletRequest request, HttpServletResponse response, @RequestParam String name) {
            // The download test drives this helper through the name parameter, the User-Agent
            // header and a mimetype parameter.
            setDownloadHeader(request, response, name);
        }

        @GetMapping("/test/write")
        public void write(HttpServletResponse response) {
            writeJson(response, "{\"written\":true}");
        }
    }

    /**
     * Public fields let JSON binding fill name and birthday without accessors.
     */
    public static class Person implements DistSerializable {
        public String name;
        public Date birthday;
    }

    /**
     * The test also requires that the docs contain no "/x/" text anywhere.
     */
    @Test
    void defaultSettingsAreOverriddenByTheApplicationsOwn() throws Exception {
        // title from the test's application.yml, version from default/application.yml
        mvc.perform(get("/v3/api-docs"))
            .andExpect(jsonPath("$.info.title").value("Test API"))
            .andExpect(jsonPath("$.info.version").value("1.0.0"))
            .andExpect(jsonPath("$.paths['/test/text']").exists())
            .andExpect(content().string(not(containsString("/x/"))));
    }

    @Test
    void homePageRendersIndex() throws Exception {
        mvc.perform(get("/")).andExpect(forwardedUrl("/index.html"));
    }

    @Test
    void corsHeadersOnEveryPath() throws Exception {
        // A wildcard origin is answered for a foreign Origin, and no credentials header is sent,
        // since CORS does not allow credentials together with "*".
        mvc.perform(get("/test/text").header("Origin", "http://other.example"))
            .andExpect(header().string("Access-Control-Allow-Origin", "*"))
            .andExpect(header().doesNotExist("Access-Control-Allow-Credentials"));
    }

    @Test
    void responseWrapping() throws Exception {
        // Wrapping is opt-in: a buildResBody header here, or a query parameter in the next
        // request, yields code 10000 with the raw body under data.
        mvc.perform(get("/test/text").header("buildResBody", "true"))
            .andExpect(jsonPath("$.code").value(10000))
            .andExpect(jsonPath("$.data").value("plain"));
        mvc.perform(post("/test/json?buildResBody=true").contentType(MediaType.APPLICATION_JSON).content("{\"a\":1}"))
            .andExpect(jsonPath("$.success").value(true))
            .andExpect(jsonPath("$.data.a").value(1));
        // A string that already parses as a result with a code is passed through unwrapped, not
        // nested a second time.
        mvc.perform(get("/test/text").param("value", "{\"code\":7}").header("buildResBody", "true"))
            .andExpect(content().string("{\"code\":7}"));
        // Without the flag the body stays unwrapped.
        mvc.perform(get("/test/text")).andExpect(content().string("plain"));

        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("buildResBody", "true");
        // Calling the advice directly with an empty MockEnvironment returns the same instance
        // despite the flag. The MockMvc calls above, which run with the application's environment,
        // return a wrapped body.
        Object body = new ResponseBodyAnalysis(new MockEnvironment())
            .beforeBodyWrite("plain", null, null, null, new ServletServerHttpRequest(request), null);
        assertSame("plain", body);
    }

    @Test
    void exceptionsBecomeResults() throws Exception {
        // A coded exception yields success false, its code and its message.
        mvc.perform(get("/test/cast"))
            .andExpect(jsonPath("$.success").value(false))
            .andExpect(jsonPath("$.code").value(10010))
            .andExpect(jsonPath("$.message").value("抱歉, 该数据已经存在！"));
        // A body that is not valid JSON is reported as a result with code 400.
        mvc.perform(post("/test/json").contentType(MediaType.APPLICATION_JSON).content("{bad"))
            .andExpect(jsonPath("$.code").value(400));
        mvc.perform(get("/test/error"))
            .andExpect(jsonPath("$.code").value(99999))
            .andExpect(jsonPath("$.exceptionMessage").value("boom"));
    }

    @Test
    void uploadTypes() throws Exception {
        mvc.perform(multipart("/test/upload").file(new MockMultipartFile("file", "a.png", "image/png", new byte[] { 1 })))
            .andExpect(content().string("uploaded a.png"));
        // The upper-case extension TXT is still accepted.
        mvc.perform(multipart("/test/upload").file(new MockMultipartFile("file", "notes.TXT", "text/plain", new byte[] { 1 })))
            .andExpect(content().string("uploaded notes.TXT"));
        // with both lists set, an allowed type does not let a file with another extension through
        mvc.perform(multipart("/test/upload").file(new MockMultipartFile("file", "a.jsp", "image/png", new byte[] { 1 })))
            .andExpect(status().isForbidden());
        // A disallowed type is refused with 403 and the refusal message in the body.
        mvc.perform(multipart("/test/upload").file(new MockMultipartFile("file", "a.pdf", "application/pdf", new byte[] { 1 })))
            .andExpect(status().isForbidden())
            .andExpect(content().string(containsString("不支持的文件类型！")));
    }

    @Test
    void converters() throws Exception {
        // Spaces around items are trimmed ("1, 2,3" gives [1,2,3], " a ,b" gives ["a","b"]), and
        // one bad item in "2.5,x" makes the whole floats array null.
        mvc.perform(get("/test/arrays").param("ints", "1, 2,3").param("longs", "4,5").param("doubles", "1.5")
                .param("floats", "2.5,x").param("strings", " a ,b"))
            .andExpect(content().json("[[1,2,3],[4,5],[1.5],null,[\"a\",\"b\"]]"));
        mvc.perform(get("/test/person").param("person", "{\"name\":\"Ann\"}"))
            .andExpect(jsonPath("$.name").value("Ann"));
        // Invalid JSON in the parameter ends as a failed result rather than a bound Person.
        mvc.perform(get("/test/person").param("person", "{name"))
            .andExpect(jsonPath("$.success").value(false));
    }

    @Test
    void datesUseTheDateFmtPattern() throws Exception {
        // The expected text is the epoch formatted in the machine's default time zone, so the
        // check holds in any zone even though the input is given in +0000.
        String expected = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(0));
        mvc.perform(post("/test/person").contentType(MediaType.APPLICATION_JSON)
                .content("{\"birthday\":\"1970-01-01T00:00:00.000+0000\"}"))
            .andExpect(jsonPath("$.birthday").value(expected));
    }

    @Test
    void controllerHelpers() throws Exception {
        // With this User-Agent the name is sent percent-encoded as UTF-8, with the space as '+',
        // and without an attachment prefix. The content type is taken from the .pdf extension.
        mvc.perform(get("/test/download").param("name", "报告 1.pdf").header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Trident/7.0; rv:11.0)"))
            .andExpect(header().string("Content-Disposition", "filename=\"%E6%8A%A5%E5%91%8A+1.pdf\""))
            .andExpect(header().string("Content-Type", "application/pdf"));
        // mimetype=download switches to an attachment disposition and application/x-msdownload.
        mvc.perform(get("/test/download").param("name", "a.png").param("mimetype", "download"))
            .andExpect(header().string("Content-Disposition", "attachment; filename=\"a.png\""))
            .andExpect(header().string("Content-Type", "application/x-msdownload"));
        // An extension with no specific type falls back to application/octet-stream.
        mvc.perform(get("/test/download").param("name", "a.zip"))
            .andExpect(header().string("Content-Type", "application/octet-stream"));
        // writeJson is expected to set the application/json content type as well as write the
        // body.
        mvc.perform(get("/test/write"))
            .andExpect(header().string("Content-Type", "application/json"))
            .andExpect(jsonPath("$.written").value(true));
    }
}

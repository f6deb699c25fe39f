/*
 * Starts the application on a random port and checks that a JAX-WS class marked @AutoPublish is
 * served under /services at its publishAddress, first by fetching its WSDL and then by posting a
 * SOAP call to it.
 */
package com.melnelor.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnelor.common.ws.AutoPublish;

import javax.jws.WebParam;
import javax.jws.WebService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * A random port starts a real server, which TestRestTemplate calls over HTTP.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import(WebServiceTests.HelloService.class)
class WebServiceTests {
    @Autowired
    TestRestTemplate rest;

    /**
     * The namespace must match the h: prefix used in the test's envelope, or the operation would
     * not be found.
     */
    @WebService(targetNamespace = "urn:hello")
    @AutoPublish(publishAddress = "/hello")
    public static class HelloService {
        public String greet(@WebParam(name = "name") String name) {
            return "Hello, " + name;
        }
    }

    @Test
    void autoPublishedServiceAnswers() {
        // The WSDL must list the greet operation, which shows the publishAddress was mounted under
        // /services.
        assertTrue(rest.getForObject("/services/hello?wsdl", String.class).contains("name=\"greet\""));

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_XML);
        String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
            + "<h:greet xmlns:h=\"urn:hello\"><name>Ann</name></h:greet></soap:Body></soap:Envelope>";
        // A text/xml SOAP 1.1 post whose answer must contain the greeting built from "Ann".
        String answer = rest.postForObject("/services/hello", new HttpEntity<>(envelope, headers), String.class);
        assertTrue(answer.contains("Hello, Ann"), answer);
    }
}

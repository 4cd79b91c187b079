/*
 * Exercises the ExternalApiService bean end to end against a JDK HttpServer bound to the loopback
 * address on a free port. The server starts once before all tests, with one handler per path; each
 * handler checks headers or body and answers JSON with a chosen status. Its base URL is kept in a
 * static field that request URLs and provider rows are built from. Managed and authenticated cases
 * first seed auth_provider_master, system_configuration or oauth_client_details through
 * JdbcTemplate under random codes. Each test then calls executeExternalApi and reads
 * external_api_logs by api name to check status, success flag and masking.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendator.medplat_shared.exception.ImtechoUserException;
import com.fendator.medplat_workflow_engine.config.MedplatWorkflowEngineApplication;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.ExternalApiRequestDto;
import com.fendator.medplat_workflow_engine.formconfigurator.service.ExternalApiService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * J20: plain, managed, API_KEY and BASIC_AUTH calls reach an HTTP server on this machine, come back
 * with its status and body, and are logged in external_api_logs.
 */
@SpringBootTest(classes = MedplatWorkflowEngineApplication.class)
class ExternalApiServiceTest {

    /**
     * Static because the BeforeAll and AfterAll methods that start and stop it are static; one
     * server serves every test in the class.
     */
    private static HttpServer server;
    private static String base;

    @Autowired
    private ExternalApiService service;

    @Autowired
    private JdbcTemplate jdbc;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 asks the OS for any free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the method and the body
        server.createContext("/echo", ex -> answer(ex, 200, "{\"method\":\"" + ex.getRequestMethod() + "\",\"body\":" + body(ex) + "}"));
        // Answers 200 only when the x-api-key header equals s3cret and 403 otherwise, echoing the
        // body either way. A 200 therefore shows that the service fetched the secret from
        // system_configuration and sent it as that header.
        server.createContext("/keyed", ex -> answer(ex, "s3cret".equals(ex.getRequestHeaders().getFirst("x-api-key")) ? 200 : 403,
                "{\"keyed\":" + body(ex) + "}"));
        // Requires both the exact Basic header and the exact form body, so a 200 shows that the
        // service assembled client credentials and user credentials from their configured sources.
        server.createContext("/login", ex -> {
            // The client id and secret match the pair inserted into oauth_client_details by the
            // basic-auth test.
            String basic = "Basic " + Base64.getEncoder().encodeToString("extapi-client:csecret".getBytes(StandardCharsets.UTF_8));
            // Because of the short-circuit, the body is read only when the header matches.
            boolean ok = basic.equals(ex.getRequestHeaders().getFirst("Authorization"))
                    && body(ex).equals("grant_type=password&client_id=extapi-client&username=nurse&password=pw");
            answer(ex, ok ? 200 : 400, ok ? "{\"access_token\":\"tok-42\"}" : "{\"error\":\"bad login\"}");
        });
        // Accepts only the bearer token that /login hands out, so a 200 proves that the login
        // token was carried into the second call.
        server.createContext("/secure", ex -> answer(ex, "Bearer tok-42".equals(ex.getRequestHeaders().getFirst("Authorization")) ? 200 : 403,
                "{\"secure\":true}"));
        // Always 404, to drive the upstream-error path.
        server.createContext("/missing", ex -> answer(ex, 404, "{\"error\":\"no such member\"}"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * An empty body becomes the JSON literal null, so the echoed text stays valid JSON; a GET to
     * /echo answers {"method":"GET","body":null}.
     */
    private static String body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() ? "null" : text;
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        // The length is the UTF-8 byte count, not the character count, so multibyte text is sent
        // whole.
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /**
     * Appends the first 8 hex characters of a random UUID, for example "plain" plus eight
     * characters. Rows left by earlier runs in the shared tables then never match this run's
     * lookups.
     */
    private static String code(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Inserts an active provider whose URL points at this run's server. client_identifier and
     * meta_data hold, per auth type, a system_configuration key, an oauth client id or JSON naming
     * configuration keys.
     */
    private void provider(String code, String path, String method, String authType, String clientIdentifier, String metaData) {
        jdbc.update("insert into auth_provider_master (uuid, api_code, api_url, http_method, auth_type, client_identifier, meta_data, is_active)"
                + " values (?, ?, ?, ?, ?, ?, ?, true)", UUID.randomUUID(), code, base + path, method, authType, clientIdentifier, metaData);
    }

    private void config(String key, String value) {
        jdbc.update("insert into system_configuration (system_key, key_value, is_active) values (?, ?, true)", key, value);
    }

    /**
     * Ordered by created_on, so get(0) is the first call logged under that api name.
     */
    private List<Map<String, Object>> logs(String apiName) {
        return jdbc.queryForList("select request_url, response_status_code, is_success, response_data, request_headers, request_payload from external_api_logs"
                + " where api_name = ? order by created_on", apiName);
    }

    /**
     * Leaving url and method null hands them to the provider row that is looked up by api name.
     */
    private static ExternalApiRequestDto request(String apiName, String url, String method) {
        ExternalApiRequestDto request = new ExternalApiRequestDto();
        request.setApiName(apiName);
        request.setRequestUrl(url);
        request.setHttpMethod(method);
        return request;
    }

    @Test
    void plainCallAnswersWithUpstreamStatusAndBodyAndIsLogged() {
        String name = code("plain");
        // The method is given in lower case, and the echo is expected to report POST.
        ExternalApiRequestDto request = request(name, base + "/echo", "post");
        request.setRequestBody(Map.of("memberId", 7));

        ResponseEntity<Object> response = service.executeExternalApi(request);

        assertEquals(200, response.getStatusCodeValue());
        // The echoed JSON is parsed back into maps, so 7 compares as an Integer.
        assertEquals(Map.of("method", "POST", "body", Map.of("memberId", 7)), response.getBody());
        Map<String, Object> log = logs(name).get(0);
        assertEquals(200, log.get("response_status_code"));
        assertEquals(true, log.get("is_success"));
        assertEquals(base + "/echo", log.get("request_url"));
    }

    @Test
    void managedCallsTakeUrlMethodAndAuthFromAuthProviderMaster() {
        String managed = code("managed");
        provider(managed, "/echo", "GET", "NONE", null, null);
        // isManaged is not set here, yet the provider's GET is expected to be used, because the
        // row is found under the same api name.
        ExternalApiRequestDto plain = request(managed, null, null);
        assertEquals("GET", ((Map<?, ?>) service.executeExternalApi(plain).getBody()).get("method"));

        // API_KEY: the secret named by client_identifier comes from system_configuration
        String keyed = code("keyed");
        // A random key name gives each run its own secret row.
        String secretKey = code("KEY_");
        config(secretKey, "s3cret");
        provider(keyed, "/keyed", "POST", "API_KEY", secretKey, null);
        ExternalApiRequestDto apiKey = request(keyed, null, null);
        apiKey.setIsManaged(true);
        apiKey.setRequestBody(Map.of("a", "b"));
        ResponseEntity<Object> keyedResponse = service.executeExternalApi(apiKey);
        assertEquals(200, keyedResponse.getStatusCodeValue());
        assertEquals(Map.of("keyed", Map.of("a", "b")), keyedResponse.getBody());
        assertEquals(true, logs(keyed).get(0).get("is_success"));
        // The secret sent as a header must not show up in the logged request headers.
        assertFalse(((String) logs(keyed).get(0).get("request_headers")).contains("s3cret"));

        // The key goes to no host but its provider's
        String elsewhere = code("elsewhere");
        // localhost reaches the same server under a host name that differs from the provider's
        // URL. The service is expected to refuse with a 400 instead of sending the key, and still
        // to log the attempt.
        ExternalApiRequestDto otherHost = request(elsewhere, base.replace("127.0.0.1", "localhost") + "/keyed", "POST");
        otherHost.setAuthRequired(true);
        otherHost.setAuthProviderCode(keyed);
        assertEquals(400, assertThrows(ImtechoUserException.class, () -> service.executeExternalApi(otherHost)).getResponse().getErrorcode());
        assertEquals(400, logs(elsewhere).get(0).get("response_status_code"));
    }

    @Test
    void basicAuthLogsInThenCallsWithTheBearerToken() {
        String login = code("login");
        String userKey = code("USER_");
        String passwordKey = code("PASS_");
        config(userKey, "nurse");
        config(passwordKey, "pw");
        // on conflict do nothing keeps the insert from failing when the client row already exists.
        jdbc.update("insert into oauth_client_details (client_id, client_secret) values ('extapi-client', 'csecret') on conflict do nothing");
        // meta_data names the configuration keys that hold the user name and password, not the
        // values themselves.
        provider(login, "/login", "POST", "BASIC_AUTH", "extapi-client",
                "{\"basicAuthUsername\":\"" + userKey + "\",\"basicAuthPassword\":\"" + passwordKey + "\"}");
        String name = code("secure");
        ExternalApiRequestDto request = request(name, base + "/secure", "GET");
        request.setAuthRequired(true);
        request.setAuthProviderCode(login);

        // One call is expected to post to /login first and then GET /secure with the returned
        // bearer token.
        ResponseEntity<Object> response = service.executeExternalApi(request);

        assertEquals(200, response.getStatusCodeValue());
        assertEquals(Map.of("secure", true), response.getBody());
        // The login request is logged under the provider's code, separately from the secured call.
        assertEquals(200, logs(login).get(0).get("response_status_code"));
        // The password and the access token are not written to the log
        assertEquals("{\"access_token\":\"****\"}", logs(login).get(0).get("response_data"));
        // The payload is logged as a map of lists, so the masked password appears as ["****"].
        assertTrue(((String) logs(login).get(0).get("request_payload")).contains("\"password\":[\"****\"]"));
        assertEquals(true, logs(name).get(0).get("is_success"));

        // Managed under the login's own code, the call goes to the URL that it names
        ExternalApiRequestDto managed = request(login, base + "/secure", "GET");
        managed.setIsManaged(true);
        assertEquals(Map.of("secure", true), service.executeExternalApi(managed).getBody());
    }

    @Test
    void upstreamErrorAndUnknownManagedCodeReachTheCallerAndAreLogged() {
        String name = code("missing");
        ImtechoUserException upstream = assertThrows(ImtechoUserException.class,
                () -> service.executeExternalApi(request(name, base + "/missing", "GET")));
        assertEquals(404, upstream.getResponse().getErrorcode());
        // The exception message carries the upstream response body verbatim.
        assertEquals("{\"error\":\"no such member\"}", upstream.getMessage());
        assertEquals(404, logs(name).get(0).get("response_status_code"));
        assertEquals(false, logs(name).get(0).get("is_success"));

        String unknown = code("unknown");
        // No provider row exists under this code, so the managed lookup fails.
        ExternalApiRequestDto managed = request(unknown, null, null);
        managed.setIsManaged(true);
        ImtechoUserException notFound = assertThrows(ImtechoUserException.class, () -> service.executeExternalApi(managed));
        assertEquals(400, notFound.getResponse().getErrorcode());
        assertEquals("Managed API not found for code: " + unknown, notFound.getMessage());
        // Lookup failures are logged with status 400 too.
        assertEquals(400, logs(unknown).get(0).get("response_status_code"));
    }
}

/*
 * Proxies one request to an external HTTP API, filling in URL, method and auth settings from a
 * stored provider record when the call is managed, then either attaching an API key or first
 * logging in with basic auth to get a bearer token. executeExternalApi resolves the configuration,
 * picks the auth branch and hands off to executeApiCallWithLogging, which has prepareHttpEntity
 * choose one of three request builders, sends the request with RestTemplate and stores an
 * ExternalApiLogs row. The builders share a URL builder and a list of secret values with the
 * caller, so appended query parameters reach the final URL and credentials are masked as ****
 * before anything is logged.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service.impl;

import com.fendator.medplat_shared.exception.ImtechoResponseEntity;
import com.fendator.medplat_shared.exception.ImtechoSystemException;
import com.fendator.medplat_shared.exception.ImtechoUserException;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.AuthProviderMasterDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.ExternalApiRequestDto;
import com.fendator.medplat_workflow_engine.formconfigurator.models.ExternalApiLogs;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.ExternalApiLogsRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormDataMasterRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.service.ExternalApiService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Because the two Imtecho exceptions do not trigger rollback, log rows saved just before one of
 * them is thrown stay committed.
 */
@Service("formConfigExternalApiService")
@Transactional(noRollbackFor = {ImtechoUserException.class, ImtechoSystemException.class})
public class ExternalApiServiceImpl implements ExternalApiService {

    @Autowired
    private ExternalApiLogsRepository externalApiLogsRepository;
    
    @Autowired
    private MedplatFormDataMasterRepository medplatFormDataMasterRepository;

    // One default mapper shared across calls; it turns bodies into log text, reads provider
    // metadata and pulls access_token out of responses.
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public ResponseEntity<Object> executeExternalApi(ExternalApiRequestDto requestDto) {
        try {
            // Must run first, since it can fill the URL, method, authRequired flag and provider
            // code that the branch below tests.
            resolveManagedApiConfiguration(requestDto);

            // An auth type other than API_KEY or BASIC_AUTH skips both branches and ends in the
            // uncredentialed call at the bottom.
            if (Boolean.TRUE.equals(requestDto.getAuthRequired()) && requestDto.getAuthProviderCode() != null) {
                
                AuthProviderMasterDto authProvider = medplatFormDataMasterRepository.getAuthProviderByCode(requestDto.getAuthProviderCode());
                
                if (authProvider == null) {
                    // This call saves an error log and then throws, so the dereference below only
                    // ever sees a found provider.
                    logAndThrowUserError(requestDto, "Auth Provider not found: " + requestDto.getAuthProviderCode(), HttpStatus.BAD_REQUEST.value());
                }
                
                if("API_KEY".equals(authProvider.getAuthType())) {
                    // The stored key goes only to the host that its provider names
                    if (!isOnProviderHost(requestDto.getRequestUrl(), authProvider.getApiUrl())) {
                        // Scheme, host and port must all match; a URL that cannot be parsed as
                        // http or https counts as a mismatch, so the key is never attached to it.
                        logAndThrowUserError(requestDto, "Request URL is not on the host of auth provider: " + requestDto.getAuthProviderCode(), HttpStatus.BAD_REQUEST.value());
                    }
                    // Passing the provider itself steers prepareHttpEntity into the API key
                    // builder.
                    return executeApiCallWithLogging(requestDto, null, authProvider);
                }
                else if("BASIC_AUTH".equals(authProvider.getAuthType())) {
                    Object loginResult = performBasicAuthLogin(authProvider, requestDto);
                    if (loginResult instanceof ResponseEntity) {
                        ResponseEntity<?> genericResponse = (ResponseEntity<?>) loginResult;
                        return ResponseEntity.status(genericResponse.getStatusCode())
                                             .headers(genericResponse.getHeaders())
                                             .body(genericResponse.getBody());
                    }
                    // The token goes out as a Bearer header; with no provider passed, the request
                    // is built by the standard builder.
                    String accessToken = (String) loginResult;
                    return executeApiCallWithLogging(requestDto, accessToken, null);
                } 
            }

            // Plain call: JSON content type, the caller's body, no credentials.
            return executeApiCallWithLogging(requestDto, null, null);

        } catch (ImtechoUserException | ImtechoSystemException e) {
            // Rethrown as is so their status code reaches the caller and the generic handler below
            // does not log them a second time.
            throw e; 
        } catch (Exception e) {
            // The call always throws, so the return that follows is never reached.
            logAndThrowSystemError(requestDto, "Unexpected Internal Error: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR.value());
            return null;
        }
    }

    // Sends one request and records it; a new default RestTemplate is made per call, and only
    // status and body of the reply are passed back, not its headers.
    private ResponseEntity<Object> executeApiCallWithLogging(ExternalApiRequestDto requestDto, String bearerToken, AuthProviderMasterDto authProvider) {
        RestTemplate restTemplate = new RestTemplate();
        ExternalApiLogs apiLog = new ExternalApiLogs();
        
        apiLog.setUuid(UUID.randomUUID());
        apiLog.setApiName(requestDto.getApiName());
        apiLog.setHttpMethod(requestDto.getHttpMethod());
        if (requestDto.getFormVersionHistoryUuid() != null) {
            try {
                // An unparsable UUID is left unset here, whereas saveErrorLog throws for the same
                // input.
                apiLog.setFormVersionHistoryUuid(UUID.fromString(requestDto.getFormVersionHistoryUuid()));
            } catch (Exception ignored) {}
        }

        // The prepare methods may append query parameters to this builder, so the final URL is
        // read from it only after preparation.
        StringBuilder finalUrlBuilder = new StringBuilder(requestDto.getRequestUrl());

        // Start time (before prepare/call)
        apiLog.setRequestUrl(requestDto.getRequestUrl());
        // Taken before preparation, so the logged time includes secret lookups and serialization
        // as well as the network call.
        Instant start = Instant.now();
        
        try {
            // The API key, the login password and an access token are written to the log as ****
            List<String> secrets = new ArrayList<>();
            // The builders add the API key or login password to secrets; the login reply's
            // access_token is added later.
            HttpEntity<?> httpEntity = prepareHttpEntity(requestDto, bearerToken, authProvider, finalUrlBuilder, secrets);
            String finalUrl = finalUrlBuilder.toString();
            
            // Masked because an API key sent as a query parameter appears in the URL.
            apiLog.setRequestUrl(maskSecrets(finalUrl, secrets));

            try {
                // For a login this body is the form map holding the password, which the masking
                // hides.
                apiLog.setRequestPayload(maskSecrets(objectMapper.writeValueAsString(httpEntity.getBody()), secrets));
                // Credentials in the Authorization header are not written to the log
                HttpHeaders loggedHeaders = new HttpHeaders();
                // A copy is altered so the outgoing request still carries the real Authorization
                // value; an API key under another header name is caught by the secret masking
                // instead.
                loggedHeaders.putAll(httpEntity.getHeaders());
                if (loggedHeaders.containsKey(HttpHeaders.AUTHORIZATION)) {
                    loggedHeaders.set(HttpHeaders.AUTHORIZATION, "****");
                }
                apiLog.setRequestHeaders(maskSecrets(objectMapper.writeValueAsString(loggedHeaders), secrets));
            } catch (Exception ignored) {
                // If serialization fails partway, the headers field may stay unset.
                apiLog.setRequestPayload("Error serializing payload");
            }

            // Lower-case names work, e.g. post becomes POST; a null method gives an exception that
            // the generic handler logs as 500.
            HttpMethod method = HttpMethod.valueOf(requestDto.getHttpMethod().toUpperCase());
            // Object.class lets a JSON reply arrive as maps and lists of any shape.
            ResponseEntity<Object> response = restTemplate.exchange(finalUrl, method, httpEntity, Object.class);
            
            apiLog.setResponseStatusCode(response.getStatusCodeValue());
            apiLog.setIsSuccess(true);
            if (response.getBody() != null) {
                // path gives a missing node when there is no access_token, and asText(null) then
                // yields null, which maskSecrets skips.
                secrets.add(objectMapper.valueToTree(response.getBody()).path("access_token").asText(null));
                apiLog.setResponseData(maskSecrets(objectMapper.writeValueAsString(response.getBody()), secrets));
            }

            saveLogSafely(apiLog, start);
            return ResponseEntity.status(response.getStatusCode()).body(response.getBody());

        } catch (HttpClientErrorException | HttpServerErrorException e) {
            apiLog.setResponseStatusCode(e.getRawStatusCode());
            apiLog.setIsSuccess(false);
            apiLog.setErrorMessage(e.getMessage());
            apiLog.setResponseData(e.getResponseBodyAsString());
            
            saveLogSafely(apiLog, start);

            // A remote 401 is returned as a 424 reply instead of thrown; performBasicAuthLogin
            // treats that non-2xx status as a failed login.
            if (e.getRawStatusCode() == HttpStatus.UNAUTHORIZED.value()) {
                return ResponseEntity.status(HttpStatus.FAILED_DEPENDENCY).body("External API refused authentication. Response: " + e.getResponseBodyAsString());
            }
            // Every other remote 4xx or 5xx becomes a user exception carrying the remote status
            // and body.
            throw new ImtechoUserException(e.getResponseBodyAsString(), e.getRawStatusCode());

        } catch (ImtechoUserException | ImtechoSystemException e) {
            // Capture error code from the exception response
            ImtechoResponseEntity response = (e instanceof ImtechoUserException) 
                    ? ((ImtechoUserException) e).getResponse() 
                    : ((ImtechoSystemException) e).getResponse();
            
            // Falls back to 400 when the exception carries no response entity.
            int code = (response != null) ? response.getErrorcode() : HttpStatus.BAD_REQUEST.value();

            apiLog.setResponseStatusCode(code);
            apiLog.setIsSuccess(false);
            apiLog.setErrorMessage(e.getMessage());
            
            saveLogSafely(apiLog, start);
            throw e;

        } catch (Exception e) {
            // Covers failures like an unreachable host or a body that cannot be turned into a map;
            // they are logged as 500 and wrapped.
            apiLog.setResponseStatusCode(HttpStatus.INTERNAL_SERVER_ERROR.value());
            apiLog.setIsSuccess(false);
            apiLog.setErrorMessage(e.getMessage());
            
            saveLogSafely(apiLog, start);
            throw new ImtechoSystemException("Internal Proxy Error: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }

    // Fires when the call is marked managed or names no URL; apiName is then used as the provider
    // code and the request object is changed in place.
    private void resolveManagedApiConfiguration(ExternalApiRequestDto requestDto) {
        if (Boolean.TRUE.equals(requestDto.getIsManaged()) || requestDto.getRequestUrl() == null || requestDto.getRequestUrl().isEmpty()) {
            AuthProviderMasterDto managedProvider = medplatFormDataMasterRepository.getAuthProviderByCode(requestDto.getApiName());
            if (managedProvider == null) {
                logAndThrowUserError(requestDto, "Managed API not found for code: " + requestDto.getApiName(), HttpStatus.BAD_REQUEST.value());
            }
            // A BASIC_AUTH provider's URL is its login; a call that names its own URL goes there
            if (!"BASIC_AUTH".equals(Objects.requireNonNull(managedProvider).getAuthType()) || requestDto.getRequestUrl() == null || requestDto.getRequestUrl().isEmpty()) {
                requestDto.setRequestUrl(managedProvider.getApiUrl());
                requestDto.setHttpMethod(managedProvider.getHttpMethod());
            }
            // Sets the flags that executeExternalApi checks next, pointing them at this same
            // provider.
            if("API_KEY".equals(managedProvider.getAuthType()) || "BASIC_AUTH".equals(managedProvider.getAuthType())) {
                requestDto.setAuthRequired(true);
                requestDto.setAuthProviderCode(managedProvider.getApiCode());
            }
        }
    }

    // Builds a separate request to the login URL with auth turned off and tied to the same form
    // version, so the login gets its own log row.
    private Object performBasicAuthLogin(AuthProviderMasterDto authProvider, ExternalApiRequestDto originalRequest) {
        ExternalApiRequestDto loginRequest = new ExternalApiRequestDto();
        loginRequest.setApiName(authProvider.getApiCode());
        loginRequest.setRequestUrl(authProvider.getApiUrl());
        loginRequest.setHttpMethod(authProvider.getHttpMethod());
        loginRequest.setAuthRequired(false);
        loginRequest.setFormVersionHistoryUuid(originalRequest.getFormVersionHistoryUuid());
        
        try {
            // Passing the provider makes prepareHttpEntity build the basic auth form request.
            ResponseEntity<Object> loginResponse = executeApiCallWithLogging(loginRequest, null, authProvider);
            // Non-2xx includes the 424 that executeApiCallWithLogging returns when the login
            // itself gets a 401.
            if (!loginResponse.getStatusCode().is2xxSuccessful()) {
                throw new ImtechoUserException(loginResponse.getBody() != null ? loginResponse.getBody().toString() : "Login Failed", loginResponse.getStatusCodeValue());
            }

            JsonNode root = objectMapper.valueToTree(loginResponse.getBody());
            if (root.has("access_token")) {
                // Only a top-level access_token field is read, as text.
                return root.get("access_token").asText();
            }
        } catch (ImtechoUserException | ImtechoSystemException e) {
            throw e; 
        } catch (Exception e) {
            // Any other failure, such as a reply that cannot be turned into a JSON tree, is
            // reported against the login request with status 500.
            logAndThrowUserError(loginRequest, "Login succeeded but failed to parse 'access_token'.", HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
        // Reached when the reply has no access_token; the call throws, so the null return is never
        // reached.
        logAndThrowUserError(loginRequest, "Login response did not contain 'access_token'.", HttpStatus.BAD_GATEWAY.value());
        return null; 
    }

    // Saves the error log before throwing, so the record survives because of the class's
    // noRollbackFor setting.
    private void logAndThrowUserError(ExternalApiRequestDto requestDto, String errorMessage, int statusCode) {
        saveErrorLog(requestDto, errorMessage, statusCode);
        throw new ImtechoUserException(errorMessage, statusCode);
    }

    private void logAndThrowSystemError(ExternalApiRequestDto requestDto, String errorMessage, int statusCode) {
        saveErrorLog(requestDto, errorMessage, statusCode);
        throw new ImtechoSystemException(errorMessage, statusCode);
    }

    // Logs a failure that happened before any request was sent; with no start time the duration is
    // 0.
    private void saveErrorLog(ExternalApiRequestDto requestDto, String errorMessage, int statusCode) {
        ExternalApiLogs apiLog = new ExternalApiLogs();
        apiLog.setUuid(UUID.randomUUID());
        apiLog.setApiName(requestDto.getApiName());
        apiLog.setHttpMethod(requestDto.getHttpMethod());
        apiLog.setRequestUrl(requestDto.getRequestUrl());
        apiLog.setResponseStatusCode(statusCode);
        
        if (requestDto.getFormVersionHistoryUuid() != null) {
            try {
                apiLog.setFormVersionHistoryUuid(UUID.fromString(requestDto.getFormVersionHistoryUuid()));
            } catch (IllegalArgumentException e) {
                // Thrown before the log is saved, so an invalid UUID here leaves no log row for
                // this error.
                throw new ImtechoSystemException("Invalid UUID format received for FormVersionHistoryUuid: " + requestDto.getFormVersionHistoryUuid(), HttpStatus.INTERNAL_SERVER_ERROR.value());
            }
        }

        apiLog.setIsSuccess(false);
        apiLog.setErrorMessage(errorMessage);
        saveLogSafely(apiLog, null);
    }

    private boolean isOnProviderHost(String requestUrl, String providerUrl) {
        try {
            UriComponents request = UriComponentsBuilder.fromHttpUrl(requestUrl).build();
            UriComponents provider = UriComponentsBuilder.fromHttpUrl(providerUrl).build();
            return request.getScheme().equalsIgnoreCase(provider.getScheme()) && request.getHost().equalsIgnoreCase(provider.getHost())
                    && request.getPort() == provider.getPort();
        } catch (Exception e) {
            return false;
        }
    }

    // Plain substring replacement in list order; null and empty entries are skipped.
    private String maskSecrets(String text, List<String> secrets) {
        if (text == null) return null;
        for (String secret : secrets) {
            if (secret != null && !secret.isEmpty()) {
                text = text.replace(secret, "****");
            }
        }
        return text;
    }

    // A failed save is printed to stderr and swallowed, so a logging problem does not change the
    // result of the API call.
    private void saveLogSafely(ExternalApiLogs apiLog, Instant start) {
        if (start != null) {
            Instant end = Instant.now();
            apiLog.setExecutionTimeMs(Duration.between(start, end).toMillis());
        } else {
            apiLog.setExecutionTimeMs(0L);
        }
        try {
            externalApiLogsRepository.save(apiLog);
        } catch (Exception e) {
            System.err.println("Failed to save External API Log: " + e.getMessage());
        }
    }

    // Order matters: a BASIC_AUTH provider is checked first, then API_KEY, else the standard
    // builder with an optional bearer token.
    private HttpEntity<?> prepareHttpEntity(
            ExternalApiRequestDto requestDto,
            String bearerToken,
            AuthProviderMasterDto authProvider,
            StringBuilder urlBuilder,
            List<String> secrets
    ) throws Exception {

        HttpHeaders headers = new HttpHeaders();

        if (authProvider != null && "BASIC_AUTH".equals(authProvider.getAuthType())) {
            // Only the login request reaches this path, since the call made with the token passes
            // no provider.
            return prepareBasicAuthRequest(authProvider, headers, urlBuilder, secrets);
        }
        if (authProvider != null && "API_KEY".equals(authProvider.getAuthType())) {
            return prepareApiKeyRequest(requestDto, authProvider, headers, urlBuilder, secrets);
        }
        return prepareStandardRequest(requestDto, bearerToken, headers);
    }

    private HttpEntity<?> prepareBasicAuthRequest(AuthProviderMasterDto authProvider, HttpHeaders headers, StringBuilder urlBuilder, List<String> secrets) throws Exception {
        DateTimeFormatter isoFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
        String clientDateTime = ZonedDateTime.now(ZoneId.systemDefault()).format(isoFormatter);
        String clientId = authProvider.getClientIdentifier();
        // clientIdentifier names both the form's client_id and the key for the secret lookup.
        String clientSecret = medplatFormDataMasterRepository.getClientSecret(clientId);
        
        String auth = clientId + ":" + clientSecret;
        byte[] encodedAuth = Base64.getEncoder().encode(auth.getBytes(StandardCharsets.UTF_8));
        // Basic credentials are the Base64 of clientId:clientSecret in UTF-8.
        headers.set("Authorization", "Basic " + new String(encodedAuth));
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.set("X-Client-Date-Time", clientDateTime);

        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        map.add("grant_type", "password");
        map.add("client_id", clientId);

        if (authProvider.getMetaData() != null) {
            JsonNode meta = objectMapper.readTree(authProvider.getMetaData());
            // The metadata holds config key names, not the username and password themselves; their
            // values are looked up here.
            resolveSystemConfigIntoMap(meta, "basicAuthUsername", "username", map);
            resolveSystemConfigIntoMap(meta, "basicAuthPassword", "password", map);
            // The password values are registered so they are masked in the logged payload.
            secrets.addAll(map.getOrDefault("password", List.of()));
            // REQUEST_BODY extras are added to the form body as further values under their keys.
            processExtraParams(meta, headers, map::add, urlBuilder);
        }
        return new HttpEntity<>(map, headers);
    }

    private HttpEntity<?> prepareApiKeyRequest(ExternalApiRequestDto requestDto, AuthProviderMasterDto authProvider, HttpHeaders headers, StringBuilder urlBuilder, List<String> secrets) throws Exception {
        // Here clientIdentifier is the config key whose value is the API key itself.
        String configKey = authProvider.getClientIdentifier();
        String actualSecret = medplatFormDataMasterRepository.getSystemConfigValue(configKey);
        
        if (actualSecret == null) {
            // Thrown inside executeApiCallWithLogging, whose handler logs it with status 500
            // before rethrowing.
            throw new ImtechoSystemException("System Config Key not found: " + configKey, HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
        secrets.add(actualSecret);

        // Defaults used when metadata is missing or omits these fields.
        String keyName = "x-api-key";
        String location = "HEADER";
        JsonNode meta = null;

        if (authProvider.getMetaData() != null) {
            meta = objectMapper.readTree(authProvider.getMetaData());
            if (meta.has("apiKeyName")) keyName = meta.get("apiKeyName").asText();
            if (meta.has("apiKeyLocation")) location = meta.get("apiKeyLocation").asText();
        }

        if ("HEADER".equalsIgnoreCase(location)) {
            headers.set(keyName, actualSecret);
        } else if ("QUERY_PARAM".equalsIgnoreCase(location)) {
            // A location other than HEADER or QUERY_PARAM means the key is not sent at all.
            appendQueryParam(urlBuilder, keyName, actualSecret);
        }

        Map<String, Object> body = new HashMap<>();
        if (requestDto.getRequestBody() != null) {
            // The caller's body must convert to an object map; a list or scalar makes the
            // conversion throw, which is logged as 500.
            Map<String, Object> requestBodyMap = objectMapper.convertValue(requestDto.getRequestBody(), new TypeReference<Map<String, Object>>() {});
            body.putAll(requestBodyMap);
        }
        if (meta != null) {
            // Extras added with put replace caller body fields of the same name.
            processExtraParams(meta, headers, body::put, urlBuilder);
        }
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(body, headers);
    }

    private HttpEntity<?> prepareStandardRequest(ExternalApiRequestDto requestDto, String bearerToken, HttpHeaders headers) {
        DateTimeFormatter isoFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
        String clientDateTime = ZonedDateTime.now(ZoneId.systemDefault()).format(isoFormatter);

        headers.setContentType(MediaType.APPLICATION_JSON);
        if (bearerToken != null) {
            headers.set("Authorization", "Bearer " + bearerToken);
            // The timestamp header is sent only together with a bearer token.
            headers.set("X-Client-Date-Time", clientDateTime);
        }
        return new HttpEntity<>(requestDto.getRequestBody(), headers);
    }

    // Adds nothing when the metadata lacks the key or names an empty one; a named key with no
    // stored value throws.
    private void resolveSystemConfigIntoMap(JsonNode meta, String jsonKey, String mapKey, MultiValueMap<String, String> map) {
        if (meta.has(jsonKey)) {
            String configKey = meta.get(jsonKey).asText();
            if (configKey != null && !configKey.isEmpty()) {
                String val = medplatFormDataMasterRepository.getSystemConfigValue(configKey);
                if (val == null) {
                    throw new ImtechoSystemException("System Configuration missing in DB for key: " + configKey, HttpStatus.INTERNAL_SERVER_ERROR.value());
                }
                map.add(mapKey, val);
            }
        }
    }

    // Each entry must have key, value and addTo fields, since a missing one gives a null node and
    // an exception; an unknown addTo is ignored. A HEADER extra with the API key's header name
    // replaces that key.
    private void processExtraParams(JsonNode meta, HttpHeaders headers, BiConsumer<String, String> bodyAdder, StringBuilder urlBuilder) {
        if (!meta.has("extraParams")) return;

        for (JsonNode param : meta.get("extraParams")) {
            String key = param.get("key").asText();
            String value = param.get("value").asText();
            String addTo = param.get("addTo").asText();

            if ("HEADER".equalsIgnoreCase(addTo)) {
                headers.set(key, value);
            } else if ("QUERY_PARAM".equalsIgnoreCase(addTo)) {
                appendQueryParam(urlBuilder, key, value);
            } else if ("REQUEST_BODY".equalsIgnoreCase(addTo)) {
                if (bodyAdder != null) {
                    bodyAdder.accept(key, value);
                }
            }
        }

    }
    
    private void appendQueryParam(StringBuilder urlBuilder, String key, String value) {
        String separator = (urlBuilder.indexOf("?") == -1) ? "?" : "&";
        urlBuilder.append(separator)
                  .append(key)
                  .append("=")
                  .append(value);
    }
}

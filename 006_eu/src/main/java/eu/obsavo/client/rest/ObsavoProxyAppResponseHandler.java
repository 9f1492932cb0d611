/*
 * Apache HttpClient response handler that turns a reply into an object of the given class or an
 * exception. Any status of 300 or more throws ObsavoProxyAppServerResponseException; a success
 * body is JSON-parsed into the class, or handed to handleEntity as overridden in subclasses.
 */
package eu.obsavo.client.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.obsavo.proxy.controller.response.ExceptionResponse;

import eu.obsavo.exception.ObsavoProxyAppServerResponseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

public class ObsavoProxyAppResponseHandler<T> implements ResponseHandler<T> {

    private static final ObjectMapper objectMapper = new ObjectMapper();
    private final Class<T> responseClass;

    public ObsavoProxyAppResponseHandler(Class<T> responseClass) {
        this.responseClass = responseClass;
    }

    @Override
    public T handleResponse(HttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        String reasonPhrase = response.getStatusLine().getReasonPhrase();
        HttpEntity entity = response.getEntity();

        // Redirect statuses count as errors too, e.g. 302 throws.
        if (statusCode >= 300) {
            byte[] responseBody = EntityUtils.toByteArray(entity);

            // A JSON error body with a message yields the structured exception; anything else,
            // including JSON without a message or a body with no content type, falls back to the
            // body as UTF-8 text.
            if (ContentType.APPLICATION_JSON.getMimeType().equalsIgnoreCase(ContentType.getOrDefault(entity).getMimeType())) {
                ExceptionResponse exceptionResponse = objectMapper.readValue(responseBody, ExceptionResponse.class);
                if (exceptionResponse != null && exceptionResponse.getMessage() != null) {
                    throw new ObsavoProxyAppServerResponseException(statusCode, reasonPhrase, exceptionResponse);
                }
            }

            throw new ObsavoProxyAppServerResponseException(statusCode, reasonPhrase, new String(responseBody, StandardCharsets.UTF_8));
        }

        // A success with no entity returns null.
        return entity == null ? null : handleEntity(entity);
    }

    protected T handleEntity(HttpEntity entity) throws IOException {
        return objectMapper.readValue(entity.getContent(), responseClass);
    }

}

/*
 * Response handler for downloads: it keeps the parent's error-status handling but returns a
 * successful body as raw bytes rather than parsed JSON.
 */
package eu.obsavo.client.rest;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class ObsavoProxyAppResourceResponseHandler extends ObsavoProxyAppResponseHandler<byte[]> {

    public ObsavoProxyAppResourceResponseHandler() {
        super(byte[].class);
    }

    @Override
    protected byte[] handleEntity(HttpEntity entity) throws IOException {
        try (InputStream is = entity.getContent()) {
            return is.readAllBytes();
        }
    }
}

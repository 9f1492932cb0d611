/*
 * Converts a BlobTO to and from a single JSON string. The payload goes through
 * BlobTO.serializeObject into base64 text, and on reading that text is decoded into a new BlobTO
 * around the recovered payload. Checked failures are rethrown as JsonParseException so that Gson
 * reports them.
 */
package eu.obsavo.transfer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.lang.reflect.Type;

public class BlobTypeAdapter implements JsonSerializer<BlobTO<Object>>, JsonDeserializer<BlobTO<Object>> {

	@Override
	public JsonElement serialize(BlobTO<Object> src, Type typeOfSrc, JsonSerializationContext context) {
		String base64 = null;
		try {
			base64 = BlobTO.serializeObject(src.getPayload());
		} catch (IOException e) {
			throw new JsonParseException("Failed to serialize BlobTO", e);
		}
		return new JsonPrimitive(base64);
	}

	@Override
	public BlobTO<Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// getAsString expects a primitive. The requested generic type is ignored, so the payload
		// comes back as whatever class was serialized.
		String base64 = json.getAsString();
		Object payload = null;
		try {
			payload = BlobTO.deserializeObject(base64);
		} catch (IOException | ClassNotFoundException e) {
			throw new JsonParseException("Failed to deserialize BlobTO", e);
		}
		return new BlobTO<>(payload);
	}

}

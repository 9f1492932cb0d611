/*
 * Base class that turns its subclasses into JSON, and into Base64 text holding that JSON in UTF-8,
 * and parses both forms back, all through one shared Gson instance. Instances serialize through
 * getGson, which a subclass may override, while the static fromJson always uses the shared
 * instance.
 */
package eu.obsavo.transfer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.obsavo.transfer.model.SplitConditionTO;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public class TransferObject {
    /**
     * Nulls are written as JSON null, and NaN or infinite doubles are written out instead of
     * making Gson throw; fields declared as SplitConditionTO go through the registered adapter.
     */
    private static Gson gson = new GsonBuilder()
            .serializeNulls()
            .serializeSpecialFloatingPointValues()
            .registerTypeAdapter(SplitConditionTO.class, new GenericTypeAdapter<SplitConditionTO>())
            .setPrettyPrinting()
            .create();

    public String toJson() {
        return getGson().toJson(this);
    }

    public String toBase64Json() {
        return new Base64().encodeToString(toJson().getBytes(StandardCharsets.UTF_8));
    }

    public static <T extends TransferObject> T fromJson(String jsonString, Class<T> toClass) {
        T t = gson.fromJson(jsonString, toClass);
        return t;
    }

    public static <T extends TransferObject> T fromBase64Json(String base64JsonString, Class<T> toClass) {
        return fromJson(new String(new Base64().decode(base64JsonString), StandardCharsets.UTF_8), toClass);
    }

    protected Gson getGson() {
        return gson;
    }
}

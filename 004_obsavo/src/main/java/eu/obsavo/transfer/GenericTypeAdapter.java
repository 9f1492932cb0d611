package eu.obsavo.transfer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a value of an abstract type together with its concrete class name, so that it can be read
 * back as that class: {"type": "&lt;class name&gt;", "data": {...}}.
 */
public class GenericTypeAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {

	private static final String TYPE = "type";
	private static final String DATA = "data";

	@Override
	public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject wrapper = new JsonObject();
		wrapper.addProperty(TYPE, src.getClass().getName());
		wrapper.add(DATA, context.serialize(src, src.getClass()));
		return wrapper;
	}

	@Override
	public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonObject wrapper = json.getAsJsonObject();
		String className = wrapper.get(TYPE).getAsString();
		try {
			return context.deserialize(wrapper.get(DATA), Class.forName(className));
		} catch (ClassNotFoundException e) {
			throw new JsonParseException("Unknown type: " + className, e);
		}
	}
}

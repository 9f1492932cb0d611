/*
 * Typed key-value store whose keys are constants of an enum implementing ParameterKey, each key
 * declaring the class its value must have. Values come in through the map constructor,
 * setParameter or the Base64 JSON constructor, which parses every JSON value by its key's declared
 * type. They go out through getParameter or the typed getters, which check the stored value
 * against the requested class and box primitive arrays. The inherited toBase64Json writes the map
 * under the parameters member that the Base64 constructor reads back.
 */
package eu.obsavo.transfer.parameter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.obsavo.transfer.TransferObject;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class ParameterTransferObject<P extends Enum<P> & ParameterTransferObject.ParameterKey> extends TransferObject {
    public static final String ARG_FILE_PREFIX = "pto_args";
    /**
     * Mutable after every constructor; the map constructor copies the caller's map.
     */
    private Map<P, Object> parameters = new HashMap<>();

    /**
     * Wrapper class for each primitive element type that checkParameter accepts in place of a
     * wrapper array, e.g. an int[] value satisfies an Integer[] key; only these five primitive
     * types are listed.
     */
    private static final Map<Class<?>, Class<?>> primitiveMap = new HashMap<>();
    static {
        primitiveMap.put(int.class, Integer.class);
        primitiveMap.put(long.class, Long.class);
        primitiveMap.put(double.class, Double.class);
        primitiveMap.put(boolean.class, Boolean.class);
        primitiveMap.put(byte.class, Byte.class);
    }

    public ParameterTransferObject() {}

    public ParameterTransferObject(Map<P, Object> parameters) {
        // Values are not type-checked here, unlike setParameter. The copy stays mutable, so
        // setParameter can still change this object.
        this.parameters = new HashMap<>(parameters);
    }

    /**
     * Decodes the Base64 text as UTF-8 JSON and reads the object under its top-level parameters
     * member, which must exist. Each member name must exactly match a constant of enumClass, or
     * Enum.valueOf throws. For example {"parameters":{"LABEL_INDEX":3,"COLUMN_NAMES":["a",null]}}
     * with CommonParameter yields Integer 3 and String[]{"a", null}.
     */
    public ParameterTransferObject(String base64Json, Class<P> enumClass) {
        String json = new String(new Base64().decode(base64Json), StandardCharsets.UTF_8);
        JsonParser parser = new JsonParser();
        JsonObject items = parser.parse(json).getAsJsonObject().get("parameters").getAsJsonObject();
        for (Map.Entry<String, JsonElement> item : items.entrySet()) {
            P enumKey = Enum.valueOf(enumClass, item.getKey());
            // The array is built from the key's declared type, so an array value needs a key whose
            // type is an array class.
            if (item.getValue().isJsonArray()) {
                JsonArray jsonArray = item.getValue().getAsJsonArray();
                parameters.put(enumKey, getObjectArray(jsonArray, enumKey.getType()));
            } else {
                Object value;
                if (item.getValue().isJsonNull()) {
                    value = null;
                } else {
                    value = getObject(enumKey, item.getValue());
                }
                parameters.put(enumKey, value);
            }
        }
    }

    /**
     * Converts one JSON scalar by the key's declared type; keys of any other type get the raw
     * JsonElement. Being protected, it can be overridden to add conversions.
     */
    protected Object getObject(P enumKey, JsonElement element) {
        if (enumKey.getType().equals(String.class)) {
            return element.getAsString();
        } else if (enumKey.getType().equals(Integer.class)) {
            return element.getAsInt();
        } else if (enumKey.getType().equals(Long.class)) {
            return element.getAsLong();
        } else if (enumKey.getType().equals(Double.class)) {
            return element.getAsDouble();
        } else if (enumKey.getType().equals(Boolean.class)) {
            return element.getAsBoolean();
        } else {
            return element;
        }
    }

    /**
     * Rejects a value whose class does not fit the key's declared type and leaves the map
     * unchanged; null is always accepted. An Integer for a Double key throws, since no numeric
     * widening is done.
     */
    public void setParameter(P key, Object value) {
        checkParameter(key, value);
        this.parameters.put(key, value);
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value.
     */
    public Object getParameter(P key) {
        if (key == null) throw new IllegalArgumentException("Parameter key is null");
        return this.parameters.get(key);
    }

    /**
     * This and the following typed getters only fix the requested class for getParameterAsType, so
     * they throw on a mismatch rather than convert, e.g. asking for a Long when an Integer is
     * stored.
     */
    public String getParameterAsString(P key){
        return getParameterAsType(key, String.class);
    }

    public Integer getParameterAsInteger(P key){
        return getParameterAsType(key, Integer.class);
    }

    public Long getParameterAsLong(P key) {
        return getParameterAsType(key, Long.class);
    }

    public Double getParameterAsDouble(P key){
        return getParameterAsType(key, Double.class);
    }

    public Boolean getParameterAsBoolean(P key) {
        return getParameterAsType(key, Boolean.class);
    }

    public String[] getParameterAsStringArray(P key) {
        return getParameterAsType(key, String[].class);
    }

    public Integer[] getParameterAsIntegerArray(P key) {
        return getParameterAsType(key, Integer[].class);
    }

    public Long[] getParameterAsLongArray(P key) {
        return getParameterAsType(key, Long[].class);
    }

    public Double[] getParameterAsDoubleArray(P key) {
        return getParameterAsType(key, Double[].class);
    }

    public Boolean[] getParameterAsBooleanArray(P key) {
        return getParameterAsType(key, Boolean[].class);
    }

    public Byte[] getParameterAsByteArray(P key) {
        return getParameterAsType(key, Byte[].class);
    }

    /**
     * Checks the stored value against the requested type, not the key's declared one, then boxes
     * primitive arrays. An int[]{1, 2} asked for as Integer[] passes through primitiveMap and
     * comes back as a new Integer[]{1, 2}; an object array such as String[] is returned as the
     * stored instance itself. A missing key gives null.
     */
    public <T> T getParameterAsType(P key, Class<T> type) {
        if (key == null) throw new IllegalArgumentException("Parameter key is null");
        Object value = this.parameters.get(key);
        checkParameter(key, type, value);
        if (type.isArray() && value != null && value.getClass().getComponentType().isPrimitive()) {
            value = toBoxedArray(value, type.getComponentType());
        }
        return type.cast(value);
    }

    /**
     * Allocates an array of componentType with the same length and copies each element by
     * reflection, with Array.get boxing primitives; with Object.class it turns any array into an
     * Object[].
     */
    private static Object toBoxedArray(Object array, Class<?> componentType) {
        Object boxed = Array.newInstance(componentType, Array.getLength(array));
        for (int i = 0; i < Array.getLength(array); i++) {
            Array.set(boxed, i, Array.get(array, i));
        }
        return boxed;
    }

    private void checkParameter(P key, Object value) {
        checkParameter(key, key.getType(), value);
    }

    /**
     * When both the expected type and the value are arrays, element types are compared, with a
     * primitive element type mapped through primitiveMap, so a Boolean[] key takes boolean[] and
     * an Object[] key takes String[]. Otherwise whole classes are compared, so an array type with
     * a non-array value throws.
     */
    private void checkParameter(P key, Class<?> klass, Object value) {
        if (value == null) {
            // nulls are allowed
            return;
        }

        if (klass.isArray() && value.getClass().isArray()) {
            if (value.getClass().getComponentType().isPrimitive()) {
                if (klass.getComponentType().isAssignableFrom(primitiveMap.get(value.getClass().getComponentType()))) {
                    return;
                }
            }
            else if (klass.getComponentType().isAssignableFrom(value.getClass().getComponentType())) {
                return;
            }
        } else if (klass.isAssignableFrom(value.getClass())) {
            return;
        }

        throw new IllegalArgumentException("Mismatched parameter type. " + key + " should be "
                + klass.getCanonicalName() + ", but was " + value.getClass().getCanonicalName());
    }

    /**
     * Builds an array whose element type is the component of the key's declared array class and
     * fills it one element at a time; JSON nulls stay null and unlisted array types store the raw
     * JsonElement.
     */
    private <T> T[] getObjectArray(JsonArray jsonArray, Class<T> type) {
        T[] array = (T[]) Array.newInstance(type.getComponentType(), jsonArray.size());
        for (int i = 0; i < array.length; i++) {
            if (jsonArray.get(i).isJsonNull()) {
                array[i] = null;
            } else if (type.equals(String[].class)) {
                array[i] = (T) jsonArray.get(i).getAsString();
            } else if (type.equals(Integer[].class)) {
                array[i] = (T) (Integer) jsonArray.get(i).getAsInt();
            } else if (type.equals(Long[].class)) {
                array[i] = (T) (Long) jsonArray.get(i).getAsLong();
            } else if (type.equals(Double[].class)) {
                array[i] = (T) (Double) jsonArray.get(i).getAsDouble();
            } else if (type.equals(Boolean[].class)) {
                array[i] = (T) (Boolean) jsonArray.get(i).getAsBoolean();
            } else if (type.equals(Byte[].class)) {
                array[i] = (T) (Byte) jsonArray.get(i).getAsByte();
            } else {
                array[i] = (T) jsonArray.get(i);
            }
        }
        return array;
    }

    /**
     * Writes one line per entry as KEY (Type) : value, in HashMap iteration order, e.g.
     * COLUMN_NAMES (String[]) : [a, b]; array values are turned into Object[] so primitive arrays
     * print their elements too.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<P, Object> entry : this.parameters.entrySet()) {
            text.append(entry.getKey())
                    .append(" (")
                    .append(entry.getKey().getType().getSimpleName())
                    .append(") : ")
                    .append(
                            (entry.getKey().getType().isArray() && entry.getValue() != null
                                    && entry.getValue().getClass().isArray())
                                    ? Arrays.deepToString((Object[]) toBoxedArray(entry.getValue(), Object.class))
                                    : entry.getValue()
                    )
                    .append(System.lineSeparator());
        }
        return text.toString();
    }

    /**
     * getType names the class that values must be assignable to, and it also selects how the JSON
     * constructor parses each value.
     */
    public interface ParameterKey{
        Class<?> getType();
    }

}

package eu.obsavo.transfer.parameter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.obsavo.transfer.TransferObject;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * A transfer object describing the parameters of a job.
 */
public class ParameterTransferObject<P extends Enum<P> & ParameterTransferObject.ParameterKey> extends TransferObject {

    /**
     * File prefix used for deployed parameter transfer objects.
     */
    public static final String ARG_FILE_PREFIX = "pto_args";

    /**
     * The parameters of the job.
     */
    private Map<P, Object> parameters = new HashMap<>();

    /**
     * Maps between primitive types and their object counterpart to verify array parameter types.
     */
    private static final Map<Class<?>, Class<?>> primitiveMap = new HashMap<>();

    static {
        // Maps the primitive component type of an array value to its boxed type, so checkParameter
        // can compare, e.g., a long[] value against a Long[] or Number[] parameter type.
        primitiveMap.put(int.class, Integer.class);
        primitiveMap.put(long.class, Long.class);
        primitiveMap.put(double.class, Double.class);
        primitiveMap.put(boolean.class, Boolean.class);
        primitiveMap.put(byte.class, Byte.class);
    }

    /**
     * Key of a parameter for a given job.
     */
    public interface ParameterKey {
        /**
         * Gets the type of the parameter.
         *
         * @return the type of the parameter
         */
        Class<?> getType();
    }

    /**
     * Creates an empty parameter transfer object.
     */
    public ParameterTransferObject() {

    }

    /**
     * Creates a parameter transfer object from a set of parameters.
     *
     * @param parameters the parameters of the job
     */
    public ParameterTransferObject(Map<P, Object> parameters) {
        // Copies the map, so later changes to the caller's map are not seen here, and
        // setParameter can still change this object.
        this.parameters = new HashMap<>(parameters);
    }

    /**
     * Creates a parameter transfer object from a JSON serialized parameter object.
     *
     * @param base64Json    the base64-encoded JSON of the parameter object
     * @param parametersEnum the enum that lists the available parameters
     */
    public ParameterTransferObject(String base64Json, Class<P> parametersEnum) {
        // Expects base64-encoded UTF-8 JSON whose top-level object holds a "parameters" object
        // keyed by enum constant names.
        byte[] decoded = new Base64().decode(base64Json);
        String json = new String(decoded, StandardCharsets.UTF_8);

        JsonParser parser = new JsonParser();
        JsonObject pto = parser.parse(json).getAsJsonObject();
        JsonObject parameters = pto.get("parameters").getAsJsonObject();

        for (Map.Entry<String, JsonElement> parameterEntry : parameters.entrySet()) {
            // Matching is by exact constant name, and a name not in parametersEnum throws
            // IllegalArgumentException.
            P enumKey = Enum.valueOf(parametersEnum, parameterEntry.getKey());
            // Arrays are converted element by element according to the key's declared array type,
            // and JSON null elements stay null.
            if (parameterEntry.getValue().isJsonArray()) {
                JsonArray jsonArray = parameterEntry.getValue().getAsJsonArray();
                this.parameters.put(enumKey,
                        getObjectArray(jsonArray, enumKey.getType()));
            } else {
                // A JSON null is stored as a null value, which later passes every type check.
                Object value = parameterEntry.getValue().isJsonNull()
                        ? null : getObject(enumKey, parameterEntry.getValue());
                this.parameters.put(enumKey, value);
            }
        }
    }

    /**
     * Converts a scalar by the key's declared type. An Instant is read from an object with
     * "seconds" and "nanos" fields, e.g. {"seconds": 10, "nanos": 5} gives 10 s plus 5 ns after
     * the epoch. Any other declared type returns the raw JsonElement.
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
        } else if (enumKey.getType().equals(Instant.class)) {
            JsonObject jsonObject = element.getAsJsonObject();
            long seconds = jsonObject.get("seconds").getAsLong();
            int nanos = jsonObject.get("nanos").getAsInt();
            return Instant.ofEpochSecond(seconds, nanos);
        } else {
            return element;
        }
    }

    /**
     * Sets an object parameter.
     *
     * @param key   the key of the parameter
     * @param value the value of the parameter
     */
    public void setParameter(P key, Object value) {
        // The type check runs before the put, so a value that does not fit the key's declared type
        // never replaces the stored one. Null is stored without a check.
        checkParameter(key, value);
        this.parameters.put(key, value);
    }

    /**
     * Gets a parameter as an object.
     *
     * @param key the key of the parameter
     * @return the value of the parameter
     */
    public Object getParameter(P key) {
        // Returns null both for an absent key and for a key stored with null.
        if (key == null) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        return this.parameters.get(key);
    }

    /**
     * Gets a parameter as a string.
     *
     * @param key the key of the parameter
     * @return the value of the parameter
     */
    public String getParameterAsString(P key) {
        return getParameterAsType(key, String.class);
    }

    /**
     * Gets a parameter as a integer.
     *
     * @param key the key of the parameter
     * @return the value of the parameter
     */
    public Integer getParameterAsInteger(P key) {
        return getParameterAsType(key, Integer.class);
    }

    /**
     * Gets a parameter as a long.
     *
     * @param key the key of the parameter
     * @return the value of the parameter
     */
    public Long getParameterAsLong(P key) {
        return getParameterAsType(key, Long.class);
    }

    /**
     * Gets a parameter as a double.
     *
     * @param key the key of the parameter
     * @return the value of the parameter
     */
    public Double getParameterAsDouble(P key) {
        return getParameterAsType(key, Double.class);
    }

    /**
     * Gets a parameter as a boolean.
     *
     * @param key the key of the parameter
     * @return the value of the parameter
     */
    public Boolean getParameterAsBoolean(P key) {
        return getParameterAsType(key, Boolean.class);
    }

    /**
     * Gets a parameter as a string array.
     *
     * @param key the key of the parameter
     * @return the value of the parameter
     */
    public String[] getParameterAsStringArray(P key) {
        return getParameterAsType(key, String[].class);
    }

    /**
     * Gets a parameter as a integer array.
     *
     * @param key the key of the parameter
     * @return the value of the parameter
     */
    public Integer[] getParameterAsIntegerArray(P key) {
        return getParameterAsType(key, Integer[].class);
    }

    /**
     * Gets a parameter as a long array.
     *
     * @param key the key of the parameter
     * @return the value of the parameter
     */
    public Long[] getParameterAsLongArray(P key) {
        return getParameterAsType(key, Long[].class);
    }

    /**
     * Gets a parameter as a double array.
     *
     * @param key the key of the parameter
     * @return the value of the parameter
     */
    public Double[] getParameterAsDoubleArray(P key) {
        return getParameterAsType(key, Double[].class);
    }

    /**
     * Gets a parameter as a boolean array.
     *
     * @param key the key of the parameter
     * @return the value of the parameter
     */
    public Boolean[] getParameterAsBooleanArray(P key) {
        return getParameterAsType(key, Boolean[].class);
    }

    /**
     * Gets a parameter as a byte array.
     *
     * @param key the key of the parameter
     * @return the value of the parameter
     */
    public Byte[] getParameterAsByteArray(P key) {
        return getParameterAsType(key, Byte[].class);
    }

    /**
     * Gets a parameter as an instant.
     *
     * @param key the key of the parameter
     * @return the value of the parameter
     */
    public Instant getParameterAsInstant(P key) {
        return getParameterAsType(key, Instant.class);
    }

     /**
     * Gets a parameter as a given type.
     *
     * @param key the key of the parameter
     * @param type the requested type of the parameter
     * @param <T> the type of the parameter
     * @return the value of the parameter
     */
    public <T> T getParameterAsType(P key, Class<T> type) {
        if (key == null) {
            throw new IllegalArgumentException("Parameter key is null");
        }
        // Checks against the requested type rather than the key's declared one, so a mismatch
        // fails here with a descriptive IllegalArgumentException instead of a ClassCastException
        // from the cast.
        checkParameter(key, type, parameters.get(key));
        return type.cast(this.parameters.get(key));
    }

    private void checkParameter(P key, Object value) {
        checkParameter(key, key.getType(), value);
    }

    /**
     * Null always passes. When both klass and the value are arrays, only their component types are
     * compared, and a primitive component is boxed first, e.g. int[] fits Integer[] or Number[].
     * Otherwise the value's class must be klass or a subtype of it.
     */
    private void checkParameter(P key, Class<?> klass, Object value) {
        if (value == null) {
            return;
        }

        if (klass.isArray() && value.getClass().isArray()) {
            if (value.getClass().getComponentType().isPrimitive()) {
                if (klass.getComponentType().isAssignableFrom(primitiveMap.get(value.getClass().getComponentType())))
                    return;
            } else {
                if (klass.getComponentType().isAssignableFrom(value.getClass().getComponentType()))
                    return;
            }
        } else {
            if (klass.isAssignableFrom(value.getClass()))
                return;
        }

        throw new IllegalArgumentException("Mismatched parameter type. " + key + " should be " +
                klass.getCanonicalName() + ", but was " + value.getClass().getCanonicalName());
    }

    /**
     * type is the array class itself, e.g. Integer[].class. The result has its component type and
     * the same length as the JSON array, and element conversion follows the type's branch below.
     */
    private <T> T[] getObjectArray(JsonArray jsonArray, Class<T> type) {
        T[] result = (T[]) Array.newInstance(type.getComponentType(), jsonArray.size());
        for (int i = 0; i < result.length; i++) {
            if (jsonArray.get(i).isJsonNull()) {
                result[i] = null;
            } else if (type.equals(String[].class)) {
                result[i] = (T) jsonArray.get(i).getAsString();
            } else if (type.equals(Integer[].class)) {
                result[i] = (T) (Integer) jsonArray.get(i).getAsInt();
            } else if (type.equals(Long[].class)) {
                result[i] = (T) (Long) jsonArray.get(i).getAsLong();
            } else if (type.equals(Double[].class)) {
                result[i] = (T) (Double) jsonArray.get(i).getAsDouble();
            } else if (type.equals(Boolean[].class)) {
                result[i] = (T) (Boolean) jsonArray.get(i).getAsBoolean();
            } else if (type.equals(Byte[].class)) {
                result[i] = (T) (Byte) jsonArray.get(i).getAsByte();
            } else {
                result[i] = (T) jsonArray.get(i);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<P, Object> param : parameters.entrySet()) {
            // Writes one line per parameter in the form KEY (Type) : value, printing array values
            // with Arrays.deepToString.
            text.append(param.getKey()).append(" (").append(param.getKey().getType().getSimpleName()).append(") : ").
                    append(param.getKey().getType().isArray()
                            ? Arrays.deepToString(toObjectArray(param.getValue())) : param.getValue()).
                    append(System.lineSeparator());
        }

        return text.toString();
    }

    private static Object[] toObjectArray(Object array) {
        if (array == null || array instanceof Object[]) {
            return (Object[]) array;
        }
        Object[] boxed = new Object[Array.getLength(array)];
        for (int i = 0; i < boxed.length; i++) {
            boxed[i] = Array.get(array, i);
        }
        return boxed;
    }
}

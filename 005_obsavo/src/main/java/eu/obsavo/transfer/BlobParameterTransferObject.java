/*
 * Reads parameters whose declared type is BlobTO through the blob Gson, so their JSON string is
 * turned back into the payload object. Every other parameter type is left to the inherited
 * parsing.
 */
package eu.obsavo.transfer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import eu.obsavo.transfer.parameter.ParameterTransferObject;

public class BlobParameterTransferObject<P extends Enum<P> & ParameterTransferObject.ParameterKey> extends ParameterTransferObject<P> {

	public BlobParameterTransferObject() {

	}

	public BlobParameterTransferObject(String base64Json, Class<P> enumClass) {
		super(base64Json, enumClass);

	}

	protected Gson getGson() {
		return BlobTransferObject.getBlobGson();
	}

	@Override
	protected Object getObject(P enumKey, JsonElement element) {
		// Only keys whose getType() is exactly BlobTO.class take the blob path.
		if (((ParameterKey) enumKey).getType().equals(BlobTO.class)) {
			return getGson().fromJson(element, BlobTO.class);
		} else {
			return super.getObject(enumKey, element);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> BlobTO<T> getParameterAsBlobTO(P key) {
		return getParameterAsType(key, BlobTO.class);
	}

}

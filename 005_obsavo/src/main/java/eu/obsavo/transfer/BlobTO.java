package eu.obsavo.transfer;

/**
 * Wraps a Java-serializable payload. In JSON it is written as one Base64 string of the gzipped,
 * serialized payload (see BlobTypeAdapter); a null payload is written the same way.
 */
public class BlobTO<T> extends BlobTransferObject {

	private T payload;

	public BlobTO(T payload) {
		this.payload = payload;
	}

	public T getPayload() {
		return payload;
	}

	public void setPayload(T payload) {
		this.payload = payload;
	}
}

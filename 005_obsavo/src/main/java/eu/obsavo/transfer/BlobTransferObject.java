/*
 * Holds one shared Gson that writes BlobTO values through BlobTypeAdapter, plus two helpers that
 * turn an object into base64 text of its gzipped Java serialization and back. serializeObject and
 * deserializeObject are inverses: on the way out an object goes through ObjectOutputStream, then
 * gzip, then base64, and on the way in the same steps run in reverse. fromJson and the two Gson
 * accessors give subclasses and other transfer objects this same configured instance.
 */
package eu.obsavo.transfer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;

public class BlobTransferObject extends TransferObject {

	/**
	 * Built once in the static initializer and shared by every caller. The registered adapter is
	 * what makes a BlobTO appear as a single JSON string.
	 */
	private static Gson blobGson;

	static {
		// we need a gson, that can directly serialize an already serialized representation of the contents of blobTO (typically
		// base64 encoded string) and interchange between objects and their string representations in the deserialization
		blobGson = new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues()
				.registerTypeAdapter(BlobTO.class, new BlobTypeAdapter()).setPrettyPrinting().create();
	}

	/**
	 * Parses with the blob Gson, so BlobTO fields inside toClass are rebuilt through the adapter
	 * rather than field by field.
	 */
	public static <T extends TransferObject> T fromJson(String jsonString, Class<T> toClass) {
		T t = blobGson.fromJson(jsonString, toClass);
		return t;
	}

	protected Gson getGson() {
		return blobGson;
	}

	protected static Gson getBlobGson() {
		return blobGson;
	}

	public static String serializeObject(Object object) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		GZIPOutputStream gzipOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		try {
			gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
			objectOutputStream = new ObjectOutputStream(gzipOutputStream);
			// A null object is written as a serialized null, so it still yields a non-empty string
			// that reads back as null.
			objectOutputStream.writeObject(object);
			objectOutputStream.flush();
		} finally {
			// The object stream is closed first so that it flushes and the gzip trailer gets
			// written. toByteArray is read only after this block, so the base64 covers the
			// complete gzip data.
			if (objectOutputStream != null) {
				try {
					objectOutputStream.close();
				} catch (IOException e) {
					// just ignore
				}
			}
			if (gzipOutputStream != null) {
				try {
					gzipOutputStream.close();
				} catch (IOException e) {
					// just ignore
				}
			}
			// Closing a ByteArrayOutputStream has no effect, and its bytes stay readable below.
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				// just ignore
			}
		}

		String base64 = new Base64().encodeToString(byteArrayOutputStream.toByteArray());
		return base64;
	}

	public static Object deserializeObject(String base64) throws IOException, ClassNotFoundException {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(new Base64().decode(base64));
		GZIPInputStream gzipInputStream = null;
		ObjectInputStream objectInputStream = null;
		try {
			// The GZIPInputStream constructor reads the gzip header, so input that is not gzip
			// data fails here with an IOException.
			gzipInputStream = new GZIPInputStream(byteArrayInputStream);
			objectInputStream = new RMObjectInputStream(gzipInputStream);
			Object object = objectInputStream.readObject();
			// The finally block closes the streams before the value is returned. Errors while
			// closing are ignored, but errors from readObject propagate to the caller.
			return object;
		} finally {
			if (objectInputStream != null) {
				try {
					objectInputStream.close();
				} catch (IOException e) {
					// just ignore
				}
			}
			if (gzipInputStream != null) {
				try {
					gzipInputStream.close();
				} catch (IOException e) {
					// just ignore
				}
			}
			try {
				byteArrayInputStream.close();
			} catch (IOException e) {
				// just ignore
			}
		}
	}

}

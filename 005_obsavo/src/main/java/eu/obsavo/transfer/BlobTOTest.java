/*
 * Round-trips a plain string through BlobTO JSON and back with the blob Gson, and checks that the
 * recovered payload equals the original.
 */
package eu.obsavo.transfer;

import org.junit.Assert;
import org.junit.Test;

public class BlobTOTest {

	@Test
	public void  string_blobto_string() {

		String input = "Hello!";
		BlobTO<String> blobTO = new BlobTO<String>(input);
		String json = blobTO.toJson();

		BlobTO<String> recoveredBlobTo = BlobTransferObject.fromJson(json, BlobTO.class);
		String recoveredInput = recoveredBlobTo.getPayload();

		Assert.assertEquals(input, recoveredInput);
	}
}

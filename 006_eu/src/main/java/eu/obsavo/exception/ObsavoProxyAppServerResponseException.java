package eu.obsavo.exception;

import com.solrevex.obsavo.proxy.controller.response.ExceptionResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;

/**
 * This error occurs when the Obsavo proxy appserver responds with an error code.
 *
 */
public class ObsavoProxyAppServerResponseException extends HttpResponseException implements I18nError {

	private static final String ERROR_ID = "obsavo_proxy.response";

	/**
	 * The public constructors set exactly one of exceptionResponse and responseBody, and the other
	 * stays null.
	 */
	private final ExceptionResponse exceptionResponse;
	private final String responseBody;

	/**
	 * Creates a new {@link ObsavoProxyAppServerResponseException} with status code and exception response
	 *
	 * @param statusCode
	 * 		the status code
	 * @param reason
	 * 		the reason
	 * @param exceptionResponse
	 * 		the exception response
	 */
	public ObsavoProxyAppServerResponseException(final int statusCode,
												 final String reason,
												 final ExceptionResponse exceptionResponse) {
		this(statusCode, reason, exceptionResponse, null);
	}

	/**
	 * Creates a new {@link ObsavoProxyAppServerResponseException} with status code and response body
	 *
	 * @param statusCode
	 * 		the status code
	 * @param reason
	 * 		the reason
	 * @param responseBody
	 * 		the failed response
	 */
	public ObsavoProxyAppServerResponseException(final int statusCode,
												 final String reason,
												 final String responseBody) {
		this(statusCode, reason, null, responseBody);
	}

	/**
	 * Subclasses may pass null for both payloads. They must then override getChildLogParameters,
	 * because List.of rejects null elements.
	 */
	protected ObsavoProxyAppServerResponseException(final int statusCode,
													final String reason,
													final ExceptionResponse exceptionResponse,
													final String responseBody) {
		super(statusCode, reason);
		this.exceptionResponse = exceptionResponse;
		this.responseBody = responseBody;
	}

	@Override
	public String getErrorId() {
		return ERROR_ID;
	}

	/**
	 * Final so that the first parameter is always the message and subclasses only change the tail.
	 * For example, status 500 with body "x" gives [message, 500, "x"].
	 */
	@Override
	public final Object[] getLogParameters() {
		List<Object> params = new ArrayList<>();
		params.add(getMessage());
		params.addAll(getChildLogParameters());
		return params.toArray(new Object[0]);
	}

	protected List<Object> getChildLogParameters() {
		// The structured response wins over the raw body. One of the two must be non-null, or
		// List.of throws.
		Object response = exceptionResponse != null ? exceptionResponse : responseBody;
		return List.of(getStatusCode(), response);
	}

}

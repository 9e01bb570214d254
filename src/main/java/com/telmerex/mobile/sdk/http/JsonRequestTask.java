package com.telmerex.mobile.sdk.http;

import android.os.AsyncTask;

import com.telmerex.mobile.sdk.callback2.ResultCallback;
import com.telmerex.mobile.sdk.model2.ErrorCode;
import com.telmerex.mobile.sdk.error.SdkException;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.common.OperationResult;

import java.io.Reader;
import java.security.cert.CertificateException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link AsyncTask} for sending an API request to the backend using a JSON POST.
 */
public class JsonRequestTask extends AsyncTask<Object, Void, Result<JSONObject>> {

	public static final MediaType JSON_MEDIA_TYPE =
			MediaType.get("application/json; charset=utf-8");

	private ResultCallback callback;
	private ApiClient apiClient;

	public JsonRequestTask(ApiClient client, ResultCallback callback) {
		this.callback=callback;
		this.apiClient=client;
	}

	private Request buildRequest(String url, String requestType, JSONObject jsonWrapper)
			throws JSONException {
		// The body is wrapped under "<type>Request", e.g. type "login" sends {"loginRequest":
		// {...}}.
		jsonWrapper=ApiHelper.wrapJson(requestType + "Request", jsonWrapper);
		RequestBody postRequest=RequestBody.create(JSON_MEDIA_TYPE, jsonWrapper.toString());
		return new Request.Builder()
				.url(url)
				.post(postRequest)
				.build();
	}

	private String readStream(Reader stream) {
		// The "\A" delimiter matches only at input start, so one next() returns the whole stream;
		// an empty stream yields "".
		Scanner s=new Scanner(stream).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	/**
	 * Make the request.
	 * @param params Requires 2 parameters. (1) the API request type, which is appended
	 *               to the base URL and names the wrapping JSON objects; (2) JSON object
	 *               which is sent in the HTTP body of the POST.
	 * @return a Result object with a JSON object if everything worked.
	 */
	@Override
	protected Result<JSONObject> doInBackground(Object... params) {
		try {
			// Exactly two parameters are required: the request type string and the JSON body.
			if (params.length != 2) {
				return new Result<JSONObject>(new RuntimeException("Invalid parameters"));
			}

			String requestType = (String) params[0];

			JSONObject postData = (JSONObject) params[1];

			String url = buildUrl(requestType);
			Request request = buildRequest(url,requestType,postData);
			// Authorization is added before User-Agent; both rebuild the request, so order does
			// not matter to the headers.
			request = apiClient.addAuthorization(request);
			request = apiClient.addUserAgent(request);

			OkHttpClient client = apiClient.getClient();

			// This runs synchronously on the task's background thread.
			try (Response response = client.newCall(request).execute()) {
				return new Result<JSONObject>(parseResponse(response, requestType));
			}
		} catch (Exception ex) {
			// Certificate failures with a custom trust store are reported as pinning errors
			if(apiClient.usesCustomTrust() && ex.getCause() instanceof CertificateException) {
				ErrorDetail detail = new ErrorDetail(ErrorCode.HTTP_SSL_PINNING.getCode(), ex.getLocalizedMessage());
				OperationResult error = new OperationResult(OperationResult.ErrorKind.BACKEND_ERROR,  detail);
				return new Result<>(new SdkException(error));
			}
			// Otherwise move on with whatever went wrong
			return new Result<>(ex);
		}
	}

	String buildUrl(String requestType) {
		String url = apiClient.getBaseUrl();
		if (!url.endsWith("/")) url += "/";
		url += ApiHelper.capitalize(requestType);
		return url;
	}

	JSONObject parseResponse(Response response, String requestType) throws SdkException {
		// Any non-success HTTP status is reported with its code and message before the body is
		// read.
		if ( ! response.isSuccessful()) {
			ErrorDetail error =
			new ErrorDetail(response.code(),
							String.format("HTTP status code %s (%s) received",
									response.code(), response.message()));
			throw new SdkException(
					new OperationResult(
							OperationResult.ErrorKind.BACKEND_HTTP_ERROR, error));
		}

		// A zero content length is rejected as an empty response.
		if (response.body().contentLength() == 0) {
			throw new SdkException(
					new OperationResult(
						OperationResult.ErrorKind.BACKEND_ERROR,
						new ErrorDetail(ErrorCode.INVALID_RESPONSE.getCode(),
										"Empty response received")));

		}

		// Parse the JSON response into a JSONObject
		try {
			// Unparsable text becomes an empty object, so it fails here as a missing
			// "<type>Response" key.
			return ApiHelper.getNamedObject(
					requestType + "Response",
					ApiHelper.parseJson(readStream(response.body().charStream())));
		} catch (JSONException ex) {
			throw new SdkException(
					new OperationResult(
							OperationResult.ErrorKind.BACKEND_ERROR,
							new ErrorDetail(
									ErrorCode.INVALID_RESPONSE.getCode(),
									"Problem parsing/unwrapping response")));
		}
	}

	@Override
	protected void onPostExecute(Result<JSONObject> result) {
		// Runs on the UI thread after doInBackground.
		this.callback.onResult(result);
	}
}

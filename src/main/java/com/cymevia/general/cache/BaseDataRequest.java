package com.cymevia.general.cache;

import android.content.ContentValues;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

/** 
 * class BaseDataRequest - use it to create HTTP GET requests, synchronous or asynchronous.
 * <p>
 * T- the request type
 */
public abstract class BaseDataRequest<T> {

	/** Read buffer size in bytes. */
	private static final int IO_BUFFER_SIZE = 4 * 1024;

	/** request url */
	private String mUrl;

	/** <code>ContentValues</code> object used with the request*/
	private ContentValues mContentValues;

	public BaseDataRequest(final String url) {
		this.mUrl = url;
		this.mContentValues = null;
	}

	/**
	 * Instantiates a new base data request.
	 * 
	 * @param url
	 *            the url
	 * @param contentValues
	 *            the content values
	 */
	public BaseDataRequest(final String url, final ContentValues contentValues) {
		this.mUrl = url;
		this.mContentValues = contentValues;
	}

	/**
	 * This method returns the server response of the <code>BufferedInputStream</code>.
	 * parameter
	 * 
	 * @param inputStream the server response <code>InputStream</code> object.
	 * @return The string data
	 */
	private String readStream(final BufferedInputStream inputStream) {
		// The buffer size bounds each read only; the whole response is still held in memory before
		// it is turned into a string.
		byte[] buf = new byte[IO_BUFFER_SIZE];
		ByteArrayOutputStream bArray = null;
		try {
			// available() is only a sizing hint for the output buffer; the loop below reads until
			// the stream is exhausted.
			bArray = new ByteArrayOutputStream(inputStream.available());
			int cnt = 0;
			// Stops on -1 at end of stream; a read of 0 bytes would also end the loop.
			while ((cnt = inputStream.read(buf)) > 0) {
				bArray.write(buf, 0, cnt);
			}

			// Decodes with the platform default charset, not the charset given in the response
			// headers.
			return bArray.toString();
		} catch (IOException e) {
			// A read failure is reported as null, which executePrivate treats the same as no
			// response.
			return null;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (bArray != null) {
					bArray.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Execute private.
	 * 
	 * @return the parsed result object, or null if no response was received
	 */
	protected T executePrivate() {
		// Null here covers a non-200 status, a connection failure and a read failure alike, so
		// parseDataResult only ever sees a non-null body.
		String response = makeGetConnection(mUrl, mContentValues);

		if (response != null) {
			return parseDataResult(response);
		}

		return null;
	}

	/** 
	 * This method execute the Http request,parse the result and return the parsed result object.
	 * @return The parsed result object
     */
	public T executeRequest() {
		return executePrivate();
	}

	/**
	 *  This method make background call to the Http GET method.
	 * @param result the completion result object 
     */
	public void executeRequestAsync(final DataRequestResult<T> result) {
		// executeAsync runs the request off the calling thread, and postExecute delivers the
		// result; a null result listener means the request still runs but its outcome is dropped.
		new CustomAsyncExecutor<Void, T>() {
			@Override
			public T executeAsync(Void params) {
				return executeRequest();
			}

			@Override
			public void postExecute(T parsedResult) {
				if (result != null) {
					result.onResult(parsedResult);
				}
			}
		}.execute((Void) null);
	}

	/**
	 * Gets the url.
	 * 
	 * @return the url
	 */
	protected String getUrl() {
		return mUrl;
	}

	/**
	 * Make get connection.
	 * 
	 * @param url
	 *            the url
	 * @param contentValues
	 *            the content values
	 * @return the string
	 */
	protected String makeGetConnection(final String url, final ContentValues contentValues) {
		String response = null;
		StringBuilder params = new StringBuilder(url);

		// With null or empty content values the url is used as given, with no "?" appended.
		if ((contentValues != null) && (contentValues.size() > 0)) {
			params.append("?");
			Iterator<String> keys = contentValues.keySet().iterator();
			// The first pair is written without a leading "&" and every later pair with one, e.g.
			// {a=1, b=2} gives "url?a=1&b=2".
			if (keys.hasNext()) {
				String key = keys.next();
				params.append(key);
				params.append("=");
				// Only values are percent-encoded; keys are appended as they are, and pair order
				// follows the key set's iteration order.
				params.append(Uri.encode(contentValues.getAsString(key)));
			}
			while (keys.hasNext()) {
				String key = keys.next();
				params.append("&");
				params.append(key);
				params.append("=");
				params.append(Uri.encode(contentValues.getAsString(key)));
			}
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(params.toString()).openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-length", "0");
			connection.setChunkedStreamingMode(0);
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.connect();

			int status = connection.getResponseCode();

			// Only status 200 yields a body; any other status, including other 2xx codes and
			// redirects the connection does not follow, returns null.
			switch (status) {
				case 200:
					response = readStream(new BufferedInputStream(connection.getInputStream()));
					break;
			}
		} catch (IOException e) {
		} finally {
			// Disconnected on every path, an IOException included.
			if (connection != null) {
				connection.disconnect();
			}
		}

		return response;
	}

	/**
	 * Parses the data result.
	 * 
	 * @param response
	 *            the response
	 * @return the parsed result object
	 */
	protected abstract T parseDataResult(String response);

	/**
	 * Sets the content values.
	 * 
	 * @param contentValues
	 *            the new content values
	 */
	protected void setContentValues(final ContentValues contentValues) {
		this.mContentValues = contentValues;
	}

	/**
	 * Sets the url.
	 * 
	 * @param url
	 *            the new url
	 */
	protected void setUrl(final String url) {
		this.mUrl = url;
	}
}

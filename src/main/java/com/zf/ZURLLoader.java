/*
 * Performs blocking HTTP GET and POST requests that return the response body as a byte array and
 * write the HTTP status into a caller-supplied one-element int array, plus asynchronous variants
 * whose results go to native code. The async entry points post to the main looper, where an
 * AsyncTask runs the same blocking helper off the main thread. Its onPostExecute forwards bytes,
 * request id and status through asyncLoadingFinished, which moves onto the game thread before the
 * native callback runs. A null result means an exception or a non-200 final status, while the
 * status slot may still hold the server's code. Basic-auth HTTPS GET, default TLS socket-factory
 * setup and a fire-and-forget POST sit alongside.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

import threading.GameThreadRunner;
import util.Base64Util;
import com.zf3.core.ZLog;

public class ZURLLoader
{
	static final String TAG = "ZURLLoader";

	/**
	 * Implemented in native code; receives the body, or null on failure, together with the
	 * caller's request id and the last status code written by the task.
	 */
	private native void nativeAsyncLoadFinished(byte[] data, int requestId, int status);

	/**
	 * Returns the full body only when the final status is 200; status must be non-null with at
	 * least one slot, and status[0] is overwritten with every response code seen, so after a
	 * redirect it ends with the second request's code. At most one 301, 302 or 303 hop is
	 * followed; any other non-200 code, a second redirect or any exception gives null.
	 */
	protected byte[] _loadURL(String url, int[] status)
	{
		try
		{
			HttpURLConnection req = (HttpURLConnection) (new URL(url)).openConnection();
			req.connect();
			int response = req.getResponseCode();
			status[0] = response;

			ZLog.debug(TAG, "_loadURL url: " + url + ", responseCode: " + response);

			if (HttpURLConnection.HTTP_OK != response)
			{
				if (response == HttpURLConnection.HTTP_MOVED_TEMP
							|| response == HttpURLConnection.HTTP_MOVED_PERM
							|| response == HttpURLConnection.HTTP_SEE_OTHER)
				{
					// Location may be relative, so it is resolved against the connection's current
					// URL; a value such as "../x" becomes a sibling path of the original request.
					String redirectedUrl = new URL(req.getURL(), req.getHeaderField("Location")).toString();
					// The redirected request is not connected explicitly; getResponseCode connects
					// it implicitly.
					req = (HttpURLConnection) (new URL(redirectedUrl)).openConnection();
					response = req.getResponseCode();
					status[0] = response;
					if (HttpURLConnection.HTTP_OK != response)
					{
						return null;
					}

					ZLog.debug(TAG, "Original url \"" + url + "\" was redirected to \"" + redirectedUrl + "\"");
				}
				else
				{
					return null;
				}
			}

			InputStream is = req.getInputStream();
			// Bytes are copied one at a time, and the BufferedInputStream keeps that from becoming
			// one socket read per byte.
			InputStream dis = new DataInputStream(new BufferedInputStream(is));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try
			{
				int c;
				while (-1 != (c = dis.read()))
				{
					baos.write(c);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
			finally
			{
				// Runs on success and on read failure alike; the log line below only reads the URL
				// and buffer size, which remain available after disconnect.
				is.close();
				req.disconnect();
			}

			ZLog.debug(TAG, "_loadURL url: " + req.getURL() + ", bytes read: " + baos.size());

			return baos.toByteArray();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Sends a POST and returns the response body only on status 200, with the code in status[0].
	 * Form params, when non-empty, are written first as a URL-encoded query string, and postData,
	 * when non-null, follows as raw bytes on the same stream; with both null the body is empty.
	 * Unlike _loadURL no redirect step is taken, and only MalformedURLException and IOException
	 * are caught here, each giving null.
	 */
	protected byte[] _postURL(String url, Map<String, String> postParams, byte[] postData, int[] status)
	{
		try
		{
			ZLog.debug(TAG, "_postURL url: " + url);

			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// The output stream can only be taken because setDoOutput(true) was set above, and the
			// whole body has to be written before the response code is read.
			OutputStream os = urlConnection.getOutputStream();
			try
			{
				if (postParams != null && !postParams.isEmpty())
				{
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

					Uri.Builder builder = new Uri.Builder();
					for (Map.Entry<String, String> e : postParams.entrySet())
					{
						builder.appendQueryParameter(e.getKey(), e.getValue());
					}

					// For the entries name="a b" and id="7" this gives name=a%20b&id=7, with pairs
					// in the map's iteration order.
					String query = builder.build().getEncodedQuery();
					writer.write(query);
					writer.flush();
					writer.close();
				}

				if (null != postData)
				{
					os.write(postData);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
			finally
			{
				// Closing the body stream marks the request body as complete before the response
				// is requested.
				os.close();
			}

			urlConnection.connect();

			// Receive response
			int response = urlConnection.getResponseCode();

			status[0] = response;

			ZLog.debug(TAG, "_postURL url: " + url + ", responseCode: " + response);

			if (HttpURLConnection.HTTP_OK != response)
			{
				return null;
			}

			InputStream is = urlConnection.getInputStream();
			InputStream dis = new DataInputStream(new BufferedInputStream(is));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try
			{
				int c;
				while (-1 != (c = dis.read()))
				{
					baos.write(c);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
			finally
			{
				is.close();
			}

			ZLog.debug(TAG, "_postURL url: " + url + ", bytes read: " + baos.size());
			return baos.toByteArray();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Builds a TLS SSLContext initialised with null key and trust managers, so the platform's
	 * default ones are used, and installs its socket factory as the process-wide default for
	 * HttpsURLConnection instances created afterwards. If getInstance or init throws, the error is
	 * only logged.
	 */
	@SuppressLint("TrulyRandom")
	public void acceptAllCertificates()
	{
		SSLContext context = null;

		try
		{
			context = SSLContext.getInstance("TLS");
			// Use the platform's default trust managers to validate certificate chains
			context.init(null, null, new SecureRandom());
		}
		catch (NoSuchAlgorithmException e)
		{
			ZLog.error(TAG, "Could not get SSLContext for TLS");
			e.printStackTrace();
		}
		catch (KeyManagementException e)
		{
			ZLog.error(TAG, "Could init SSLContex");
			e.printStackTrace();
		}

		javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	/**
	 * Sends a GET over HTTPS with a Basic Authorization header made from "username:password"
	 * encoded by Base64Util, and checks the host with StrictHostnameVerifier. Unlike _loadURL,
	 * status may be null, redirects get no handling and the body is read whatever the code is.
	 * getInputStream throws for error codes, which returns null, and a non-https URL fails the
	 * HttpsURLConnection cast, also giving null.
	 */
	public byte[] loadAuthURLWithStatusCode(final String url, String username, String password, int[] status)
	{
		try
		{
			ZLog.debug(TAG, "loadAuthURLWithStatusCode url: " + url);
			HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();

			try
			{
				String credentials = username + ":" + password;
				String basicAuth = "Basic " + Base64Util.encode(credentials);
				conn.setRequestProperty("Authorization", basicAuth);
				conn.setHostnameVerifier(new StrictHostnameVerifier());
				conn.connect();

				// Receive response
				int response = conn.getResponseCode();
				ZLog.debug(TAG, "loadAuthURLWithStatusCode url: " + url + " responseCode: "
							+ Integer.toString(response));

				if (null != status)
				{
					status[0] = response;
				}

				InputStream is = conn.getInputStream();
				InputStream dis = new DataInputStream(new BufferedInputStream(is));
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				int c;
				while (-1 != (c = dis.read()))
				{
					baos.write(c);
				}

				ZLog.debug(TAG, "loadAuthURLWithStatusCode url: " + url + " bytesRead: "
							+ Integer.toString(baos.size()));

				return baos.toByteArray();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
			finally
			{
				// Runs after the return value has been computed, on success and on failure alike.
				conn.disconnect();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Blocks the caller for the whole request; Android rejects network I/O on the main thread.
	 */
	public byte[] loadURLWithStatusCode(String url, int[] status)
	{
		return _loadURL(url, status);
	}

	/**
	 * The AsyncTask is created and executed from the main looper, so this method can be called
	 * from any thread; the request itself then runs in doInBackground.
	 */
	public void loadURLAsync(final String url, final int requestId)
	{
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				LoadUrlTask task = new LoadUrlTask();
				task.requestId = requestId;
				task.execute(new String[] { url });
			}
		});
	}

	/**
	 * Untyped AsyncTask: doInBackground runs _loadURL off the main thread, and onPostExecute
	 * passes the result on from the main thread. Each task owns its own status array, so
	 * concurrent requests never overwrite each other's codes, and status[0] stays 0 if no response
	 * arrived.
	 */
	private class LoadUrlTask extends AsyncTask
	{
		public int requestId;
		private int[] status = new int[1];

		protected byte[] loadInBackground(String... params)
		{
			String url = params[0];
			return _loadURL(url, status);
		}

		protected void deliverResult(byte[] data)
		{
			asyncLoadingFinished(data, requestId, status[0]);
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return loadInBackground((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			deliverResult((byte[]) result);
		};
	}

	public byte[] postUrlWithDataAndStatusCode(String url, byte[] data, int[] status)
	{
		return _postURL(url, null, data, status);
	}

	public byte[] postUrlWithParamsAndStatusCode(String url, Map<String, String> params, int[] status)
	{
		return _postURL(url, params, null, status);
	}

	public void postUrlWithParamsAsync(String url, Map<String, String> params, int requestId)
	{
		_asyncPostURL(url, params, null, requestId);
	}

	public void postUrlWithDataAsync(String url, byte[] data, int requestId)
	{
		_asyncPostURL(url, null, data, requestId);
	}

	/**
	 * Uses the same main-looper hop as loadURLAsync, but the task carries a form map or a raw
	 * body; each public wrapper passes one of them and null for the other.
	 */
	private void _asyncPostURL(final String url, final Map<String, String> params, final byte[] data,
				final int requestId)
	{
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				PostUrlTask task = new PostUrlTask();

				task.params = params;
				task.body = data;
				task.requestId = requestId;

				task.execute(new String[] { url });
			}
		});
	}

	/**
	 * Mirrors LoadUrlTask for POST. The field params shares its name with the varargs parameter of
	 * postInBackground, so this.params is needed there to reach the form map.
	 */
	private class PostUrlTask extends AsyncTask
	{
		public int requestId;
		public Map params;
		public byte[] body;
		private int[] status = new int[1];

		protected byte[] postInBackground(String... params)
		{
			ZLog.debug(TAG, "postURLTask::doInBackground");

			String url = params[0];
			return _postURL(url, this.params, this.body, status);
		}

		protected void deliverResult(byte[] data)
		{
			asyncLoadingFinished(data, requestId, status[0]);
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return postInBackground((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			deliverResult((byte[]) result);
		};
	}

	/**
	 * Called on the main thread from onPostExecute. It fetches the GameThreadRunner from
	 * ServiceLocator and queues the native callback there, so native code gets results on the game
	 * thread rather than the UI thread.
	 */
	void asyncLoadingFinished(final byte[] data, final int requestId, final int status)
	{
		GameThreadRunner runner = ServiceLocator.getInstance().get(GameThreadRunner.class);
		runner.runOnGameThread(new Runnable()
		{
			@Override
			public void run()
			{
				notifyAsyncLoadFinished(ZURLLoader.this, data, requestId, status);
			}
		});
	}

	static void notifyAsyncLoadFinished(ZURLLoader loader, byte[] data, int requestId, int status)
	{
		loader.nativeAsyncLoadFinished(data, requestId, status);
	}

	/**
	 * Fire-and-forget: the response is asked for only so the request is sent; its code and body are
	 * dropped, and every failure is only printed.
	 */
	public static void sendPostRequest(String url, String contentType, byte[] body)
	{
		OutputStream out = null;
		try
		{
			URLConnection conn = new URL(url).openConnection();
			// Content-Type has to be set before getOutputStream, because request properties cannot
			// change once the connection is connected.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			try
			{
				out = conn.getOutputStream();
				out.write(body);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (out != null)
				{
					try
					{
						out.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			conn.getInputStream().close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}

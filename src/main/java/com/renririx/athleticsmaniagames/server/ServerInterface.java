/*
 * Sends HTTPS GET or POST requests built from key/value parameters and returns the response body
 * as a string, or null on any failure. get and post both delegate to makeRequest. makeRequest
 * opens a connection through getConnection, puts Params in the query string for GET or in a JSON
 * body for POST, then passes the connection to readResponse. readResponse returns the body only on
 * HTTP 200; otherwise it builds a report with the request and device details and hands it to
 * SendErrorTask. parseResponse maps a body onto a Response subtype through the shared Gson
 * instance, and also yields null on error.
 */
package com.renririx.athleticsmaniagames.server;

import android.util.Log;

import com.renririx.athleticsmaniagames.AthleticsApplication;
import com.renririx.athleticsmaniagames.BL;
import com.renririx.athleticsmaniagames.tools.GsonHelper;
import com.renririx.athleticsmaniagames.tools.Helper;
import com.renririx.athleticsmaniagames.tools.MyDeviceInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerInterface {
	// Network timeout (in milliseconds).
	private static final int CONNECTION_TIMEOUT = 120000;
	/**
	 * The connect timeout allows 120 seconds and each read allows 60 seconds.
	 */
	private static final int READ_TIMEOUT = 60000;

	/**
	 * The cast to HttpsURLConnection means only https URLs work; a plain http URL throws
	 * ClassCastException, which makeRequest turns into null. The verifier accepts a host only when
	 * it matches BL.HOSTNAME, ignoring case, and the platform's default verifier accepts the
	 * certificate for it.
	 */
	static HttpURLConnection getConnection(URL url) throws IOException {
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		connection.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return hostname.equalsIgnoreCase(BL.HOSTNAME) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
			}
		});
		return connection;
	}

	static String makeRequest(String uriString, Params params, RequestType type) {
		String method = type == RequestType.GET ? "GET" : "POST";
		Helper.logMessage(method + ": " + uriString);
		HttpURLConnection connection;
		try {
			connection = getConnection(type == RequestType.GET ? new URL(uriString + "?" + (params != null ? params.getQuery() : "")) : new URL(uriString));
			connection.setRequestMethod(method);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setDoInput(true);
			// Output is enabled only for POST, which lets getOutputStream be called below to write
			// the body.
			connection.setDoOutput(type == RequestType.POST);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Connection", "keep-alive");
			if (type == RequestType.POST) {
				connection.setRequestProperty("Content-Type", "application/json");
				OutputStream os = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				// POST requires non-null params; a null Params throws NullPointerException here,
				// and the catch below turns it into null.
				writer.write(params.getJSON());
				writer.flush();
				writer.close();
				os.close();
			}
			return readResponse(connection, params, type);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String get(String url, Params params) {
		return makeRequest(url, params, RequestType.GET);
	}

	public static String post(String url, Params params) {
		return makeRequest(url, params, RequestType.POST);
	}

	private static String readResponse(HttpURLConnection connection, Params params, RequestType type) {
		try {
			connection.connect();

			Helper.logMessage("status code: " + connection.getResponseCode());
			Helper.logMessage("message: " + connection.getResponseMessage());

			InputStream is = connection.getInputStream();

			StringBuilder sb = new StringBuilder();
			String line;
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			// readLine strips line terminators, so a multi-line body is joined with no separators
			// between its lines.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			Helper.logMessage("response: " + sb.toString());

			// Only status 200 counts as success; any other 2xx code goes down the error path as
			// well.
			boolean isOK = connection.getResponseCode() == HttpURLConnection.HTTP_OK;

			if (isOK) {
				return sb.toString();
			} else {
				connection.getReadTimeout();
				connection.getConnectTimeout();
				connection.getRequestProperties();
				// The report shows the params in the same form they were sent: the query string
				// for GET and the JSON text for POST.
				String dataAsString = type == RequestType.GET ? params.getQuery() : params.getJSON();
				String msg = String.format("No response for request:\n\n%s\n\nDevice Info: %s",
						String.format("%s %s - %s\nParams: %s\n", "LIVE HTTPS", connection.getRequestMethod(), connection.getURL().toString(), dataAsString),
						MyDeviceInfo.getInfo(AthleticsApplication.getContext()));
				Log.e("REQUEST ERROR", msg);
				// The report is logged first and then passed to SendErrorTask, and the caller
				// still receives null.
				new SendErrorTask().execute(msg);

				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A malformed body makes Gson throw, which is caught here, so the caller gets null instead of
	 * an exception.
	 */
	protected static <T extends Response> T parseResponse(String json, Class<T> responseType) {
		try {
			return GsonHelper.getGsonInstance().fromJson(json, responseType);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	// Helper classes

	enum RequestType {
		GET,
		POST
	}

	/**
	 * A helper class used to pass parameters along with the web service interface calls.
	 */
	public static class Params {
		/**
		 * Entries keep insertion order and duplicates are allowed; getParams exposes this same
		 * list, so changing it changes later queries.
		 */
		private final ArrayList<AbstractMap.SimpleEntry> params = new ArrayList<AbstractMap.SimpleEntry>();

		public Params() {

		}

		public Params(Map<String, String> queryParams) {
			if (queryParams != null) {
				for (Map.Entry<String, String> entry : queryParams.entrySet()) {
					params.add(new AbstractMap.SimpleEntry(entry.getKey(), entry.getValue()));
				}
			}
		}

		public Params add(String key, String value) {
			params.add(new AbstractMap.SimpleEntry(key, value));
			return this;
		}

		public Params add(String key, long value) {
			// The long is stored as its decimal text, for example 42 becomes "42".
			params.add(new AbstractMap.SimpleEntry(key, "" + value));
			return this;
		}

		public ArrayList<AbstractMap.SimpleEntry> getParams() {
			return params;
		}

		/**
		 * Builds form-encoded "k=v" pairs joined by "&"; for example key "a b" with value "x&y"
		 * becomes "a+b=x%26y". An empty list gives "", and a null key or value throws
		 * NullPointerException.
		 */
		String getQuery() throws UnsupportedEncodingException {
			StringBuilder result = new StringBuilder();
			String query = "";
			for (AbstractMap.SimpleEntry entry : params) {
				if (result.length() > 0)
					result.append("&");

				result.append(URLEncoder.encode(entry.getKey().toString(), "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
			}
			query = result.toString();
			Helper.logMessage("query: " + query);
			return query;
		}

		/**
		 * Every value is sent as a JSON string. With duplicate keys the last value wins:
		 * add("a","1").add("a","2") gives {"a":"2"}.
		 */
		String getJSON() throws JSONException {
			JSONObject json = new JSONObject();
			for (AbstractMap.SimpleEntry entry : params) {
				json.put(entry.getKey().toString(), entry.getValue().toString());
			}
			String jsonString = json.toString();
			Helper.logMessage("json: " + jsonString);
			return jsonString;
		}
	}
}

package net.draveza.api;

import com.facebook.Session;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.data.KeysAndIds;
import net.draveza.helper.FFXSharedPreferences;
import net.draveza.helper.Logger;
import net.draveza.helper.StringHelper;
import net.draveza.thirdparty.ProgressiveEntity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Core class to use the Draveza API easier.
 * 
 */
public class FFXApiCore {

	/**
	 * Built when the class is first loaded, so FFXStreetStyleApp.getInstance() must already return
	 * the application by then.
	 */
	public static final String API_PATH_LIVE = "https://"
			+ FFXStreetStyleApp.getInstance().getResources()
					.getString(R.string.api_url)
			+ FFXStreetStyleApp.getInstance().getResources()
					.getString(R.string.api_path);
	public static final String API_PATH_DEV = "https://dev.api-server.example"
			+ FFXStreetStyleApp.getInstance().getResources()
					.getString(R.string.api_path);
	private static String api_path = API_PATH_LIVE;
	/**
	 * Connection timeout in milliseconds
	 */
	private static final int CONNECTION_TIMEOUT = 20000;

	/**
	 * Socket timeout in milliseconds
	 */
	private static final int SOCKET_TIMEOUT = 20000;

	/**
	 * The maximum number of connections allowed
	 */
	private static final int MAX_CONNECTIONS = 30;

	/**
	 * The HttpClient to perform API actions
	 */
	private static DefaultHttpClient httpClient = null;

	/**
	 * Requests start with numberOfTries at 1, and the counter is raised before any relogin
	 * recursion, so a repeated 401 cannot recurse without bound.
	 */
	private static final int MAX_AUTH_RETRIES = 1;

	public static String getApiPath() {
		return api_path;
	}

	public static void setApiPath(String api_path) {
		if (api_path == null)
			api_path = API_PATH_LIVE;
		// Compared by reference, so only the API_PATH_DEV or API_PATH_LIVE objects themselves are
		// kept; any other string, even one with the same text as API_PATH_DEV, selects
		// API_PATH_LIVE.
		FFXApiCore.api_path = api_path == API_PATH_DEV ? api_path
				: api_path == API_PATH_LIVE ? api_path : API_PATH_LIVE;
	}

	/**
	 * Sends a multipart post request to the Draveza API. Basic parameters
	 * will be set automatically. Currently authorized user will be added by
	 * default. So, do not forget to set missing parameter.
	 */
	public static JSONObject ffxPostRequest(
			MultipartEntityBuilder multipartEntityBuilder) {
		return ffxPostRequest(multipartEntityBuilder, null);
	}
	
	public static JSONObject ffxPostRequest(
			MultipartEntityBuilder multipartEntityBuilder,
			ProgressiveEntity.ProgressListener progressListener) {
		return postRequest(multipartEntityBuilder, progressListener, 1);
	}

	private static JSONObject postRequest(
			MultipartEntityBuilder multipartEntityBuilder,
			ProgressiveEntity.ProgressListener progressListener,
			int numberOfTries) {
		if (numberOfTries > MAX_AUTH_RETRIES + 1) {
			return null;
		}
		numberOfTries++;

		if (multipartEntityBuilder == null) {
			return null;
		}
		// set httpPost
		HttpPost httpPostRequest = getHttpPost();
		
		if (httpClient == null) {
			initHttpClient();
		}
		
		// adding access token (if set), app id, apiVersion and appVersion to
		// multipartentitybuilder
		if (!StringHelper
				.isNullOrEmpty(FFXStreetStyleApp.getUser_2().getAccessToken())) {
			multipartEntityBuilder.addTextBody("accessToken", FFXStreetStyleApp
					.getUser_2().getAccessToken());
		}
		multipartEntityBuilder.addTextBody("appId", KeysAndIds.getAppId());
		multipartEntityBuilder.addTextBody("apiVersion", "1.9");
		multipartEntityBuilder.addTextBody("appVersion", FFXStreetStyleApp
				.getAppVersion());
		
		httpPostRequest.setEntity(new ProgressiveEntity(multipartEntityBuilder.build(), progressListener));

		HttpEntity entityPost;
		try {

			HttpResponse response = httpClient.execute(httpPostRequest);
			entityPost = response.getEntity();

			if (response.getStatusLine().getStatusCode() != 200
					&& entityPost != null) {
				entityPost.consumeContent();
			}

			// 200
			if (entityPost != null
					&& response.getStatusLine().getStatusCode() == 200) {
				JSONObject responseAsJSONObject;
				try {
					responseAsJSONObject = new JSONObject(
							EntityUtils.toString(entityPost));

					Logger.log("FFXApiNew", "API Response: \n"
							+ maskAccessToken(responseAsJSONObject.toString()));

					// Any response that carries an "error" object ends in null here, whatever its
					// code; only a 401 code triggers relogin.
					if (!responseAsJSONObject.has("error")) {
						return responseAsJSONObject;
					}
					if (responseAsJSONObject.getJSONObject("error").has(
							"code")) {
						int errorCode = responseAsJSONObject.getJSONObject(
								"error").getInt("code");
						if (errorCode == 401) {
							// renew accessToken and try to get data again
							if (relogin()) {
								return postRequest(
										multipartEntityBuilder,
										progressListener, numberOfTries);
							} else {
								// Relogin failed: the stored user is cleared and the "Relogin"
								// flag is saved so the app can ask for a fresh login.
								FFXStreetStyleApp.getUser_2().clear();
								FFXSharedPreferences.saveBoolean(
										"Relogin", true);
							}
						}
					}
				} catch (ParseException e) {
				} catch (JSONException e) {
				}
			} else if (entityPost != null
					&& response.getStatusLine().getStatusCode() == 401) {
				// renew accessToken and try to get data again
				if (relogin()) {
					return postRequest(multipartEntityBuilder,
							progressListener, numberOfTries);
				} else {
					FFXStreetStyleApp.getUser_2().clear();
					FFXSharedPreferences.saveBoolean("Relogin", true);
				}
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Sends a http get request to the Draveza API to the given url.
	 * Important: Parameters like app id, apiVersion, appVersion and the access
	 * token of the current user will not be added to this request
	 * automatically!
	 */
	public static JSONObject ffxGetRequest(String url) {
		return getRequest(null, url, 1);
	}

	/**
	 * Sends a http get request to the Draveza API with converted map as
	 * url get string.
	 */
	public static JSONObject ffxGetRequest(Map<String, String> parameter) {
		return getRequest(parameter, null, 1);
	}

	private static JSONObject getRequest(Map<String, String> urlParam,
			String urlString,
			int numberOfTries) {
		if (numberOfTries > MAX_AUTH_RETRIES + 1) {
			// catches if relogin failed
			// catches if error 401 return on first try. in this case something
			// is wrong and we
			// should not overflow the server with requests.
			return null;
		}
		numberOfTries++;

		// Check if httpClient is set up
		HttpGet httpGet = new HttpGet();
		if (httpClient == null) {
			initHttpClient();
		}

		if (urlParam != null) {
			// url get parameter are not null
			// convert parameter map into url parameter get string
			String urlGetParameter = getParameterFromMap(urlParam, true, true);

			// parameter can't be null or empty
			if (StringHelper.isNullOrEmpty(urlGetParameter)) {
				Logger.log("FFXApiNew", "Parameter null or empty.");
				return null;
			}

			// generate actual api query
			urlString = getApiPathWithQuestionMark() + urlGetParameter;

		} else if (urlString == null) {
			// url string is null or empty
			return null;
		}

		Logger.log("FFXApiNew", "API Request: \n" + maskAccessToken(urlString));
		try {
			httpGet.setURI(new URI(urlString));
		} catch (URISyntaxException e) {
			Logger.log("FFXApiNew", "set URI failed.");
			return null;
		}

		// SEND REQUEST
		try {

			HttpResponse response = httpClient.execute(httpGet);

			if (response.getStatusLine().getStatusCode() != 200
					&& response.getEntity() != null) {
				response.getEntity().consumeContent();
			}

			// 200
			if (response.getStatusLine().getStatusCode() == 200) {

				JSONObject responseAsJSONObject = new JSONObject(
						EntityUtils.toString(response.getEntity()));

				Logger.log("FFXApiNew",
						"API Response: \n" + maskAccessToken(responseAsJSONObject.toString()));

				// Unlike postRequest, an "error" response other than a 401 with a successful
				// relogin is returned to the caller as it is, so callers must check for "error"
				// themselves.
				if (responseAsJSONObject != null
						&& responseAsJSONObject.has("error")) {
					if (responseAsJSONObject.getJSONObject("error").has("code")) {
						int errorCode = responseAsJSONObject.getJSONObject(
								"error").getInt("code");
						if (errorCode == 401) {
							// renew accessToken and try to get data again
							if (relogin()) {
								if (urlParam != null) {
									// the renewed token replaces the one getParameterFromMap added
									urlParam.remove("accessToken");
								}
								return getRequest(urlParam, urlString,
										numberOfTries);
							} else {
								FFXStreetStyleApp.getUser_2().clear();
								FFXSharedPreferences.saveBoolean("Relogin",
										true);
							}
						}
					}
				}
				return responseAsJSONObject;

			} else if (response.getStatusLine().getStatusCode() == 401) {
				// renew accessToken and try to get data again
				if (relogin()) {
					if (urlParam != null) {
						urlParam.remove("accessToken");
					}
					return getRequest(urlParam, urlString, numberOfTries);
				} else {
					FFXStreetStyleApp.getUser_2().clear();
					FFXSharedPreferences.saveBoolean("Relogin", true);
				}
			}
		} catch (JSONException e) {
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Hides the value of an access token in a url or json string before logging.
	 */
	private static String maskAccessToken(String text) {
		// Example: "a=1&accessToken=abc&b=2" becomes "a=1&accessToken=***&b=2", and
		// {"accessToken":"abc"} becomes {"accessToken":"***"}. The JSON pattern matches only
		// because JSONObject.toString() writes no spaces around the colon.
		return text.replaceAll("accessToken=[^&]*", "accessToken=***")
				.replaceAll("\"accessToken\":\"[^\"]*\"", "\"accessToken\":\"***\"");
	}

	private static String getParameterFromMap(Map<String, String> parameter,
			boolean addAccessToken,
			boolean addAppIdAndApiVersion) {
		// Stays null for a null or empty map, which getRequest treats as a failed request.
		String urlGetParameter = null;

		// parameter can't be null or zero
		if (parameter != null && parameter.size() != 0) {
			if (addAccessToken) {
				if (!parameter.containsKey("accessToken")) {
					String accessToken = FFXStreetStyleApp.getUser_2()
							.getAccessToken();
					if (!StringHelper.isNullOrEmpty(accessToken)) {
						parameter.put("accessToken", accessToken);
					}
				}
			}
			// Only appId depends on this flag; apiVersion and appVersion are added whatever the
			// flags say.
			if (addAppIdAndApiVersion) {
				// App id
				if (!parameter.containsKey("appId")) {
					parameter.put("appId", KeysAndIds.getAppId());
				}
			}
			// api version
			if (!parameter.containsKey("apiVersion")) {
				parameter.put("apiVersion", "1.9");
			}
			// app version
			if (!parameter.containsKey("appVersion")) {
				parameter.put("appVersion", FFXStreetStyleApp.getAppVersion());
			}
			urlGetParameter = "";
			for (Map.Entry<String, String> get : parameter.entrySet()) {
				// add & between parameters
				if (urlGetParameter.length() != 0) {
					urlGetParameter += "&";
				}

				// append to parameter
				try {
					// Only values are URL encoded, not keys. Example: {"q": "red dress"} gives
					// "q=red+dress". The order follows the map's iteration order.
					urlGetParameter += get.getKey() + "="
							+ URLEncoder.encode(get.getValue(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		return urlGetParameter;
	}

	/**
	 * @return HttpPost to draveza api
	 */
	private static HttpPost getHttpPost() {
		// HttpPost
		HttpPost httpPostRequest = new HttpPost(getApiPath());

		// set header user agent
		httpPostRequest.setHeader("User-Agent",
				"Draveza Android App/" + FFXStreetStyleApp.getAppVersion());
		
		return httpPostRequest;
	}

	/**
	 * Initiates the Http Client to perform API actions
	 */
	private static void initHttpClient() {
		// Create and initialize scheme registry
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 443));

		// Create an HttpParams to use with the
		// ThreadSafeClientConnManager
		HttpParams params = new BasicHttpParams();
		// The per-route limit is raised to the same 30, so every pooled connection can go to the
		// single API host instead of the smaller default per-route limit.
		params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS,
				MAX_CONNECTIONS);
		params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
				new ConnPerRouteBean(MAX_CONNECTIONS));
		HttpConnectionParams
				.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		// Request bodies are sent at once instead of waiting for a 100 Continue reply first.
		params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

		// The same user agent is also set as a header in getHttpPost, so both places must change
		// together.
		params.setParameter(CoreProtocolPNames.USER_AGENT,
				("Draveza Android App/" + FFXStreetStyleApp
						.getAppVersion()));

		// Create an HttpClient with the
		// ThreadSafeClientConnManager.
		// This connection manager must be used if more than
		// one thread will
		// be using the HttpClient.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		// set http client
		httpClient = new DefaultHttpClient(cm, params);
	}

	/**
	 * @return MultipartEntityBuilder with utf 8 and browser compatible
	 */
	public static MultipartEntityBuilder getMultipartEntityBuilder() {
		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder
				.create();
		multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		multipartEntityBuilder.setCharset(Charset.forName("UTF-8"));
		return multipartEntityBuilder;

	}

	/**
	 * @param parameterObject parameter
	 * @return MultipartEntityBuilder
	 */
	public static MultipartEntityBuilder getMultipartEntityBuilder(
			JSONObject parameterObject) {
		MultipartEntityBuilder m = null;
		// A null object gives a null builder, not an empty one.
		if (parameterObject == null)
			return m;
		m = getMultipartEntityBuilder();
		Iterator<String> iter = parameterObject.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = null;
			try {
				value = parameterObject.getString(key);
			} catch (JSONException e) {
			}
			// Keys whose value is missing or empty are left out of the multipart body.
			if (!StringHelper.isNullOrEmpty(key)
					&& !StringHelper.isNullOrEmpty(value)) {
				m.addTextBody(key, value);
			}
		}
		return m;
	}

	/**
	 * Converts the parameter from map to json object.
	 */
	public static JSONObject getParameterAsJSONObjectFromMap(
			Map<String, String> parameter) {
		JSONObject apiParameter = null;

		// parameter can't be null or zero
		if (parameter != null && parameter.size() != 0) {
			apiParameter = new JSONObject();
			for (Map.Entry<String, String> get : parameter.entrySet()) {
				try {
					apiParameter.put(get.getKey(), get.getValue());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return apiParameter;
	}

	public static String getApiPathWithQuestionMark() {
		return getApiPath() + "?";
	}

	/**
	 * Builds a full GET URL from a JSON object and appends accessToken, appId, apiVersion and
	 * appVersion when the object lacks them. With noOffset set, an "offset" key is dropped.
	 * Example: {"id":"5"} gives the API path +
	 * "?id=5&accessToken=...&appId=...&apiVersion=1.9&appVersion=...". Key order follows the
	 * JSONObject's iteration.
	 */
	public static String getQueryStringFromParameter(JSONObject parameterObject,
			boolean noOffset) {
		String query = null;
		if (parameterObject != null) {
			boolean addedAccessToken = false;
			boolean addedAppId = false;
			boolean addedAPIVersion = false;
			boolean addedAppVersion = false;

			String urlGetParameter = "";

			for (@SuppressWarnings("unchecked")
			Iterator<String> it = parameterObject.keys(); it.hasNext();) {
				String key = it.next();
				// Skipped before the flag checks and before the "&" separator, so a dropped offset
				// leaves no empty pair.
				if (key.equals("offset") && noOffset)
					continue;
				// check if accessToken, appId, apiVersion and appVersion are
				// included
				if (key.equals("accessToken")) {
					addedAccessToken = true;
				} else if (key.equals("appId")) {
					addedAppId = true;
				} else if (key.equals("apiVersion")) {
					addedAPIVersion = true;
				} else if(key.equals("appVersion")) {
					addedAppVersion = true;
				}
				
				// add & between parameters
				if (urlGetParameter.length() != 0) {
					urlGetParameter += "&";
				}

				// append to parameter
				try {
					String value = parameterObject.getString(key);
					try {
						urlGetParameter += key + "="
								+ URLEncoder.encode(value, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
				} catch (JSONException e) {
				}
			}
			
			// urlGetParameter is not empty
			if (!StringHelper.isNullOrEmpty(urlGetParameter)) {
				// if accessToken was not added, we will add the actual one
				if (!addedAccessToken) {
					try {
						urlGetParameter += "&accessToken="
								+ URLEncoder.encode(FFXStreetStyleApp.getUser_2()
										.getAccessToken(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
				}
				// if appId was not added, we will add it
				if (!addedAppId) {
					try {
						urlGetParameter += "&appId="
								+ URLEncoder.encode(KeysAndIds.getAppId(),
										"UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
				}
				// if apiVersion was not added, we will add it
				if (!addedAPIVersion) {
					try {
						urlGetParameter += "&apiVersion="
								+ URLEncoder.encode("1.9", "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
				}
				// if appVersion was not added, we will add it
				if (!addedAppVersion) {
					try {
						urlGetParameter += "&appVersion="
								+ URLEncoder.encode(FFXStreetStyleApp
										.getAppVersion(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
				}
				query = getApiPathWithQuestionMark() + urlGetParameter;
			}
		}
		return query;
	}

	/**
	 * Returns a single "appId=..." pair without a leading "&"; the caller joins it to other pairs.
	 */
	public static String getAppIdAsGetParam() {
		String appId = null;
		try {
			appId = "appId=" + URLEncoder.encode(KeysAndIds.getAppId(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return appId;
	}

	/**
	 * The version "1.9" is repeated in postRequest, getParameterFromMap and
	 * getQueryStringFromParameter, so all of them must change together.
	 */
	public static String getAPIVersionAsGetParam() {
		String apiVersion = null;
		try {
			apiVersion = "apiVersion="
					+ URLEncoder.encode("1.9",
							"UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return apiVersion;
	}

	/**
	 * Get current app version as get parameter
	 * 
	 * @return app version as string
	 */
	public static String getAppVersionAsGetParam() {
		String appVersion = null;
		try {
			appVersion = "appVersion="
					+ URLEncoder.encode(FFXStreetStyleApp.getAppVersion(),
							"UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return appVersion;
	}

	/**
	 * Will relogin the current user
	 * 
	 * @return relogin successfull
	 */
	private static boolean relogin() {
		// reset access token
		FFXStreetStyleApp.getUser_2().setAccessToken("");

		if (FFXStreetStyleApp.getUser_2().isFacebookUser()) {
			Session session = Session.getActiveSession();
			// A Facebook user can only be logged in again while the active Facebook session is
			// open.
			if (session == null
					|| session.isOpened() == false) {
				return false;
			}
			JSONObject loginResult = FFXApiResultHelper
					.getResult(FFXApiRequests.getAccessTokenFromFacebookLogin(
							session.getAccessToken(),
							session.getExpirationDate().getTime(),
							false));
			// The login result must hold all three of accessToken, user and expires; if any is
			// missing, nothing is stored.
			if (loginResult == null
					|| !loginResult.has("accessToken")
					|| !loginResult.has("user")
					|| !loginResult.has("expires")) {
				return false;
			} else {
				try {
					// If a JSONException is thrown part way through, the fields already set stay
					// set, yet false is returned.
					FFXStreetStyleApp.getUser_2().setAccessToken(
							loginResult.getString("accessToken"));
					FFXStreetStyleApp.getUser_2().setAccessTokenExpires(
							loginResult.getLong("expires"));
					FFXStreetStyleApp.getUser_2().create(
							loginResult.getJSONObject("user"));
					Logger.log("FFXApiNew", "facebook relogin success");
				} catch (JSONException e) {
					return false;
				}
			}
		} else {
			// get user name and password from User_2
			String name = FFXStreetStyleApp.getUser_2().getName();
			String pass = FFXStreetStyleApp.getUser_2().getPassword();

			// if name or pass is null or empty, we can't relogin
			if (StringHelper.isNullOrEmpty(name)
					|| StringHelper.isNullOrEmpty(pass)) {
				return false;
			}

			// do relogin
			JSONObject loginResult = FFXApiResultHelper
					.getResult(FFXApiRequests
							.getAccessTokenFromDravezaLogin(name, pass));
			if (loginResult == null
					|| !loginResult.has("accessToken")
					|| !loginResult.has("user")
					|| !loginResult.has("expires")) {
				return false;
			} else {
				try {
					FFXStreetStyleApp.getUser_2().setAccessToken(
							loginResult.getString("accessToken"));
					FFXStreetStyleApp.getUser_2().setAccessTokenExpires(
							loginResult.getLong("expires"));
					FFXStreetStyleApp.getUser_2().create(
							loginResult.getJSONObject("user"));
					Logger.log("FFXApiNew", "draveza relogin success");
				} catch (JSONException e) {
					return false;
				}
			}
		}
		return true;
	}

}

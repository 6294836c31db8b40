/*
 * Wraps a REST backend with one public method per remote call. Each method builds either query
 * pairs or a hand-made form body and passes them to a private transport (get, post, put, delete or
 * one of the multipart image posts). Each transport opens a fresh DefaultHttpClient, reads the
 * whole reply as UTF-8 text and returns it only when the status is 200. Errors surface mostly as
 * null rather than exceptions, so callers cannot tell a network failure from an HTTP error.
 * loginFacebook, logout and installation read the shared static Context, so setAPIGateway must run
 * before them.
 */
package com.lanvaren.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class APIGateway {

	/**
	 * Base address read when each instance is built, from the system property "lanvaren.api",
	 * falling back to the literal default. Every endpoint path is appended directly to it, so it
	 * must not end with a slash.
	 */
	String URIBlennka = System.getProperty("lanvaren.api", "https://api.dating.example/api");
	/**
	 * Static, so one call to setAPIGateway on any instance serves every instance. Until it is set,
	 * the methods that read it throw a NullPointerException inside their try blocks and return
	 * null.
	 */
	static Context ctx;

	public void setAPIGateway(Context context) {
		ctx = context;
	}

	/**
	 * Sends an HTTP GET with params as the query string and returns the body text only for status
	 * 200. Both a non-200 status and an exception give null.
	 */
	private String get(String url, List<NameValuePair> params) {
		StringBuilder builder = new StringBuilder();
		String result = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();

			// The pairs are form-encoded and joined with '&' but no '?' is added, so every caller
			// passes a URL ending in '?'. For example, access_token=abc plus name=Android turns
			// ".../app?" into ".../app?access_token=abc&name=Android".
			String paramString = URLEncodedUtils.format(params, "utf-8");
			url += paramString;
			final HttpGet httpGet = new HttpGet(url);
			Log.d(getClass().getName(), "GET 0" + url);
			final HttpResponse response = httpclient.execute(httpGet);
			final int responseCode = response.getStatusLine().getStatusCode();
			final HttpEntity entity = response.getEntity();
			final InputStream content = entity.getContent();
			Log.d(getClass().getName(), "GET 1");
			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(content, "utf-8"), 8);
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops each line terminator and this re-adds "\n", so CRLF replies come
				// back with LF endings and any non-empty result ends with a newline.
				builder.append(line + "\n");
			}
			content.close();
			result = builder.toString();
			// The body of an error reply is only logged, so the caller sees the same null it would
			// get for a failed connection.
			if (responseCode == HttpStatus.SC_OK) {
				return result;
			} else {
				Log.d("API-W-GET", result);
				return null;
			}
		} catch (Exception ex) {
		}
		// Reached only when an exception is thrown before result is assigned, so this returns
		// null.
		return result;
	}

	/**
	 * body is sent byte for byte as UTF-8 under a form content type. It must therefore already be
	 * form text of the shape key=value&key=value, with values encoded by the caller where needed.
	 */
	private String post(String url, String body) {
		// The empty initial value is only written to the log before being replaced. The caller
		// receives either the reply text or null.
		StringBuilder builder = new StringBuilder();
		String result = "";
		int responseCode;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			httppost.addHeader("X-Requested-With", "XMLHttpRequest");
			httppost.addHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			// The body is encoded to UTF-8 bytes to match the charset declared in the Content-Type
			// header above.
			StringEntity entityst = new StringEntity(body, "UTF-8");
			Log.d(getClass().getName(), "POST 0 " + url);
			httppost.setEntity(entityst);
			Log.d("POST FUNCTION", httppost.toString());
			Log.d("POST FUNCTION", httppost.getMethod());
			Log.d("POST FUNCTION", httppost.getURI().toString());
			HttpResponse response = httpclient.execute(httppost);
			responseCode = response.getStatusLine().getStatusCode();
			final HttpEntity entity = response.getEntity();
			final InputStream content = entity.getContent();
			Log.d(getClass().getName(), "POST 1 ");
			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(content, "utf-8"), 8);
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line + "\n");
			}
			content.close();
			Log.d(getClass().getName(), result);
			result = builder.toString();
		} catch (Exception e) {
			// Returning here on any exception is also what lets the compiler accept responseCode
			// as assigned in the status check below.
			return null;
		}
		Log.d(getClass().getName(), "POST " + result);
		// Any status other than exactly 200, including other 2xx codes, turns the already-read
		// reply into null.
		if (!(responseCode == HttpStatus.SC_OK)) {
			Log.d("API-W-POST", result);
			result = null;
		}
		return result;

	}

	/**
	 * Decodes the file at image, re-encodes it as JPEG at quality 75 and posts it as the multipart
	 * field "uploaded". If the file is missing or cannot be decoded, decodeFile returns null. The
	 * compress call then throws inside the try, and the method returns null without sending
	 * anything. A picture too large to decode in memory also returns null.
	 */
	private String postImage(String url, String image) {

		StringBuilder builder = new StringBuilder();

		String result = "";
		int responseCode;

		try {
			Bitmap bm = BitmapFactory.decodeFile(image);
			Log.d(getClass().getName(), "POST IMAGE 1");

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 75, bos);
			byte[] data = bos.toByteArray();

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			ByteArrayBody bab = new ByteArrayBody(data, "image.jpg");

			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			// postImageWithPosition and postImageWithMatchId build these same two parts with the
			// same JPEG settings and add one more text field each.
			reqEntity.addPart("uploaded", bab);
			reqEntity.addPart("photoCaption", new StringBody("sfsdfsdf"));
			httppost.setEntity(reqEntity);

			Log.d(getClass().getName(), "POST IMAGE 2");
			HttpResponse response = httpclient.execute(httppost);

			Log.d(getClass().getName(), "POST IMAGE 3");
			responseCode = response.getStatusLine().getStatusCode();

			Log.d(getClass().getName(), "POST IMAGE 4");
			final HttpEntity entity = response.getEntity();
			final InputStream content = entity.getContent();

			Log.d(getClass().getName(), "POST IMAGE 5");
			Log.d(getClass().getName(), "POST IMAGE 6 ");
			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(content, "utf-8"), 8);
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line + "\n");

			}

			content.close();
			Log.d(getClass().getName(), result);
			result = builder.toString();

		} catch (Exception | OutOfMemoryError e) {

			return null;
		}
		Log.d(getClass().getName(), "POST " + result);
		if (!(responseCode == HttpStatus.SC_OK)) {
			result = null;
		}
		return result;

	}

	/**
	 * Same contract as post but with HTTP PUT: a form body string, the same two headers, and the
	 * reply text only on status 200. An exception or a non-200 status gives null.
	 */
	private String put(String url, String body) {
		StringBuilder builder = new StringBuilder();
		String result;
		int responseCode;
		InputStream content;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			Log.d("PUT", url);
			Log.d("PUT", body);
			HttpPut httpput = new HttpPut(url);
			httpput.addHeader("X-Requested-With", "XMLHttpRequest");
			httpput.addHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			// body is sent as given, so callers must already have encoded any value that could
			// contain '&', '=' or spaces.
			StringEntity entityst = new StringEntity(body, "UTF-8");
			httpput.setEntity(entityst);

			// Read back the request body for logging before sending
			InputStream is = httpput.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "utf-8"), 8);
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line + "\n");
			}
			is.close();
			// result holds the request text at this point and is overwritten with the reply text
			// further down.
			result = builder.toString();

			Log.d(getClass().getName(), "STREAM  " + result);

			// A StringEntity builds a new stream from its stored bytes on each getContent call, so
			// reading it above does not empty the body sent here.
			HttpResponse response = httpclient.execute(httpput);
			responseCode = response.getStatusLine().getStatusCode();
			final HttpEntity entity = response.getEntity();
			content = entity.getContent();
		} catch (Exception ex) {
			// A failure while building or sending the request returns null before the reply is
			// read, which keeps content and responseCode definitely assigned for the block below.
			return null;
		}
		try {
			StringBuilder responseBuilder = new StringBuilder();
			final BufferedReader readers = new BufferedReader(
					new InputStreamReader(content, "utf-8"), 8);
			String lines;
			while ((lines = readers.readLine()) != null) {
				responseBuilder.append(lines + "\n");
			}
			content.close();
			result = responseBuilder.toString();

			Log.d("Put", result);
			if (responseCode == HttpStatus.SC_OK) {
				return result;
			} else {
				Log.d("Put", "code: " + responseCode + " --- " + result);
				return null;
			}
		} catch (Exception ex) {
			// Failures while reading the reply are printed as a stack trace, unlike the first
			// block, which returns null silently.
			ex.printStackTrace();
			return null;

		}

	}

	/**
	 * Mirrors get with HTTP DELETE: params go in the query string appended to a URL ending in '?',
	 * and the reply text comes back only for status 200.
	 */
	private String delete(String url, List<NameValuePair> params) {
		StringBuilder builder = new StringBuilder();
		String result = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			String paramString = URLEncodedUtils.format(params, "utf-8");
			url += paramString;
			HttpDelete httpDelete = new HttpDelete(url);
			HttpResponse response = httpclient.execute(httpDelete);
			final int responseCode = response.getStatusLine().getStatusCode();
			final HttpEntity entity = response.getEntity();
			final InputStream content = entity.getContent();

			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(content, "utf-8"), 8);
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line + "\n");
			}
			content.close();
			result = builder.toString();

			if (responseCode == HttpStatus.SC_OK) {
				return result;
			} else {
				Log.d("API-W-DELETE", result);
				return null;
			}
		} catch (Exception ex) {
		}
		// Reached only when an exception is thrown before result is assigned, so this returns
		// null.
		return result;
	}

	/* App Methods */

	public String app(String access_token) {
		String result = null;

		try {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			String platform = "Android";
			params.add(new BasicNameValuePair("access_token", access_token));
			// The platform name is fixed, so every call asks for the Android entry.
			params.add(new BasicNameValuePair("name", platform));
			result = this.get(URIBlennka + "/app?", params);
		} catch (Exception e) {
		}
		return result;
	}

	public String appFeatures(String access_token) {
		String result = null;

		try {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("access_token", access_token));

			// The only parameter is the token. A null token still adds a pair, and the formatted
			// query then depends on how the library writes a pair with no value.
			result = this.get(URIBlennka + "/app/features?", params);
		} catch (Exception e) {
		}
		return result;
	}

	/* Bleenk Methods */

	public String bleenkNo(String access_token, String bleenkId,
			String locationId) {
		String result;
		try {
			// bleenkId is joined into the body as given, so it must already be form-safe. The
			// token travels in the query string instead.
			String body = "bleenkUUID=" + bleenkId;
			body = body + "&locationId=1";
			result = this.post(
					URIBlennka + "/bleenk/no?access_token=" + access_token,
					body);
			Log.d("BleenkNo", body);
			if (result == null) {
				result = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String bleenkYes(String access_token, String bleenkId,
			String locationId) {
		String result;

		try {
			// Same request as bleenkNo but posted to the yes endpoint. A null from post passes
			// straight through to the caller.
			String body = "bleenkUUID=" + bleenkId;
			body = body + "&locationId=1";
			result = this.post(
					URIBlennka + "/bleenk/yes?access_token=" + access_token,
					body);
			Log.d("BleenkYes", body);
			if (result == null) {
				result = null;
			}
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), "bleenkYes: ohuuuu error");
			result = null;
		}
		return result;
	}

	public String nearMe(String access_token, String latitude,
			String longitude, String nextUUID) {
		String result = null;
		try {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			// With a null token no pairs are added at all, so the request goes to
			// "/bleenk/nearme?" with an empty query rather than failing here.
			if (access_token != null) {
				params.add(new BasicNameValuePair("access_token", access_token));
				params.add(new BasicNameValuePair("latitude", latitude));
				params.add(new BasicNameValuePair("longitude", longitude));
				params.add(new BasicNameValuePair("nextUUID", nextUUID));
			}
			Log.d("NearMe", "NExtUUID " + nextUUID);
			result = this.get(URIBlennka + "/bleenk/nearme?", params);
		} catch (Exception e) {
		}
		return result;

	}

	/**
	 * Deletes the current account, using the token as the only query pair. A null token sends the
	 * request with an empty query.
	 */
	public String bleenkerDelete(String access_token) {
		String result = null;
		try {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			if (access_token != null) {
				params.add(new BasicNameValuePair("access_token", access_token));
			}
			result = this.delete(URIBlennka + "/bleenker?", params);

		} catch (Exception e) {
		}
		return result;
	}

	public String loginFacebook(String tokenFB, String registrationIdChat) {
		String result;
		try {
			// Reads the static Context. If setAPIGateway has not run, this throws inside the try
			// and the method returns null.
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			String platform = "Android";
			String version = pInfo.versionName;
			String device = Build.MANUFACTURER + " " + Build.MODEL;
			// ANDROID_ID identifies the device to the server. The same value is sent by logout and
			// installation, so the server sees one device across all three calls.
			String deviceUUID = Settings.Secure.getString(
					ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			String cloudToken = registrationIdChat;
			Log.d(this.getClass().getName(), "deviceUUID " + deviceUUID);
			// Fields are concatenated without encoding, so the device name, which contains a space
			// between manufacturer and model, goes out exactly as built. No access_token is
			// attached, and the token appears only as accessToken in the body.
			String body = "accessToken=" + tokenFB + "&platform=" + platform
					+ "&version=" + version + "&device=" + device
					+ "&deviceUUID=" + deviceUUID + "&cloudToken=" + cloudToken;
			result = this.post(URIBlennka + "/bleenker/login/facebook", body);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String logout(String access_token) {
		String result;
		try {
			String deviceUUID = Settings.Secure.getString(
					ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Logout sends only the device identifier in the body. The session token goes in the
			// query string.
			String body = "deviceUUID=" + deviceUUID;
			result = this.post(URIBlennka + "/bleenker/logout?access_token="
					+ access_token, body);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String settingsGet(String access_token) {
		String result;
		try {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			// A null token leaves the query empty instead of raising an error.
			if (access_token != null) {
				params.add(new BasicNameValuePair("access_token", access_token));
			}
			result = this.get(URIBlennka + "/bleenker/settings?", params);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String settingsPut(String access_token, String minAge,
			String maxAge, String maxDistance, String likeMale,
			String likeFemale, String notifyChat, String notifyMatch) {
		String result;
		try {
			Log.d(this.getClass().getName(), "PUT SETTING API " + minAge + " "
					+ maxAge + " " + maxDistance + " " + likeMale);
			// Java string concatenation turns a null argument into the text "null". For example,
			// minAge 18 and a null maxAge give "minAge=18&maxAge=null&...".
			String body = "minAge=" + minAge + "&maxAge=" + maxAge + "&maxDistance=" + maxDistance + "&likeMale=" + likeMale + "&likeFemale=" + likeFemale + "&notifyChat=" + notifyChat + "&notifyMatch=" + notifyMatch;
			// Uses put, so the caller gets the reply text only on status 200 and null otherwise.
			result = this.put(URIBlennka + "/bleenker/settings?access_token=" + access_token, body);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String installation(String access_token, String registrationIdChat) {
		String result;
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			String platform = "Android";
			String version = pInfo.versionName;
			String device = Build.MANUFACTURER + " " + Build.MODEL;
			String deviceUUID = Settings.Secure.getString(
					ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			String cloudToken = registrationIdChat;
			// Carries the same device fields as loginFacebook. Here the token goes into the body
			// under the key access_token, and nothing is added to the URL.
			String body = "access_token=" + access_token + "&platform="
					+ platform + "&version=" + version + "&device=" + device
					+ "&deviceUUID=" + deviceUUID + "&cloudToken="
					+ cloudToken;
			result = this.post(URIBlennka + "/installation", body);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String locations(String access_token) {
		String result;
		try {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("access_token", access_token));
			result = this.get(URIBlennka + "/locations?", params);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/* Matches Methods */

	public String match(String access_token, String matchId) {
		String result;
		try {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("access_token", access_token));
			// An empty matchId omits the pair and requests without it. A null matchId throws here,
			// and the catch turns that into null.
			if (!matchId.equals("")) {
				params.add(new BasicNameValuePair("matchId", "" + matchId));
			}
			result = this.get(URIBlennka + "/match?", params);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String matchDelete(String access_token, String matchId) {
		String result;
		try {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			// Both pairs depend only on the token. With a null token the DELETE is sent with an
			// empty query, even if matchId is set.
			if (access_token != null) {
				params.add(new BasicNameValuePair("access_token", access_token));
				params.add(new BasicNameValuePair("matchId", matchId));
			}
			result = this.delete(URIBlennka + "/match?", params);

		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String flirtPost(String access_token, String bleenkUUID,
			String message) {
		String result;

		try {
			// Only message is URL-encoded. For example "hi there&you" becomes "hi+there%26you", so
			// it cannot break the form body, while bleenkUUID is inserted as given.
			String body = "bleenkUUID=" + bleenkUUID + "&message="
					+ URLEncoder.encode(message, "UTF-8");
			result = this.post(URIBlennka + "/flirt?access_token="
					+ access_token, body);
		} catch (Exception e) {
			Log.v(this.getClass().getSimpleName(), e.toString());
			result = null;
		}
		return result;
	}

	public String flirtPostBuy(String access_token, String originalJson,
			String signature) {
		String result;

		try {
			String platform = "Android";
			// originalJson and signature are inserted as given under the keys paymentID and
			// signature, with the platform fixed to Android.
			String body = "platform=" + platform + "&paymentID="
					+ originalJson + "&signature=" + signature;
			result = this.post(URIBlennka + "/flirt/buy?access_token="
					+ access_token, body);
		} catch (Exception e) {
			Log.v(this.getClass().getSimpleName(), e.toString());
			result = null;
		}
		return result;
	}

	public String flirtGet(String access_token, String matchId) {
		String result;

		try {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("access_token", access_token));
			// As in match, an empty matchId omits the pair and a null one ends in null through the
			// catch. String.valueOf leaves the string unchanged.
			if (!matchId.equals("")) {
				params.add(new BasicNameValuePair("matchId", String
						.valueOf(matchId)));
			}
			result = this.get(URIBlennka + "/flirt?", params);
		} catch (Exception e) {
			Log.v(this.getClass().getSimpleName(), e.toString());
			result = null;
		}
		return result;
	}

	/* Message Methods */

	public String messagePost(String access_token, String matchId, String text) {
		String result;
		try {
			// text is URL-encoded for the form body, while matchId is inserted as given.
			String body = "matchId=" + matchId + "&text="
					+ URLEncoder.encode(text, "UTF-8");
			result = this.post(URIBlennka + "/message?access_token="
					+ access_token, body);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String messagePostImage(String access_token, String matchId,
			String image) {
		String result;
		try {
			// Sends the image as multipart through postImageWithMatchId, with matchId as a text
			// part rather than a query pair.
			result = this.postImageWithMatchId(URIBlennka + "/message?access_token="
					+ access_token, image, matchId);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String messageChatBackward(String access_token, String matchId,
			String maxID) {
		String result;
		try {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			// Pages through a chat by maxID; messageChatForward does the same with minID. All
			// three pairs depend on the token being non-null.
			if (access_token != null) {
				params.add(new BasicNameValuePair("access_token", access_token));
				params.add(new BasicNameValuePair("matchId", matchId));
				params.add(new BasicNameValuePair("maxID", maxID));
			}
			result = this.get(URIBlennka + "/message/backward?", params);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String messageChatForward(String access_token, String matchId,
			String minID) {
		String result;
		try {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			if (access_token != null) {
				params.add(new BasicNameValuePair("access_token", access_token));
				params.add(new BasicNameValuePair("matchId", matchId));
				params.add(new BasicNameValuePair("minID", minID));
			}
			result = this.get(URIBlennka + "/message/forward?", params);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/* Notification Methods */

	public String notification(String access_token) {
		String result;
		try {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			if (access_token != null) {
				params.add(new BasicNameValuePair("access_token", access_token));
			}
			// The path ends with "/?", so the query is appended after a trailing slash.
			result = this.get(URIBlennka + "/notification/?", params);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/* Picture Methods */

	public String pictureGet(String access_token) {
		String result;
		try {

			List<NameValuePair> params = new LinkedList<NameValuePair>();
			if (access_token != null) {
				params.add(new BasicNameValuePair("access_token", access_token));
			}
			// A null token sends the GET with an empty query.
			result = this.get(URIBlennka + "/picture?", params);

		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String picturePost(String access_token, String image) {
		String result;
		try {
			// Delegates to postImage, which already turns its own failures into null. The catch
			// here only covers building the URL.
			result = this.postImage(URIBlennka + "/picture?access_token="
					+ access_token, image);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String pictureFacebookPost(String access_token) {
		String result;
		try {
			// Sends an empty form body, so the request has a Content-Length of zero.
			// setFacebookPicture posts to the same path with a position.
			String body = "";
			result = this.post(URIBlennka + "/picture/facebook?access_token="
					+ access_token, body);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/* Report Methods */
	public String report(String access_token, String bleenkerId) {
		String result;
		try {
			// bleenkerId is inserted into the body as given, and the token rides in the query
			// string.
			String body = "bleenkerId=" + bleenkerId;
			result = this.post(
					URIBlennka + "/report?access_token=" + access_token, body);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/* Profile Methods */
	public String getProfile(String access_token, String uuid) {
		String result;
		try {
			Log.d("ApiGateway", "uuid: " + uuid);
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			// Both pairs are sent only when both values are non-null. Otherwise the GET goes out
			// with no query at all.
			if (access_token != null && uuid != null) {
				params.add(new BasicNameValuePair("access_token", access_token));
				params.add(new BasicNameValuePair("uuid", uuid));
			}
			result = this.get(URIBlennka + "/bleenker/profile?", params);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String putProfile(String access_token, String about,
			String favouriteLocationId) {
		String result = null;
		try {
			String body = "";
			// A null about or favouriteLocationId throws here. The catch prints it and the method
			// returns its initial null.
			if (!about.equals("")) {

				body += "about=" + URLEncoder.encode(about, "UTF-8");
			}
			if (!favouriteLocationId.equals("")) {
				// The pair always starts with '&'. With both fields set the body is
				// "about=x&favouriteLocationId=7", and with only the location it is
				// "&favouriteLocationId=7".
				body += "&favouriteLocationId=" + favouriteLocationId;
			}
			// When both inputs are empty nothing is sent and the method returns null, the same
			// value a failed request gives.
			if (!body.equals("")) {
				result = this.put(URIBlennka + "/bleenker/profile?"
						+ "access_token=" + access_token, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String putPicture(String access_token, String image, int position) {
		String result = null;
		try {
			// The int position is sent as decimal text in a multipart field, e.g. 2 becomes "2".
			result = this.postImageWithPosition(URIBlennka + "/picture?access_token="
					+ access_token, image, Integer.toString(position));
		} catch (Exception e) {
		}
		return result;
	}

	private String postImageWithPosition(String url, String image,
			String position) {
		StringBuilder builder = new StringBuilder();

		// Decoding runs before the try. A missing or unreadable file gives a null bitmap, which
		// then fails at compress inside the try and returns null. An OutOfMemoryError from
		// decoding is not caught in this method.
		Bitmap bm = BitmapFactory.decodeFile(image);
		String result = "";
		int responseCode;
		try {
			Log.d(getClass().getName(), "POST IMAGE 1");

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 75, bos);
			byte[] data = bos.toByteArray();

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			ByteArrayBody bab = new ByteArrayBody(data, "image.jpg");

			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("uploaded", bab);
			reqEntity.addPart("photoCaption", new StringBody("sfsdfsdf"));
			// The only difference from postImage is this extra text part carrying the slot
			// position.
			reqEntity.addPart("position", new StringBody(position));
			httppost.setEntity(reqEntity);

			Log.d(getClass().getName(), "POST IMAGE 2");
			HttpResponse response = httpclient.execute(httppost);

			Log.d(getClass().getName(), "POST IMAGE 3");
			responseCode = response.getStatusLine().getStatusCode();

			Log.d(getClass().getName(), "POST IMAGE 4");
			final HttpEntity entity = response.getEntity();
			final InputStream content = entity.getContent();

			Log.d(getClass().getName(), "POST IMAGE 5");

			Log.d(getClass().getName(), "POST IMAGE 6 ");
			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(content, "utf-8"), 8);
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line + "\n");

			}

			content.close();
			Log.d(getClass().getName(), result);
			result = builder.toString();

		} catch (Exception e) {
			return null;
		}
		Log.d(getClass().getName(), "POST " + result);
		if (!(responseCode == HttpStatus.SC_OK)) {
			result = null;
		}
		return result;
	}

	private String postImageWithMatchId(String url, String image,
			String matchId) {
		StringBuilder builder = new StringBuilder();

		// Decoding happens outside the try, as in postImageWithPosition, so a null bitmap is
		// turned into null by the try only at the compress step.
		Bitmap bm = BitmapFactory.decodeFile(image);
		String result = "";
		int responseCode;
		try {
			Log.d(getClass().getName(), "POST IMAGE 1");

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 75, bos);
			byte[] data = bos.toByteArray();

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			ByteArrayBody bab = new ByteArrayBody(data, "image.jpg");

			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("uploaded", bab);
			reqEntity.addPart("photoCaption", new StringBody("sfsdfsdf"));
			// matchId goes as a multipart text part. A null matchId makes StringBody fail, and the
			// catch below turns that into null.
			reqEntity.addPart("matchId", new StringBody(matchId));
			httppost.setEntity(reqEntity);

			Log.d(getClass().getName(), "POST IMAGE 2");
			HttpResponse response = httpclient.execute(httppost);

			Log.d(getClass().getName(), "POST IMAGE 3");
			responseCode = response.getStatusLine().getStatusCode();

			Log.d(getClass().getName(), "POST IMAGE 4");
			final HttpEntity entity = response.getEntity();
			final InputStream content = entity.getContent();

			Log.d(getClass().getName(), "POST IMAGE 5");

			Log.d(getClass().getName(), "POST IMAGE 6 ");
			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(content, "utf-8"), 8);
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line + "\n");

			}

			content.close();
			Log.d(getClass().getName(), result);
			result = builder.toString();

		} catch (Exception e) {
			return null;
		}
		Log.d(getClass().getName(), "POST " + result);
		if (!(responseCode == HttpStatus.SC_OK)) {
			result = null;
		}
		return result;
	}

	public String deletePicture(String access_token, int id) {
		String result = null;
		try {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			if (access_token != null) {
				params.add(new BasicNameValuePair("access_token", access_token));
				// The picture id is sent as decimal text. Both pairs are added only for a non-null
				// token.
				params.add(new BasicNameValuePair("pictureId", Integer
						.toString(id)));
			}
			result = this.delete(URIBlennka + "/picture?", params);
		} catch (Exception e) {
		}
		return result;
	}

	public String swapImages(String access_token, int picture1Id,
			int picture2Id) {
		String result;
		try {
			Log.d("API-W", "id1 & id2 " + picture1Id + " " + picture2Id);
			// The ints are written as decimal text. For example, ids 3 and 5 give
			// "picture1Id=3&picture2Id=5", sent by PUT.
			String body = "picture1Id=" + picture1Id + "&picture2Id="
					+ picture2Id;
			result = this.put(URIBlennka + "/picture/swap?access_token="
					+ access_token, body);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String setFacebookPicture(String access_token, int position) {
		String result;

		try {
			// Same endpoint as pictureFacebookPost, but the body names the slot, e.g.
			// "position=0".
			String body = "position=" + position;
			result = this.post(URIBlennka + "/picture/facebook?access_token="
					+ access_token, body);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String getCoupons(String access_token, int matchId) {
		String result;
		try {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			// Both pairs are skipped when the token is null or matchId is 0, so in either case the
			// GET carries no query.
			if (access_token != null && matchId != 0) {
				params.add(new BasicNameValuePair("access_token", access_token));
				params.add(new BasicNameValuePair("matchId", Integer
						.toString(matchId)));
			}
			result = this.get(URIBlennka + "/match/coupon?", params);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String putUndo(String access_token, String bleenkId) {
		String result;
		try {
			// bleenkId is sent as given in the PUT body. The result is the reply text on status
			// 200 and null otherwise.
			String body = "bleenkUUID=" + bleenkId;
			result = this.put(URIBlennka + "/bleenk/undo?access_token="
					+ access_token, body);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

}

/*
 * Posts a purchase's signed JSON and signature, with the item code and product prefix, as a
 * URL-encoded form to a callback server on a background thread, and keeps the reply body. Callers
 * set the target and session with SetParam and the purchase data with SetData, then start the
 * thread, join it and read getResult. The result stays null if the request throws, becomes an
 * empty string for any status other than 200, and otherwise holds the body decoded as UTF-8.
 */
package jp.belmeria.googleplay;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpVerifyThread extends Thread {
	private static final String TAG = "HttpVerifyThread";

	private String callback_url;
	private String product_prefix;
	private String cookie_session;
	private String item_code;
	private String signed_data;
	private String signature;
	/**
	 * Null until run completes a request; read through getResult after join, which makes the write
	 * done in run visible to the joining thread.
	 */
	private String mResult = null;

	public synchronized void SetParam(String base_url, String product_prefix, String session, String item_code) {
		this.callback_url = base_url;
		this.product_prefix = product_prefix;
		this.cookie_session = session;
		this.item_code = item_code;
	}

	public synchronized void SetData(String signed_data, String signature) {
		this.signed_data = signed_data;
		this.signature = signature;
	}

	public synchronized String getResult() {
		return mResult;
	}

	public void run() {
		try {
			// aURL and aUri are used only for the cookie's host and for the log line; the POST
			// itself goes to callback_url as given. The logged form keeps only scheme, host and
			// path, so a port or query string does not appear.
			URL aURL = new URL(callback_url);
			Uri.Builder aUri = new Uri.Builder();
			aUri.scheme(aURL.getProtocol());
			aUri.encodedAuthority(aURL.getHost());
			aUri.path(aURL.getPath());

			Log.d(TAG, "URL: " + aUri.build().toString());

			HttpPost request = new HttpPost(callback_url);
			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			params.add(new BasicNameValuePair("json", signed_data));
			params.add(new BasicNameValuePair("sign", signature));
			params.add(new BasicNameValuePair("item_code", item_code));
			params.add(new BasicNameValuePair("prefix", product_prefix));

			request.setEntity(new UrlEncodedFormEntity(params));
			request.setHeader("Content-type", "application/x-www-form-urlencoded");

			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParam = httpClient.getParams();
			httpParam.setParameter("http.useragent", "Java/0.0 (Linux; U; Android 4.0.0; ja-jp; fromInApp Build/ test) java/0.0");

			Log.d(TAG, "cookie: domein " + aURL.getHost() + "\n" + "CakeCookie[SID] ****");
			// The session goes out twice: as a cookie scoped to the URL's host with path / in this
			// client's cookie store, and as the X-Alternate-Cookie-Sid header. The log line above
			// masks its value.
			BasicClientCookie c_s = new BasicClientCookie("CakeCookie[SID]", cookie_session);
			request.setHeader("X-Alternate-Cookie-Sid", cookie_session);
			c_s.setDomain(aURL.getHost());
			c_s.setPath("/");
			httpClient.getCookieStore().addCookie(c_s);

			try {
				String ret = httpClient.execute(request, new ResponseHandler<String>() {
					@Override
					public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
						// Only 200 yields the body; 404 and every other status fall through to the
						// empty string, which verifyDeveloperPayload treats as no result.
						switch (response.getStatusLine().getStatusCode()) {
						case 200:
							return EntityUtils.toString(response.getEntity(), "UTF-8");
						case 404:
							Log.e(TAG, "(" + response.getStatusLine().getStatusCode() + ") data not found");
							break;
						default:
							Log.e(TAG, EntityUtils.toString(response.getEntity(), "UTF-8"));
							Log.e(TAG, "(" + response.getStatusLine().getStatusCode() + ") connection error");
							break;
						}
						return "";
					}
				});
				Log.d(TAG, ret);
				// Reached only when execute returns, so a failed connection leaves mResult null.
				mResult = ret;
			} catch (ClientProtocolException cpe) {
				Log.e(TAG, cpe.getMessage().toString());
			} catch (IOException ioe) {
				Log.e(TAG, ioe.getMessage().toString());
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage().toString());
		}
	}
}

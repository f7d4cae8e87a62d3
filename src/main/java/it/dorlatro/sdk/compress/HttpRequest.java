/*
 * Sends one form-encoded POST and keeps the reply's status code and body in fields for the caller
 * to read after execute returns. The parameters go out in the sorted map's key order. The
 * connection waits at most ten seconds to connect and ten to read. An I/O failure is only logged,
 * so a failure before the reply arrives leaves statusCode at 0.
 */
package it.dorlatro.sdk.compress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

/*
 * 		HttpRequest
 * 		Posts the parameters as a form to the URL
 */
final class HttpRequest
{
	private String url;
	private SortedMap params;
	// 0 until a reply arrives, so a failed connection never reads as 200.
	int statusCode;
	String responseBody;

	HttpRequest(String url, SortedMap params)
	{
		this.url = url;
		this.params = params;
	}

	void execute()
	{
		try
		{
			StringBuilder form = new StringBuilder();
			// Builds key=value pairs joined by '&', each side URL-encoded as UTF-8. A null value
			// is sent as the text null, because that is what String.valueOf gives for it.
			for (Iterator it = params.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry) it.next();
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			statusCode = connection.getResponseCode();
			// Codes from 400 up carry their body on the error stream. getErrorStream may return
			// null, and the loop below then leaves the body empty.
			InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			responseBody = body.toString("UTF-8");
			connection.disconnect();
		}
		catch (IOException e)
		{
			SdkUtil.logError("Request to " + url + " failed: " + e);
		}
	}
}

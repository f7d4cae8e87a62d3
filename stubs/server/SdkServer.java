/*
 * Stand-in for the tracking SDK's server. It is started with the app key it accepts and the
 * identifiers it asks for: i.json answers that key with status 1, ssl 0 and the identifiers, and
 * any other key with 403; e.json records the event it is posted and answers 200.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class SdkServer extends LoopbackServer
{
	/** The fields of each event received, in order. */
	public final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public SdkServer(final String appKey, final String... identifiers) throws IOException
	{
		server.createContext("/i.json", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				if (appKey.equals(form(exchange).get("appKey")))
				{
					reply(exchange, 200, "{\"status\":1,\"ssl\":0,\"identifiers\":" + new JSONArray(Arrays.asList(identifiers)) + "}");
				}
				else
				{
					reply(exchange, 403, "{\"status\":0}");
				}
			}
		});
		server.createContext("/e.json", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				events.add(form(exchange));
				reply(exchange, 200, "{}");
			}
		});
		server.start();
	}
}

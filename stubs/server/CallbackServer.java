/*
 * Stand-in for the game's callback server, which verifies a purchase and grants its items. It
 * takes HttpVerifyThread's form post (json, sign, item_code, prefix) with the session in the
 * CakeCookie[SID] cookie or the X-Alternate-Cookie-Sid header, and answers {"code":"0","cnt":"N"},
 * N being the count that the table it is started with grants for the item (the item code, less
 * the prefix where it carries it). Code 1 answers a post with no session or no signed data, code
 * 2 an unknown item.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallbackServer extends LoopbackServer
{
	private static final Pattern SID = Pattern.compile("CakeCookie\\[SID\\]=([^;]*)");

	public CallbackServer(final Map<String, Integer> counts) throws IOException
	{
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				Map<String, String> form = form(exchange);
				String session = exchange.getRequestHeaders().getFirst("X-Alternate-Cookie-Sid");
				Matcher cookie = SID.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
				if ((session == null || session.isEmpty()) && cookie.find())
				{
					session = cookie.group(1);
				}
				String item = form.getOrDefault("item_code", ""), prefix = form.getOrDefault("prefix", "");
				Integer cnt = counts.get(item.startsWith(prefix) ? item.substring(prefix.length()) : item);
				if (session == null || session.isEmpty() || form.getOrDefault("json", "").isEmpty() || form.getOrDefault("sign", "").isEmpty())
				{
					reply(exchange, 200, "{\"code\":\"1\"}");
				}
				else
				{
					reply(exchange, 200, cnt == null ? "{\"code\":\"2\"}" : "{\"code\":\"0\",\"cnt\":\"" + cnt + "\"}");
				}
			}
		});
		server.start();
	}

	/** The address ShopPlugin.SetBaseUrl takes as its callback URL. */
	public String url()
	{
		return "http://" + address() + "/purchase/verify";
	}
}

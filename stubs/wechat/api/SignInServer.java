// Stand-in for WeChat's sign-in API (a sign-in service is not rebuilt): an HTTPS server on 127.0.0.1,
// its key in stubs/signin.p12, that issues a token and an openid for a code and answers that user's profile.
package wechat.api;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignInServer {
	private final HttpsServer server;
	private final Map<String, String> openIds = new ConcurrentHashMap<>();

	public SignInServer() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
		managers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(managers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/sns/", this::answer);
		server.start();
	}

	public String url() {
		return "https://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : exchange.getRequestURI().getQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		Map<String, Object> reply = new HashMap<>();
		String openId = openIds.get(String.valueOf(query.get("access_token")));
		// Any code gets a token here, with appid, secret and grant_type ignored. WeChat checks
		// them and also returns expires_in, refresh_token and scope.
		if (exchange.getRequestURI().getPath().equals("/sns/oauth2/access_token")) {
			String token = UUID.randomUUID().toString();
			openIds.put(token, "openid-" + query.get("code"));
			reply.put("access_token", token);
			reply.put("openid", openIds.get(token));
		} else if (openId != null && openId.equals(query.get("openid"))) {
			reply.put("openid", openId);
			reply.put("unionid", "union-" + openId);
			reply.put("nickname", "Player " + openId);
			reply.put("sex", 1);
			reply.put("headimgurl", "https://127.0.0.1/head/" + openId);
		} else {
			reply.put("errcode", 40001);
			reply.put("errmsg", "invalid credential");
		}
		byte[] body = new Gson().toJson(reply).getBytes("utf-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}

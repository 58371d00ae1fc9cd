/*
 * Stand-in for the platform's account and pay servers (not rebuilt): a small HTTP server on
 * 127.0.0.1, in memory. It makes trial accounts, signs them in with a token, keeps the bind table
 * of third party accounts, keeps role reports, answers prepay after checking its MD5 sign, and
 * verifies a purchase once for a payload it issued. Its port and prepay key come from the app's
 * lk_config.cfg.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PlatformServer {
	private final HttpServer server;
	private final String prepayKey;
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	// "type:third uid" -> passport
	private final Map<String, String> binds = new HashMap<>();
	private final Set<String> payloads = new HashSet<>();
	public final List<Map<String, String>> roles = Collections.synchronizedList(new ArrayList<>());
	private int trials = 0;

	public PlatformServer(Properties config) throws IOException {
		prepayKey = config.getProperty("PRE_PAY_KEY");
		URI account = URI.create(config.getProperty("ACCOUNT_URL"));
		server = HttpServer.create(new InetSocketAddress(account.getHost(), account.getPort()), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		Map<String, Object> answer;
		synchronized (this) {
			answer = answer(exchange.getRequestURI().getPath(), params);
		}
		byte[] out = new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer.isEmpty() ? 404 : 200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private Map<String, Object> answer(String path, Map<String, String> p) {
		Map<String, Object> a = new HashMap<>();
		String passport = p.get("passportName");
		String bindKey = p.get("type") + ":" + p.get("uid");
		switch (path) {
		case "/account/trial":
			passport = "trial" + (100001 + trials++);
			passwords.put(passport, UUID.randomUUID().toString().substring(0, 8));
			a.put("result", 1);
			a.put("passportName", passport);
			a.put("password", base64(passwords.get(passport)));
			break;
		case "/account/sign":
			if (passport != null && p.get("password") != null && p.get("password").equals(passwords.get(passport))) {
				tokens.put(passport, UUID.randomUUID().toString());
				a.put("result", 1);
				a.put("token", tokens.get(passport));
			} else {
				a.put("result", -1101);
			}
			break;
		case "/account/retrieve":
			if (binds.containsKey(bindKey)) {
				a.put("result", 1);
				a.put("relName", binds.get(bindKey));
				a.put("password", base64(passwords.get(binds.get(bindKey))));
			} else {
				a.put("result", -1201);
			}
			break;
		case "/account/bind":
			if (passport == null || !passport.equals(findPassport(p.get("lkToken")))) {
				a.put("result", -1102);
			} else if (binds.containsKey(bindKey)) {
				a.put("result", -1203);
			} else if (binds.entrySet().stream().anyMatch(e -> e.getValue().equals(p.get("passportName"))
					&& e.getKey().startsWith(p.get("type") + ":"))) {
				a.put("result", -1202);
			} else {
				binds.put(bindKey, passport);
				a.put("result", 1);
			}
			break;
		case "/account/role":
			roles.add(p);
			a.put("result", 1);
			break;
		case "/pay/prepay":
			if (md5(p.get("userName") + "_" + p.get("productId") + "_" + p.get("gatewayId") + "_" + prepayKey).equals(p.get("sign"))) {
				String payload = UUID.randomUUID().toString().replace("-", "");
				payloads.add(payload);
				a.put("1", payload);
			} else {
				a.put("-1", "sign error");
			}
			break;
		case "/pay/consume":
			if (payloads.remove(p.get("payload"))) {
				a.put("1", "verified");
			} else {
				a.put("-1", "unknown payload");
			}
			break;
		default:
		}
		return a;
	}

	private String findPassport(String token) {
		for (Map.Entry<String, String> e : tokens.entrySet()) {
			if (e.getValue().equals(token)) {
				return e.getKey();
			}
		}
		return null;
	}

	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String md5(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Stand-in for the conference server, which is not part of this repository. A plain JDK HTTP
 * server on localhost that speaks the protocol as the app sends and reads it:
 *   POST /server   form "command=..&token=.." (util/RemoteExecutor, remote/ServerRequestFactory):
 *                  0 token uses (votes and ratings), 1 vote (voteitemid), 2 rate (rateitemid,
 *                  rating), 4 unvote (voteitemid); answers {"status":n,"message":".."} with
 *                  0 error, 1 success, 2 vote exists, 3 invalid token.
 *   POST /push     "command=5&hash=H&reg_id=R" registers a device, an empty body unregisters
 *                  (util/GCMServerUtil).
 *   POST /message  form key, message, from, reference (dialog/DetailSendMessageDialog); a wrong
 *                  key gets HTTP 403.
 *   GET  /db/version   the program's version, a bare integer (db/DBUpgradeTask, util/Util): that
 *                      of the newest update script, db_vN_vM.sql's M, or 1 without one;
 *   GET  /db/<file>    db.sql from src/main/db, db_vN_vN+1.sql from src/main/assets (where the
 *                      asset mode's upgrade reads them too).
 *   GET  /web/     a plain page (config_website_url, about_link).
 * All state is held in memory; each request prints a line: its path, form fields and status.
 * Tests start it in-process; a manual run from the repository root:
 *   java stubs/server/java/stubs/conference/ConferenceServer.java [port [token...]]
 */
package stubs.conference;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConferenceServer implements HttpHandler {

	public static final int DEFAULT_PORT = 8765;
	/** Matches config_details_post_auth_key. */
	public static final String POST_KEY = "sample-post-key";
	/** Matches config_db_version_filename. */
	public static final String VERSION_FILE = "version";
	private static final Pattern UPDATE_SCRIPT = Pattern.compile("db_v\\d+_v(\\d+)\\.sql");

	private final int port;
	private final File dbDir = new File("src/main/db");
	private final File assetsDir = new File("src/main/assets");
	private HttpServer server;

	private final Set<String> tokens = new HashSet<String>();
	private final Map<String, Set<Integer>> votes = new HashMap<String, Set<Integer>>();
	private final Map<String, Map<Integer, Integer>> ratings = new HashMap<String, Map<Integer, Integer>>();
	private final Map<String, String> registrations = new LinkedHashMap<String, String>();
	private final List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
	private int dbVersion = newestScriptVersion();
	private int failStatus;

	public ConferenceServer() {
		this(DEFAULT_PORT);
	}

	public ConferenceServer(int port) {
		this.port = port;
	}

	public ConferenceServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
		return this;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	// --- seeding and inspection (for tests) ---

	public synchronized ConferenceServer addTokens(String... newTokens) {
		for (String t : newTokens) {
			tokens.add(t);
		}
		return this;
	}

	public synchronized void addVote(String token, int paperId) {
		votesOf(token).add(paperId);
	}

	public synchronized void addRating(String token, int paperId, int rating) {
		ratingsOf(token).put(paperId, rating);
	}

	public synchronized Set<Integer> votes(String token) {
		return new TreeSet<Integer>(votesOf(token));
	}

	public synchronized Map<Integer, Integer> ratings(String token) {
		return new TreeMap<Integer, Integer>(ratingsOf(token));
	}

	/** Registered devices, hash to reg_id. */
	public synchronized Map<String, String> registrations() {
		return new LinkedHashMap<String, String>(registrations);
	}

	/** Posted messages in arrival order, each with key, message, from and reference. */
	public synchronized List<Map<String, String>> messages() {
		return new ArrayList<Map<String, String>>(messages);
	}

	/** The program version served as /db/version. */
	public synchronized void setDbVersion(int version) {
		dbVersion = version;
	}

	/** Answers /server and /push with this HTTP status from now on; 0 serves normally again. */
	public synchronized void failWith(int httpStatus) {
		failStatus = httpStatus;
	}

	// --- protocol ---

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		boolean post = "POST".equals(ex.getRequestMethod());
		Map<String, String> form = new LinkedHashMap<String, String>();
		try {
			if (post) {
				form = readForm(ex);
			}
			if (post && (path.equals("/server") || path.equals("/push")) && failStatus() != 0) {
				send(ex, failStatus(), "text/plain", "failing on request");
			} else if (post && path.equals("/server")) {
				send(ex, 200, "application/json", command(form));
			} else if (post && path.equals("/push")) {
				send(ex, 200, "application/json", push(form));
			} else if (post && path.equals("/message")) {
				message(ex, form);
			} else if (!post && path.startsWith("/db/")) {
				database(ex, path.substring(4));
			} else if (!post && path.startsWith("/web")) {
				send(ex, 200, "text/html; charset=utf-8", "<html><head><title>Conference</title></head>"
						+ "<body><h1>Conference</h1><p>Web page of the conference server stand-in.</p></body></html>");
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} finally {
			System.out.println(ex.getRequestMethod() + " " + path + " " + form + " -> " + ex.getResponseCode());
			ex.close();
		}
	}

	private synchronized String command(Map<String, String> form) {
		int command = number(form.get("command"));
		String token = form.get("token");
		if (command < 0) {
			return status(0, "Unknown command");
		}
		if (token == null || !tokens.contains(token)) {
			return status(3, "Invalid token");
		}
		switch (command) {
		case 0:
			StringBuilder json = new StringBuilder("{\"status\":1,\"message\":\"Token is valid\",\"votes\":[");
			String sep = "";
			for (Integer id : votes(token)) {
				json.append(sep).append(id);
				sep = ",";
			}
			json.append("],\"ratings\":[");
			sep = "";
			for (Map.Entry<Integer, Integer> r : ratings(token).entrySet()) {
				json.append(sep).append("{\"paperid\":").append(r.getKey()).append(",\"rating\":").append(r.getValue()).append('}');
				sep = ",";
			}
			return json.append("]}").toString();
		case 1:
			int voteId = number(form.get("voteitemid"));
			if (voteId <= 0) {
				return status(0, "No paper to vote for");
			}
			return votesOf(token).add(voteId) ? status(1, "Vote stored") : status(2, "You have already voted for this paper");
		case 2:
			int rateId = number(form.get("rateitemid"));
			int rating = number(form.get("rating"));
			if (rateId <= 0 || rating < 1 || rating > 5) {
				return status(0, "No valid rating");
			}
			ratingsOf(token).put(rateId, rating);
			return status(1, "Rating stored");
		case 4:
			return votesOf(token).remove(number(form.get("voteitemid"))) ? status(1, "Vote removed") : status(0, "No such vote");
		default:
			return status(0, "Unknown command");
		}
	}

	private synchronized String push(Map<String, String> form) {
		if (form.isEmpty()) {
			return status(1, "Unregistered");
		}
		String hash = form.get("hash");
		String regId = form.get("reg_id");
		if (number(form.get("command")) != 5 || hash == null || regId == null) {
			return status(0, "Not a registration");
		}
		registrations.put(hash, regId);
		return status(1, "Registered");
	}

	private void message(HttpExchange ex, Map<String, String> form) throws IOException {
		if (!POST_KEY.equals(form.get("key"))) {
			send(ex, 403, "text/plain", "wrong key");
		} else if (form.get("message") == null || form.get("message").trim().length() == 0) {
			send(ex, 400, "text/plain", "no message");
		} else {
			synchronized (this) {
				messages.add(form);
			}
			send(ex, 200, "text/plain", "OK");
		}
	}

	private void database(HttpExchange ex, String name) throws IOException {
		if (name.equals(VERSION_FILE)) {
			send(ex, 200, "text/plain", Integer.toString(dbVersion()));
			return;
		}
		File file = new File(dbDir, name);
		if (!file.isFile())
			file = new File(assetsDir, name);
		if (name.matches("[A-Za-z0-9_]+\\.sql") && file.isFile()) {
			send(ex, 200, "text/plain; charset=utf-8", Files.readAllBytes(file.toPath()));
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	// --- helpers ---

	private synchronized int failStatus() {
		return failStatus;
	}

	private synchronized int dbVersion() {
		return dbVersion;
	}

	/** M of the highest db_vN_vM.sql that the server holds, 1 without one. */
	private int newestScriptVersion() {
		int newest = 1;
		for (File dir : new File[] { dbDir, assetsDir }) {
			String[] names = dir.list();
			for (int i = 0; names != null && i < names.length; i++) {
				Matcher m = UPDATE_SCRIPT.matcher(names[i]);
				if (m.matches()) {
					newest = Math.max(newest, Integer.parseInt(m.group(1)));
				}
			}
		}
		return newest;
	}

	private Set<Integer> votesOf(String token) {
		if (!votes.containsKey(token)) {
			votes.put(token, new TreeSet<Integer>());
		}
		return votes.get(token);
	}

	private Map<Integer, Integer> ratingsOf(String token) {
		if (!ratings.containsKey(token)) {
			ratings.put(token, new TreeMap<Integer, Integer>());
		}
		return ratings.get(token);
	}

	private static String status(int status, String message) {
		return "{\"status\":" + status + ",\"message\":\"" + message + "\"}";
	}

	private static int number(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/**
	 * Parses a form body; "&a=1&b=2" (RemoteExecutor's leading '&') and URL-encoded bodies alike,
	 * in the charset that the Content-Type names. Where it names none: UTF-8, or ISO-8859-1 (HTTP's
	 * old default) for a value whose bytes are no UTF-8, as HttpClient 4.5's form entity sends them.
	 */
	private static Map<String, String> readForm(HttpExchange ex) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int at = type.toLowerCase().indexOf("charset=");
		String charset = at < 0 ? "UTF-8" : type.substring(at + 8).split(";")[0].trim();
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) != -1) {
			body.write(buffer, 0, n);
		}
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.toString(charset).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(decode(pair.substring(0, eq), charset, at < 0), decode(pair.substring(eq + 1), charset, at < 0));
			}
		}
		return form;
	}

	private static String decode(String s, String charset, boolean undeclared) throws UnsupportedEncodingException {
		String text = URLDecoder.decode(s, charset);
		return undeclared && text.indexOf('\uFFFD') >= 0 ? URLDecoder.decode(s, "ISO-8859-1") : text;
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		ConferenceServer s = new ConferenceServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		for (int i = 1; i < args.length; i++) {
			s.addTokens(args[i]);
		}
		if (args.length < 2) {
			s.addTokens("sample-token");
		}
		s.start();
		System.out.println("Conference server stand-in on http://localhost:" + s.port + "/ (tokens " + s.tokens + ")");
	}
}

/*
 * Stand-in for the QuickBlox cloud (users, chat, dialogs, content, locations, push, call signalling):
 * the server side that the com.quickblox.* replacement classes in stubs/ talk to. State in memory.
 * POST /qb/<op> takes and returns a JSON object (a failure is {"errors":[...]}); /qb/upload?name=N takes the
 * file's bytes, /qb/blob/ID serves them. Chat messages, receipts, typing and call signals wait in a queue per
 * user until that user's app fetches them with /qb/poll.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * Each op runs under one lock on the class, and every answer goes back with HTTP status 200,
 * failures included, which is unlike the QuickBlox REST API, which reports failures with error
 * statuses such as 401, 404 or 422 alongside its errors body.
 */
public class QuickbloxApi {
	static final int PRIVATE = 2; // QBDialogType ordinal
	static final Map<Integer, JSONObject> users = new LinkedHashMap<>(), locations = new LinkedHashMap<>();
	static final Map<String, JSONObject> dialogs = new LinkedHashMap<>();
	static final Map<String, List<JSONObject>> history = new HashMap<>();
	static final Map<Integer, List<JSONObject>> queues = new HashMap<>();
	static final Map<Integer, byte[]> blobs = new HashMap<>();
	static final Map<Integer, String> blobNames = new HashMap<>();
	static final List<JSONObject> subscriptions = new ArrayList<>();
	static final Set<Integer> online = new HashSet<>();
	static int nextId = 1000;

	public static void register(HttpServer server) {
		server.createContext("/qb/", QuickbloxApi::serve);
	}

	static void serve(HttpExchange x) throws IOException {
		String op = x.getRequestURI().getPath().substring(4), type = "application/json";
		byte[] in = x.getRequestBody().readAllBytes(), out;
		try {
			synchronized (QuickbloxApi.class) {
				if (op.startsWith("blob/")) {
					int id = Integer.parseInt(op.substring(5));
					if ((out = blobs.get(id)) == null) throw new IllegalArgumentException("File not found");
					type = Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(blobNames.get(id)), "application/octet-stream");
				} else if (op.equals("upload")) {
					String q = x.getRequestURI().getQuery(), name = q != null && q.startsWith("name=") ? q.substring(5) : "file";
					int id = nextId++;
					blobs.put(id, in);
					blobNames.put(id, name);
					out = bytes(new JSONObject().put("id", id).put("name", name));
				} else
					out = bytes(handle(op, new JSONObject(new String(in, StandardCharsets.UTF_8))));
			}
		} catch (Exception e) {
			out = ("{\"errors\":[" + JSONObject.quote(String.valueOf(e.getMessage())) + "]}").getBytes(StandardCharsets.UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	static byte[] bytes(JSONObject o) {
		return o.toString().getBytes(StandardCharsets.UTF_8);
	}

	static JSONObject handle(String op, JSONObject q) throws Exception {
		long now = System.currentTimeMillis();
		int me = q.optInt("user");
		JSONObject r = new JSONObject();
		switch (op) {
		case "session":
			// The token is made up here and no op ever checks it; the caller's identity comes only
			// from the "user" field of the body. QuickBlox, by contrast, requires a valid session
			// token on each request.
			r.put("token", UUID.randomUUID().toString()).put("expires", now + 2 * 3600 * 1000);
			if (q.has("login")) r.put("user_id", signIn(q).getInt("id"));
			return r;
		case "signup": {
			JSONObject u = q.getJSONObject("user");
			if (find("login", u.optString("login")) != null) throw error("login has already been taken");
			int id = nextId++;
			users.put(id, u.put("id", id).put("created_at", now).put("updated_at", now).put("last_request_at", now));
			return r.put("user", pub(u));
		}
		case "signin":
			return r.put("user", pub(signIn(q)));
		case "chat_login": {
			JSONObject u = q.has("id") ? users.get(q.getInt("id")) : find("login", q.optString("login"));
			if (u == null || !u.optString("password").equals(q.optString("password"))) throw error("Unauthorized");
			online.add(u.getInt("id"));
			return r.put("user", pub(u.put("last_request_at", now)));
		}
		case "chat_logout":
			online.remove(me);
			return r;
		case "user": {
			JSONObject u = find(q.getString("field"), q.getString("value"));
			if (u == null) throw error("Entity you are looking for was not found");
			return r.put("user", pub(u));
		}
		case "users": {
			Set<String> values = strings(q.getJSONArray("values"));
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject u : users.values())
				if (values.contains(u.optString(q.getString("field")))) found.add(pub(u));
			int per = q.optInt("per_page", 10), from = Math.min(found.size(), (q.optInt("page", 1) - 1) * per);
			return r.put("items", new JSONArray(found.subList(from, Math.min(found.size(), from + per))));
		}
		case "update_user": {
			JSONObject u = q.getJSONObject("user"), s = users.get(u.optInt("id"));
			if (s == null) throw error("Entity you are looking for was not found");
			for (String k : u.keySet()) s.put(k, u.get(k));
			return r.put("user", pub(s.put("updated_at", now)));
		}
		case "reset_password":
			// Only checks that some user has this email and sends nothing, whereas QuickBlox
			// emails the user a link to reset the password.
			if (find("email", q.getString("email")) == null) throw error("Entity you are looking for was not found");
			return r;
		case "poll": {
			online.add(me);
			if (users.containsKey(me)) users.get(me).put("last_request_at", now);
			List<JSONObject> events = queues.getOrDefault(me, List.of());
			queues.remove(me);
			for (JSONObject e : events) {
				JSONObject m = e.optJSONObject("message");
				if (m != null && m.optBoolean("markable") && m.optInt("sender_id") != me)
					queue(m.optInt("sender_id"), new JSONObject().put("t", "delivered").put("id", m.getString("_id"))
							.put("dialog", m.optString("chat_dialog_id")).put("from", me));
			}
			return r.put("events", new JSONArray(events));
		}
		case "send": {
			JSONObject m = q.getJSONObject("message"), e = new JSONObject().put("t", "msg").put("message", m);
			int sender = m.getInt("sender_id");
			if (m.optLong("date_sent") == 0) m.put("date_sent", now / 1000);
			JSONObject d;
			List<Integer> to;
			if (q.has("room")) {
				d = room(q.getString("room"));
				to = ints(d.getJSONArray("occupants_ids"));
				e.put("room", q.getString("room"));
			} else {
				int rcpt = m.getInt("recipient_id");
				d = dialogs.containsKey(m.optString("chat_dialog_id")) ? dialogs.get(m.optString("chat_dialog_id"))
						: sender == rcpt ? null : privateDialog(sender, rcpt, true);
				to = List.of(rcpt);
			}
			if (d != null) {
				m.put("chat_dialog_id", d.getString("_id"));
				if (m.optBoolean("save_to_history")) {
					history.computeIfAbsent(d.getString("_id"), k -> new ArrayList<>()).add(m);
					d.put("last_message", m.optString("body")).put("last_message_date_sent", now).put("last_message_user_id", sender)
							.put("hidden", new JSONArray());
				}
			}
			for (int u : to) queue(u, e);
			return r;
		}
		case "signal": {
			JSONObject e = q.getJSONObject("event").put("from", q.getInt("from"));
			for (int u : ints(q.getJSONArray("to"))) queue(u, e);
			return r;
		}
		case "read": {
			JSONObject d = q.has("room") ? room(q.getString("room")) : privateDialog(me, q.getInt("participant"), false);
			String id = q.optString("id");
			for (JSONObject m : d == null ? List.<JSONObject>of() : history.getOrDefault(d.getString("_id"), List.of())) {
				JSONArray read = m.optJSONArray("read_ids");
				if ((id.isEmpty() ? m.optInt("sender_id") != me : m.getString("_id").equals(id)) && (read == null || !ints(read).contains(me))) {
					m.put("read_ids", (read == null ? new JSONArray() : read).put(me));
					queue(m.optInt("sender_id"), new JSONObject().put("t", "read").put("id", m.getString("_id")).put("dialog", d.getString("_id")).put("from", me));
				}
			}
			return r;
		}
		case "join": {
			JSONObject d = room(q.getString("room"));
			List<JSONObject> h = history.getOrDefault(d.getString("_id"), List.of());
			int n = q.optInt("history", -1);
			List<Integer> on = new ArrayList<>(ints(d.getJSONArray("occupants_ids")));
			on.retainAll(online);
			return r.put("history", new JSONArray(n < 0 ? h : h.subList(Math.max(0, h.size() - n), h.size()))).put("online", new JSONArray(on));
		}
		case "history": {
			List<JSONObject> h = new ArrayList<>(history.getOrDefault(q.getString("id"), List.of()));
			if (q.optBoolean("desc")) Collections.reverse(h);
			return r.put("items", new JSONArray(h.subList(0, Math.min(h.size(), q.optInt("limit", 100)))));
		}
		case "dialogs": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject d : dialogs.values())
				if (ints(d.getJSONArray("occupants_ids")).contains(me) && !ints(d.getJSONArray("hidden")).contains(me)
						&& (!q.has("type") || q.getInt("type") == d.getInt("type")))
					l.add(view(d, me));
			l.sort((a, b) -> Long.compare(b.optLong("last_message_date_sent"), a.optLong("last_message_date_sent")));
			return r.put("items", new JSONArray(l.subList(0, Math.min(l.size(), q.optInt("limit", 100)))));
		}
		case "create_dialog": {
			JSONObject n = q.getJSONObject("dialog"), d;
			List<Integer> occ = ints(n.getJSONArray("occupants_ids"));
			if (n.optInt("type", PRIVATE) == PRIVATE) {
				occ.remove((Integer) me);
				if (occ.isEmpty()) throw error("occupants_ids is required");
				d = privateDialog(me, occ.get(0), true);
			} else {
				if (!occ.contains(me)) occ.add(me);
				d = newDialog(n.getInt("type"), occ, me).put("name", n.optString("name")).put("photo", n.optString("photo", null));
			}
			return r.put("dialog", view(d, me));
		}
		case "update_dialog": {
			JSONObject n = q.getJSONObject("dialog"), d = dialog(n.getString("_id"));
			for (String k : new String[] { "name", "photo" })
				if (n.has(k)) d.put(k, n.get(k));
			List<Integer> occ = ints(d.getJSONArray("occupants_ids"));
			for (int u : ints(q.getJSONArray("push"))) if (!occ.contains(u)) occ.add(u);
			occ.removeAll(ints(q.getJSONArray("pull")));
			d.put("occupants_ids", new JSONArray(occ));
			return r.put("dialog", view(d, me));
		}
		case "delete_dialog": {
			JSONObject d = dialog(q.getString("id"));
			List<Integer> occ = ints(d.getJSONArray("occupants_ids"));
			if (d.getInt("type") == PRIVATE) d.getJSONArray("hidden").put(me);
			else {
				occ.remove((Integer) me);
				d.put("occupants_ids", new JSONArray(occ));
			}
			return r;
		}
		case "delete_messages": {
			Set<String> ids = strings(q.getJSONArray("ids"));
			for (List<JSONObject> h : history.values()) h.removeIf(m -> ids.contains(m.optString("_id")));
			return r;
		}
		case "location": {
			JSONObject l = locations.get(q.optInt("id", -1));
			if (l == null || l.getInt("user_id") != me) locations.put(nextId, l = new JSONObject().put("id", nextId++).put("user_id", me));
			l.put("latitude", q.getDouble("latitude")).put("longitude", q.getDouble("longitude")).put("status", q.optString("status")).put("updated_at", now);
			return r.put("location", new JSONObject(l.toString()).put("user", pub(users.get(me))));
		}
		case "locations": {
			double lat = q.getDouble("latitude"), lng = q.getDouble("longitude");
			Map<Integer, JSONObject> latest = new LinkedHashMap<>();
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject o : locations.values()) {
				if (q.optBoolean("has_status") && o.optString("status").isEmpty()) continue;
				JSONObject prev = latest.get(o.getInt("user_id"));
				if (!q.optBoolean("last_only")) l.add(o);
				else if (prev == null || prev.getLong("updated_at") <= o.getLong("updated_at")) latest.put(o.getInt("user_id"), o);
			}
			if (q.optBoolean("last_only")) l.addAll(latest.values());
			if (q.has("sort")) {
				l.sort(Comparator.comparingDouble(o -> distance(lat, lng, o.optDouble("latitude"), o.optDouble("longitude"))));
				if (q.optBoolean("desc")) Collections.reverse(l);
			}
			JSONArray items = new JSONArray();
			for (JSONObject o : l.subList(0, Math.min(l.size(), q.optInt("per_page", 10))))
				items.put(new JSONObject(o.toString()).put("user", pub(users.get(o.getInt("user_id")))));
			return r.put("items", items);
		}
		case "subscribe":
			// The subscription is only stored, and no op in this stub reads it, so no push is ever
			// delivered, unlike QuickBlox, which pushes to subscribed devices.
			subscriptions.add(q.put("id", nextId));
			return r.put("id", nextId++);
		}
		throw error("Unknown request " + op);
	}

	static IllegalArgumentException error(String m) {
		return new IllegalArgumentException(m);
	}

	static void queue(int user, JSONObject event) {
		queues.computeIfAbsent(user, k -> new ArrayList<>()).add(event);
	}

	static JSONObject signIn(JSONObject q) throws Exception {
		JSONObject u = find("login", q.optString("login"));
		if (u == null) u = find("email", q.optString("login"));
		if (u == null || !u.optString("password").equals(q.optString("password"))) throw error("Unauthorized");
		return u.put("last_request_at", System.currentTimeMillis());
	}

	static JSONObject find(String field, String value) {
		for (JSONObject u : users.values())
			if (value.equalsIgnoreCase(u.optString(field))) return u;
		return null;
	}

	/** A user as others see it (no password). */
	static JSONObject pub(JSONObject u) throws Exception {
		JSONObject p = new JSONObject(u.toString());
		p.remove("password");
		return p;
	}

	static List<Integer> ints(JSONArray a) {
		List<Integer> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) l.add(a.optInt(i));
		return l;
	}

	static Set<String> strings(JSONArray a) {
		Set<String> s = new HashSet<>();
		for (int i = 0; i < a.length(); i++) s.add(a.optString(i));
		return s;
	}

	static JSONObject dialog(String id) {
		JSONObject d = dialogs.get(id);
		if (d == null) throw error("Entity you are looking for was not found");
		return d;
	}

	static JSONObject room(String jid) {
		return dialog(jid.substring(0, jid.indexOf('@')));
	}

	static JSONObject newDialog(int type, List<Integer> occupants, int owner) throws Exception {
		String id = String.format("%024x", nextId++);
		JSONObject d = new JSONObject().put("_id", id).put("type", type).put("occupants_ids", new JSONArray(occupants)).put("user_id", owner)
				.put("hidden", new JSONArray()).put("created_at", System.currentTimeMillis());
		if (type != PRIVATE) d.put("xmpp_room_jid", id + "@muc.chat");
		dialogs.put(id, d);
		return d;
	}

	static JSONObject privateDialog(int a, int b, boolean create) throws Exception {
		for (JSONObject d : dialogs.values()) {
			List<Integer> occ = ints(d.getJSONArray("occupants_ids"));
			if (d.getInt("type") == PRIVATE && occ.contains(a) && occ.contains(b)) return d;
		}
		return create ? newDialog(PRIVATE, List.of(a, b), a) : null;
	}

	/** The dialog as user sees it: with the count of others' messages that user has not read. */
	static JSONObject view(JSONObject d, int user) throws Exception {
		int unread = 0;
		for (JSONObject m : history.getOrDefault(d.getString("_id"), List.of()))
			if (m.optInt("sender_id") != user && !ints(Objects.requireNonNullElse(m.optJSONArray("read_ids"), new JSONArray())).contains(user)) unread++;
		JSONObject v = new JSONObject(d.toString()).put("unread_messages_count", unread);
		v.remove("hidden");
		return v;
	}

	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}
}

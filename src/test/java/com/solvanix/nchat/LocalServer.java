package com.solvanix.nchat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the local Parse server (stubs/parse-server) reached over REST with the master key,
 * to make test users and to read what the app stored, and the files where its stand-ins record
 * pushes and mails.
 */
public class LocalServer {

	private static final String URL = "http://127.0.0.1:1337/parse/";
	public static final File PUSHES = new File("stubs/parse-server/data/pushes.jsonl");
	public static final File MAILS = new File("stubs/parse-server/data/mails.jsonl");

	/** A unique name for this test run. */
	public static String unique(String prefix) {
		return prefix + Long.toString(System.nanoTime(), 36);
	}

	/** Signs a user up; the answer holds objectId and sessionToken. */
	public static JSONObject createUser(String username, String email, String password) throws Exception {
		return request("POST", "users", new JSONObject().put("username", username)
				.put("email", email).put("password", password));
	}

	/** Signs a user up (email name@example.com, password secret1) with a stored CurrentLocation; returns its objectId. */
	public static String createUserAt(String username, double latitude, double longitude) throws Exception {
		String id = createUser(username, username + "@example.com", "secret1").getString("objectId");
		request("PUT", "users/" + id, new JSONObject().put("CurrentLocation", new JSONObject()
				.put("__type", "GeoPoint").put("latitude", latitude).put("longitude", longitude)));
		return id;
	}

	/** Registers an Android device of the user (as the app does at log-in); returns its installationId. */
	public static String createInstallation(String userId) throws Exception {
		String installationId = java.util.UUID.randomUUID().toString();
		request("POST", "installations", new JSONObject().put("deviceType", "android")
				.put("installationId", installationId).put("user", pointer("_User", userId)));
		return installationId;
	}

	public static JSONObject pointer(String className, String objectId) throws Exception {
		return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
	}

	/**
	 * Stores a group (a channel when isPublic) as the app does: owner, Tag objects in tagsArray,
	 * the members in group_users; returns its objectId.
	 */
	public static String createGroup(String name, boolean isPublic, String ownerId, List<String> tags, String... memberIds) throws Exception {
		JSONArray tagPointers = new JSONArray();
		for (String tag : tags) {
			tagPointers.put(pointer("Tag", request("POST", "classes/Tag", new JSONObject().put("tagName", tag)).getString("objectId")));
		}
		JSONArray members = new JSONArray();
		for (String memberId : memberIds) {
			members.put(pointer("_User", memberId));
		}
		JSONObject group = new JSONObject().put("groupName", name).put("description", name)
				.put("parse_group_is_public", isPublic).put("groupOwner", pointer("_User", ownerId)).put("tagsArray", tagPointers);
		if (members.length() > 0) {
			group.put("group_users", new JSONObject().put("__op", "AddRelation").put("objects", members));
		}
		return request("POST", "classes/Group", group).getString("objectId");
	}

	/** The objectIds of the users in a group's group_users relation. */
	public static List<String> members(String groupId) throws Exception {
		JSONArray users = find("_User", new JSONObject().put("$relatedTo", new JSONObject()
				.put("object", pointer("Group", groupId)).put("key", "group_users")));
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < users.length(); i++) {
			ids.add(users.getJSONObject(i).getString("objectId"));
		}
		return ids;
	}

	/** The data of the last push recorded for this installation, or null. */
	public static JSONObject lastPush(String installationId) throws Exception {
		JSONObject data = null;
		for (JSONObject line : lines(PUSHES)) {
			if (line.getJSONArray("installationIds").toString().contains("\"" + installationId + "\"")) {
				data = line.getJSONObject("data");
			}
		}
		return data;
	}

	/** Ends the user's sessions on the server (as when they expire): the app's session token stops working. */
	public static void revokeSessions(String userId) throws Exception {
		JSONArray sessions = find("_Session", new JSONObject().put("user", pointer("_User", userId)));
		for (int i = 0; i < sessions.length(); i++) {
			request("DELETE", "classes/_Session/" + sessions.getJSONObject(i).getString("objectId"), null);
		}
	}

	public static JSONObject get(String path) throws Exception {
		return request("GET", path, null);
	}

	/** The objects of a class that match a where clause. */
	public static JSONArray find(String className, JSONObject where) throws Exception {
		String path = "classes/" + className + "?where=" + URLEncoder.encode(where.toString(), "UTF-8");
		return get(path).getJSONArray("results");
	}

	public static JSONObject request(String method, String path, JSONObject body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("X-Parse-Application-Id", "nchat");
		connection.setRequestProperty("X-Parse-Master-Key", "nchat-master-key");
		connection.setRequestProperty("Content-Type", "application/json");
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		boolean ok = connection.getResponseCode() < 400;
		try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			String text = bytes.toString("UTF-8");
			if (!ok) {
				throw new IllegalStateException(method + " " + path + ": " + text);
			}
			return new JSONObject(text);
		}
	}

	/** The JSON lines a stand-in has recorded so far. */
	public static List<JSONObject> lines(File file) throws Exception {
		List<JSONObject> lines = new ArrayList<>();
		if (file.exists()) {
			for (String line : Files.readAllLines(file.toPath())) {
				if (!line.isEmpty()) {
					lines.add(new JSONObject(line));
				}
			}
		}
		return lines;
	}
}

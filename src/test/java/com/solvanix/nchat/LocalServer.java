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

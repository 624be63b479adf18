package com.cytevo.rpg.campaign.manager;

import com.parse.ParseUser;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The tests' side of the local parse-server (stubs/parse-server): users, master-key REST calls, mails. */
public class Backend {

    public static final String SERVER = "http://127.0.0.1:1337/parse";
    public static final File MAIL_DIR = new File("stubs/parse-server/var/mail");

    /** An address that no earlier run has used. */
    public static String uniqueEmail(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Signs up a user through the Parse SDK, marks the email verified as its mail link would, and leaves it logged in. */
    public static ParseUser newVerifiedUser(String name, String password) throws Exception {
        ParseUser user = new ParseUser();
        String email = uniqueEmail(name.toLowerCase());
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        user.put("name", name);
        user.signUp();
        rest("PUT", "/users/" + user.getObjectId(), new JSONObject().put("emailVerified", true));
        user.fetch();
        return user;
    }

    /** A REST call with the master key; returns the answer's JSON. */
    public static JSONObject rest(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "rpgcm");
        c.setRequestProperty("X-Parse-Master-Key", "rpgcm-master-key");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The mails that the mail stand-in wrote to this address, oldest first. */
    public static List<String> mails(String to) throws Exception {
        List<String> out = new ArrayList<>();
        File[] files = MAIL_DIR.listFiles((dir, n) -> n.endsWith("-" + to + ".txt"));
        if (files == null) return out;
        java.util.Arrays.sort(files);
        for (File f : files) out.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        return out;
    }
}

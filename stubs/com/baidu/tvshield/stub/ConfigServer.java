package com.baidu.tvshield.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the config server, on 127.0.0.1 and a free port. It answers conf/x5, settings,
 * dns/v1/domains and dns/v1/detectcfg from the data file it is started with ("{self}" there
 * becomes its own address), dns/v1/check from the records posted compared with this machine's
 * lookups, dns/v1/resolve from this machine's lookups, and page/... with the data file's page.
 * Answers are sealed as the client expects: a session key under the MD5 text of the device id
 * (x-device-id), the payload under the session key. Run: main(data file).
 */
public class ConfigServer {
    private final HttpServer server;
    private final JSONObject data;

    private ConfigServer(File dataFile) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String self = "127.0.0.1:" + server.getAddress().getPort();
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)
                .replace("{self}", self));
        server.createContext("/", this::handle);
        server.start();
    }

    public static ConfigServer start(File dataFile) throws Exception {
        return new ConfigServer(dataFile);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The value for MyApplication.configKey that makes the SDK use this server. */
    public String configKey() throws Exception {
        byte[] key = "30212102dicudiab".getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, baseUrl().getBytes(StandardCharsets.UTF_8), key));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String deviceKey = ex.getRequestHeaders().getFirst("x-device-id");
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("plugin/v1/conf/x5")) {
                sealed(ex, deviceKey, "response", data.getJSONArray("conf").toString());
            } else if (path.equals("plugin/v1/settings")) {
                sealed(ex, deviceKey, "response", data.getJSONObject("settings").toString());
            } else if (path.equals("dns/v1/domains")) {
                sealed(ex, deviceKey, "data", data.getJSONObject("domains").toString());
            } else if (path.equals("dns/v1/detectcfg")) {
                sealed(ex, deviceKey, "data", new JSONObject().put("data", data.getJSONObject("detectcfg")).toString());
            } else if (path.equals("dns/v1/check")) {
                byte[] skey = aes(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(query.get("skey")),
                        deviceKey.getBytes(StandardCharsets.UTF_8));
                JSONObject posted = new JSONObject(new String(gunzip(aes(Cipher.DECRYPT_MODE, body, skey)),
                        StandardCharsets.UTF_8));
                sealed(ex, deviceKey, "data", check(posted).toString());
            } else if (path.equals("dns/v1/resolve")) {
                JSONObject answer = new JSONObject();
                for (String host : query.get("dn").split(",")) {
                    List<String> ips = lookup(host);
                    if (!ips.isEmpty()) {
                        answer.put(host, new JSONObject().put("ip", new JSONArray(ips)).put("ttl", data.getInt("ttl")));
                    }
                }
                send(ex, 200, answer.toString());
            } else if (path.startsWith("page/")) {
                ex.getResponseHeaders().add("Set-Cookie", "visit=" + System.currentTimeMillis());
                ex.getResponseHeaders().add("Content-Type", "text/html");
                send(ex, 200, data.getString("page"));
            } else {
                send(ex, 404, "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e));
        }
    }

    /**
     * Each posted host is 1 when one of its addresses is among this machine's answers, -1 when
     * none is, 0 when this machine finds none. dnsip is -1 when one host is -1, 1 when all are 1.
     */
    private JSONObject check(JSONObject posted) throws Exception {
        JSONObject records = new JSONObject();
        boolean mismatch = false;
        boolean allMatch = posted.length() > 0;
        for (Iterator<String> it = posted.keys(); it.hasNext(); ) {
            String host = it.next();
            List<String> real = lookup(host);
            JSONArray ips = posted.getJSONArray(host);
            int code = real.isEmpty() ? 0 : -1;
            for (int i = 0; i < ips.length() && code == -1; i++) {
                if (real.contains(ips.getString(i))) {
                    code = 1;
                }
            }
            records.put(host, code);
            mismatch |= code == -1;
            allMatch &= code == 1;
        }
        int dnsip = mismatch ? -1 : (allMatch ? 1 : 0);
        return new JSONObject(data.getJSONObject("check").toString()).put("records", records).put("dnsip", dnsip);
    }

    private static List<String> lookup(String host) {
        List<String> ips = new ArrayList<String>();
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                ips.add(address.getHostAddress());
            }
        } catch (IOException e) {
            // unknown host: no addresses
        }
        return ips;
    }

    private void sealed(HttpExchange ex, String deviceKey, String field, String payload) throws Exception {
        byte[] session = randomKey().getBytes(StandardCharsets.UTF_8);
        JSONObject json = new JSONObject();
        json.put("skey", Base64.getEncoder().encodeToString(
                aes(Cipher.ENCRYPT_MODE, session, deviceKey.getBytes(StandardCharsets.UTF_8))));
        json.put(field, Base64.getEncoder().encodeToString(
                aes(Cipher.ENCRYPT_MODE, payload.getBytes(StandardCharsets.UTF_8), session)));
        send(ex, 200, json.toString());
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
                gzip.write(bytes);
            }
            bytes = bos.toByteArray();
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        if (!ex.getResponseHeaders().containsKey("Content-Type")) {
            ex.getResponseHeaders().add("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static String randomKey() {
        String alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    /** AES/CBC/PKCS5Padding, the IV the key's first 16 bytes. */
    private static byte[] aes(int mode, byte[] input, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(key, 16)));
        return cipher.doFinal(input);
    }

    private static byte[] gunzip(byte[] input) throws IOException {
        return readAll(new GZIPInputStream(new ByteArrayInputStream(input)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bos.write(buffer, 0, n);
        }
        return bos.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        ConfigServer server = start(new File(args.length > 0 ? args[0] : "stubs/config-server.json"));
        System.out.println("config server at " + server.baseUrl());
        System.out.println("MyApplication.configKey = " + server.configKey());
    }
}

/* Stand-in for the clinic's API server, which can't be had here: the endpoints that ApiService calls,
   with its own accounts, rooms, doctor codes and uploads, served on this machine. */
package com.evlefen.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.mail.BodyPart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class ClinicServer {
    /** The doctor's id is both the room id and the doctor code. */
    public static final String MOBILE_NO = "5550100", PASSWORD = "secret", DOCTOR_ID = "DR42";

    public final Map<String, String> tokens = new HashMap<>();
    public final Map<String, byte[]> uploads = new HashMap<>();
    public final List<String> disconnected = new ArrayList<>();
    private final HttpServer server;

    public ClinicServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        try {
            if (contentType.startsWith("multipart/")) {
                MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(body, contentType));
                for (int i = 0; i < multipart.getCount(); i++) {
                    BodyPart part = multipart.getBodyPart(i);
                    String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
                    byte[] data = readAll(part.getInputStream());
                    if (part.getFileName() != null) {
                        files.put(name, data);
                    } else {
                        fields.put(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
            } else {
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    fields.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] answer = new Gson().toJson(answer(exchange.getRequestURI().getPath().substring(5), fields, files)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private synchronized Map<String, Object> answer(String endpoint, Map<String, String> fields, Map<String, byte[]> files) {
        Map<String, Object> answer = new HashMap<>();
        boolean signedIn = tokens.containsKey(fields.get("auth_token"));
        switch (endpoint) {
            case "login":
                if (MOBILE_NO.equals(fields.get("mobile_no")) && PASSWORD.equals(fields.get("password"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, MOBILE_NO);
                    answer.put("auth_token", token);
                    answer.put("mobile_no", MOBILE_NO);
                    answer.put("first_name", "Pat");
                    answer.put("last_name", "Lee");
                    answer.put("user_id", "7");
                    return status(answer, 1, "Welcome");
                }
                return status(answer, 0, "Invalid mobile no or password");
            case "verifyRoomId":
                return signedIn && DOCTOR_ID.equals(fields.get("room_id")) ? status(answer, 1, "Room available")
                        : status(answer, 0, "Room not found");
            case "getTwillioAccessToken":
                if (signedIn) {
                    answer.put("access_token", UUID.randomUUID().toString());
                    return status(answer, 1, "Token issued");
                }
                return status(answer, 0, "Please login again");
            case "dissconnect":
                disconnected.add(fields.get("user_id"));
                return status(answer, 1, "Disconnected");
            case "workcompUploadPhoto":
                if (signedIn && DOCTOR_ID.equals(fields.get("doctor_code")) && files.containsKey("image")) {
                    uploads.put(DOCTOR_ID, files.get("image"));
                    return status(answer, 1, "Photo uploaded");
                }
                return status(answer, 0, "Unknown doctor code");
            default:
                return status(answer, 0, "Unknown endpoint");
        }
    }

    private static Map<String, Object> status(Map<String, Object> answer, int status, String message) {
        answer.put("status", status);
        answer.put("message", message);
        return answer;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

/*
 * Stand-in for the i3D app (package com.lorrirex.fmt), a host program that can't be had here: a small
 * HTTP server on localhost:9090 answering the four calls ReaderActivity makes, with the products of
 * products.json (beside this file) held in memory.
 */
package i3dapp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class I3dAppServer {
    public static final int PORT = 9090;
    public static final String API_PATH = "/i3d/api/";
    public static final Path PRODUCTS = Paths.get("stubs", "i3dapp", "products.json");

    private final HttpServer server;
    private final JSONArray products;

    public I3dAppServer(Path productsFile) throws IOException {
        products = JSON.parseArray(new String(Files.readAllBytes(productsFile), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new I3dAppServer(args.length > 0 ? Paths.get(args[0]) : PRODUCTS);
        System.out.println("i3D app stand-in on http://localhost:" + PORT);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        JSONObject answer;
        synchronized (products) {
            answer = answer(exchange.getRequestURI().getPath(), query);
        }
        byte[] body = answer == null ? "Not found".getBytes(StandardCharsets.UTF_8) : answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, Map<String, String> query) {
        JSONObject answer = new JSONObject();
        answer.put("status", "1");
        switch (path) {
            case "/i3d/api/get_i3d_info":
                JSONObject settings = new JSONObject();
                settings.put("HOST", "http://localhost:" + PORT);
                settings.put("API_PATH", API_PATH);
                answer.put("settings", settings);
                return answer;
            case "/i3d/get_entity_data":
                JSONArray contents = new JSONArray();
                for (Object o : products) {
                    JSONObject match = (JSONObject) o;
                    if (!query.get("field_value").equals(match.getJSONObject("entities").getString(query.get("field_name")))) continue;
                    JSONObject product = (JSONObject) match.clone();
                    JSONObject entities = new JSONObject(match.getJSONObject("entities"));
                    entities.put("sku", match.getString("sku"));
                    product.put("entities", entities);
                    contents.add(product);
                }
                answer.put("contents", contents);
                return answer;
            case API_PATH + "product_list.php":
                JSONArray list = new JSONArray();
                for (Object o : products) {
                    JSONObject product = new JSONObject();
                    product.put("fullname", ((JSONObject) o).getString("fullname"));
                    product.put("sku", ((JSONObject) o).getString("sku"));
                    list.add(product);
                }
                answer.put("products", list);
                return answer;
            case API_PATH + "product_update_entities.php":
                return update(answer, query.get("sku"), query.get("entity_field"), query.get("entity_value"), "1".equals(query.get("replace")));
            default:
                return null;
        }
    }

    /**
     * Stores the value on that SKU. An unknown SKU gives error_code 1; a value another product holds
     * gives error_code 3 unless replace, which moves it.
     */
    private JSONObject update(JSONObject answer, String sku, String field, String value, boolean replace) {
        JSONObject product = null;
        for (Object o : products) {
            if (((JSONObject) o).getString("sku").equals(sku)) product = (JSONObject) o;
        }
        JSONObject holder = holder(field, value);
        if (product == null || holder != null && holder != product && !replace) {
            answer.put("status", "0");
            answer.put("error_code", product == null ? "1" : "3");
            return answer;
        }
        if (holder != null) holder.getJSONObject("entities").remove(field);
        product.getJSONObject("entities").put(field, value);
        return answer;
    }

    /**
     * The product whose entities field holds that value, or null.
     */
    private JSONObject holder(String field, String value) {
        for (Object o : products) {
            if (value != null && value.equals(((JSONObject) o).getJSONObject("entities").getString(field))) return (JSONObject) o;
        }
        return null;
    }
}

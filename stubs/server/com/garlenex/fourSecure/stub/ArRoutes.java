package com.garlenex.fourSecure.stub;

// AR assistant routes of the portal server stand-in: "GET ar/configs" (token) answers the devices
// the AR assistant can place, read from ar-configs.json beside seed.json, each
// {name, config_data{deviceCategory "IR"|"IRCam", imageUrl, installationHeight, ...}} with every
// number as a string, as the app reads them. imageUrl is a path under the stand-in's base URL.

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ArRoutes {
    static final String DEFAULT_CONFIGS = "stubs/server/ar-configs.json";

    private ArRoutes() { }

    static void register(PortalServerStub stub) {
        JSONArray configs;
        try {
            configs = load(Paths.get(DEFAULT_CONFIGS));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + DEFAULT_CONFIGS, e);
        }
        stub.route("GET ar/configs", true, (s, p) -> {
            JSONArray out = new JSONArray();
            for (int i = 0; i < configs.length(); i++) {
                JSONObject device = new JSONObject(configs.getJSONObject(i).toString());
                JSONObject data = device.getJSONObject("config_data");
                data.put("imageUrl", stub.baseUrl() + data.getString("imageUrl"));
                out.put(device);
            }
            return out;
        });
    }

    private static JSONArray load(Path file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getJSONArray("configs");
    }
}

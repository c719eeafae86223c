package com.zeus.core.impl.config;

import com.zeus.log.api.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's service config, read once on first use from the JSON resource zeus_service_config.json
 * at the root of the class path:
 * {"services": {key: class name}, "serviceLists": {key: [class name, ...]}}.
 * A missing file, or one that does not parse, gives empty maps. Both getters return the maps kept
 * here, not copies.
 */
public class ServiceConfig {
    private static final String TAG = "ServiceConfig";
    private static final String FILE_NAME = "zeus_service_config.json";
    private static Map<String, String> serviceConfig;
    private static Map<String, List<String>> serviceListConfig;

    private ServiceConfig() {
    }

    public static Map<String, String> getServiceConfig() {
        load();
        return serviceConfig;
    }

    public static Map<String, List<String>> getServiceListConfig() {
        load();
        return serviceListConfig;
    }

    private static synchronized void load() {
        if (serviceConfig != null) {
            return;
        }
        serviceConfig = new LinkedHashMap<String, String>();
        serviceListConfig = new LinkedHashMap<String, List<String>>();
        InputStream in = ServiceConfig.class.getClassLoader().getResourceAsStream(FILE_NAME);
        if (in == null) {
            LogUtils.d(TAG, "[no service config] " + FILE_NAME);
            return;
        }
        try {
            JSONObject json = new JSONObject(read(in));
            JSONObject services = json.optJSONObject("services");
            if (services != null) {
                Iterator<String> keys = services.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    serviceConfig.put(key, services.getString(key));
                }
            }
            JSONObject lists = json.optJSONObject("serviceLists");
            if (lists != null) {
                Iterator<String> keys = lists.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONArray array = lists.getJSONArray(key);
                    List<String> classNames = new ArrayList<String>();
                    for (int i = 0; i < array.length(); i++) {
                        classNames.add(array.getString(i));
                    }
                    serviceListConfig.put(key, classNames);
                }
            }
        } catch (JSONException | IOException e) {
            // Nothing of a broken file is used, not even the part read before the fault.
            LogUtils.d(TAG, "[service config error] " + e);
            serviceConfig.clear();
            serviceListConfig.clear();
        }
    }

    private static String read(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return text.toString();
    }
}

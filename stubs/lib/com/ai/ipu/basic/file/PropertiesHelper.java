package com.ai.ipu.basic.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the maker's properties reader, which cannot be had: loads a properties file from the classpath.
 */
public class PropertiesHelper {
    private final Map<String, String> proMap = new HashMap<>();

    public PropertiesHelper(String name) throws IOException {
        InputStream in = PropertiesHelper.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new FileNotFoundException(name);
        }
        Properties properties = new Properties();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        properties.stringPropertyNames().forEach(key -> proMap.put(key, properties.getProperty(key)));
    }

    public Object get(String key) {
        return proMap.get(key);
    }

    public Map<String, String> getProMap() {
        return proMap;
    }
}

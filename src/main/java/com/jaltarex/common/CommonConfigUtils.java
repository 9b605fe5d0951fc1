/*
 * Loads the properties once, when the class is first used, and serves every lookup from that
 * single shared instance.
 */
package com.jaltarex.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the client's settings from config.properties on the class path.
 */
public class CommonConfigUtils {

    private static final CommonConfigUtils INSTANCE = new CommonConfigUtils();

    private final Properties properties = new Properties();

    private CommonConfigUtils() {
        try (InputStream in = CommonConfigUtils.class.getResourceAsStream("/config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // Thrown during class initialization, so the first caller of getInstance sees an
            // ExceptionInInitializerError.
            throw new IllegalStateException("Failed to load config.properties", e);
        }
    }

    public static CommonConfigUtils getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        // Returns null for a missing key.
        return properties.getProperty(key);
    }
}

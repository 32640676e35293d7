package com.studio.foliashop;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * <b>The Lite/Pro gate.</b> The edition is read from a single resource file
 * ({@code edition.txt}, containing {@code pro} or {@code lite}) bundled in the JAR.
 */
public final class BuildConfig {

    /** Lite-edition cap. */
    public static final int LITE_MAX_SHOPS = 2;

    private BuildConfig() {}

    /** "lite" or "pro" — read from the bundled edition resource, defaulting to pro. */
    public static String edition() {
        try (InputStream in = BuildConfig.class.getResourceAsStream("/edition.txt")) {
            if (in == null) return "pro";
            String v = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .trim().toLowerCase(Locale.ROOT);
            return v.startsWith("lite") ? "lite" : "pro";
        } catch (Exception e) {
            return "pro";
        }
    }

    public static boolean isLite() {
        return "lite".equals(edition());
    }
}

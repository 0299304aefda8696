package com.telneto.mirrormod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two-language (EN/RU) translation bundle of MirrorMod.
 *
 * A small private loader that reads flat key->value JSON files
 * (lang/en_us.json and lang/ru_ru.json bundled in the jar).
 *
 * Language detection uses ServerPlayer.clientInformation().language(); every
 * code starting with "ru" maps to Russian, everything else -- including null --
 * falls back to English.
 * Missing keys fall back to English, then to the key itself.
 */
public final class ModLang {
    public static final String DEFAULT_LANGUAGE = "en_us";
    public static final String RUSSIAN_LANGUAGE = "ru_ru";

    private static final Logger LOGGER = LoggerFactory.getLogger("MirrorMod");

    /**
     * Filled once in the static initializer and only read afterwards. Both languages always get an
     * entry, which may be an empty map.
     */
    private static final Map<String, Map<String, String>> BUNDLES = new HashMap<>();

    static {
        BUNDLES.put(DEFAULT_LANGUAGE, load(DEFAULT_LANGUAGE));
        BUNDLES.put(RUSSIAN_LANGUAGE, load(RUSSIAN_LANGUAGE));
    }

    private ModLang() {
    }

    private static Map<String, String> load(String language) {
        String path = "/assets/mirrormod/lang/" + language + ".json";
        Map<String, String> values = new HashMap<>();

        // The leading slash resolves the path from the classpath root, not from this class's
        // package.
        try (InputStream stream = ModLang.class.getResourceAsStream(path)) {
            if (stream == null) {
                LOGGER.warn("[MirrorMod] Translation file not found: {}", path);
                // A missing file leaves this language empty, so every lookup falls through to
                // English and then to the key itself.
                return Collections.unmodifiableMap(values);
            }

            JsonElement root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            if (root.isJsonObject()) {
                JsonObject json = root.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    // Only primitive values are kept, and numbers and booleans become strings.
                    // Nested objects, arrays and JSON null are skipped.
                    if (entry.getValue().isJsonPrimitive()) {
                        values.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        } catch (Exception exception) {
            // A parse failure is only logged. The bundle keeps whatever entries were read before
            // it, possibly none.
            LOGGER.error("[MirrorMod] Could not read translation " + path, exception);
        }

        return Collections.unmodifiableMap(values);
    }

    private static String normalize(String rawLanguage) {
        if (rawLanguage == null) {
            return DEFAULT_LANGUAGE;
        }
        // Locale.ROOT keeps case mapping independent of the server locale. Any code starting with
        // "ru", such as " RU_RU" or "ru_ua", maps to Russian.
        String code = rawLanguage.trim().toLowerCase(Locale.ROOT);
        return code.startsWith("ru") ? RUSSIAN_LANGUAGE : DEFAULT_LANGUAGE;
    }

    /** A player's client language, normalised to "ru_ru" or "en_us". Null-safe. */
    public static String languageOf(ServerPlayer player) {
        if (player == null) {
            return DEFAULT_LANGUAGE;
        }
        return normalize(player.clientInformation().language());
    }

    /** The executor's language, normalised to "ru_ru" or "en_us". Null-safe (console -> English). */
    public static String languageOf(CommandSourceStack source) {
        // getPlayer() is null for non-player sources such as the console, which then gets English.
        return source == null ? DEFAULT_LANGUAGE : languageOf(source.getPlayer());
    }

    /**
     * Raw bundle lookup for a normalised language, without any formatting:
     * the language's entry, else the English entry, else the key itself.
     */
    public static String raw(String language, String key) {
        // A language that was not normalised has no bundle and goes straight to the English
        // lookup.
        Map<String, String> bundle = BUNDLES.get(language);
        String value = bundle == null ? null : bundle.get(key);
        if (value != null) {
            return value;
        }
        Map<String, String> fallback = BUNDLES.get(DEFAULT_LANGUAGE);
        String defaultValue = fallback == null ? null : fallback.get(key);
        return defaultValue != null ? defaultValue : key;
    }

    /**
     * Translatable component for the key, with the raw bundle text for the
     * player's language used as the fallback.
     */
    public static MutableComponent textFor(ServerPlayer player, String key, Object... args) {
        // A client that knows the key renders its own translation. Otherwise it shows this
        // server-side text in the player's language, with the same args.
        return Component.translatableWithFallback(key, raw(languageOf(player), key), args);
    }

    public static MutableComponent text(CommandSourceStack source, String key, Object... args) {
        return Component.translatableWithFallback(key, raw(languageOf(source), key), args);
    }
}

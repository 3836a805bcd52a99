// Stand-in for the game's language table: the en_us.json of each loaded mod.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static Language instance;
    private final Map<String, String> table = new HashMap<>();

    private Language() {}

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    /** Adds a mod's assets/MODID/lang/en_us.json; the loader calls it for each mod it loads. */
    public synchronized void load(String modid) {
        String path = "assets/" + modid + "/lang/en_us.json";
        try {
            Enumeration<URL> urls = Language.class.getClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                try (var r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                        table.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }

    public String getOrDefault(String key) { return table.getOrDefault(key, key); }

    /** Formats the key's text with %s / %1$s arguments; a bad format shows the raw text. */
    public String format(String key, Object... args) {
        String text = getOrDefault(key);
        try {
            return String.format(text, args);
        } catch (java.util.IllegalFormatException e) {
            return text;
        }
    }
}

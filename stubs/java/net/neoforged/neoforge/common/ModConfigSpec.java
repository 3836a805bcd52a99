// Stand-in for NeoForge's config spec: defined values, read from a "key = value" file, numbers kept in range.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) { this.values = values; }

    /** Back to the defaults, then each known key found in the file. */
    public void load(Path file) throws IOException {
        values.values().forEach(ConfigValue::reset);
        // A missing file keeps the defaults and is not created, whereas NeoForge writes one.
        if (!Files.exists(file)) return;
        // Reads flat key = value lines, skipping [section] headers and dropping quotes, instead of
        // parsing TOML.
        for (String line : Files.readAllLines(file)) {
            int eq = line.indexOf('=');
            if (line.isBlank() || line.trim().startsWith("#") || eq < 0) continue;
            ConfigValue<?> v = values.get(line.substring(0, eq).trim());
            if (v != null) v.set(line.substring(eq + 1).trim().replace("\"", ""));
        }
    }

    public abstract static class ConfigValue<T> {
        protected final T defaultValue;
        protected T value;

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        /**
         * Gives the default before any load, where NeoForge throws.
         */
        public T get() { return value; }

        void reset() { value = defaultValue; }

        abstract void set(String text);
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean def) { super(def); }

        @Override
        void set(String text) {
            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) value = Boolean.parseBoolean(text);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(int def, int min, int max) {
            super(def);
            this.min = min;
            this.max = max;
        }

        @Override
        void set(String text) {
            try {
                value = Math.max(min, Math.min(max, Integer.parseInt(text)));
            } catch (NumberFormatException e) {
                value = defaultValue;
            }
        }
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        /** Comments only matter in the written file, which this stand-in never writes. */
        public Builder comment(String comment) { return this; }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, new BooleanValue(defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, new IntValue(defaultValue, min, max));
        }

        private <V extends ConfigValue<?>> V add(String path, V v) {
            values.put(path, v);
            return v;
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }
}

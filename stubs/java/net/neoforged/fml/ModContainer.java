// Stand-in for FML's mod container: the mod's id, and its configs (read from config/MODID-TYPE.toml).
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;

    public ModContainer(String modId) { this.modId = modId; }

    /**
     * Reads from config/ at once, for every type alike; NeoForge keeps server configs in each
     * world's folder.
     */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        try {
            spec.load(FMLPaths.CONFIGDIR.get().resolve(modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

// Stand-in for FML's mod container: the mod's id and bus, and its configs (read from config/MODID-TYPE.toml).
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() { return modId; }

    public IEventBus getEventBus() { return eventBus; }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        try {
            spec.load(FMLPaths.CONFIGDIR.get().resolve(modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

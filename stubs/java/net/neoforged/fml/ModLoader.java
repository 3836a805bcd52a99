// Stand-in for FML's mod loading: reads META-INF/neoforge.mods.toml, finds the @Mod class with that id in
// the same class-path root, builds its mod bus, constructs it with (IEventBus, ModContainer), registers its
// @EventBusSubscriber classes (MOD on the mod bus, GAME on the game bus; client ones too, as a client is
// present) and posts the registration and setup events on the mod bus.
package net.neoforged.fml;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.locale.Language;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class ModLoader {
    private static final String MANIFEST = "META-INF/neoforge.mods.toml";
    /** A modId line of a [[mods]] table (not of a dependency). */
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\[\\[mods]]\\s*(?:^(?!\\[).*\\R)*?^\\s*modId\\s*=\\s*\"([^\"]+)\"");

    private ModLoader() {}

    /** Loads every mod on the class path; the key mappings they register are added to {@code keys}. */
    public static List<ModContainer> load(IEventBus gameBus, List<KeyMapping> keys) throws Exception {
        List<ModContainer> mods = new ArrayList<>();
        var manifests = ModLoader.class.getClassLoader().getResources(MANIFEST);
        while (manifests.hasMoreElements()) {
            URL url = manifests.nextElement();
            String toml;
            try (var in = url.openStream()) {
                toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            List<Class<?>> classes = classesBeside(url);
            Matcher m = MOD_ID.matcher(toml);
            while (m.find()) mods.add(loadMod(m.group(1), classes, gameBus, keys));
        }
        return mods;
    }

    private static ModContainer loadMod(String modId, List<Class<?>> classes, IEventBus gameBus, List<KeyMapping> keys) throws Exception {
        Class<?> main = null;
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) main = c;
        }
        if (main == null) throw new IllegalStateException("No @Mod(\"" + modId + "\") class");
        Language.getInstance().load(modId);
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId);
        main.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !sub.modid().equals(modId)) continue;
            (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : gameBus).register(c);
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterKeyMappingsEvent(keys));
        return container;
    }

    /** The classes in the class-path root (folder or jar) that holds the manifest. */
    private static List<Class<?>> classesBeside(URL manifest) throws IOException, ClassNotFoundException {
        List<String> names = new ArrayList<>();
        if (manifest.getProtocol().equals("jar")) {
            try (var jar = ((JarURLConnection) manifest.openConnection()).getJarFile()) {
                jar.stream().forEach(e -> names.add(e.getName()));
            }
        } else {
            Path root;
            try {
                root = Path.of(manifest.toURI()).getParent().getParent();
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                files.forEach(f -> names.add(root.relativize(f).toString().replace('\\', '/')));
            }
        }
        List<Class<?>> out = new ArrayList<>();
        for (String n : names) {
            if (!n.endsWith(".class") || n.contains("-")) continue;
            out.add(Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, ModLoader.class.getClassLoader()));
        }
        return out;
    }
}

package com.melrilio.musicjam.client;

import com.melrilio.musicjam.MusicJam;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Ajustes de cliente ({@code musicjam-client.properties}): preferencias personales que
 * cada jugador puede querer distintas (no afectan a los demás).
 *
 * <p>Volumen y silenciado del tema del juego. Las listas propias van en su propio archivo
 * ({@link ClientPlaylists}).
 */
public final class ClientConfig {

	/** Volumen máximo permitido. */
	public static final int MAX_VOLUME = 150;

	/** Volumen por defecto. */
	public static int volume = 60;

	/** Silenciar el tema del juego cuando la música del jam está sonando. */
	public static boolean muteGameMusic = true;

	private ClientConfig() {}

	private static Path file() {
		return FMLPaths.CONFIGDIR.get().resolve("musicjam-client.properties");
	}

	/** Carga los ajustes guardados; si no existe el archivo se queda con los valores por defecto. */
	public static void load() {
		Path f = file();
		// Without a file the defaults stay; nothing is written until save().
		if (!Files.exists(f)) return;
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(f)) {
			p.load(r);
			// Clamped to 0..150: "200" gives 150, "-5" gives 0. A non-number throws, so
			// muteGameMusic below is not read either.
			volume = Math.max(0, Math.min(MAX_VOLUME, Integer.parseInt(p.getProperty("volume", "60").trim())));
			muteGameMusic = Boolean.parseBoolean(p.getProperty("muteGameMusic", "true").trim());
		} catch (Exception e) {
			MusicJam.LOG.warn("No se pudo leer {}", f, e);
		}
	}

	public static void save() {
		Properties p = new Properties();
		p.setProperty("volume", Integer.toString(volume));
		p.setProperty("muteGameMusic", Boolean.toString(muteGameMusic));
		// The file is created or overwritten; a failure is only logged.
		try (Writer w = Files.newBufferedWriter(file())) {
			p.store(w, "Music Jam - client settings");
		} catch (Exception e) {
			MusicJam.LOG.warn("No se pudo guardar la config de Music Jam", e);
		}
	}
}

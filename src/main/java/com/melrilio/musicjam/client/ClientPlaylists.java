/*
 * Keeps named track playlists in a JSON file in the config directory. The file is read lazily on
 * the first call to all(), and save() rewrites the whole file after every create or delete. All
 * methods share one static list. If a read fails, the lists parsed so far stay in memory and the
 * file is first copied to a .bak sibling, because the next save overwrites it.
 */
package com.melrilio.musicjam.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrilio.musicjam.MusicJam;
import com.melrilio.musicjam.common.Track;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Listas de reproducción guardadas en esta máquina ({@code musicjam-playlists.json}).
 *
 * <p>Son LOCALES: viven en la máquina donde se configuran.
 */
public final class ClientPlaylists {

	/** Largo máximo del nombre de una lista. */
	public static final int MAX_NAME = 32;

	/** Una lista con nombre y sus temas. */
	public static final class Playlist {
		public String name;
		public final List<Track> tracks = new ArrayList<>();

		Playlist(String name) { this.name = name; }

		/** Añade un tema si no está ya; devuelve {@code true} si se añadió. */
		public boolean add(Track t) {
			// Duplicates are found by an exact URL match over the whole list, so a title or author
			// change does not make a new entry.
			for (Track x : tracks) {
				if (x.url().equals(t.url())) return false;
			}
			// Only the URL, title, author and duration are copied into a new Track. The fifth
			// field is always passed empty.
			tracks.add(new Track(t.url(), t.title(), t.author(), t.durationMs(), ""));
			return true;
		}
	}

	/**
	 * all() returns this live list, so callers' edits reach disk only when save() runs.
	 */
	private static final List<Playlist> LISTS = new ArrayList<>();
	private static boolean loaded;

	private ClientPlaylists() {}

	public static List<Playlist> all() {
		if (!loaded) load();
		return LISTS;
	}

	/** Crea una lista vacía y la guarda en disco. */
	public static Playlist create(String name) {
		String n = name.trim();
		if (n.length() > MAX_NAME) n = n.substring(0, MAX_NAME);
		// A blank name gets a default label numbered by the current count plus one, so two
		// existing lists give number 3.
		if (n.isEmpty()) n = JamScreen.tr("list.default", all().size() + 1);
		// Nombre sin repetir.
		n = uniqueName(n);
		Playlist p = new Playlist(n);
		all().add(p);
		save();
		return p;
	}

	public static void delete(Playlist p) {
		all().remove(p);
		save();
	}

	private static String uniqueName(String base) {
		String n = base;
		int i = 2;
		while (exists(n)) n = base + " (" + i++ + ")";
		return n;
	}

	private static boolean exists(String name) {
		for (Playlist p : all()) if (p.name.equalsIgnoreCase(name)) return true;
		return false;
	}

	private static Path file() {
		return FMLPaths.CONFIGDIR.get().resolve("musicjam-playlists.json");
	}

	private static void load() {
		// The flag is set before parsing, so a failed read is not retried in this session.
		loaded = true;
		LISTS.clear();
		Path f = file();
		if (!Files.exists(f)) return;
		try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
			// A missing playlists, name, url or tracks entry throws and ends the read. A missing
			// title or author becomes empty, and a missing duration becomes 0.
			for (JsonElement e : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("playlists")) {
				JsonObject o = e.getAsJsonObject();
				Playlist p = new Playlist(o.get("name").getAsString());
				for (JsonElement te : o.getAsJsonArray("tracks")) {
					JsonObject t = te.getAsJsonObject();
					p.tracks.add(new Track(t.get("url").getAsString(), str(t, "title"), str(t, "author"),
							t.has("durationMs") ? t.get("durationMs").getAsLong() : 0, ""));
				}
				LISTS.add(p);
			}
		} catch (Exception e) {
			MusicJam.LOG.warn("No se pudieron leer las listas de {}", f, e);
			// save() rewrites the file from the lists read so far: the unread ones are kept in a copy.
			try {
				Files.copy(f, f.resolveSibling(f.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception ignored) {
				// The warning above stands.
			}
		}
	}

	/**
	 * Writes straight from the static list without loading it. A write failure is only logged.
	 */
	public static void save() {
		JsonArray arr = new JsonArray();
		for (Playlist p : LISTS) {
			JsonObject o = new JsonObject();
			o.addProperty("name", p.name);
			JsonArray tracks = new JsonArray();
			for (Track t : p.tracks) {
				JsonObject to = new JsonObject();
				to.addProperty("url", t.url());
				to.addProperty("title", t.title());
				to.addProperty("author", t.author());
				to.addProperty("durationMs", t.durationMs());
				tracks.add(to);
			}
			o.add("tracks", tracks);
			arr.add(o);
		}
		JsonObject root = new JsonObject();
		root.add("playlists", arr);
		try (Writer w = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
			new GsonBuilder().setPrettyPrinting().create().toJson(root, w);
		} catch (Exception e) {
			MusicJam.LOG.warn("No se pudieron guardar las listas de Music Jam", e);
		}
	}

	/**
	 * Returns an empty string when the key is absent or JSON null.
	 */
	private static String str(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
	}
}

package com.melrilio.musicjam.client;

import com.melrilio.musicjam.common.Track;
import com.melrilio.musicjam.network.S2CStatePayload;

import java.util.List;

/**
 * Copia en el cliente del estado autoritativo que envía el servidor.
 */
public final class ClientJamState {

	public static boolean inJam;
	public static String host = "";
	public static List<String> members = List.of();
	public static Track current;
	/** Identificador de la sesión musical: cambiar dispara cargar otra pista. */
	public static long seq = -1;
	public static boolean paused;
	public static List<Track> queue = List.of();
	public static List<String> invites = List.of();

	/** Modos de reproducción (host): repetición y aleatorio. */
	public static int repeat;
	public static boolean shuffle;

	/** Altavoz del host activo y su alcance en bloques. */
	public static boolean speaker;
	public static int speakerRadius;

	/** Estimado de posición: posición enviada + edad del mensaje. */
	private static long positionMs;
	private static long receivedAt;

	private ClientJamState() {}

	static void apply(S2CStatePayload p) {
		inJam = p.inJam();
		host = p.host();
		members = p.members();
		current = p.current();
		seq = p.seq();
		paused = p.paused();
		queue = p.queue();
		invites = p.invites();
		repeat = p.repeat();
		shuffle = p.shuffle();
		speaker = p.speaker();
		speakerRadius = p.speakerRadius();
		positionMs = p.positionMs();
		// Reception time on the local clock; network transit is not added to the estimate.
		receivedAt = System.currentTimeMillis();
	}

	/** Al salir del jam: vaciar todo el estado. */
	public static void clear() {
		apply(S2CStatePayload.empty(List.of()));
		// Forced back to -1 after the empty payload, whatever seq that payload carried.
		seq = -1;
	}

	/**
	 * Posición esperada AHORA en la sesión: la posición enviada por el servidor más
	 * el tiempo transcurrido desde la recepción (congelada en pausa).
	 */
	public static long expectedPosition() {
		if (current == null) return 0;
		// Position 30000 received 1200 ms ago gives 31200 while playing and 30000 while paused.
		return paused ? positionMs : positionMs + (System.currentTimeMillis() - receivedAt);
	}
}

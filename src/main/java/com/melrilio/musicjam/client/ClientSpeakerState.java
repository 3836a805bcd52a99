package com.melrilio.musicjam.client;

import com.melrilio.musicjam.common.Track;
import com.melrilio.musicjam.network.S2CSpeakerPayload;

/**
 * Copia cliente del último aviso de <b>altavoz</b> recibido ({@link S2CSpeakerPayload}).
 *
 * <p>Mismo estimado de posición que {@link ClientJamState} (posición + edad), pero
 * referido a una música atada a una entidad y no a una sesión grupal.
 */
public final class ClientSpeakerState {

	/** ¿Hay un altavoz publicando música ahora mismo? */
	public static boolean active;
	/**
	 * -1 when no speaker is known.
	 */
	public static int entityId = -1;
	public static String owner = "";
	public static Track current;
	/**
	 * Combined with entityId into the speaker channel's key.
	 */
	public static long seq;
	public static boolean paused;
	/** Radio en bloques (lo decide el servidor). */
	public static int radius = 16;

	private static long positionMs;
	private static long receivedAt;

	private ClientSpeakerState() {}

	static void apply(S2CSpeakerPayload p) {
		active = p.active();
		entityId = p.entityId();
		owner = p.owner();
		current = p.current();
		seq = p.seq();
		paused = p.paused();
		// A radius of 0 or less keeps the last value.
		if (p.radius() > 0) radius = p.radius();
		positionMs = p.positionMs();
		receivedAt = System.currentTimeMillis();
	}

	/** Vaciado local (al salir del mundo). */
	public static void clear() {
		// Reuses apply(), so the radius rule above also holds when clearing.
		apply(S2CSpeakerPayload.NONE);
	}

	/**
	 * Mismo ritmo que la mezcla: sin pista da 0 y en pausa se congela.
	 */
	public static long expectedPosition() {
		if (current == null) return 0;
		// Position 5000 received 300 ms ago gives 5300 while playing, 5000 while paused.
		return paused ? positionMs : positionMs + (System.currentTimeMillis() - receivedAt);
	}
}

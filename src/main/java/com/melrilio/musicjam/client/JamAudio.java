package com.melrilio.musicjam.client;

import com.melrilio.musicjam.common.Track;
import com.melrilio.musicjam.network.Action;
import com.melrilio.musicjam.network.C2SActionPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Puente entre el estado autoritativo del servidor y el audio REAL.
 *
 * <p>Son DOS canales: el de la MEZCLA (propio) y el del ALTAVOZ (ajeno), cada uno
 * con su propio {@link AudioChannel}.
 *
 * <p>Reglas:
 * <ul>
 *   <li>El propio manda: mientras hay una mezcla activa, el altavoz se silencia.</li>
 *   <li>El volumen del altavoz baja hasta 0 en el borde del alcance.</li>
 *   <li>El tema del juego ({@link Minecraft#getMusicManager()}) se calla mientras
 *       hay música del jam audible.</li>
 * </ul>
 */
public final class JamAudio {

	/** Lo que pide la mezcla propia: su estado sincronizado. */
	private static final AudioChannel.Source OWN_SOURCE = new AudioChannel.Source() {
		@Override
		public Track current() {
			// Null outside a jam, which stops the own channel.
			return ClientJamState.inJam ? ClientJamState.current : null;
		}
		@Override
		public long key() {
			return ClientJamState.seq;
		}
		@Override
		public long expectedPosition() {
			return ClientJamState.expectedPosition();
		}
		@Override
		public boolean paused() {
			return ClientJamState.paused;
		}
	};

	/** Lo que pide el altavoz ajeno. */
	private static final AudioChannel.Source SPEAKER_SOURCE = new AudioChannel.Source() {
		@Override
		public Track current() {
			return ClientSpeakerState.active ? ClientSpeakerState.current : null;
		}
		@Override
		public long key() {
			// Clave que combina la entidad portadora y la sesión del altavoz.
			return (long) ClientSpeakerState.entityId << 32 ^ ClientSpeakerState.seq;
		}
		@Override
		public long expectedPosition() {
			return ClientSpeakerState.expectedPosition();
		}
		@Override
		public boolean paused() {
			return ClientSpeakerState.paused;
		}
	};

	/** Canal de la mezcla: al terminar avisa al servidor. */
	private static final AudioChannel OWN = new AudioChannel(key -> PacketDistributor.sendToServer(
			C2SActionPayload.of(Action.ENDED, key)));

	/** Canal del altavoz ajeno: al terminar no hace NADA. */
	private static final AudioChannel SPEAKER = new AudioChannel(null);

	private JamAudio() {}

	/** Aviso leíble del canal de la mezcla, para la pantalla (vacío si no hay error). */
	public static String error() { return OWN.error(); }

	/** Carga inicial de la mezcla: el servidor ya la anunció y el player aún no arranca. */
	public static boolean isLoading() { return OWN.isLoading(OWN_SOURCE); }

	/** Ritmo en MS que conviene MOSTRAR: el del player una vez sincronizado, el del servidor antes. */
	public static long displayTime() { return OWN.displayTime(OWN_SOURCE); }

	public static long displayDuration() { return OWN.displayDuration(OWN_SOURCE); }

	/** ¿Hay música de un altavoz sonando y sin mezcla propia encima? (rótulo de la UI). */
	public static boolean hearingSpeaker() {
		return SPEAKER.isActive() && OWN_SOURCE.current() == null;
	}

	/** Al recibir estado nuevo del servidor: el canal re-verifica en el siguiente tick. */
	static void onStateChanged() {
		OWN.resync();
	}

	static void onSpeakerChanged() {
		SPEAKER.resync();
	}

	/** Un tick de reproducción. Toda la verificación la hace cada {@link AudioChannel}. */
	public static void tick() {
		// Read once so both channels decide on the same value within this tick.
		boolean ownActive = OWN_SOURCE.current() != null;

		// 1. Mezcla propia: manda sobre todo lo ajeno.
		if (ownActive) {
			OWN.tick(OWN_SOURCE, ClientConfig.volume);
		} else {
			// stop() keeps the player for the next session.
			OWN.stop();
		}

		// 2. Altavoz ajeno: solo si yo no tengo mezcla.
		if (!ownActive && SPEAKER_SOURCE.current() != null) {
			SPEAKER.tick(SPEAKER_SOURCE, speakerVolume());
		} else {
			SPEAKER.stop();
		}

		// 3. Callar el tema del juego mientras suena música del jam AUDIBLE.
		//    Sin música audible (mezcla pausada, o altavoz fuera de alcance) se deja
		//    pasar el tema normal del juego.
		if (ClientConfig.muteGameMusic && ((ownActive && !ClientJamState.paused) || SPEAKER.isAudible())) {
			Minecraft.getInstance().getMusicManager().stopPlaying();
		}
	}

	/**
	 * Volumen del altavoz según la distancia real entre el jugador y la entidad
	 * portadora: decrece desde el volumen tope hasta 0 en el borde del alcance.
	 */
	private static int speakerVolume() {
		Minecraft mc = Minecraft.getInstance();
		// No world or player: volume 0, while the speaker channel keeps playing silently.
		if (mc.level == null || mc.player == null) return 0;
		Entity source = mc.level.getEntity(ClientSpeakerState.entityId);
		if (source == null) return 0; // portadora fuera del área cargada: silencio
		double dist = source.distanceTo(mc.player);
		// Floor of 1 avoids dividing by zero.
		double r = Math.max(1, ClientSpeakerState.radius);
		// Linear factor: 1 at the carrier, 0 at the edge and beyond.
		double f = Math.max(0, 1 - dist / r);
		// Curva suave (ease-in-out): no sube de golpe al entrar al alcance.
		f = f * f * (3 - 2 * f);
		return (int) Math.round(ClientConfig.volume * f);
	}

	/** Al salir del mundo / cerrar sesión: suelta los reproductores. */
	public static void shutdown() {
		// Each release stops playback before freeing the player.
		OWN.release();
		SPEAKER.release();
	}
}

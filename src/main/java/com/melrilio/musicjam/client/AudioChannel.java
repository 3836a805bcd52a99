package com.melrilio.musicjam.client;

import com.melrilio.musicjam.MusicJam;
import com.melrilio.musicjam.common.Track;

import java.net.URI;

import org.watermedia.api.player.PlayerAPI;
import org.watermedia.api.player.videolan.MusicPlayer;

/**
 * Un canal de reproducción sobre un único {@link MusicPlayer} de WaterMedia.
 *
 * <p>Mantiene el volumen, la pausa, la corrección de posición contra el reloj del
 * servidor y la detección de fin de pista.
 */
final class AudioChannel {

	/** Tolerancia normal al corregir la posición. */
	private static final long DRIFT_TOLERANCE_MS = 3000;
	/**
	 * Below this position the first seek is skipped and playback starts from 0; a session at 2500
	 * ms starts at 0, one at 10000 ms jumps to 10000.
	 */
	private static final long INITIAL_SEEK_MIN_MS = 4000;

	/** Qué suena ahora y hacia dónde va. Se consulta cada tick para detectar cambios. */
	interface Source {
		/** Pista actual, o {@code null} si este canal debe callarse. */
		Track current();
		/** Identificador de la sesión de reproducción: distinto = cargar otra cosa. */
		long key();
		/** Posición, en ms, que corresponde ahora en la sesión remota. */
		long expectedPosition();
		/** ¿Está detenida la sesión remota? */
		boolean paused();
	}

	/** Se invoca una vez al terminar la pista. */
	interface EndListener {
		/**
		 * Receives the key of the session that ended, not the current one at call time.
		 */
		void onEnded(long key);
	}

	private final EndListener endListener;

	private MusicPlayer player;
	/** Última sesión cargada; {@link Long#MIN_VALUE} = nada cargado. */
	private long playingKey = Long.MIN_VALUE;
	/**
	 * Set in start(); an ended state within 3000 ms of it is never reported.
	 */
	private long startedAt;
	/**
	 * Set by start() and consumed on the first tick after the player has sounded.
	 */
	private boolean pendingSeek;
	/** ¿Sonó de verdad alguna vez? Gobierna la pausa, la sincronía y la detección de fin. */
	private boolean everPlayed;
	private boolean reportedEnd;
	/**
	 * -1 never equals a real volume, so the next setVolume always reaches the player.
	 */
	private int lastVolume = -1;
	private long lastDriftCheck;
	/** Tras un salto, la primera verificación usa tolerancia estricta. */
	private boolean strictCheck;

	private String error = "";

	AudioChannel(EndListener endListener) {
		this.endListener = endListener;
	}

	/** Aviso leíble de por qué no suena (vacío si no hay error). */
	String error() { return this.error; }

	boolean isActive() {
		return this.playingKey != Long.MIN_VALUE;
	}

	/** ¿Se está cargando la pista y aún no suena? */
	boolean isLoading(Source s) {
		return this.player != null && this.playingKey == s.key()
				&& s.current() != null && !this.everPlayed && this.error.isEmpty();
	}

	/** ¿Habría que callar el tema del juego? */
	boolean isAudible() {
		// Any exception from the player counts as not audible.
		try {
			return this.player != null && isActive() && this.everPlayed
					&& this.player.isPlaying() && this.lastVolume > 0;
		} catch (Throwable t) {
			return false;
		}
	}

	/** Posición para mostrar en pantalla: el player, si ya encontró el ritmo. */
	long displayTime(Source s) {
		if (this.player != null && this.everPlayed
				&& this.playingKey == s.key()) {
			try {
				long t = this.player.getTime();
				if (t >= 0) return t;
			} catch (Throwable ignored) {}
		}
		return s.expectedPosition();
	}

	/** Duración para la barra: la real del player; la de la pista hasta entonces. */
	long displayDuration(Source s) {
		if (this.player != null && this.everPlayed
				&& this.playingKey == s.key()) {
			try {
				long d = this.player.getDuration();
				if (d > 0) return d;
			} catch (Throwable ignored) {}
		}
		Track t = s.current();
		return t == null ? 0 : t.durationMs();
	}

	/** Fuerza una verificación al próximo tick (salto de pista, re-sincronización). */
	void resync() {
		// With 0, now - 0 exceeds 2000, so the next tick checks drift unless the initial seek is
		// still pending.
		this.lastDriftCheck = 0;
		this.strictCheck = true;
	}

	/** Un tick: mantiene el canal alineado con {@code s}. */
	void tick(Source s, int volume) {
		Track track = s.current();
		if (track == null) {
			stop();
			return;
		}
		// Nothing is loaded and playingKey stays unchanged, so start is retried every tick until
		// WaterMedia is ready.
		if (!PlayerAPI.isReady()) {
			this.error = JamScreen.tr("error.not_ready");
			return;
		}

		// Sesión nueva: arrancar de cero.
		if (this.playingKey != s.key()) {
			start(s.key(), track, volume);
			return;
		}
		MusicPlayer p = this.player;
		// Player creation failed in start(); with the key already stored, nothing retries until
		// the key changes.
		if (p == null) return;

		try {
			setVolume(volume);

			// A broken player skips sync and end detection until the key changes.
			if (p.isBroken()) {
				this.error = JamScreen.tr("error.cant_play");
				return;
			}

			// Playing or paused means the media opened; only from then do pause, seek and end
			// handling apply.
			if (p.isPlaying() || p.isPaused()) {
				this.everPlayed = true;
				this.error = "";
			}

			// Seguir la pausa remota una vez que el player ya sonó.
			if (this.everPlayed) {
				boolean shouldPause = s.paused();
				if (shouldPause && p.isPlaying()) {
					p.pause();
				} else if (!shouldPause && p.isPaused()) {
					p.play();
				}
			}

			long now = System.currentTimeMillis();
			// Corregir la posición solo si el player ya sonó y admite saltos.
			if (this.everPlayed && p.isSeekAble() && !p.isLive()) {
				long expected = s.expectedPosition();
				if (this.pendingSeek) {
					// Salto inicial solo si la sesión ya va avanzada.
					if (expected > INITIAL_SEEK_MIN_MS) {
						p.seekTo(expected);
					}
					this.pendingSeek = false;
					this.lastDriftCheck = now;
				} else if (now - this.lastDriftCheck > 2000) {
					this.lastDriftCheck = now;
					long t = p.getTime();
					long tolerance = this.strictCheck ? 1500 : DRIFT_TOLERANCE_MS;
					this.strictCheck = false;
					// A negative time means the player has none yet; no seek.
					if (t >= 0 && Math.abs(t - expected) > tolerance) {
						p.seekTo(expected);
					}
				}
			}

			// reportedEnd limits the callback to once per session; a null listener disables end
			// detection entirely.
			if (this.endListener != null && this.everPlayed && !this.reportedEnd
					&& p.isEnded() && now - this.startedAt > 3000) {
				this.reportedEnd = true;
				this.endListener.onEnded(this.playingKey);
			}
		} catch (Throwable t) {
			MusicJam.LOG.warn("Music Jam: error en el reproductor", t);
			this.error = JamScreen.tr("error.player", t.getClass().getSimpleName());
		}
	}

	private void start(long key, Track track, int volume) {
		this.playingKey = key;
		this.startedAt = System.currentTimeMillis();
		// State is reset before opening, so a failure below still leaves this key marked as
		// loaded.
		this.pendingSeek = true;
		this.everPlayed = false;
		this.reportedEnd = false;
		this.lastVolume = -1;
		this.error = "";

		try {
			if (this.player == null) {
				// One player is reused across sessions and freed only in release().
				this.player = new MusicPlayer(PlayerAPI.getFactorySoundOnly());
			}
			// A malformed URL throws here and ends in the cant_open error.
			this.player.start(new URI(track.url()));
			setVolume(volume);
		} catch (Throwable t) {
			MusicJam.LOG.warn("Music Jam: no se pudo iniciar {}", track.url(), t);
			this.error = JamScreen.tr("error.cant_open");
		}
	}

	private void setVolume(int vol) {
		// Pushes the volume only when it changes.
		if (vol != this.lastVolume) {
			this.player.setVolume(vol);
			this.lastVolume = vol;
		}
	}

	/** Para el audio sin soltar el player. */
	void stop() {
		if (this.player != null && isActive()) {
			try {
				this.player.stop();
			} catch (Throwable ignored) {}
		}
		// Long.MIN_VALUE makes the next tick with a track call start() again.
		this.playingKey = Long.MIN_VALUE;
		this.everPlayed = false;
		this.lastVolume = -1;
		this.error = "";
	}

	/** Cierre real: parar la reproducción y soltar el player. */
	void release() {
		stop();
		if (this.player != null) {
			try {
				this.player.release();
			} catch (Throwable ignored) {}
			this.player = null;
		}
	}
}

package com.melrilio.musicjam.client;

import com.melrilio.musicjam.network.S2CSpeakerPayload;
import com.melrilio.musicjam.network.S2CStatePayload;

/**
 * Fachada que usan los handlers de red: aplica el estado recibido y avisa a
 * {@link JamAudio}, que es quien decide cuándo sonar y a qué volumen.
 */
public final class ClientHooks {

	private ClientHooks() {}

	public static void onState(S2CStatePayload payload) {
		// State first: the audio channel reads these fields on its next tick.
		ClientJamState.apply(payload);
		JamAudio.onStateChanged();
	}

	public static void onSpeaker(S2CSpeakerPayload payload) {
		ClientSpeakerState.apply(payload);
		// Same order for the speaker: apply, then flag a resync.
		JamAudio.onSpeakerChanged();
	}
}

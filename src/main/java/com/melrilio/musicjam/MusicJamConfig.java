package com.melrilio.musicjam;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Configuración de servidor del mod: interruptor y alcance del <b>altavoz</b>.
 */
public final class MusicJamConfig {

	public static final ModConfigSpec SPEC;

	/** ¿Está permitido el modo altavoz? */
	public static final ModConfigSpec.BooleanValue SPEAKERS_ENABLED;

	/** Radio, en bloques, al que se escucha un altavoz. */
	public static final ModConfigSpec.IntValue SPEAKER_RADIUS;

	static {
		ModConfigSpec.Builder b = new ModConfigSpec.Builder();
		SPEAKERS_ENABLED = b
				.comment("Allows speaker mode (nearby players hear your music)")
				.define("altavozActivado", true);
		// Defaults to 16; the spec keeps values within 4 to 64 blocks and corrects out-of-range
		// entries on load.
		SPEAKER_RADIUS = b
				.comment("Distance in blocks at which a speaker can be heard")
				.defineInRange("radioAltavoz", 16, 4, 64);
		// build() must come after every define, or later values would not be part of SPEC.
		SPEC = b.build();
	}

	private MusicJamConfig() {}
}

package com.melrilio.musicjam;

import com.melrilio.musicjam.network.Network;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

/**
 * Punto de entrada del mod: registra la configuración de servidor y los paquetes de red.
 */
@Mod(MusicJam.MODID)
public class MusicJam {

	/**
	 * Mod id shared with event subscribers and the key-binding categories; changing it changes
	 * config and translation keys.
	 */
	public static final String MODID = "musicjam";
	public static final Logger LOG = LogUtils.getLogger();

	public MusicJam(IEventBus modBus, ModContainer container) {
		// Payload registration listens on the mod bus, so packets are known before any connection
		// is made.
		modBus.addListener(Network::register);
		// SERVER config: its values belong to the running server, not to each player's client.
		container.registerConfig(ModConfig.Type.SERVER, MusicJamConfig.SPEC);
	}

}

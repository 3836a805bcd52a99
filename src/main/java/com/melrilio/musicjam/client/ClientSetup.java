package com.melrilio.musicjam.client;

import com.melrilio.musicjam.MusicJam;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * Registro de la tecla (mapping + listener) y del ciclo de juego del cliente.
 */
public final class ClientSetup {

	/** Punto y coma abre la pantalla por defecto (rebindeable en Ajustes → Controles). */
	public static final KeyMapping OPEN_KEY = new KeyMapping(
			"key.musicjam.open", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
			InputConstants.KEY_SEMICOLON, "key.categories.musicjam");

	private ClientSetup() {}

	@EventBusSubscriber(modid = MusicJam.MODID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
	public static final class ModEvents {

		@SubscribeEvent
		public static void onClientSetup(FMLClientSetupEvent event) {
			// Loaded once at client setup, before any tick reads the volume.
			ClientConfig.load();
		}

		@SubscribeEvent
		public static void onKeys(RegisterKeyMappingsEvent event) {
			// Key mappings must be registered on the mod bus to appear in the controls screen.
			event.register(OPEN_KEY);
		}
	}

	/**
	 * Game bus: tick and logout events arrive here, not on the mod bus.
	 */
	@EventBusSubscriber(modid = MusicJam.MODID, value = Dist.CLIENT)
	public static final class GameEvents {

		@SubscribeEvent
		public static void onTick(ClientTickEvent.Post event) {
			Minecraft mc = Minecraft.getInstance();

			// Drains every queued press in the same tick so none carry over to a later one.
			while (OPEN_KEY.consumeClick()) {
				// Solo se abre sin otra pantalla y con jugador; si no, la pulsación se descarta.
				if (mc.screen == null && mc.player != null) {
					mc.setScreen(new JamScreen());
				}
			}

			// Runs every client tick, with or without an open screen.
			JamAudio.tick();
		}

		@SubscribeEvent
		public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
			// States are cleared first so the channels' sources report no track; then the players
			// are released.
			ClientJamState.clear();
			ClientSpeakerState.clear();
			JamAudio.shutdown();
		}
	}
}

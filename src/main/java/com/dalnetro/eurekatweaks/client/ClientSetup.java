/*
 * Wires up the client. The mod-bus subscriber registers the open-screen key mapping and, once
 * client setup runs, installs onSync as the listener for sync packets. The Forge-bus subscriber
 * polls that key on every client tick and registers the client command. The key and the command
 * both open EurekaTweaksScreen, and the sync listener feeds that screen only while it is the one
 * shown.
 */
package com.dalnetro.eurekatweaks.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.dalnetro.eurekatweaks.EurekaTweaksMod;
import com.dalnetro.eurekatweaks.client.screen.EurekaTweaksScreen;
import com.dalnetro.eurekatweaks.net.S2CSyncTweaksPacket;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-side wiring: the open binding, the command, and the packet listener. */
public final class ClientSetup {

    /** Opens the tuning screen; bound to K by default. */
    public static final KeyMapping OPEN_SCREEN = new KeyMapping(
            "key.eurekatweaks.open_screen",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            75,
            "key.categories.eurekatweaks");

    private ClientSetup() {
    }

    /** Routes the server's values to the tuning screen if it is open. */
    private static void onSync(final S2CSyncTweaksPacket sync) {
        // A sync that arrives while another screen is shown is dropped here. A newly built screen
        // reads S2CSyncTweaksPacket.latest() in its constructor instead.
        if (Minecraft.m_91087_().f_91080_ instanceof EurekaTweaksScreen screen) {
            screen.acceptSync(sync);
        }
    }

    @Mod.EventBusSubscriber(modid = EurekaTweaksMod.MOD_ID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBus {

        private ModBus() {
        }

        @SubscribeEvent
        public static void onRegisterKeyMappings(final RegisterKeyMappingsEvent event) {
            event.register(OPEN_SCREEN);
        }

        @SubscribeEvent
        public static void onClientSetup(final FMLClientSetupEvent event) {
            // Deferred with enqueueWork so that the listener is set on the main thread after
            // setup.
            event.enqueueWork(() -> S2CSyncTweaksPacket.setClientListener(ClientSetup::onSync));
        }
    }

    @Mod.EventBusSubscriber(modid = EurekaTweaksMod.MOD_ID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ForgeBus {

        private ForgeBus() {
        }

        @SubscribeEvent
        public static void onClientTick(final TickEvent.ClientTickEvent event) {
            // Only the END phase is handled, so the key is polled once per tick rather than twice.
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            // Loops while m_90859_ returns true, and EurekaTweaksScreen.open runs once for each
            // true result.
            while (OPEN_SCREEN.m_90859_()) {
                EurekaTweaksScreen.open();
            }
        }

        @SubscribeEvent
        public static void onRegisterClientCommands(final RegisterClientCommandsEvent event) {
            event.getDispatcher().register(Commands.m_82127_("eurekatweaks")
                    .executes(context -> {
                        // Opening is passed to m_6937_ as a task instead of calling
                        // EurekaTweaksScreen.open inline. The command then reports 1.
                        Minecraft.m_91087_().m_6937_(EurekaTweaksScreen::open);
                        return 1;
                    }));
        }
    }
}

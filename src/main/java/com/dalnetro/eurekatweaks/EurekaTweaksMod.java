/*
 * Bootstraps the mod on the common side. The constructor registers the network channel, hands the
 * mod event bus to the config store, and hooks common setup so that the Eureka config check runs
 * later through enqueueWork. The check only logs warnings and never stops loading. Each registered
 * entry is reported on its own when its field is missing or has a different type.
 */
package com.dalnetro.eurekatweaks;

import com.dalnetro.eurekatweaks.net.TweaksNetwork;
import com.dalnetro.eurekatweaks.tweak.EurekaBridge;
import com.dalnetro.eurekatweaks.tweak.TweakEntry;
import com.dalnetro.eurekatweaks.tweak.TweakRegistry;
import com.dalnetro.eurekatweaks.tweak.TweakStore;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Common-side bootstrap: installs the network, the config store and the Eureka check. */
@Mod(EurekaTweaksMod.MOD_ID)
public final class EurekaTweaksMod {

    public static final String MOD_ID = "eurekatweaks";
    public static final Logger LOGGER = LoggerFactory.getLogger("Eureka Tweaks");

    public EurekaTweaksMod() {
        final IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(this::onCommonSetup);

        // Runs during construction, so the channel and the store exist before onCommonSetup is
        // ever called.
        TweaksNetwork.register();
        TweakStore.init(modBus);
    }

    private void onCommonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork defers verifyBridge out of the parallel setup phase and runs it on the main
        // thread.
        event.enqueueWork(EurekaTweaksMod::verifyBridge);
    }

    /**
     * Checks each registered field against Eureka's config and warns about
     * missing or retyped ones. Degrades to a read-only screen rather than
     * refusing to load.
     */
    private static void verifyBridge() {
        if (!EurekaBridge.isAvailable()) {
            LOGGER.warn("Eureka config is not reachable ({}). The tuning screen will open read-only.",
                    EurekaBridge.unavailableReason().orElse("unknown reason"));
            return;
        }
        // Each entry is checked on its own. A type mismatch and a vanished field both only warn,
        // so the loop always covers the whole registry.
        for (final TweakEntry entry : TweakRegistry.all()) {
            EurekaBridge.valueTypeOf(entry.field()).ifPresentOrElse(actual -> {
                if (actual != entry.type()) {
                    LOGGER.warn("Eureka field {} is {} but this mod expects {}; values may be truncated.",
                            entry.field(), actual, entry.type());
                }
            }, () -> LOGGER.warn("Eureka field {} no longer exists; that row will be hidden.", entry.field()));
        }
    }
}

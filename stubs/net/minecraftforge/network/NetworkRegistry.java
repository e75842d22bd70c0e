// Stand-in for Forge's network registry: makes channels.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private NetworkRegistry() {
    }

    public static SimpleChannel newSimpleChannel(final ResourceLocation name, final Supplier<String> version,
                                                 final Predicate<String> clientAccepted, final Predicate<String> serverAccepted) {
        // Ignores the version and both predicates, which Forge checks.
        return new SimpleChannel(name);
    }
}

// Stand-in for Forge's key binding registration event, posted by the host at client start.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings;

    public RegisterKeyMappingsEvent(final List<KeyMapping> mappings) {
        this.mappings = mappings;
    }

    public void register(final KeyMapping mapping) {
        mappings.add(mapping);
    }
}

// Stand-in for Forge's listener priorities: HIGHEST runs first, LOWEST last.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}

// Stand-in for Forge's key binding contexts.
package net.minecraftforge.client.settings;

/**
 * Only IN_GAME here; Forge's also has UNIVERSAL and GUI.
 */
public enum KeyConflictContext {
    IN_GAME
}

// Stand-in for Minecraft's shared option labels.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component f_130653_ = Component.m_237113_("ON");
    public static final Component f_130654_ = Component.m_237113_("OFF");

    private CommonComponents() {
    }
}

// Stand-in for Minecraft's client: one instance whose player the host sets.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** player */
    public LocalPlayer f_91074_;

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }
}

// Stand-in for Vivecraft's VRPlayer: one instance whose room origin the host sets and the player's
// movement carries along.
package org.vivecraft.client_vr.gameplay;

import net.minecraft.world.phys.Vec3;

public class VRPlayer {
    private static final VRPlayer INSTANCE = new VRPlayer();

    public Vec3 roomOrigin;

    public static VRPlayer get() {
        return INSTANCE;
    }
}

// Stand-in for Minecraft's client player, with Vivecraft's horizontal movement gate in its move.
package net.minecraft.client.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.vivecraft.client_vr.VRState;
import org.vivecraft.client_vr.gameplay.VRPlayer;

public class LocalPlayer extends LivingEntity {
    public LocalPlayer(Level level) {
        super(level, 0.6, 1.8);
    }

    /**
     * While VR runs, the horizontal part of a movement is dropped unless the player's delta movement
     * is above 0.01 on a horizontal axis; the room origin moves with the player.
     */
    @Override
    public void m_6478_(MoverType type, Vec3 movement) {
        Vec3 delta = m_20184_();
        if (VRState.VR_RUNNING && Math.abs(delta.f_82479_) <= 0.01 && Math.abs(delta.f_82481_) <= 0.01) {
            movement = new Vec3(0, movement.f_82480_, 0);
        }
        super.m_6478_(type, movement);
        VRPlayer vrPlayer = VRPlayer.get();
        if (VRState.VR_RUNNING && vrPlayer.roomOrigin != null) {
            Vec3 origin = vrPlayer.roomOrigin;
            vrPlayer.roomOrigin = new Vec3(origin.f_82479_ + movement.f_82479_, origin.f_82480_ + movement.f_82480_,
                    origin.f_82481_ + movement.f_82481_);
        }
    }
}

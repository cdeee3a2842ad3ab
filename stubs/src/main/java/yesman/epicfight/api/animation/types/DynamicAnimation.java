// Stand-in for Epic Fight's DynamicAnimation: here it only holds the root motion of each tick.
package yesman.epicfight.api.animation.types;

import net.minecraft.world.phys.Vec3;

public class DynamicAnimation {
    private final Vec3 rootMotionPerTick;

    public DynamicAnimation(Vec3 rootMotionPerTick) {
        this.rootMotionPerTick = rootMotionPerTick;
    }

    public Vec3 rootMotion() {
        return rootMotionPerTick;
    }
}

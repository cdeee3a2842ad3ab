// Stand-in for Epic Fight's ActionAnimation: move takes the tick's root motion from the animation
// into a local and moves the entity by it (the mod's mixin targets this method).
package yesman.epicfight.api.animation.types;

import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class ActionAnimation extends DynamicAnimation {
    public ActionAnimation(Vec3 rootMotionPerTick) {
        super(rootMotionPerTick);
    }

    public void move(LivingEntityPatch<?> entitypatch, AssetAccessor<? extends DynamicAnimation> animation) {
        Vec3 movement = animation.get().rootMotion();
        entitypatch.getOriginal().m_6478_(MoverType.SELF, movement);
    }
}

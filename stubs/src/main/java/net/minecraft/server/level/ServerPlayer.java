// Stand-in for Minecraft's server-side player.
package net.minecraft.server.level;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Skips Minecraft's Player superclass.
 */
public class ServerPlayer extends LivingEntity {
    public ServerPlayer(Level level) {
        super(level, 0.6, 1.8);
    }
}

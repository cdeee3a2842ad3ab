// Stand-in for the host (Forge, the VR client and the server): one short run of the mod. A VR player
// plays forward root motion toward a mob three blocks ahead; each tick's positions are printed.
// The game folder is the first argument (default: the working folder).
package stubs.example;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkRegistry;

import org.vivecraft.client_vr.VRState;
import org.vivecraft.client_vr.gameplay.VRPlayer;

import yesman.epicfight.api.animation.types.ActionAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class ExampleHost {
    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("fml.gameDir", args.length > 0 ? args[0] : "");
        Class<?> modClass = Class.forName("jp.braranor.epicvivecraftrootmotion.EpicVivecraftRootMotion");
        System.out.println("Constructing mod " + modClass.getAnnotation(Mod.class).value());
        modClass.getConstructor().newInstance();

        VRState.VR_RUNNING = true;
        Level level = new Level();
        LocalPlayer player = new LocalPlayer(level);
        Minecraft.m_91087_().f_91074_ = player;
        VRPlayer.get().roomOrigin = new Vec3(0, 0, 0);
        ServerPlayer serverPlayer = new ServerPlayer(level);
        NetworkRegistry.connect(serverPlayer);
        Mob mob = new Mob(level, 0.6, 1.95);
        mob.setPos(0, 0, 3);

        ActionAnimation animation = new ActionAnimation(new Vec3(0, 0, 0.3));
        LivingEntityPatch<LocalPlayer> patch = new LivingEntityPatch<>(player);
        for (int tick = 1; tick <= 15; tick++) {
            player.f_19797_ = tick;
            serverPlayer.f_19797_ = tick;
            Vec3 position = player.m_20182_();
            serverPlayer.setPos(position.f_82479_, position.f_82480_, position.f_82481_);
            animation.move(patch, () -> animation);
            System.out.printf(Locale.ROOT, "tick %2d player z=%.4f mob z=%.4f%n",
                    tick, player.m_20182_().f_82481_, mob.m_20182_().f_82481_);
        }
    }
}

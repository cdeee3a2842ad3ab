package jp.braranor.epicvivecraftrootmotion;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkRegistry;

import org.vivecraft.client_vr.VRState;
import org.vivecraft.client_vr.gameplay.VRPlayer;

import yesman.epicfight.api.animation.types.ActionAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * The host's part for the tests, as the example plays it: writes the config, constructs the mod,
 * and puts a VR client player, its server twin and mobs in one new level.
 */
final class TestHost {
    static final Path CONFIG = FMLPaths.CONFIGDIR.get().resolve("epicvivecraftrootmotion-common.toml");
    static final Path LOG = FMLPaths.GAMEDIR.get().resolve("logs/epic_vivecraft_root_motion.log");

    static {
        // Every move of the tests comes after this, so a log that an earlier run left cannot answer.
        try {
            Files.deleteIfExists(LOG);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    final Level level = new Level();
    final LocalPlayer player = new LocalPlayer(level);
    final ServerPlayer serverPlayer = new ServerPlayer(level);

    /** config: the file's text, or null for no file. */
    TestHost(String config) throws IOException {
        Files.createDirectories(CONFIG.getParent());
        Files.deleteIfExists(CONFIG);
        if (config != null) {
            Files.writeString(CONFIG, config);
        }
        new EpicVivecraftRootMotion();
        VRState.VR_RUNNING = true;
        Minecraft.m_91087_().f_91074_ = player;
        VRPlayer.get().roomOrigin = new Vec3(0, 0, 0);
        NetworkRegistry.connect(serverPlayer);
    }

    Mob mob(double x, double y, double z) {
        Mob mob = new Mob(level, 0.6, 1.95);
        mob.setPos(x, y, z);
        return mob;
    }

    /** A new tick: the server player takes the client's tick and position, then the root motion plays. */
    void tick(double x, double y, double z) {
        player.f_19797_++;
        serverPlayer.f_19797_ = player.f_19797_;
        move(x, y, z);
    }

    void move(double x, double y, double z) {
        Vec3 position = player.m_20182_();
        serverPlayer.setPos(position.f_82479_, position.f_82480_, position.f_82481_);
        ActionAnimation animation = new ActionAnimation(new Vec3(x, y, z));
        animation.move(new LivingEntityPatch<>(player), () -> animation);
    }

    static List<String> log() throws IOException {
        return Files.readAllLines(LOG);
    }
}

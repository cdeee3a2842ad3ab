// Stand-in for Minecraft's Attributes, holding the one attribute this mod reads.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    /** KNOCKBACK_RESISTANCE */
    public static final Attribute f_22278_ = new Attribute("knockback_resistance", 0.0);

    private Attributes() {
    }
}

// Stand-in for Minecraft's LivingEntity: an entity with attribute values.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private final Map<Attribute, Double> attributes = new HashMap<>();

    public LivingEntity(Level level, double width, double height) {
        super(level, width, height);
    }

    /** Host only: sets an attribute's value. */
    public void setAttributeValue(Attribute attribute, double value) {
        attributes.put(attribute, value);
    }

    /** getAttributeValue */
    public double m_21133_(Attribute attribute) {
        return attributes.getOrDefault(attribute, attribute.defaultValue());
    }
}

// Stand-in for Minecraft's Level: holds its entities and finds them by box or by id.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public class Level {
    private final List<Entity> entities = new ArrayList<>();

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    /** getEntitiesOfClass: entities of the class whose box intersects box and that pass filter. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            AABB other = entity.m_20191_();
            if (type.isInstance(entity)
                    && box.f_82288_ < other.f_82291_ && box.f_82291_ > other.f_82288_
                    && box.f_82289_ < other.f_82292_ && box.f_82292_ > other.f_82289_
                    && box.f_82290_ < other.f_82293_ && box.f_82293_ > other.f_82290_
                    && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** getEntity */
    public Entity m_6815_(int id) {
        for (Entity entity : entities) {
            if (entity.m_19879_() == id) {
                return entity;
            }
        }
        return null;
    }
}

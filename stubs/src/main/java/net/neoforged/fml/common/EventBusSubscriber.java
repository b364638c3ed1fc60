// Stand-in for FML's net.neoforged.fml.common.EventBusSubscriber: marks a class whose static
// @SubscribeEvent methods the loader registers, on the dists it names, on the bus of their events.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid() default "";

    Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };

    /** Kept for the mods that name it; the loader picks the bus from the events. */
    Bus bus() default Bus.GAME;

    enum Bus { GAME, MOD }
}

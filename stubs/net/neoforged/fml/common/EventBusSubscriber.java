// Stand-in for NeoForge's net.neoforged.fml.common.EventBusSubscriber, written for this project (aicompanion); not NeoForge's code.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import net.neoforged.api.distmarker.Dist;

/**
 * Marks a class whose static @SubscribeEvent methods the loader registers. As in NeoForge 21.1, each method goes to the
 * bus its event type belongs to (an IModBusEvent to the mod bus, anything else to NeoForge.EVENT_BUS); {@link #bus()} is not consulted.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    String modid() default "";

    Bus bus() default Bus.GAME;

    enum Bus {
        GAME,
        MOD
    }
}

// Stand-in for Minecraft's net.minecraft.server.Bootstrap, written for this project (aicompanion); not Mojang's code.
package net.minecraft.server;

/** Loads the vanilla content once, in order, so its registries and tags are filled before anyone reads them. */
public final class Bootstrap {
    private static final String[] CONTENT = {
        "net.minecraft.world.level.material.Fluids",
        "net.minecraft.world.level.block.Blocks",
        "net.minecraft.world.item.Items",
        "net.minecraft.world.entity.EntityType",
        "net.minecraft.world.effect.MobEffects",
        "net.minecraft.world.item.alchemy.Potions",
        "net.minecraft.world.item.enchantment.Enchantments",
        "net.minecraft.world.entity.ai.attributes.Attributes",
        "net.minecraft.world.level.block.entity.BlockEntityType",
    };
    private static volatile boolean isBootstrapped;

    private Bootstrap() {
    }

    public static void bootStrap() {
        if (isBootstrapped) return;
        synchronized (Bootstrap.class) {
            if (isBootstrapped) return;
            isBootstrapped = true;
            for (String name : CONTENT) {
                try {
                    Class.forName(name, true, Bootstrap.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("Missing vanilla content class " + name, e);
                }
            }
        }
    }
}

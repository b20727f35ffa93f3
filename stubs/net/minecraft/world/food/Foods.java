// Stand-in for Minecraft's net.minecraft.world.food.Foods, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.food;

/** Food values of the vanilla foods the stand-in carries. */
public final class Foods {
    public static final FoodProperties BREAD = new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build();
    public static final FoodProperties COOKED_BEEF = new FoodProperties.Builder().nutrition(8).saturationModifier(0.8F).build();

    private Foods() {
    }
}

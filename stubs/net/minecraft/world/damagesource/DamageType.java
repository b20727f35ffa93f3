// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.damagesource;

// msgId and exhaustion as in vanilla; the flags stand in for the damage type tags the stand-in checks.
public record DamageType(String msgId, float exhaustion, boolean bypassesArmor, boolean bypassesShield, boolean isProjectile) {
    public DamageType(String msgId, float exhaustion) {
        this(msgId, exhaustion, false, false, false);
    }
}

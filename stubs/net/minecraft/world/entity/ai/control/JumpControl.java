// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.JumpControl, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

// jump() asks for one jump; tick() hands it to the mob for this tick.
public class JumpControl implements Control {
    private final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void jump() {
        this.jump = true;
    }

    public void tick() {
        mob.setJumping(jump);
        jump = false;
    }
}

// Stand-in for Combat Evolution's CEHumanoidPatch: the Epic Fight patch of a humanoid, whose
// updateMotion chooses the motion it shows from its entity's state.
package net.shelmarow.combat_evolution.ai;

import net.minecraft.world.entity.LivingEntity;
import yesman.epicfight.api.animation.LivingMotions;

public class CEHumanoidPatch {
    protected final LivingEntity original;
    public LivingMotions currentCompositeMotion = LivingMotions.IDLE;

    public CEHumanoidPatch(LivingEntity original) {
        this.original = original;
    }

    public void updateMotion(boolean considerInaction) {
        if (!original.isAlive()) {
            currentCompositeMotion = LivingMotions.DEATH;
        } else if (original.isUsingItem()) {
            currentCompositeMotion = LivingMotions.AIM;
        } else {
            currentCompositeMotion = LivingMotions.IDLE;
        }
    }
}

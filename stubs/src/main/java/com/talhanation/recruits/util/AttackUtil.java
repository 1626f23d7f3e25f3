// Stand-in for Recruits' AttackUtil: a recruit's attack hurts its target by its attack damage.
package com.talhanation.recruits.util;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.LivingEntity;

public final class AttackUtil {
    private AttackUtil() {
    }

    public static void performAttack(AbstractRecruitEntity recruit, LivingEntity target) {
        target.hurt(recruit.getAttackDamage());
    }
}

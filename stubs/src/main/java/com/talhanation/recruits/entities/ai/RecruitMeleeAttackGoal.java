// Stand-in for Recruits' RecruitMeleeAttackGoal; m_8037_ is the goal's tick under its runtime name.
package com.talhanation.recruits.entities.ai;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.util.AttackUtil;

import net.minecraft.world.entity.LivingEntity;

public class RecruitMeleeAttackGoal {
    private final AbstractRecruitEntity recruit;

    public RecruitMeleeAttackGoal(AbstractRecruitEntity recruit) {
        this.recruit = recruit;
    }

    public void m_8037_() {
        LivingEntity target = recruit.getTarget();
        if (target != null && target.isAlive()) {
            AttackUtil.performAttack(recruit, target);
        }
    }
}

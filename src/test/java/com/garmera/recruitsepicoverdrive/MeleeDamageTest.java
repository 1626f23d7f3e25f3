/*
 * Ticks the recruit melee goal once against a fresh target. Expects RecruitEntity and its
 * subclasses to deal no damage, while BowmanEntity still hits.
 */
package com.garmera.recruitsepicoverdrive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.entities.ai.RecruitMeleeAttackGoal;

import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

class MeleeDamageTest {
    static class VeteranRecruit extends RecruitEntity {
    }

    @Test
    void listedRecruitsAndTheirSubclassesLeaveDamageToCombatEvolutionOthersDealIt() {
        assertEquals(20, targetHealthAfterTick(new RecruitEntity()));
        assertEquals(20, targetHealthAfterTick(new VeteranRecruit()));
        assertEquals(18, targetHealthAfterTick(new BowmanEntity()));
    }

    /**
     * Stub entities start at 20 health and deal 2, so 20 means no hit landed and 18 means one
     * ordinary hit.
     */
    private static float targetHealthAfterTick(AbstractRecruitEntity recruit) {
        recruit.setTarget(new LivingEntity());
        new RecruitMeleeAttackGoal(recruit).m_8037_();
        return recruit.getTarget().getHealth();
    }
}

/*
 * Redirects the attack call inside the Recruits melee goal so that recruits whose class, or any
 * superclass, is named in a fixed set skip it, while every other recruit still makes the call with
 * the same recruit and target.
 */
package com.garmera.recruitsepicoverdrive.mixin;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.util.AttackUtil;

import java.util.Set;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Skips the Recruits {@link AttackUtil#performAttack} call in the melee goal's
 * tick for the recruit classes whose melee damage is left to Combat Evolution;
 * all other recruits attack as before.
 */
@Mixin(targets = "com.talhanation.recruits.entities.ai.RecruitMeleeAttackGoal", remap = false)
public abstract class RecruitMeleeAttackGoalMixin {
    /**
     * Checked against each class in the recruit's superclass chain. The bow, crossbow, nomad,
     * messenger and scout classes are absent here, so those recruits keep the Recruits attack.
     */
    private static final Set<String> overdrive$ceMeleeRecruitClasses = Set.of(
            "com.talhanation.recruits.entities.RecruitEntity",
            "com.talhanation.recruits.entities.RecruitShieldmanEntity",
            "com.talhanation.recruits.entities.HorsemanEntity",
            "com.talhanation.recruits.entities.CommanderEntity",
            "com.talhanation.recruits.entities.CaptainEntity",
            "com.talhanation.recruits.entities.VillagerNobleEntity",
            "com.talhanation.recruits.entities.SiegeEngineerEntity"
    );

    /**
     * Every matching call inside that method is routed here; remap = false keeps the method and
     * target names exactly as written.
     */
    @Redirect(
            method = "m_8037_",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/talhanation/recruits/util/AttackUtil;performAttack(Lcom/talhanation/recruits/entities/AbstractRecruitEntity;Lnet/minecraft/world/entity/LivingEntity;)V",
                    remap = false
            ),
            remap = false
    )
    private void recruitsEpicOverdrive$letCombatEvolutionOwnDamage(AbstractRecruitEntity recruit, LivingEntity target) {
        // The class check walks the superclass chain again on every call; there is no cache.
        if (overdrive$isCEMeleeRecruit(recruit.getClass())) {
            // Damage for these recruit classes is left to Combat Evolution.
            return;
        }
        AttackUtil.performAttack(recruit, target);
    }

    private static boolean overdrive$isCEMeleeRecruit(Class<?> recruitClass) {
        for (Class<?> current = recruitClass; current != null; current = current.getSuperclass()) {
            if (overdrive$ceMeleeRecruitClasses.contains(current.getName())) {
                return true;
            }
        }
        return false;
    }

}

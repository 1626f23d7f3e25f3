/*
 * Checks which composite motion CEHumanoidPatch.updateMotion picks for a shield-holding recruit.
 * BLOCK_SHIELD is expected for a block command, aggression or a live target, where the stub's own
 * updateMotion would give AIM or IDLE. The patch object is kept across calls, so some expectations
 * depend on earlier updates.
 */
package com.garmera.recruitsepicoverdrive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static yesman.epicfight.api.animation.LivingMotions.AIM;
import static yesman.epicfight.api.animation.LivingMotions.BLOCK_SHIELD;
import static yesman.epicfight.api.animation.LivingMotions.IDLE;

import com.talhanation.recruits.entities.RecruitEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.shelmarow.combat_evolution.ai.CEHumanoidPatch;

import org.junit.jupiter.api.Test;

import yesman.epicfight.api.animation.LivingMotions;

class ShieldPoseTest {
    /**
     * The stub ItemStack holds only its item, so one instance serves every hand and every test.
     */
    private static final ItemStack SHIELD = new ItemStack(new ShieldItem());

    private static LivingMotions update(CEHumanoidPatch patch) {
        patch.updateMotion(false);
        return patch.currentCompositeMotion;
    }

    private static <T extends LivingEntity> T shielded(T entity) {
        entity.setItemInHand(InteractionHand.OFF_HAND, SHIELD);
        return entity;
    }

    @Test
    void blockCommandShowsThePoseAndItsEndWaitsForAFreshRaise() {
        RecruitEntity recruit = new RecruitEntity();
        recruit.setItemInHand(InteractionHand.MAIN_HAND, SHIELD);
        recruit.setTarget(new LivingEntity());
        CEHumanoidPatch patch = new CEHumanoidPatch(recruit);
        recruit.setShouldBlock(true);
        recruit.startUsingItem(InteractionHand.MAIN_HAND);
        assertEquals(BLOCK_SHIELD, update(patch));

        // With the shield still raised after the command ends, AIM must hold on repeat, and IDLE
        // after lowering must also hold. Only the new raise at the end restores the pose, with
        // shouldBlock now false.
        recruit.setShouldBlock(false);
        assertEquals(AIM, update(patch));
        assertEquals(AIM, update(patch));
        recruit.stopUsingItem();
        assertEquals(IDLE, update(patch));
        assertEquals(IDLE, update(patch));
        recruit.startUsingItem(InteractionHand.MAIN_HAND);
        assertEquals(BLOCK_SHIELD, update(patch));
    }

    @Test
    void aLiveTargetOrAggressionShowsThePoseUnlessAnotherItemIsInUse() {
        RecruitEntity recruit = shielded(new RecruitEntity());
        CEHumanoidPatch patch = new CEHumanoidPatch(recruit);
        assertEquals(IDLE, update(patch));
        recruit.setAggressive(true);
        assertEquals(BLOCK_SHIELD, update(patch));
        recruit.setAggressive(false);
        LivingEntity target = new LivingEntity();
        recruit.setTarget(target);
        assertEquals(BLOCK_SHIELD, update(patch));
        // A non-shield item in use wins over the live target, so the stub's AIM comes through.
        recruit.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(new Item()));
        recruit.startUsingItem(InteractionHand.MAIN_HAND);
        assertEquals(AIM, update(patch));
        recruit.stopUsingItem();
        // 20 damage takes the target from 20 to 0 health, so isAlive is false and a dead target no
        // longer keeps the pose.
        target.hurt(20);
        assertEquals(IDLE, update(patch));
    }

    @Test
    void withoutAShieldOrAListedRecruitTheMotionIsLeftAloneAndTheStateReset() {
        RecruitEntity recruit = shielded(new RecruitEntity());
        recruit.setTarget(new LivingEntity());
        CEHumanoidPatch patch = new CEHumanoidPatch(recruit);
        recruit.setShouldBlock(true);
        assertEquals(BLOCK_SHIELD, update(patch));
        recruit.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        assertEquals(IDLE, update(patch));
        recruit.setShouldBlock(false);
        shielded(recruit);
        assertEquals(BLOCK_SHIELD, update(patch));

        // A plain LivingEntity is not a recruit, so the same shield and target leave the stub's
        // IDLE.
        LivingEntity villager = shielded(new LivingEntity());
        villager.setTarget(new LivingEntity());
        assertEquals(IDLE, update(new CEHumanoidPatch(villager)));
    }
}

// Stand-in for Minecraft's LivingEntity (with the target and aggression of its Mob subclass):
// health, attack damage, two hands, the item in use, a target.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class LivingEntity {
    private float health = 20;
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;
    private ItemStack useItem = ItemStack.EMPTY;
    private LivingEntity target;
    private boolean aggressive;

    public float getHealth() {
        return health;
    }

    public boolean isAlive() {
        return health > 0;
    }

    /**
     * Unlike Minecraft's, hurt takes the bare amount: no damage source, armor or invulnerability
     * time.
     */
    public void hurt(float amount) {
        health = Math.max(0, health - amount);
    }

    public float getAttackDamage() {
        return 2;
    }

    public ItemStack getMainHandItem() {
        return mainHand;
    }

    public ItemStack getOffhandItem() {
        return offHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            mainHand = stack;
        } else {
            offHand = stack;
        }
    }

    /**
     * Switches even mid-use, whereas Minecraft ignores this call while an item is in use.
     */
    public void startUsingItem(InteractionHand hand) {
        useItem = hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public boolean isAggressive() {
        return aggressive;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }
}

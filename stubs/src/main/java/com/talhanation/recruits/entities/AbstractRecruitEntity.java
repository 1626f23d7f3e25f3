// Stand-in for Recruits' AbstractRecruitEntity: a recruit that can be commanded to block.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.LivingEntity;

public abstract class AbstractRecruitEntity extends LivingEntity {
    private boolean shouldBlock;

    public boolean getShouldBlock() {
        return shouldBlock;
    }

    public void setShouldBlock(boolean shouldBlock) {
        this.shouldBlock = shouldBlock;
    }
}

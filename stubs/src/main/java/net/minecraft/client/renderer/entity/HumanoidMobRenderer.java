// Stand-in for Minecraft's HumanoidMobRenderer: the renderer of a mob with a humanoid body.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.LivingEntity;

public class HumanoidMobRenderer<T extends LivingEntity, M> extends LivingEntityRenderer<T, M> {
}

// The example: starts the mod as a client the way the host does, then fires what the game would
// and prints what each of the mod's features did.
package standin;

import java.util.List;
import java.util.Map;

import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.entities.ai.RecruitMeleeAttackGoal;

import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.shelmarow.combat_evolution.ai.CEHumanoidPatch;
import yesman.epicfight.client.ClientEngine;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        ModLoader mods = ModLoader.load(Dist.CLIENT);

        Map<Class<?>, HumanoidMobRenderer<LivingEntity, Object>> renderers = Map.of(
                RecruitEntity.class, new HumanoidMobRenderer<>(), LivingEntity.class, new HumanoidMobRenderer<>());
        mods.modBus.post(new EntityRenderersEvent.AddLayers(renderers));
        for (LivingEntity entity : List.of(new RecruitEntity(), new RecruitEntity(), new LivingEntity())) {
            for (int frame = 0; frame < 2; frame++) {
                mods.forgeBus.post(new RenderLivingEvent.Pre<>(entity, renderers.get(entity.getClass())));
            }
        }
        System.out.println("Vanilla renderers: " + renderers);
        System.out.println("Epic Fight renderers: " + ClientEngine.getInstance().renderEngine.entityRendererCache);

        RecruitEntity recruit = new RecruitEntity();
        recruit.setTarget(new LivingEntity());
        new RecruitMeleeAttackGoal(recruit).m_8037_();
        BowmanEntity bowman = new BowmanEntity();
        bowman.setTarget(new LivingEntity());
        new RecruitMeleeAttackGoal(bowman).m_8037_();
        System.out.println("Melee goal ticked: recruit's target health " + recruit.getTarget().getHealth()
                + ", bowman's target health " + bowman.getTarget().getHealth());

        recruit.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(new ShieldItem()));
        CEHumanoidPatch patch = new CEHumanoidPatch(recruit);
        patch.updateMotion(true);
        System.out.println("Shielded recruit with a target shows " + patch.currentCompositeMotion);
        recruit.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        patch.updateMotion(true);
        System.out.println("Without its shield it shows " + patch.currentCompositeMotion);
    }
}

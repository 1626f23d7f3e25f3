/*
 * Loads the mod as client and as dedicated server, then probes each bus by posting one event and
 * reading the renderer's layers from its stub toString, where "[]" means no listener acted. On the
 * client, AddLayers must work only on the mod bus and render events only on the forge bus. The
 * server must react to neither. The startup banner is read from captured stdout.
 */
package com.garmera.recruitsepicoverdrive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import com.talhanation.recruits.entities.RecruitEntity;

import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.EventBus;

import org.junit.jupiter.api.Test;

import standin.ModLoader;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;

class ModLoadTest {
    @Test
    void constructsEntryAndRegistersEachSubscriberOnItsBusForTheClientOnly() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Stdout is restored in finally, so a failing load cannot leave it redirected.
        System.setOut(new PrintStream(printed, true));
        ModLoader client;
        try {
            client = ModLoader.load(Dist.CLIENT);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("[Recruits Epic Overdrive] 1.0.3 loaded"));

        assertEquals("HumanoidMobRenderer[]", addLayers(client.forgeBus));
        assertEquals("HumanoidMobRenderer[ArmorDecorationLayer]", addLayers(client.modBus));
        // render stores a new patched renderer on each call, so this mod-bus post leaves nothing
        // behind for the forge-bus check that follows.
        assertEquals("PatchedLivingEntityRenderer[]", render(client.modBus));
        assertEquals("PatchedLivingEntityRenderer[PatchedArmorDecorationLayer[mesh=Mesh[name=biped]]]",
                render(client.forgeBus));

        ModLoader server = ModLoader.load(Dist.DEDICATED_SERVER);
        assertEquals("HumanoidMobRenderer[]", addLayers(server.modBus));
        assertEquals("PatchedLivingEntityRenderer[]", render(server.forgeBus));
    }

    private static String addLayers(EventBus bus) {
        HumanoidMobRenderer<LivingEntity, Object> renderer = new HumanoidMobRenderer<>();
        bus.post(new EntityRenderersEvent.AddLayers(Map.of(RecruitEntity.class, renderer)));
        return renderer.toString();
    }

    private static String render(EventBus bus) {
        PatchedLivingEntityRenderer patched = new PatchedLivingEntityRenderer();
        // The cache is a shared singleton, and this entry replaces any recruit renderer put there
        // before.
        ClientEngine.getInstance().renderEngine.entityRendererCache.put(RecruitEntity.class, patched);
        RenderLivingEvent.Pre<LivingEntity, Object> event =
                new RenderLivingEvent.Pre<>(new RecruitEntity(), new HumanoidMobRenderer<>());
        // Canceled by an earlier listener: the subscriber still receives it.
        event.setCanceled(true);
        bus.post(event);
        return patched.toString();
    }
}

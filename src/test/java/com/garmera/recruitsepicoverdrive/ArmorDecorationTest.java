/*
 * Checks the Epic Knights armor-decoration support on a client load. AddLayers on the mod bus must
 * add ArmorDecorationLayer to a recruit renderer only when both epicfight and magistuarmory are in
 * ModList. Recruit render events on the forge bus must attach a layer once to the Epic Fight
 * renderer cached for the recruit class. Expected log lines are checked through captured
 * System.err.
 */
package com.garmera.recruitsepicoverdrive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import com.talhanation.recruits.entities.RecruitEntity;

import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ModLoader;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;

class ArmorDecorationTest {
    /** Counts the layers it takes, after refusing the given number of attempts. */
    public static class CountingRenderer extends PatchedLivingEntityRenderer {
        int refusals;
        int added;

        @Override
        public void addPatchedLayerAlways(Class<?> originalLayerClass, Object layer) {
            // The post-decrement compares first: with refusals 2, the first call sees 2 and
            // throws, the second sees 1 and throws, and the third sees 0 and is counted. After
            // that the field goes negative and every call is accepted.
            if (refusals-- > 0) {
                throw new IllegalStateException("renderer busy");
            }
            added++;
            super.addPatchedLayerAlways(originalLayerClass, layer);
        }
    }

    private ModLoader mods;

    @BeforeEach
    void load() throws Exception {
        mods = ModLoader.load(Dist.CLIENT);
    }

    @Test
    void addLayersGivesHumanoidRenderersTheDecorationLayerOnlyWithBothModsLoaded() {
        for (List<String> installed : List.of(List.of("epicfight"), List.of("magistuarmory"))) {
            // ModList.of replaces the static instance that the AddLayers listener will see.
            ModList.of(installed);
            assertEquals("", addLayers());
        }
        ModList.of(List.of("epicfight", "magistuarmory"));
        assertTrue(addLayers().contains("Verified Epic Knights vanilla armor-decoration layers"));
    }

    private String addLayers() {
        HumanoidMobRenderer<LivingEntity, Object> renderer = new HumanoidMobRenderer<>();
        String logged = logged(() -> mods.modBus.post(new EntityRenderersEvent.AddLayers(Map.of(RecruitEntity.class, renderer))));
        // Returns the captured stderr only when the stub toString shows exactly one
        // ArmorDecorationLayer, else "". So "" covers both a missing layer and a layer added
        // without any log line.
        return renderer.toString().equals("HumanoidMobRenderer[ArmorDecorationLayer]") ? logged : "";
    }

    @Test
    void recruitRendererGetsThePatchedLayerOnceAndNonRecruitsNone() {
        CountingRenderer recruits = patchedRendererOf(RecruitEntity.class);
        CountingRenderer others = patchedRendererOf(LivingEntity.class);
        HumanoidMobRenderer<LivingEntity, Object> vanilla = new HumanoidMobRenderer<>();
        String logged = logged(() -> {
            // Two recruits rendered twice make four recruit posts, yet added must be 1, so
            // attachment happens once per cached renderer, not once per entity or frame.
            for (LivingEntity entity : List.of(new RecruitEntity(), new RecruitEntity(), new LivingEntity())) {
                mods.forgeBus.post(new RenderLivingEvent.Pre<>(entity, vanilla));
                mods.forgeBus.post(new RenderLivingEvent.Pre<>(entity, vanilla));
            }
        });
        assertEquals(1, recruits.added);
        assertEquals(0, others.added);
        // Limit -1 keeps trailing empty pieces, so pieces minus one counts the occurrences even
        // when the message ends the log: one match gives two pieces.
        assertEquals(1, logged.split("Attached Epic Knights", -1).length - 1);
        assertTrue(logged.contains("(vanilla decoration layer present=false)"));
    }

    @Test
    void aRendererThatFailsIsLoggedOnceAndTriedAgainOnItsNextRender() {
        CountingRenderer recruits = patchedRendererOf(RecruitEntity.class);
        // Frames 0 and 1 throw and frame 2 is counted. One log line for two failures, together
        // with added 1, shows the renderer is tried again after failing.
        recruits.refusals = 2;
        HumanoidMobRenderer<LivingEntity, Object> vanilla = new HumanoidMobRenderer<>();
        String logged = logged(() -> {
            for (int frame = 0; frame < 3; frame++) {
                mods.forgeBus.post(new RenderLivingEvent.Pre<>(new RecruitEntity(), vanilla));
            }
        });
        assertEquals(1, logged.split("Could not attach", -1).length - 1);
        assertEquals(1, recruits.added);
    }

    /**
     * Overwrites the singleton cache entry for that class, so each test sees only its own
     * renderer.
     */
    private static CountingRenderer patchedRendererOf(Class<?> entityType) {
        CountingRenderer renderer = new CountingRenderer();
        ClientEngine.getInstance().renderEngine.entityRendererCache.put(entityType, renderer);
        return renderer;
    }

    private static String logged(Runnable action) {
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        System.setErr(new PrintStream(logged, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return logged.toString();
    }
}

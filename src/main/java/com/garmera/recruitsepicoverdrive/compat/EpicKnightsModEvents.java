/*
 * On the client's mod event bus, when renderer layers are being added, this loads magistuarmory's
 * item class and render class by name. It then calls the render class's static two-argument
 * addLayers with the item singleton and the event. LOWEST priority places this call after the
 * listeners at higher priorities for the same event. Any failure, from a missing class to an
 * exception thrown inside addLayers, is caught and logged rather than propagated.
 */
package com.garmera.recruitsepicoverdrive.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import com.garmera.recruitsepicoverdrive.Entry;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Invokes Magistuarmory's addLayers at LOWEST priority so its vanilla
 * armor-decoration layers are installed for humanoid renderers.
 */
@Mod.EventBusSubscriber(
        modid = Entry.MOD_ID,
        bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class EpicKnightsModEvents {
    private static final String MOD_ITEMS =
            "com.magistuarmory.item.ModItems";
    private static final String MOD_RENDER_IMPL =
            "com.magistuarmory.client.render.forge.ModRenderImpl";

    private EpicKnightsModEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAddLayers(final EntityRenderersEvent.AddLayers event) {
        // Uses the shared mod check, so nothing is loaded unless both mods are present.
        if (!EpicKnightsClientCompat.compatModsLoaded()) {
            return;
        }
        try {
            final ClassLoader loader =
                    EpicKnightsModEvents.class.getClassLoader();
            // Both classes are initialized on load, so their static initializers run before
            // addLayers is called.
            final Class<?> itemsClass = Class.forName(MOD_ITEMS, true, loader);
            final Object items = findInstance(itemsClass);
            final Class<?> renderClass = Class.forName(MOD_RENDER_IMPL, true, loader);
            // The receiver is null because the method is static; the arguments are passed as the
            // item singleton first and the event second.
            findAddLayersMethod(renderClass).invoke(null, items, event);
            EpicKnightsClientCompat.logInfo("Verified Epic Knights vanilla armor-decoration layers for humanoid renderers.");
        } catch (final Throwable throwable) {
            EpicKnightsClientCompat.logError("Could not verify Epic Knights vanilla armor-decoration layers", throwable);
        }
    }

    /**
     * Returns the value of a public static field named INSTANCE, or failing that instance. A
     * non-static field or no such field ends in a NoSuchFieldException naming INSTANCE.
     */
    private static Object findInstance(final Class<?> type)
            throws ReflectiveOperationException {
        for (final String fieldName : new String[]{"INSTANCE", "instance"}) {
            try {
                final Field field = type.getField(fieldName);
                if (Modifier.isStatic(field.getModifiers())) {
                    return field.get(null);
                }
            } catch (final NoSuchFieldException ignored) {
                // Try the next naming variant, then fail below.
            }
        }
        throw new NoSuchFieldException(type.getName() + ".INSTANCE");
    }

    /**
     * Returns the first public static addLayers with two parameters. Parameter types are not
     * checked, so the invoke above throws if they do not accept the item singleton and the event.
     */
    private static Method findAddLayersMethod(final Class<?> type)
            throws NoSuchMethodException {
        for (final Method method : type.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())
                    && method.getName().equals("addLayers")
                    && method.getParameterCount() == 2) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + ".addLayers");
    }
}

/*
 * Hooks the start of each living-entity render on the client. For entities whose class or a
 * superclass is in a recruits entity package, it gives the entity's patched renderer from the
 * epicfight render engine an armor-decoration layer from magistuarmory. Both mods are reached only
 * through reflection and class names, so the class loads without them, and nothing happens unless
 * both mod IDs are loaded. The renderer is found through the client engine singleton, checked for
 * an existing layer by scanning its map fields, then given a new layer keyed by the decoration
 * layer class. Two identity sets shared across calls record the renderers already handled and the
 * renderers whose failure was already logged. Logging goes through the game's logger by
 * reflection, falling back to the standard streams.
 */
package com.garmera.recruitsepicoverdrive.compat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.garmera.recruitsepicoverdrive.Entry;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Attaches Magistuarmory's patched armor-decoration layer to the Epic Fight
 * PatchedLivingEntityRenderer used for Recruits entities, once per renderer.
 * All access to the other mods is done through reflection.
 */
@Mod.EventBusSubscriber(
        modid = Entry.MOD_ID,
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class EpicKnightsClientCompat {
    /**
     * Mod IDs checked by compatModsLoaded; package-private so the mod-bus subscriber shares the
     * same check.
     */
    static final String EPIC_KNIGHTS_MOD_ID = "magistuarmory";
    static final String EPIC_FIGHT_MOD_ID = "epicfight";

    /**
     * Fully qualified names that are resolved at runtime or compared with getName, so none of
     * these classes is needed at compile time.
     */
    private static final String CLIENT_ENGINE =
            "yesman.epicfight.client.ClientEngine";
    private static final String PATCHED_LIVING_RENDERER =
            "yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer";
    private static final String MESHES =
            "yesman.epicfight.api.client.model.Meshes";
    private static final String DECORATION_LAYER =
            "com.magistuarmory.client.render.entity.layer.ArmorDecorationLayer";
    private static final String PATCHED_DECORATION_LAYER =
            "com.magistuarmory.compat.PatchedArmorDecorationLayer";

    /**
     * Renderers that have already been handled, compared by identity rather than equals, so
     * distinct renderer instances are tracked separately; the set is also the lock for the check,
     * attach and add in onRenderLiving.
     */
    private static final Set<Object> PATCHED_RENDERERS =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Event renderers whose attach failure has already been logged, also compared by identity, so
     * a failure that repeats every frame is reported once per renderer.
     */
    private static final Set<Object> FAILED_RENDERERS =
            Collections.newSetFromMap(new IdentityHashMap<>());

    private EpicKnightsClientCompat() {
    }

    /**
     * HIGHEST priority runs this before lower-priority listeners, and receiveCanceled makes it run
     * even if an earlier listener cancelled the event, so the attach step does not depend on the
     * render going ahead.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onRenderLiving(final RenderLivingEvent.Pre<?, ?> event) {
        // The mod check comes first, so no reflection happens when either mod is absent.
        if (!compatModsLoaded()) {
            return;
        }
        // The entity is read reflectively; any failure yields null, and the event is skipped
        // rather than thrown.
        final Object livingEntity = safeEntity(event);
        if (livingEntity == null || !isRecruitEntity(livingEntity.getClass())) {
            return;
        }

        try {
            // The patched renderer comes from the epicfight render engine, not from the event.
            // Null, or a class outside PATCHED_LIVING_RENDERER's hierarchy, returns without
            // recording anything, so the entity is checked again on the next frame.
            final Object patchedRenderer =
                    getCurrentPatchedRenderer(livingEntity);
            if (patchedRenderer == null
                    || !isPatchedLivingRenderer(patchedRenderer.getClass())) {
                return;
            }

            // Holding the lock makes the contains, the attach and the add one step, so two threads
            // cannot both add the layer to one renderer.
            synchronized (PATCHED_RENDERERS) {
                if (PATCHED_RENDERERS.contains(patchedRenderer)) {
                    return;
                }

                final ClassLoader loader =
                        EpicKnightsClientCompat.class.getClassLoader();
                // The decoration layer class is loaded without initializing it, because it only
                // serves as the key passed to addPatchedLayerAlways and searched for by
                // hasPatchedLayer.
                final Class<?> layerKey = Class.forName(
                        DECORATION_LAYER, false, loader);
                // Creation is skipped when any Map field of the renderer already has this key, but
                // the renderer is still marked as handled below.
                if (!hasPatchedLayer(patchedRenderer, layerKey)) {
                    final Object patchedLayer =
                            createEpicKnightsPatchedLayer(loader);
                    // The method is matched only by name and by having two parameters, and it is
                    // invoked with the key class first and the new layer second.
                    findMethod(
                            patchedRenderer.getClass(),
                            "addPatchedLayerAlways",
                            2).invoke(patchedRenderer, layerKey, patchedLayer);
                }
                // The renderer is marked only after the attach succeeds; an exception above leaves
                // it unmarked, so the attach is retried on later frames while FAILED_RENDERERS
                // limits the logging.
                PATCHED_RENDERERS.add(patchedRenderer);

                // The event's own renderer is inspected only to report in the log message whether
                // it already has a decoration layer; it does not change what was attached.
                final Object originalRenderer = invokeNoArg(event, "getRenderer");
                final boolean vanillaLayerPresent =
                        hasVanillaDecorationLayer(originalRenderer);
                logInfo("Attached Epic Knights animated armor decorations to Recruits renderer "
                        + patchedRenderer.getClass().getName()
                        + " (vanilla decoration layer present="
                        + vanillaLayerPresent
                        + ").");
            }
        } catch (final Throwable throwable) {
            // Failures are keyed by the event's renderer, and add returns true only the first time
            // for that renderer. When the renderer cannot be read, the key is null and the error
            // is logged on every occurrence.
            final Object failedKey = safeRenderer(event);
            synchronized (FAILED_RENDERERS) {
                if (failedKey == null || FAILED_RENDERERS.add(failedKey)) {
                    logError(
                            "Could not attach Epic Knights animated armor decorations to a Recruit",
                            throwable);
                }
            }
        }
    }

    /**
     * Returns true only when the mod list is non-null and both mod IDs are loaded.
     */
    static boolean compatModsLoaded() {
        final ModList modList = ModList.get();
        return modList != null
                && modList.isLoaded(EPIC_KNIGHTS_MOD_ID)
                && modList.isLoaded(EPIC_FIGHT_MOD_ID);
    }

    /**
     * Gets the client engine singleton through its static getInstance, reads its public
     * renderEngine field, and asks that engine for this entity's renderer; returns null when the
     * engine has no render engine.
     */
    private static Object getCurrentPatchedRenderer(final Object livingEntity)
            throws ReflectiveOperationException {
        final Class<?> clientEngineClass = Class.forName(
                CLIENT_ENGINE,
                false,
                EpicKnightsClientCompat.class.getClassLoader());
        final Object clientEngine =
                clientEngineClass.getMethod("getInstance").invoke(null);
        final Object renderEngine =
                clientEngineClass.getField("renderEngine").get(clientEngine);
        if (renderEngine == null) {
            return null;
        }

        // getEntityRenderer is chosen by name and by a single parameter that accepts this entity's
        // class, taking the first match in getMethods order.
        Method getter = null;
        for (final Method method : renderEngine.getClass().getMethods()) {
            if (method.getName().equals("getEntityRenderer")
                    && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isAssignableFrom(
                            livingEntity.getClass())) {
                getter = method;
                break;
            }
        }
        // When no overload fits, a reflective exception is thrown, which onRenderLiving catches
        // and logs.
        if (getter == null) {
            throw new NoSuchMethodException(
                    "RenderEngine.getEntityRenderer(Entity)");
        }
        return getter.invoke(renderEngine, livingEntity);
    }

    /**
     * Builds a decoration layer around the value of the static BIPED field on MESHES. The layer
     * class is initialized on load because one of its constructors runs below.
     */
    private static Object createEpicKnightsPatchedLayer(
            final ClassLoader loader) throws ReflectiveOperationException {
        final Class<?> meshes = Class.forName(MESHES, false, loader);
        final Object biped = meshes.getField("BIPED").get(null);
        final Class<?> layerClass = Class.forName(
                PATCHED_DECORATION_LAYER,
                true,
                loader);

        // Public constructors are tried first, matching one with a single parameter that accepts
        // the BIPED value.
        for (final Constructor<?> constructor : layerClass.getConstructors()) {
            if (constructor.getParameterCount() == 1
                    && constructor.getParameterTypes()[0].isInstance(biped)) {
                return constructor.newInstance(biped);
            }
        }
        // Then any declared constructor with a matching parameter is made accessible and used,
        // which lets a non-public constructor serve.
        for (final Constructor<?> constructor : layerClass.getDeclaredConstructors()) {
            if (constructor.getParameterCount() == 1
                    && constructor.getParameterTypes()[0].isAssignableFrom(
                            biped.getClass())) {
                constructor.setAccessible(true);
                return constructor.newInstance(biped);
            }
        }
        // No one-argument constructor fits, so the failure names the expected signature.
        throw new NoSuchMethodException(
                "PatchedArmorDecorationLayer(AssetAccessor)");
    }

    /**
     * Walks the renderer's class and its superclasses, reads each instance field declared as a
     * Map, and returns true as soon as one contains layerKey as a key. Static and non-Map fields
     * are skipped.
     */
    private static boolean hasPatchedLayer(
            final Object patchedRenderer, final Class<?> layerKey) {
        Class<?> current = patchedRenderer.getClass();
        while (current != null && current != Object.class) {
            for (final Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        || !Map.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    // Fields are forced accessible. When the module system refuses, the
                    // RuntimeException is swallowed and the scan moves on, so an unreadable field
                    // counts as not containing the key.
                    field.setAccessible(true);
                    final Object value = field.get(patchedRenderer);
                    if (value instanceof Map<?, ?> map
                            && map.containsKey(layerKey)) {
                        return true;
                    }
                } catch (final ReflectiveOperationException ignored) {
                    // Unreadable field; keep scanning.
                } catch (final RuntimeException ignored) {
                    // Inaccessible Java-module fields must not break rendering.
                }
            }
            current = current.getSuperclass();
        }
        return false;
    }

    /**
     * Used only for the log message. Walks the event renderer's class chain, iterates each
     * instance field declared as an Iterable, and returns true on the first element whose runtime
     * class name equals DECORATION_LAYER exactly, so subclasses of that layer do not count.
     */
    private static boolean hasVanillaDecorationLayer(Object originalRenderer) {
        if (originalRenderer == null) {
            return false;
        }
        Class<?> current = originalRenderer.getClass();
        while (current != null && current != Object.class) {
            for (final Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        || !Iterable.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    final Object value = field.get(originalRenderer);
                    if (!(value instanceof Iterable<?> layers)) {
                        continue;
                    }
                    for (final Object layer : layers) {
                        if (layer != null
                                && DECORATION_LAYER.equals(
                                        layer.getClass().getName())) {
                            return true;
                        }
                    }
                } catch (final ReflectiveOperationException ignored) {
                    // Unreadable field; this check is only for diagnostics.
                } catch (final RuntimeException ignored) {
                    // Do not let diagnostic-only reflection affect rendering.
                }
            }
            current = current.getSuperclass();
        }
        return false;
    }

    /**
     * Matches by name up the whole superclass chain, so any subclass of the patched living
     * renderer passes; interfaces are not checked.
     */
    private static boolean isPatchedLivingRenderer(final Class<?> type) {
        Class<?> current = type;
        while (current != null) {
            if (PATCHED_LIVING_RENDERER.equals(current.getName())) {
                return true;
            }
            current = current.getSuperclass();
        }
        return false;
    }

    /**
     * Returns true if the class, or any superclass below Object, has a name starting with one of
     * the two recruits entity package prefixes. A subclass declared in another package therefore
     * still counts, and so do classes in nested subpackages.
     */
    private static boolean isRecruitEntity(final Class<?> type) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            final String name = current.getName();
            if (name.startsWith("com.talhanation.recruits.entities.")
                    || name.startsWith("com.talhanation.recruits.world.entity.")) {
                return true;
            }
            current = current.getSuperclass();
        }
        return false;
    }

    /**
     * Returns the first public method, inherited ones included, with this name and parameter
     * count. Parameter types are not compared, so among overloads with the same count, getMethods
     * order decides.
     */
    private static Method findMethod(
            final Class<?> type,
            final String name,
            final int parameterCount) throws NoSuchMethodException {
        for (final Method method : type.getMethods()) {
            if (method.getName().equals(name)
                    && method.getParameterCount() == parameterCount) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * Any Throwable, including a missing method, becomes null so the hook can skip the event.
     */
    private static Object safeEntity(final RenderLivingEvent.Pre<?, ?> event) {
        try {
            return invokeNoArg(event, "getEntity");
        } catch (final Throwable ignored) {
            return null;
        }
    }

    private static Object safeRenderer(final RenderLivingEvent.Pre<?, ?> event) {
        try {
            return invokeNoArg(event, "getRenderer");
        } catch (final Throwable ignored) {
            return null;
        }
    }

    /**
     * Calls the first public zero-argument method with this name, first calling setAccessible when
     * canAccess reports that this class cannot reach it.
     */
    private static Object invokeNoArg(
            final Object value, final String methodName)
            throws ReflectiveOperationException {
        for (final Method method : value.getClass().getMethods()) {
            if (method.getName().equals(methodName)
                    && method.getParameterCount() == 0) {
                if (!method.canAccess(value)) {
                    method.setAccessible(true);
                }
                return method.invoke(value);
            }
        }
        throw new NoSuchMethodException(
                value.getClass().getName() + "." + methodName + "()");
    }

    /**
     * Package-private so the mod-bus subscriber logs through the same path and tag.
     */
    static void logInfo(final String message) {
        log("info", "[Recruits Epic Overdrive] " + message, null);
    }

    /**
     * Appends the throwable's simple class name and message to the text, and passes the throwable
     * on so a stack trace can be printed.
     */
    static void logError(final String message, final Throwable throwable) {
        log(
                "error",
                "[Recruits Epic Overdrive] " + message + ": "
                        + throwable.getClass().getSimpleName()
                        + ": " + throwable.getMessage(),
                throwable);
    }

    /**
     * Fetches the game's logger through LogUtils.getLogger by reflection and calls the logger
     * method named after level. With a throwable it first looks for level(String, Throwable);
     * without one, or if none matches, it uses level(String). For example, "error" with an
     * exception picks error(String, Throwable).
     */
    private static void log(
            final String level,
            final String message,
            final Throwable throwable) {
        try {
            final Class<?> logUtils = Class.forName("com.mojang.logging.LogUtils");
            final Object logger = logUtils.getMethod("getLogger").invoke(null);
            if (throwable != null) {
                for (final Method method : logger.getClass().getMethods()) {
                    if (method.getName().equals(level)
                            && method.getParameterCount() == 2
                            && method.getParameterTypes()[0] == String.class
                            && Throwable.class.isAssignableFrom(
                                    method.getParameterTypes()[1])) {
                        method.invoke(logger, message, throwable);
                        return;
                    }
                }
            }
            for (final Method method : logger.getClass().getMethods()) {
                if (method.getName().equals(level)
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == String.class) {
                    method.invoke(logger, message);
                    return;
                }
            }
        } catch (final Throwable ignored) {
            // Fall back to the standard streams below.
        }
        // Reached when the logger lookup throws or no method matched. Errors go to standard error
        // with the stack trace; everything else goes to standard output.
        if ("error".equals(level)) {
            System.err.println(message);
            if (throwable != null) {
                throwable.printStackTrace(System.err);
            }
        } else {
            System.out.println(message);
        }
    }
}

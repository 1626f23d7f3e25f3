/*
 * For Combat Evolution humanoid patches whose entity is a listed recruit holding a shield, this
 * overwrites the motion chosen by the patch's update with Epic Fight's shield-block motion. The
 * block shows when the recruit is ordered to block, or when it has a live target or is aggressive
 * and is not busy with a non-shield item. Four per-instance flags carry state between calls: when
 * a block order ends, automatic blocking is held back until the shield is lowered and then raised
 * again. Every entity accessor is found by reflection and cached in static fields, and any
 * reflective failure leaves the patch's own motion in place.
 */
package com.garmera.recruitsepicoverdrive.mixin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.shelmarow.combat_evolution.ai.CEHumanoidPatch", remap = false)
public abstract class CEShieldUseMotionMixin {

    /**
     * Matched by fully qualified name against the entity's class and each of its superclasses, so
     * subclasses of a listed class also count.
     */
    private static final Set<String> SUPPORTED_RECRUIT_CLASSES = Set.of(
            "com.talhanation.recruits.entities.RecruitEntity",
            "com.talhanation.recruits.entities.RecruitShieldmanEntity",
            "com.talhanation.recruits.entities.BowmanEntity",
            "com.talhanation.recruits.entities.CrossBowmanEntity",
            "com.talhanation.recruits.entities.HorsemanEntity",
            "com.talhanation.recruits.entities.NomadEntity",
            "com.talhanation.recruits.entities.MessengerEntity",
            "com.talhanation.recruits.entities.ScoutEntity",
            "com.talhanation.recruits.entities.CommanderEntity",
            "com.talhanation.recruits.entities.CaptainEntity",
            "com.talhanation.recruits.entities.VillagerNobleEntity",
            "com.talhanation.recruits.entities.SiegeEngineerEntity"
    );

    /**
     * Reflection handles shared by all instances; volatile so a handle cached on one thread is
     * seen by others, and two threads racing only repeat the same lookup and store.
     */
    private static volatile Field overdrive$originalField;
    private static volatile Field overdrive$compositeMotionField;
    private static volatile Method overdrive$isUsingItemMethod;
    private static volatile Method overdrive$getShouldBlockMethod;
    private static volatile Method overdrive$getOffhandItemMethod;
    private static volatile Method overdrive$getMainhandItemMethod;
    private static volatile Method overdrive$getUseItemMethod;
    private static volatile Method overdrive$getTargetMethod;
    private static volatile Method overdrive$isAliveMethod;
    private static volatile Method overdrive$isAggressiveMethod;
    private static volatile Method overdrive$itemStackIsEmptyMethod;
    private static volatile Method overdrive$itemStackGetItemMethod;
    private static volatile Class<?> overdrive$shieldItemClass;
    private static volatile Object overdrive$blockShieldMotion;
    private boolean overdrive$rememberedCombatShield;
    /**
     * The block-order value seen on the previous call, kept to detect the call on which the order
     * turns off.
     */
    private boolean overdrive$shieldCommandWasActive;
    /**
     * While set, automatic blocking stays off until the entity stops actively using a shield.
     */
    private boolean overdrive$suppressAutomaticShieldUntilReleased;
    /**
     * While set, automatic blocking waits until the entity starts actively using a shield again;
     * the call where that happens goes on to the normal checks.
     */
    private boolean overdrive$requireFreshAutomaticShieldUse;

    /**
     * Injected at the tail so it runs after the patch has picked its motion and can replace it;
     * require = 1 makes applying the mixin fail if the target method is not found.
     */
    @Inject(method = "updateMotion(Z)V", at = @At("TAIL"), remap = false, require = 1)
    private void overdrive$showRecruitsShieldUse(boolean considerInaction, CallbackInfo ci) {
        Object self = this;
        try {
            Field originalField = overdrive$originalField;
            if (originalField == null) {
                // Looked up once and reused for every instance; unlike the method handles, it is
                // not rechecked against the class of the current object.
                originalField = overdrive$findField(self.getClass(), "original");
                overdrive$originalField = originalField;
            }
            Object original = originalField.get(self);
            // Any other entity keeps the motion the patch picked.
            if (original == null || !overdrive$isSupportedRecruit(original.getClass())) {
                return;
            }
            boolean hasShield = overdrive$hasShieldInEitherHand(original);
            if (!hasShield) {
                // No shield -> nothing for this feature to manage. Reset state
                // so a re-equip starts in a known-clean place, then bail.
                overdrive$rememberedCombatShield = false;
                overdrive$shieldCommandWasActive = false;
                overdrive$suppressAutomaticShieldUntilReleased = false;
                overdrive$requireFreshAutomaticShieldUse = false;
                return;
            }
            boolean isUsingAnyItem = overdrive$isUsingItem(original);
            boolean directlyUsingShield = overdrive$isActivelyUsingShield(original);
            boolean manualShield = overdrive$getShouldBlock(original);
            // Either a living target or the aggressive state counts as being in combat.
            boolean hasCombatTarget = overdrive$hasCombatTarget(original)
                    || overdrive$isAggressivelyChasing(original);
            // True only on the call where the order goes from on to off; with orders on, on, off
            // over three calls, it is true on the third call only.
            boolean commandOverrideEnded = overdrive$shieldCommandWasActive && !manualShield;
            overdrive$shieldCommandWasActive = manualShield;

            // An active order clears every gate and always falls through to set the block motion.
            if (manualShield) {
                overdrive$rememberedCombatShield = false;
                overdrive$suppressAutomaticShieldUntilReleased = false;
                overdrive$requireFreshAutomaticShieldUse = false;
            } else {
                // On the call where the order ends, the block motion is not set and suppression is
                // armed, so a shield still raised from the order is not taken as automatic
                // blocking.
                if (commandOverrideEnded) {
                    overdrive$rememberedCombatShield = false;
                    overdrive$suppressAutomaticShieldUntilReleased = true;
                    overdrive$requireFreshAutomaticShieldUse = false;
                    return;
                }
                // The shield is lowered after the order: suppression is swapped for the fresh-use
                // gate, and this call still leaves the motion alone.
                if (overdrive$suppressAutomaticShieldUntilReleased) {
                    if (directlyUsingShield) {
                        return;
                    }
                    overdrive$suppressAutomaticShieldUntilReleased = false;
                    overdrive$requireFreshAutomaticShieldUse = true;
                    return;
                }
                if (overdrive$requireFreshAutomaticShieldUse) {
                    if (!directlyUsingShield) {
                        return;
                    }
                    overdrive$requireFreshAutomaticShieldUse = false;
                }
                // Past the gates, automatic blocking needs combat; outside combat the patch's
                // motion stays.
                if (!hasCombatTarget) {
                    return;
                }
                if (directlyUsingShield) {
                    overdrive$rememberedCombatShield = true;
                }
                // Using some other item, such as food or a bow, keeps the patch's motion even
                // while in combat.
                if (isUsingAnyItem && !directlyUsingShield) {
                    return;
                }
                // Here the entity is in combat and is either raising a shield or using no item, so
                // an idle recruit facing a target also shows the block.
                overdrive$rememberedCombatShield = true;
            }

            Object blockShield = overdrive$blockShieldMotion;
            if (blockShield == null) {
                // The motion enum is loaded through the patch's own class loader and initialised
                // so its constant can be read, then cached for all instances.
                ClassLoader loader = self.getClass().getClassLoader();
                Class<?> livingMotionsClass = Class.forName(
                        "yesman.epicfight.api.animation.LivingMotions", true, loader);
                blockShield = livingMotionsClass.getField("BLOCK_SHIELD").get(null);
                overdrive$blockShieldMotion = blockShield;
            }
            Field compositeMotionField = overdrive$compositeMotionField;
            if (compositeMotionField == null) {
                compositeMotionField = overdrive$findField(self.getClass(), "currentCompositeMotion");
                overdrive$compositeMotionField = compositeMotionField;
            }
            // Writing the field after the patch's update replaces the motion it chose for this
            // call only; the next update computes it again before this runs.
            compositeMotionField.set(self, blockShield);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // The visual override is best-effort. Recruit behavior and original
            // Combat Evolution code must keep running if fields move names.
        }
    }

    /**
     * Unlike its siblings, this throws on failure so callers choose the fallback. A cached handle
     * is reused only if its declaring class is a supertype of the entity's class, otherwise it is
     * looked up again under either of two names.
     */
    private static boolean overdrive$isUsingItem(Object original) throws ReflectiveOperationException {
        Method isUsingItemMethod = overdrive$isUsingItemMethod;
        if (isUsingItemMethod == null || !isUsingItemMethod.getDeclaringClass().isAssignableFrom(original.getClass())) {
            isUsingItemMethod = overdrive$findNoArgMethod(original.getClass(), "m_21254_", "isUsingItem");
            overdrive$isUsingItemMethod = isUsingItemMethod;
        }
        return Boolean.TRUE.equals(isUsingItemMethod.invoke(original));
    }

    /**
     * The result is false when no item is in use; otherwise it checks the item being used. If
     * reflection fails, it falls back to whether a shield is in either hand.
     */
    private static boolean overdrive$isActivelyUsingShield(Object original) {
        try {
            if (!overdrive$isUsingItem(original)) {
                return false;
            }
            Method getUseItemMethod = overdrive$getUseItemMethod;
            if (getUseItemMethod == null || !getUseItemMethod.getDeclaringClass().isAssignableFrom(original.getClass())) {
                getUseItemMethod = overdrive$findNoArgMethod(original.getClass(), "m_21120_", "getUseItem");
                overdrive$getUseItemMethod = getUseItemMethod;
            }
            Object activeItem = getUseItemMethod.invoke(original);
            return overdrive$isShieldStack(activeItem, original.getClass().getClassLoader());
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return overdrive$hasShieldInEitherHand(original);
        }
    }

    /**
     * Only one name is tried; if it is missing or the call fails, the result is false, so such
     * entities never count as ordered to block.
     */
    private static boolean overdrive$getShouldBlock(Object original) {
        try {
            Method shouldBlockMethod = overdrive$getShouldBlockMethod;
            if (shouldBlockMethod == null || !shouldBlockMethod.getDeclaringClass().isAssignableFrom(original.getClass())) {
                shouldBlockMethod = overdrive$findNoArgMethod(original.getClass(), "getShouldBlock");
                overdrive$getShouldBlockMethod = shouldBlockMethod;
            }
            return Boolean.TRUE.equals(shouldBlockMethod.invoke(original));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A target counts only if it is alive; the liveness handle is cached per target class and
     * looked up again when a target of an unrelated class appears.
     */
    private static boolean overdrive$hasCombatTarget(Object original) {
        try {
            Method getTargetMethod = overdrive$getTargetMethod;
            if (getTargetMethod == null || !getTargetMethod.getDeclaringClass().isAssignableFrom(original.getClass())) {
                getTargetMethod = overdrive$findNoArgMethod(original.getClass(), "m_5448_", "getTarget");
                overdrive$getTargetMethod = getTargetMethod;
            }
            Object target = getTargetMethod.invoke(original);
            if (target == null) {
                return false;
            }
            Method isAliveMethod = overdrive$isAliveMethod;
            if (isAliveMethod == null || !isAliveMethod.getDeclaringClass().isAssignableFrom(target.getClass())) {
                isAliveMethod = overdrive$findNoArgMethod(target.getClass(), "m_6084_", "isAlive");
                overdrive$isAliveMethod = isAliveMethod;
            }
            return Boolean.TRUE.equals(isAliveMethod.invoke(target));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean overdrive$isAggressivelyChasing(Object original) {
        try {
            Method isAggressiveMethod = overdrive$isAggressiveMethod;
            if (isAggressiveMethod == null || !isAggressiveMethod.getDeclaringClass().isAssignableFrom(original.getClass())) {
                isAggressiveMethod = overdrive$findNoArgMethod(original.getClass(), "m_5912_", "isAggressive");
                overdrive$isAggressiveMethod = isAggressiveMethod;
            }
            return Boolean.TRUE.equals(isAggressiveMethod.invoke(original));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The offhand is checked before the main hand. Any failure gives false, which makes the caller
     * reset all flags and leave the motion alone.
     */
    private static boolean overdrive$hasShieldInEitherHand(Object original) {
        try {
            Method getOffhandItemMethod = overdrive$getOffhandItemMethod;
            if (getOffhandItemMethod == null || !getOffhandItemMethod.getDeclaringClass().isAssignableFrom(original.getClass())) {
                getOffhandItemMethod = overdrive$findNoArgMethod(original.getClass(), "m_21206_", "getOffhandItem");
                overdrive$getOffhandItemMethod = getOffhandItemMethod;
            }
            Object offhand = getOffhandItemMethod.invoke(original);
            if (overdrive$isShieldStack(offhand, original.getClass().getClassLoader())) {
                return true;
            }
            Method getMainhandItemMethod = overdrive$getMainhandItemMethod;
            if (getMainhandItemMethod == null || !getMainhandItemMethod.getDeclaringClass().isAssignableFrom(original.getClass())) {
                getMainhandItemMethod = overdrive$findNoArgMethod(original.getClass(), "m_21205_", "getMainHandItem");
                overdrive$getMainhandItemMethod = getMainhandItemMethod;
            }
            Object mainhand = getMainhandItemMethod.invoke(original);
            return overdrive$isShieldStack(mainhand, original.getClass().getClassLoader());
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Null or empty stacks and stacks whose item is null are not shields. The shield class is
     * loaded without initialisation through the loader passed on the first call and then cached.
     */
    private static boolean overdrive$isShieldStack(Object stack, ClassLoader loader) throws ReflectiveOperationException {
        if (stack == null) {
            return false;
        }
        Method isEmptyMethod = overdrive$itemStackIsEmptyMethod;
        if (isEmptyMethod == null || !isEmptyMethod.getDeclaringClass().isAssignableFrom(stack.getClass())) {
            isEmptyMethod = overdrive$findNoArgMethod(stack.getClass(), "m_41619_", "isEmpty");
            overdrive$itemStackIsEmptyMethod = isEmptyMethod;
        }
        if (Boolean.TRUE.equals(isEmptyMethod.invoke(stack))) {
            return false;
        }
        Method getItemMethod = overdrive$itemStackGetItemMethod;
        if (getItemMethod == null || !getItemMethod.getDeclaringClass().isAssignableFrom(stack.getClass())) {
            getItemMethod = overdrive$findNoArgMethod(stack.getClass(), "m_41720_", "getItem");
            overdrive$itemStackGetItemMethod = getItemMethod;
        }
        Object item = getItemMethod.invoke(stack);
        if (item == null) {
            return false;
        }
        Class<?> shieldItemClass = overdrive$shieldItemClass;
        if (shieldItemClass == null) {
            shieldItemClass = Class.forName("net.minecraft.world.item.ShieldItem", false, loader);
            overdrive$shieldItemClass = shieldItemClass;
        }
        // The name test also accepts items outside the shield class hierarchy; for example, an
        // item class named TowerBuckler fails it, while one named TowerShield passes because its
        // lowercased simple name contains "shield".
        return shieldItemClass.isAssignableFrom(item.getClass())
                || item.getClass().getSimpleName().toLowerCase(Locale.ROOT).contains("shield");
    }

    private static boolean overdrive$isSupportedRecruit(Class<?> type) {
        for (Class<?> cls = type; cls != null; cls = cls.getSuperclass()) {
            if (SUPPORTED_RECRUIT_CLASSES.contains(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches from the given class upward, so the nearest declaration of the name wins; it is
     * made accessible before returning, and if no class declares it, the exception carries the
     * field name.
     */
    private static Field overdrive$findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> cls = type; cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * For each class, from the given one upward, the names are tried in order, so a subclass
     * declaring the second name wins over a superclass declaring the first. Only methods with no
     * parameters are found, and on a miss the exception message lists all names joined with " / ".
     */
    private static Method overdrive$findNoArgMethod(Class<?> type, String... names) throws NoSuchMethodException {
        for (Class<?> cls = type; cls != null; cls = cls.getSuperclass()) {
            for (String name : names) {
                try {
                    Method method = cls.getDeclaredMethod(name);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignored) {
                }
            }
        }
        throw new NoSuchMethodException(String.join(" / ", names));
    }
}

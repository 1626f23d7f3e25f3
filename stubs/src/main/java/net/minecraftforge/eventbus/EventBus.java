// Stand-in for Forge's EventBus: registers a class's static @SubscribeEvent methods and calls
// them by priority when an event of their parameter type is posted.
package net.minecraftforge.eventbus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus {
    private final List<Method> listeners = new ArrayList<>();

    public void register(Class<?> subscriber) {
        for (Method method : subscriber.getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.isAnnotationPresent(SubscribeEvent.class)) {
                listeners.add(method);
            }
        }
        listeners.sort(Comparator.comparing(method -> method.getAnnotation(SubscribeEvent.class).priority()));
    }

    public void post(Event event) {
        for (Method method : listeners) {
            if (method.getParameterTypes()[0].isInstance(event)
                    && (!event.isCanceled() || method.getAnnotation(SubscribeEvent.class).receiveCanceled())) {
                try {
                    method.invoke(null, event);
                } catch (ReflectiveOperationException e) {
                    // A failing listener surfaces wrapped here, whereas Forge's bus rethrows the
                    // listener's own exception after its handler.
                    throw new IllegalStateException("Listener " + method + " failed", e);
                }
            }
        }
    }
}

/*
 * Routes UIEvents to annotated methods of one target object. The constructor scans the target's
 * public methods once and groups each method that carries UIEventHandler under that annotation's
 * event type. dispatch then calls every method grouped under the event's type, passing the event
 * as the only argument. Event types with no method are ignored.
 */
package com.neusoft.nmaf.im.ui.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 把界面事件交给一个对象（Activity、Fragment）中标有 UIEventHandler 的 public 方法
 */
public class UIEventDispatcher {

    private final Object target;

    /**
     * The lists keep the order in which getMethods returns the methods, and that order is not
     * specified, so handlers of the same type run in no fixed order.
     */
    private final Map<UIEventType, List<Method>> handlers = new EnumMap<UIEventType, List<Method>>(UIEventType.class);

    public UIEventDispatcher(Object target) {
        this.target = target;
        // getMethods 含父类的 public 方法，子类覆盖的方法只出现一次
        for (Method method : target.getClass().getMethods()) {
            UIEventHandler annotation = method.getAnnotation(UIEventHandler.class);
            if (annotation == null) {
                continue;
            }
            // The signature is not checked here. A method that does not take a single UIEvent
            // fails only at dispatch, when invoke throws IllegalArgumentException.
            List<Method> methods = handlers.get(annotation.value());
            if (methods == null) {
                methods = new ArrayList<Method>();
                handlers.put(annotation.value(), methods);
            }
            methods.add(method);
        }
    }

    /** 本对象能处理的事件种类 */
    public Set<UIEventType> getEventTypes() {
        // The returned set is the map's own key view, not a copy.
        return handlers.keySet();
    }

    /** 调用处理该事件种类的方法，须在主线程调用 */
    void dispatch(UIEvent event) {
        List<Method> methods = handlers.get(event.getType());
        if (methods == null) {
            return;
        }
        for (Method method : methods) {
            try {
                // Handlers run one after another, so an exception from one handler stops the
                // handlers after it.
                method.invoke(target, event);
            } catch (InvocationTargetException e) {
                // Unwrapping the cause lets the handler's own RuntimeException or Error reach the
                // caller unchanged. A checked cause is wrapped in a RuntimeException.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

/*
 * Marks a method as a handler for one UI event type. Runtime retention lets UIEventDispatcher find
 * it by reflection.
 */
package com.neusoft.nmaf.im.ui.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标在 public void xxx(UIEvent) 方法上，表示该方法处理 value 种类的界面事件
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UIEventHandler {
    UIEventType value();
}

// Velocity API stand-in (called members only).
package com.velocitypowered.api.event;

import java.lang.annotation.*;

/** Marks a listener method (one event parameter); higher priority runs first. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    short priority() default 0;
}

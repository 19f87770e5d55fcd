// Velocity API stand-in (called members only).
package com.velocitypowered.api.plugin;

import java.lang.annotation.*;

/**
 * Has fewer members than Velocity's Plugin, which also declares url and dependencies.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Plugin {
    String id();
    String name() default "";
    String version() default "";
    String description() default "";
    String[] authors() default {};
}

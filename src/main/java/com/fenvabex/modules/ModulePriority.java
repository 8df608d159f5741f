package com.fenvabex.modules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Order of a module in ModuleProvider.sortModulesMap: higher values get messages first. A module
 * without it counts as 0.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModulePriority {
    /**
     * RUNTIME retention lets ModuleProvider read this by reflection. Negative values put a module
     * after modules without the annotation.
     */
    int value();
}

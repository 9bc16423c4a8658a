package com.dalvomex;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The server class name of an MLObject subclass, read at runtime by MLObject.getClassName(Class).
 * It is inherited, so a subclass of MLUser keeps "_User".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface MLClassName {
    /**
     * Must match the server class name exactly; a subclass without its own annotation inherits its
     * parent's value.
     */
    String value();
}

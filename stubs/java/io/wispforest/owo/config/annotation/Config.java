// Stand-in for owo-lib's @Config config annotation (small working replacement; see README).
package io.wispforest.owo.config.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface Config { String name(); String wrapperName(); }

// Stand-in for owo-lib's @SectionHeader config annotation (small working replacement; see README).
package io.wispforest.owo.config.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
public @interface SectionHeader { String value(); }

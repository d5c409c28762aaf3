package com.quaredor.orbital.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A <tt>SelectorTarget</tt> annotation can be applied to any method if the
 * method is a target for a {@link Selector}.  This annotation is not used
 * by any {@link Selector} calls; it's purely descriptive.
 */
@Retention (RetentionPolicy.RUNTIME)
public @interface SelectorTarget { }

/*
 * Dependency-injection qualifier that marks a Tor SOCKS path binding apart from other values of
 * the same type. It is retained at runtime so injectors can read it.
 */
package org.melrano.core.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface TorSocksPath {
}

package app.observable;

import o7.o_2;

/**
 * Same shape as Kotlin's delegated-property getValue(thisRef, property) operator.
 */
public interface PropertyGetter {

    Object getValue(Object thisObject, o_2 property);
}

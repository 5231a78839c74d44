/*
 * Reads a delegated property's value for a given receiver and property.
 */
package app.observable;

import kotlin.reflect.KProperty;

public interface PropertyGetter {

    Object getValue(Object thisObject, KProperty property);
}

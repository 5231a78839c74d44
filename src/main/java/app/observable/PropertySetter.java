/*
 * Adds a setter to PropertyGetter to store a value per receiver and property.
 */
package app.observable;

import kotlin.reflect.KProperty;

public interface PropertySetter extends PropertyGetter {

    void setValue(Object thisObject, KProperty property, Object value);

}

package app.observable;

import o7.o_2;

/**
 * Adds the write side, which receives the same receiver and property as getValue.
 */
public interface PropertySetter extends PropertyGetter {

    void setValue(Object thisObject, o_2 property, Object value);

}

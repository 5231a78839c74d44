/*
 * Holds one shared NameSortComparator, built with argument 13.
 */
package app.util;

import app.analytics.NameSortComparator;

import java.util.Comparator;

public abstract class ComparatorBase implements Comparator {

    public static final NameSortComparator defaultComparator = new NameSortComparator(13);

}

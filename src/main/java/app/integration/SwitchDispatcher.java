/*
 * Implements twelve callback interfaces in one class, so one instance can be passed wherever any
 * of them is expected. isValid(Object), report and b switch on kind, while every other method does
 * the same work for all kinds. kind is final, so an instance keeps one behaviour for its whole
 * life, and a caller that wants a different branch must build another instance.
 */
package app.integration;

import B3.f_2;
import B3.y_2;

import android.view.ViewGroup;

import com.facebook.internal.g_2;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.abt.component.AbtRegistrar;
import com.google.firebase.perf.FirebasePerfRegistrar;
import com.yandex.div.histogram.HistogramFilter;
import com.yandex.div.histogram.util.Cancelable;
import com.yandex.div.internal.AssertionErrorHandler;
import com.yandex.div.internal.parser.JsonFieldParser;
import com.yandex.div.internal.parser.JsonParsers;
import com.yandex.div.internal.parser.JsonTopologicalSorting;
import com.yandex.div.internal.parser.ListValidator;
import com.yandex.div.internal.parser.ValueValidator;
import com.yandex.div.internal.widget.tabs.HeightCalculatorFactory;
import com.yandex.div.internal.widget.tabs.MaxCardHeightCalculator;
import com.yandex.div.internal.widget.tabs.ViewPagerFixedSizeLayout;
import com.yandex.div.json.TemplateParsingEnvironment;

import java.util.List;
import java.util.Set;

import o3.d_2;

import w4.I_2;

import x4.c_2;

import z4.h_2;

/**
 * Shared implementation of several callback interfaces; {@link #kind} selects the behaviour
 * where a method serves more than one of them.
 */
final public class SwitchDispatcher implements HeightCalculatorFactory, f_2, d_2, TemplateParsingEnvironment.TemplateFactory, Cancelable, HistogramFilter, AssertionErrorHandler, O1.d_2, ValueValidator, ListValidator, g_2, SuccessContinuation {

    /**
     * isValid(Object), report and b read this value; any value not named in a case goes to that
     * switch's default branch, so kind 0 in isValid(Object) runs the topological-sorting check.
     */
    public final int kind;

    public SwitchDispatcher (int kind) {
        this.kind = kind;
    }

    @Override
    public ViewPagerFixedSizeLayout.HeightCalculator getCardHeightCalculator(ViewGroup viewPager, HeightCalculatorFactory.MeasureTabHeightFn measureTabHeightFn, HeightCalculatorFactory.GetTabCountFn getTabCountFn) {
        // Returns a new calculator on every call, bound to the given pager and callbacks, so calls
        // share no calculator state.
        return new MaxCardHeightCalculator(viewPager, measureTabHeightFn, getTabCountFn);
    }

    @Override
    public boolean isValid(Object value) {
        // Kinds 14, 16 and the default branch cast value to String, so a non-String value throws
        // ClassCastException there; only kind 15 passes the raw object. For example, kind 16 with
        // "abc" returns JsonParsers.a("abc").
        switch (kind) {
            case 14:
                return JsonFieldParser.a((String) value);
            case 15:
                return JsonParsers.d(value);
            case 16:
                return JsonParsers.a((String) value);
            default:
                return JsonTopologicalSorting.a((String) value);
        }
    }

    @Override
    public boolean report(String str) {
        // Kind 9 uses Companion.a; any other kind, for example 10, uses Companion.b.
        switch (kind) {
            case 9:
                return HistogramFilter.Companion.a(str);
            default:
                return HistogramFilter.Companion.b(str);
        }
    }

    @Override
    public Object get() {
        // Throws for every kind, so a caller never gets a value from this method.
        throw new IllegalStateException();
    }

    @Override
    public void d(boolean enabled) {
        // Either branch writes enabled into o1.d_2.f, but only when G1.a_2.b(o1.d_2.class) returns
        // false; a Throwable from the write goes to G1.a_2.a and is not rethrown.
        if (enabled) {
            o1.d_2 instance = o1.d_2.a;
            if (!G1.a_2.b(o1.d_2.class)) {
                try {
                    o1.d_2.f.set(true);
                } catch (Throwable throwable) {
                    G1.a_2.a(o1.d_2.class, throwable);
                }
            }
        } else {
            o1.d_2 instance = o1.d_2.a;
            if (!G1.a_2.b(o1.d_2.class)) {
                try {
                    o1.d_2.f.set(false);
                } catch (Throwable throwable) {
                    G1.a_2.a(o1.d_2.class, throwable);
                }
            }
        }
    }

    @Override
    public boolean isValid(List list) {
        // Ignores kind; every list check goes to JsonParsers.c.
        return JsonParsers.c(list);
    }

    @Override
    public Object b(y_2 dependencyContainer) {
        // Kinds 1 and 11 each hand the container to a registrar method; any other kind builds an
        // x4.b_2 from the container's set of x4.a_2 and one c_2 stored in c_2.d.
        switch (kind) {
            case 1: return FirebasePerfRegistrar.a(dependencyContainer);
            case 11: return AbtRegistrar.a(dependencyContainer);
            default: {
                Set<x4.a_2> setProvider = dependencyContainer.l(x4.a_2.class);
                c_2 instance = c_2.d;

                // lazily create the shared instance (double-checked locking)
                if (instance == null) {
                    synchronized (c_2.class) {
                        // The field is read again under the lock because another thread may have
                        // created the instance after the first check; without this second read two
                        // instances could be built.
                        instance = c_2.d;

                        if (instance == null) {
                            instance = new c_2(0);
                            // Storing the new instance before the lock is released lets later
                            // callers see it on the first check and skip the lock.
                            c_2.d = instance;
                        }
                    }
                }
                return new x4.b_2(setProvider, instance);
            }
        }
    }

    @Override
    public Task then(Object result) {
        // The cast fails with ClassCastException if result is not an h_2; the returned task is
        // already complete with a null result.
        h_2 typedResult = (h_2) result;
        return Tasks.forResult(null);
    }

    @Override
    public Object apply(Object it) {
        // Any input that is not an I_2 fails the cast with ClassCastException.
        return ((I_2) it).toByteArray();
    }
}

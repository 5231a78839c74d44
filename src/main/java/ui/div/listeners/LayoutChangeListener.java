/*
 * Layout-change listener that holds the view, binder, Div2View, div id, layout variables holder,
 * binding context and layout key given at construction. On each layout change it copies these
 * fields into locals and hands them, with the new and old bounds, to DivBaseBinder.b.
 */
package ui.div.listeners;

import android.view.View;

import com.yandex.div.core.view2.BindingContext;
import com.yandex.div.core.view2.Div2View;
import com.yandex.div.core.view2.divs.DivBaseBinder;
import com.yandex.div.core.view2.divs.DivLayoutProviderVariablesHolder;

// Класс LayoutChangeListener serves to handle layout change events
public final class LayoutChangeListener implements View.OnLayoutChangeListener {

    public final DivBaseBinder binder;
    public final BindingContext bindingContext;
    public final Div2View div;
    public final String divId;
    public final String layoutKey;
    public final View view;
    public final DivLayoutProviderVariablesHolder variablesHolder;

    /**
     * The fields are final, so one listener stays tied to one div id and layout key for its
     * lifetime.
     */
    public LayoutChangeListener(View view, DivBaseBinder binder, Div2View div, String divId, DivLayoutProviderVariablesHolder variablesHolder, BindingContext bindingContext, String layoutKey) {
        this.view = view;
        this.binder = binder;
        this.div = div;
        this.divId = divId;
        this.variablesHolder = variablesHolder;
        this.bindingContext = bindingContext;
        this.layoutKey = layoutKey;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        View boundView = this.view;
        DivBaseBinder divBaseBinder = this.binder;
        Div2View div2View = this.div;
        String id = this.divId;
        DivLayoutProviderVariablesHolder variablesHolder = this.variablesHolder;
        BindingContext bindingContext = this.bindingContext;
        String key = layoutKey;

        // The event's view and all eight bounds are forwarded unchanged, so a view widening from
        // right 100 to right 200 arrives as right=200 and oldRight=100; the listener itself
        // compares nothing.
        DivBaseBinder.b(boundView, divBaseBinder, div2View, id, variablesHolder, bindingContext, key, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    }
}

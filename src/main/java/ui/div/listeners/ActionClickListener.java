/*
 * Click listener that captures a view, an expression, a binding context, an action binder and an
 * action list at construction. Each click forwards these, together with the clicked view, to
 * DivActionBinder.c.
 */
package ui.div.listeners;

import android.view.View;

import com.yandex.div.core.view2.BindingContext;
import com.yandex.div.core.view2.divs.DivActionBinder;
import com.yandex.div.json.expressions.Expression;

import java.util.List;

// Класс ActionClickListener serves to handle click events with actions
public final class ActionClickListener implements View.OnClickListener {

    public final DivActionBinder actionBinder;

    public final BindingContext bindingContext;

    public final List actions;

    public final Expression expression;

    public final View view;

    public ActionClickListener(View view, Expression expression, BindingContext bindingContext, DivActionBinder actionBinder, List actions) {
        this.expression = expression;
        this.bindingContext = bindingContext;
        this.actionBinder = actionBinder;
        this.view = view;
        this.actions = actions;
    }

    @Override
    public void onClick(View view) {
        // Both the view given at construction and the clicked view are passed on; the fields are
        // final, so every click forwards the same captured state.
        View boundView = this.view;
        List list = this.actions;

        DivActionBinder.c(expression, bindingContext, actionBinder, boundView, list, view);
    }
}

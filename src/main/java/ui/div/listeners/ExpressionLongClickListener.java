/*
 * Long-click listener that captures a view, an expression, a binding context, an action binder and
 * actions at construction. Each long press forwards them, plus the pressed view, to
 * DivActionBinder.h and returns that call's result.
 */
package ui.div.listeners;

import android.view.View;

import com.yandex.div.core.view2.BindingContext;
import com.yandex.div.core.view2.divs.DivActionBinder;
import com.yandex.div.json.expressions.Expression;

import java.util.List;

// Класс ExpressionLongClickListener serves to handle long click events with actions
public final class ExpressionLongClickListener implements View.OnLongClickListener {

    public final DivActionBinder actionBinder;
    public final BindingContext bindingContext;
    public final List actions;
    public final Expression expression;
    public final View view;

    public ExpressionLongClickListener(View view, Expression expression, BindingContext bindingContext, DivActionBinder actionBinder, List actions) {
        this.expression = expression;
        this.bindingContext = bindingContext;
        this.actionBinder = actionBinder;
        this.view = view;
        this.actions = actions;
    }

    @Override
    public boolean onLongClick(View view) {
        View boundView = this.view;
        List list = this.actions;

        // The returned boolean tells Android whether the long click was consumed, and that
        // decision rests wholly with DivActionBinder.h.
        return DivActionBinder.h(expression, bindingContext, actionBinder, boundView, list, view);
    }
}

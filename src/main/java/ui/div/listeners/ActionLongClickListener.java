package ui.div.listeners;

import android.view.View;

import com.yandex.div.core.view2.divs.DivActionBinder;

import callbacks.Callback;

// Класс ActionLongClickListener serves to handle long click events with actions
public final class ActionLongClickListener implements View.OnLongClickListener {

    public final Callback action;

    public ActionLongClickListener(Callback action) {
        this.action = action;
    }

    @Override
    public boolean onLongClick(View view) {
        // The result tells Android whether the long click was consumed. Returning true stops
        // further long-click handling.
        return DivActionBinder.d(view, action);
    }

}

/*
 * A Runnable that shows a long toast with the given message, so it can be posted to a Handler; any
 * exception from making or showing the toast is swallowed.
 */
package com.i2e1.calredor.others;

import android.content.Context;
import android.widget.Toast;

public class ToastRunnable implements Runnable {
    String message;    //message to be displayed on toast
    private final Context context;

    public ToastRunnable(Context context, String message) {
        this.context = context;
        this.message = message;
    }
    @Override
    public void run(){


        try {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } catch (Exception exp) {
        }
    }
}

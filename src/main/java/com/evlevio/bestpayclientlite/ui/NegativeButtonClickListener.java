/*
 * Forwards a view click to the builder's stored negative listener with the built dialog and
 * BUTTON_NEGATIVE, reading that builder field anew on every tap.
 */
package com.evlevio.bestpayclientlite.ui;

import android.content.DialogInterface;
import android.view.View;

class NegativeButtonClickListener implements View.OnClickListener{
    final CustomDialog.Builder builder;
    private final CustomDialog dialog;

    NegativeButtonClickListener(CustomDialog.Builder builder, CustomDialog dialog) {
        this.builder = builder;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        builder.negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
}

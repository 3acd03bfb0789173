/*
 * Builds themed dialogs from an inflated layout: the Builder setters only store a title, a
 * message, extra views, cancel settings and button texts with their listeners, and each create
 * method reads those fields once to fill in the views and wire the clicks. The button setters also
 * record in which whether the caller's positive and negative entries sit in their named slots or
 * are swapped, depending on device model and API level, and every create method styles the two
 * button views from that value. create() and create(int) inflate the same layout, create(double) a
 * password layout with separate listener classes, and createByLayout a layout id chosen by the
 * caller. Click handlers read the builder's listener fields at tap time, not at build time.
 */
package com.evlevio.bestpayclientlite.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlevio.bestpayclientlite.R;

/**
 * Adds nothing to Dialog beyond its constructors; every Builder create method uses the themed
 * constructor with R.style.Dialog, while the single-argument form keeps Dialog's default theme.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * Helper class for creating a custom dialog
     */
    public static class Builder {

        /**
         * Used by the int setters to resolve strings, and by every create method to get the layout
         * inflater and read colours, so it must outlive the builder's use.
         */
        private Context context;
        private String title;
        /**
         * When both message and spannedMessage are set, every create method shows message and
         * ignores the styled text.
         */
        private String message;
        private Spanned spannedMessage;
        private String positiveButtonText;
        private String negativeButtonText;
        /**
         * Put into the content container only while both message fields are null; it then replaces
         * every child that container had in the inflated layout.
         */
        private View contentView;
        /**
         * Independent of the message: whenever it is set, it replaces all children of the
         * dialog_body container in every create method.
         */
        private View dialogBodyView;
        /**
         * Filled only by createByLayout, from the view with id smsCode in that layout; it is null
         * before that call, or when the layout has no such view.
         */
        private EditText smsCode;
        /**
         * Given to setOnCancelListener by every create method, null included, so changing it after
         * create does not reach an already built dialog.
         */
        private DialogInterface.OnCancelListener cancelListener;
        /**
         * Package-private so the separate click listener classes used by create(double) can read
         * them; whether a caller's positive or negative listener lands here depends on which, as
         * set by the button setters.
         */
        DialogInterface.OnClickListener positiveButtonClickListener;
        DialogInterface.OnClickListener negativeButtonClickListener;

        /**
         * Passed to setCancelable by every create method; it starts false with the one-argument
         * constructor, so by default the back key does not cancel the dialog.
         */
        private Boolean cancelFlag;
        /**
         * 1 means the button texts and listeners are in their named fields, 2 means the button
         * setters stored them swapped; each button setter overwrites it, and it stays 1 if no
         * button setter is called.
         */
        private int which = 1;

        /**
         * The two-argument constructor takes the cancel flag directly; setCancel can still change
         * it before create.
         */
        public Builder(Context context) {
            this.context = context;
            cancelFlag = false;
        }

        public Builder(Context context, boolean cancelFlag) {
            this.context = context;
            this.cancelFlag = cancelFlag;
        }

        /**
         * Returns the field, so it yields null until createByLayout has run; after later builds
         * with create or create(int) it still returns the view from the last createByLayout.
         */
        public EditText getEditText() {
            if (smsCode != null) {
                return smsCode;
            } else
                return null;
        }

        /**
         * Set the Dialog message from String
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set the Dialog message from resource
         */
        public Builder setMessage(int message) {
            // The resource is resolved now, not in create, and written to the same field as the
            // String overload, so the last of the two calls wins.
            this.message = (String) context.getText(message);
            return this;
        }

        /**
         * Set the Dialog message from styled text
         */
        public Builder setMessage(Spanned spannedMessage) {
            // Kept in its own field, so it shows only while message is null; calling
            // setMessage(String) before or after this still makes the plain text win.
            this.spannedMessage = spannedMessage;
            return this;
        }

        /**
         * Set the Dialog title from resource
         */
        public Builder setTitle(int title) {
            // Resolved through context at call time, like the message; only create(int) hides the
            // title area when the title is null or empty.
            this.title = (String) context.getText(title);
            return this;
        }

        /**
         * Set the Dialog title from String
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Stored as a Boolean object and applied only when a create method runs, so a later call
         * does not change a dialog already built.
         */
        public Builder setCancel(Boolean cancelFlag) {
            this.cancelFlag = cancelFlag;
            return this;
        }

        public Builder setCancelListener(OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }


        /**
         * Set a custom content view for the Dialog.
         * If a message is set, the contentView is not
         * added to the Dialog...
         */
        public Builder setContentView(View v) {
            // It is added with WRAP_CONTENT width by create and createByLayout and with
            // MATCH_PARENT width by create(int) and create(double); building twice with one
            // builder would try to give this same view a second parent, which Android refuses
            // while it is still attached.
            this.contentView = v;
            return this;
        }

        /**
         * Unlike setContentView, this view is added whether or not a message is set.
         */
        public Builder setDialogView(View v) {
            this.dialogBodyView = v;
            return this;
        }

        /**
         * Set the positive button resource and it's listener
         */
        public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
            // Only for the two listed model strings, or below API level 14, do the text and
            // listener go into the positive fields with which = 1; elsewhere they go into the
            // negative fields with which = 2. Example: on API 21 with another model,
            // setPositiveButton(R.string.ok, l) fills negativeButtonText and
            // negativeButtonClickListener, so create puts the text on the negativeButton view and
            // l is called with BUTTON_NEGATIVE.
            if (Build.MODEL.equalsIgnoreCase("LNV-Lenovo A600e") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A6765e")) {
                which = 1;
                this.positiveButtonText = (String) context.getText(positiveButtonText);
                this.positiveButtonClickListener = listener;
            } else {
                // The API level is checked only when the model does not match; the listed models
                // keep the named fields at any level.
                if (Build.VERSION.SDK_INT < 14) {
                    which = 1;
                    this.positiveButtonText = (String) context.getText(positiveButtonText);
                    this.positiveButtonClickListener = listener;
                } else {
                    which = 2;
                    this.negativeButtonText = (String) context.getText(positiveButtonText);
                    this.negativeButtonClickListener = listener;
                }
            }

            return this;
        }

        /**
         * Set the positive button text and it's listener
         */
        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            // Same choice of fields and which value as the int overload, without the resource
            // lookup.
            if (Build.MODEL.equalsIgnoreCase("LNV-Lenovo A600e") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A6765e")) {
                which = 1;
                this.positiveButtonText = positiveButtonText;
                this.positiveButtonClickListener = listener;
            } else {
                if (Build.VERSION.SDK_INT < 14) {
                    which = 1;
                    this.positiveButtonText = positiveButtonText;
                    this.positiveButtonClickListener = listener;
                } else {
                    which = 2;
                    this.negativeButtonText = positiveButtonText;
                    this.negativeButtonClickListener = listener;
                }
            }
            return this;
        }

        /**
         * Set the negative button resource and it's listener
         */
        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            // Mirror of setPositiveButton: when which = 2, the caller's negative text and listener
            // land in the positive fields, so the positiveButton view shows them and the listener
            // gets BUTTON_POSITIVE. Both setters derive which from the same device values, so
            // either call order gives the same which.
            if (Build.MODEL.equalsIgnoreCase("LNV-Lenovo A600e") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A6765e")) {
                which = 1;
                this.negativeButtonText = (String) context.getText(negativeButtonText);
                this.negativeButtonClickListener = listener;
            } else {
                if (Build.VERSION.SDK_INT < 14) {
                    which = 1;
                    this.negativeButtonText = (String) context.getText(negativeButtonText);
                    this.negativeButtonClickListener = listener;
                } else {
                    which = 2;
                    this.positiveButtonText = (String) context.getText(negativeButtonText);
                    this.positiveButtonClickListener = listener;
                }
            }
            return this;
        }

        /**
         * Set the negative button text and it's listener
         */
        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            // Same choice of fields as the int overload above.
            if (Build.MODEL.equalsIgnoreCase("LNV-Lenovo A600e") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A6765e")) {
                which = 1;
                this.negativeButtonText = negativeButtonText;
                this.negativeButtonClickListener = listener;
            } else {
                if (Build.VERSION.SDK_INT < 14) {
                    which = 1;
                    this.negativeButtonText = negativeButtonText;
                    this.negativeButtonClickListener = listener;
                } else {
                    which = 2;
                    this.positiveButtonText = negativeButtonText;
                    this.positiveButtonClickListener = listener;
                }
            }
            return this;
        }

        /**
         * Create the custom dialog
         */
        public CustomDialog create() {
            // The layout is inflated with a null parent, so the root's XML layout params are not
            // applied; addContentView then gives it MATCH_PARENT width and WRAP_CONTENT height. A
            // null title is still set on the title view, whose area stays visible here.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.custemdialog, null);
            dialog.addContentView(layout, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // set the dialog title

            ((TextView) layout.findViewById(R.id.title)).setText(title);

            // create() leaves cancel-on-outside-touch untouched, unlike create(int) and
            // create(double).
            dialog.setCancelable(cancelFlag);
            dialog.setOnCancelListener(cancelListener);

            // Styling follows which, not the texts: with 1 the positiveButton view gets white text
            // on custembtn_ok and the negativeButton view pay_tras on custembtn_cancel; with 2 the
            // styles swap, so either way the view holding the text passed to setPositiveButton
            // gets the ok style.
            if (which == 1) {
                Button positiveBtn = ((Button) layout
                        .findViewById(R.id.positiveButton));
                positiveBtn.setTextColor(context.getResources().getColor(
                        R.color.white));
                positiveBtn.setBackgroundResource(R.drawable.custembtn_ok);
                Button negativeBtn = ((Button) layout
                        .findViewById(R.id.negativeButton));
                negativeBtn.setTextColor(context.getResources().getColor(
                        R.color.pay_tras));
                negativeBtn
                        .setBackgroundResource(R.drawable.custembtn_cancel);
            } else {
                Button positiveBtn = ((Button) layout
                        .findViewById(R.id.positiveButton));
                positiveBtn.setTextColor(context.getResources().getColor(
                        R.color.pay_tras));
                positiveBtn.setBackgroundResource(R.drawable.custembtn_cancel);
                Button negativeBtn = ((Button) layout
                        .findViewById(R.id.negativeButton));
                negativeBtn.setTextColor(context.getResources().getColor(
                        R.color.white));
                negativeBtn.setBackgroundResource(R.drawable.custembtn_ok);
            }
            // set the confirm button
            if (positiveButtonText != null) {
                // The text goes on whatever view is positiveButton, which after a swap holds the
                // caller's negative entry.
                Button confirmBtn = ((Button) layout
                        .findViewById(R.id.positiveButton));
                confirmBtn.setText(positiveButtonText);
                // With no stored listener, no click handler is attached and tapping does nothing;
                // even with one, the handler only forwards the click, so closing the dialog is
                // left to the listener.
                if (positiveButtonClickListener != null) {

                    confirmBtn
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Reads the builder field when tapped, so a later button
                                    // setter on this builder changes what runs; the dialog passed
                                    // is the one built here.
                                    positiveButtonClickListener
                                            .onClick(
                                                    dialog,
                                                    DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
                // When this is the only button, it gets WRAP_CONTENT LinearLayout params,
                // replacing the params it had from the inflated layout.
                if (negativeButtonText==null) {
                	confirmBtn.setLayoutParams(new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
				}
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.positiveButton).setVisibility(
                        View.GONE);
            }
            // set the cancel button
            if (negativeButtonText != null) {
                ((Button) layout.findViewById(R.id.negativeButton))
                        .setText(negativeButtonText);
                Button cancelBtn = ((Button) layout
                        .findViewById(R.id.negativeButton));
                if (negativeButtonClickListener != null) {

                    cancelBtn
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Same tap-time lookup as the positive handler, reporting
                                    // BUTTON_NEGATIVE.
                                    negativeButtonClickListener
                                            .onClick(
                                                    dialog,
                                                    DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
                if (positiveButtonText==null) {
                	cancelBtn.setLayoutParams(new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
				}
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.negativeButton).setVisibility(
                        View.GONE);
            }
            // set the content message
            if (message != null || spannedMessage != null) {
                // Once either message field is set, contentView is skipped even if it was
                // supplied.
                if (message != null)
                    ((TextView) layout.findViewById(R.id.message))
                            .setText(message);
                else if (spannedMessage != null)
                    ((TextView) layout.findViewById(R.id.message))
                            .setText(spannedMessage);
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body
                ((LinearLayout) layout.findViewById(R.id.content))
                        .removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content))
                        .addView(contentView, new LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT));
            }

            // Added whether or not a message was set, replacing every child of dialog_body.
            if (dialogBodyView != null) {
                ((LinearLayout) layout.findViewById(R.id.dialog_body))
                        .removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.dialog_body)).addView(dialogBodyView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
            }

            // The layout was already added by addContentView; setContentView clears the content
            // area before adding it, so it is not attached twice.
            dialog.setContentView(layout);
            // The dialog is returned without being shown.
            return dialog;
        }

        /**
         * Create the custom dialog
         */
        public CustomDialog create(int type) {
            // Same steps as create(), except that it hides the title area for a null or empty
            // title, turns off cancel on outside touch, and gives contentView and dialogBodyView
            // MATCH_PARENT width.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.custemdialog, null);
            dialog.addContentView(layout, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // set the dialog title

            ((TextView) layout.findViewById(R.id.title)).setText(title);
            // The text is still set first; here the whole dialog_title container is hidden for
            // both null and "" titles, which create() never does.
            if (title == null || "".equals(title)) {
                ((LinearLayout) layout.findViewById(R.id.dialog_title))
                        .setVisibility(View.GONE);
            }

            dialog.setCancelable(cancelFlag);
            dialog.setOnCancelListener(cancelListener);
            // A tap outside the window does not cancel this dialog even when cancelFlag is true;
            // the back key still follows cancelFlag.
            dialog.setCanceledOnTouchOutside(false);

            if (which == 1) {
                Button positiveBtn = ((Button) layout
                        .findViewById(R.id.positiveButton));
                positiveBtn.setTextColor(context.getResources().getColor(
                        R.color.white));
                positiveBtn.setBackgroundResource(R.drawable.custembtn_ok);
                Button negativeBtn = ((Button) layout
                        .findViewById(R.id.negativeButton));
                negativeBtn.setTextColor(context.getResources().getColor(
                        R.color.pay_tras));
                negativeBtn
                        .setBackgroundResource(R.drawable.custembtn_cancel);
            } else {
                Button positiveBtn = ((Button) layout
                        .findViewById(R.id.positiveButton));
                positiveBtn.setTextColor(context.getResources().getColor(
                        R.color.pay_tras));
                positiveBtn.setBackgroundResource(R.drawable.custembtn_cancel);
                Button negativeBtn = ((Button) layout
                        .findViewById(R.id.negativeButton));
                negativeBtn.setTextColor(context.getResources().getColor(
                        R.color.white));
                negativeBtn.setBackgroundResource(R.drawable.custembtn_ok);
            }
            // set the confirm button
            if (positiveButtonText != null) {
                Button confirmBtn = ((Button) layout
                        .findViewById(R.id.positiveButton));
                confirmBtn.setText(positiveButtonText);
                if (positiveButtonClickListener != null) {

                    confirmBtn
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    positiveButtonClickListener
                                            .onClick(
                                                    dialog,
                                                    DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
                // Single-button width rule, as in create().
                if (negativeButtonText==null) {
                	confirmBtn.setLayoutParams(new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
				}
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.positiveButton).setVisibility(
                        View.GONE);
            }
            // set the cancel button
            if (negativeButtonText != null) {
                ((Button) layout.findViewById(R.id.negativeButton))
                        .setText(negativeButtonText);
                Button cancelBtn = ((Button) layout
                        .findViewById(R.id.negativeButton));
                if (negativeButtonClickListener != null) {

                    cancelBtn
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    negativeButtonClickListener
                                            .onClick(
                                                    dialog,
                                                    DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
                if (positiveButtonText==null) {
                	cancelBtn.setLayoutParams(new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
				}
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.negativeButton).setVisibility(
                        View.GONE);
            }
            // set the content message
            if (message != null || spannedMessage != null) {
                if (message != null)
                    ((TextView) layout.findViewById(R.id.message))
                            .setText(message);
                else if (spannedMessage != null)
                    ((TextView) layout.findViewById(R.id.message))
                            .setText(spannedMessage);
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body
                ((LinearLayout) layout.findViewById(R.id.content))
                        .removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content))
                        .addView(contentView, new LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT));
            }

            // MATCH_PARENT width here, where create() uses WRAP_CONTENT.
            if (dialogBodyView != null) {
                ((LinearLayout) layout.findViewById(R.id.dialog_body))
                        .removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.dialog_body)).addView(dialogBodyView, new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
            }

            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * Create the custom dialog
         */
        public CustomDialog createByLayout(int layout) {
            // Follows create(), but inflates the caller's layout id, which must contain a TextView
            // title and Buttons positiveButton and negativeButton, because those lookups are used
            // directly; message, content and dialog_body are looked up only when their fields are
            // set.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
            View layoutView = inflater.inflate(layout, null);
            dialog.addContentView(layoutView, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // set the dialog title

            ((TextView) layoutView.findViewById(R.id.title)).setText(title);

            dialog.setCancelable(cancelFlag);
            dialog.setOnCancelListener(cancelListener);

            // Stored on the builder so getEditText can return it after this call; if present, the
            // smsCode view must be an EditText for the cast, and every later createByLayout
            // overwrites it.
            smsCode = (EditText) layoutView.findViewById(R.id.smsCode);

            if (which == 1) {
                Button positiveBtn = ((Button) layoutView
                        .findViewById(R.id.positiveButton));
                positiveBtn.setTextColor(context.getResources().getColor(
                        R.color.white));
                positiveBtn.setBackgroundResource(R.drawable.custembtn_ok);
                Button negativeBtn = ((Button) layoutView
                        .findViewById(R.id.negativeButton));
                negativeBtn.setTextColor(context.getResources().getColor(
                        R.color.pay_tras));
                negativeBtn
                        .setBackgroundResource(R.drawable.custembtn_cancel);
            } else {
                Button positiveBtn = ((Button) layoutView
                        .findViewById(R.id.positiveButton));
                positiveBtn.setTextColor(context.getResources().getColor(
                        R.color.pay_tras));
                positiveBtn.setBackgroundResource(R.drawable.custembtn_cancel);
                Button negativeBtn = ((Button) layoutView
                        .findViewById(R.id.negativeButton));
                negativeBtn.setTextColor(context.getResources().getColor(
                        R.color.white));
                negativeBtn.setBackgroundResource(R.drawable.custembtn_ok);
            }
            // set the confirm button
            if (positiveButtonText != null) {
                Button confirmBtn = ((Button) layoutView
                        .findViewById(R.id.positiveButton));
                confirmBtn.setText(positiveButtonText);
                if (positiveButtonClickListener != null) {

                    confirmBtn
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Tap-time lookup of the builder field, as in create().
                                    positiveButtonClickListener
                                            .onClick(
                                                    dialog,
                                                    DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
                // Single-button width rule, as in create().
                if (negativeButtonText==null) {
                	confirmBtn.setLayoutParams(new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
				}
            } else {
                // if no confirm button just set the visibility to GONE
                layoutView.findViewById(R.id.positiveButton).setVisibility(
                        View.GONE);
            }
            // set the cancel button
            if (negativeButtonText != null) {
                ((Button) layoutView.findViewById(R.id.negativeButton))
                        .setText(negativeButtonText);
                Button cancelBtn = ((Button) layoutView
                        .findViewById(R.id.negativeButton));
                if (negativeButtonClickListener != null) {

                    cancelBtn
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    negativeButtonClickListener
                                            .onClick(
                                                    dialog,
                                                    DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
                if (positiveButtonText==null) {
                	cancelBtn.setLayoutParams(new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
				}
            } else {
                // if no cancel button just set the visibility to GONE
                layoutView.findViewById(R.id.negativeButton).setVisibility(
                        View.GONE);
            }
            // set the content message
            if (message != null || spannedMessage != null) {
                // Needs a TextView with id message in the caller's layout only when a message is
                // set.
                if (message != null)
                    ((TextView) layoutView.findViewById(R.id.message))
                            .setText(message);
                else if (spannedMessage != null)
                    ((TextView) layoutView.findViewById(R.id.message))
                            .setText(spannedMessage);
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body
                ((LinearLayout) layoutView.findViewById(R.id.content))
                        .removeAllViews();
                ((LinearLayout) layoutView.findViewById(R.id.content))
                        .addView(contentView, new LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT));
            }

            // Needs a LinearLayout with id dialog_body in the caller's layout only when a body
            // view was set.
            if (dialogBodyView != null) {
                ((LinearLayout) layoutView.findViewById(R.id.dialog_body))
                        .removeAllViews();
                ((LinearLayout) layoutView.findViewById(R.id.dialog_body)).addView(dialogBodyView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
            }

            // Same re-attachment as in create(); the dialog is returned without being shown.
            dialog.setContentView(layoutView);
            return dialog;
        }


        /**
         * Same flow as create(int), without the title hiding, but it inflates
         * custemdialog_password and wires clicks through PositiveButtonClickListener and
         * NegativeButtonClickListener, which hold this builder and the dialog and read the
         * listener field at each tap, like the inline handlers elsewhere.
         */
        public CustomDialog create(double type) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
            // This layout must also provide the title, positiveButton and negativeButton ids,
            // because they are used directly.
            View layout = inflater.inflate(R.layout.custemdialog_password, null);
            dialog.addContentView(layout, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // set the dialog title

            ((TextView) layout.findViewById(R.id.title)).setText(title);

            dialog.setCancelable(cancelFlag);
            dialog.setOnCancelListener(cancelListener);
            // Outside taps never cancel this dialog, as in create(int).
            dialog.setCanceledOnTouchOutside(false);

            if (which == 1) {
                Button positiveBtn = ((Button) layout
                        .findViewById(R.id.positiveButton));
                positiveBtn.setTextColor(context.getResources().getColor(
                        R.color.white));
                positiveBtn.setBackgroundResource(R.drawable.custembtn_ok);
                Button negativeBtn = ((Button) layout
                        .findViewById(R.id.negativeButton));
                negativeBtn.setTextColor(context.getResources().getColor(
                        R.color.pay_tras));
                negativeBtn
                        .setBackgroundResource(R.drawable.custembtn_cancel);
            } else {
                Button positiveBtn = ((Button) layout
                        .findViewById(R.id.positiveButton));
                positiveBtn.setTextColor(context.getResources().getColor(
                        R.color.pay_tras));
                positiveBtn.setBackgroundResource(R.drawable.custembtn_cancel);
                Button negativeBtn = ((Button) layout
                        .findViewById(R.id.negativeButton));
                negativeBtn.setTextColor(context.getResources().getColor(
                        R.color.white));
                negativeBtn.setBackgroundResource(R.drawable.custembtn_ok);
            }
            // set the confirm button
            if (positiveButtonText != null) {
                Button confirmBtn = ((Button) layout
                        .findViewById(R.id.positiveButton));
                confirmBtn.setText(positiveButtonText);
                if (positiveButtonClickListener != null) {

                    // Passes the builder rather than the listener, so the listener class reads
                    // positiveButtonClickListener through the package-private field when tapped.
                    confirmBtn
                            .setOnClickListener(new PositiveButtonClickListener(
                                    this, dialog));
                }
                if (negativeButtonText==null) {
                	confirmBtn.setLayoutParams(new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
				}
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.positiveButton).setVisibility(
                        View.GONE);
            }
            // set the cancel button
            if (negativeButtonText != null) {
                ((Button) layout.findViewById(R.id.negativeButton))
                        .setText(negativeButtonText);
                Button cancelBtn = ((Button) layout
                        .findViewById(R.id.negativeButton));
                if (negativeButtonClickListener != null) {

                    // Same arrangement for the negative slot, which holds the caller's positive
                    // entry when which is 2.
                    cancelBtn
                            .setOnClickListener(new NegativeButtonClickListener(
                                    this, dialog));
                }
                if (positiveButtonText==null) {
                	cancelBtn.setLayoutParams(new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
				}
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.negativeButton).setVisibility(
                        View.GONE);
            }
            // set the content message
            if (message != null || spannedMessage != null) {
                // The plain message still wins over the styled one here.
                if (message != null)
                    ((TextView) layout.findViewById(R.id.message))
                            .setText(message);
                else if (spannedMessage != null)
                    ((TextView) layout.findViewById(R.id.message))
                            .setText(spannedMessage);
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body
                ((LinearLayout) layout.findViewById(R.id.content))
                        .removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content))
                        .addView(contentView, new LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT));
            }

            // MATCH_PARENT width, matching create(int).
            if (dialogBodyView != null) {
                ((LinearLayout) layout.findViewById(R.id.dialog_body))
                        .removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.dialog_body)).addView(dialogBodyView, new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
            }

            // Same re-attachment as in create(); the dialog is returned without being shown.
            dialog.setContentView(layout);
            return dialog;
        }

    }

}

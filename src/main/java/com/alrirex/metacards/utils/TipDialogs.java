/*
 * Builds, without showing it, a tip dialog with clickable links, a checkbox and an OK button. The
 * listener is called only when OK is tapped while the checkbox is ticked. Callers may add more
 * buttons and must call show themselves.
 */
package com.alrirex.metacards.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alrirex.metacards.R;

public class TipDialogs {

    public static AlertDialog createTipDialog(Context context, CharSequence tipText,
            OkCheckedListener listener) {
        View view = View.inflate(context, R.layout.deck_tip_dialog, null);
        TextView dialogText = view.findViewById(R.id.dialog_text);
        SpannableString messageFormatted = new SpannableString(tipText);
        // Linkify.ALL turns web, email, phone and map text into links, and LinkMovementMethod lets
        // taps on them open.
        Linkify.addLinks(messageFormatted, Linkify.ALL);
        dialogText.setText(messageFormatted);
        dialogText.setMovementMethod(LinkMovementMethod.getInstance());
        return new AlertDialog.Builder(context)
                .setView(view)

                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (((CheckBox) view.findViewById(R.id.tip_check_box)).isChecked()) {
                            listener.onOkClickWithChecked();
                        }
                        // The dialog is cancelled after OK whether or not the box was ticked.
                        dialog.cancel();
                    }
                })
                .create();
    }

    public interface OkCheckedListener {
        void onOkClickWithChecked();
    }
}

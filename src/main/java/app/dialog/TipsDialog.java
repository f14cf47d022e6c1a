/*
 * Builds, shows and returns a cancelable dialog from the custom tips layout, with its title and
 * message read from string resources, and an OK button that dismisses it.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import ng.stn.app.enterprise.R;

public class TipsDialog {

    public static Dialog showTipsDialog(Activity activity, int titleRes, int messageRes) {
        Dialog dialog = new Dialog(activity, R.style.dialog_no_board);
        dialog.setContentView(R.layout.custom_tips_dialog);
        // With cancelable true, the back key also closes the dialog, not only the OK button.
        dialog.setCancelable(true);

        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        title.setText(activity.getString(titleRes));

        TextView tips = (TextView) dialog.findViewById(R.id.dialog_tips);
        tips.setText(activity.getString(messageRes));

        dialog.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only dismisses the dialog; no result is sent to the activity.
                dialog.dismiss();
            }
        });

        dialog.show();
        // The dialog is already showing when returned, so callers may keep it to dismiss it later.
        return dialog;
    }
}

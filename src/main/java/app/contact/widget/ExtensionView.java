/*
 * Edits the door and visitor passwords of a contact's guard extension, using two text fields built
 * in code. The view is tagged GUARD so a caller can tell it from other extension editors. setData
 * keeps the given guard and shows its values, and getData writes the current text back into that
 * same object before returning it, so the caller's object changes.
 */
package app.contact.widget;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ellazo.javabean.ContactExtensionGuard;
import com.ellazo.javabean.ContactSubExtension.ExTensionType;

import ng.stn.app.enterprise.R;

/** Editor of a contact's guard extension: the door and visitor passwords. */
public class ExtensionView extends LinearLayout {
    private final EditText doorPwd;
    private final EditText visitorPwd;
    /**
     * A fresh guard, so getData works even when setData is never called.
     */
    private ContactExtensionGuard data = new ContactExtensionGuard();

    public ExtensionView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setTag(ExTensionType.GUARD);
        doorPwd = new EditText(context);
        doorPwd.setHint(R.string.extension_door_pwd);
        visitorPwd = new EditText(context);
        visitorPwd.setHint(R.string.extension_visitor_pwd);
        addView(doorPwd);
        addView(visitorPwd);
    }

    public void setData(ContactExtensionGuard guard) {
        data = guard;
        doorPwd.setText(guard.getDoorPwd());
        visitorPwd.setText(guard.getVisitorPwd());
    }

    /**
     * Reading the fields at call time means edits typed after setData are included.
     */
    public ContactExtensionGuard getData() {
        data.setDoorPwd(doorPwd.getText().toString());
        data.setVisitorPwd(visitorPwd.getText().toString());
        return data;
    }
}

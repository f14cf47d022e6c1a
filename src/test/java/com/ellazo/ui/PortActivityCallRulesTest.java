/*
 * Drives the call rules screen for a signed-in account through add, reorder, edit and delete,
 * reading the activity's rules list and adapter directly. Each add or edit runs the editor
 * activity on its own and hands its OK result back to the rules screen with receiveResult. The
 * screen then reloads, and only a reload shows what was stored.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ellazo.manager.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ng.stn.app.enterprise.R;

/** Dial rules: add, list by priority, reorder by drag, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class PortActivityCallRulesTest {
    PortActivityCallRules rules;

    /**
     * Fills name, matcher and prefix, saves, checks the editor returned OK, then delivers that
     * result to the rules screen so it reloads its list.
     */
    void edit(Intent request, String name, String matcher, String addPrefix) {
        PortActivityAddCallRule editor = Robolectric.buildActivity(PortActivityAddCallRule.class, request).setup().get();
        ((EditText) editor.findViewById(R.id.callrule_name)).setText(name);
        ((EditText) editor.findViewById(R.id.callrule_matcher)).setText(matcher);
        ((EditText) editor.findViewById(R.id.callrule_addprefix)).setText(addPrefix);
        editor.findViewById(R.id.callrule_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(rules).receiveResult(request, Activity.RESULT_OK, null);
    }

    @Test
    public void rulesAreAddedReorderedEditedAndDeleted() {
        Application app = RuntimeEnvironment.getApplication();
        Account account = SignedIn.account(app);
        rules = Robolectric.buildActivity(PortActivityCallRules.class,
                new Intent(app, PortActivityCallRules.class).putExtra("rule_account_id", account.getId())).setup().get();
        shadowOf(rules).clickMenuItem(R.id.menu_add);
        edit(shadowOf(rules).getNextStartedActivity(), "Intl", "00", "+");
        shadowOf(rules).clickMenuItem(R.id.menu_add);
        // This rule has an empty matcher and adds the prefix 9.
        edit(shadowOf(rules).getNextStartedActivity(), "Local", "", "9");
        // Local was added second but is listed first, so the list is not in insertion order.
        assertEquals("Local", rules.rules.get(0).getRuleName());

        // drag the top rule below the other: priorities are rewritten, as a reload shows
        rules.adapter.moveItem(0, 1);
        // Ending the drag is what writes the new order; moveItem alone only changes the adapter.
        rules.onDragEnd();
        // Delivers an OK result directly to force a reload from storage, so the order checked is
        // the stored one.
        rules.onActivityResult(0, Activity.RESULT_OK, null);
        assertEquals("Intl", rules.rules.get(0).getRuleName());

        // Clicking the top rule opens the editor, with that rule's id sent as rule_id.
        rules.onItemClick(null, null, 0, rules.adapter.getItemId(0));
        Intent request = shadowOf(rules).getNextStartedActivity();
        assertEquals(rules.rules.get(0).getId(), request.getIntExtra("rule_id", -1));
        edit(request, "International", "00", "+");
        assertEquals("International", rules.rules.get(0).getRuleName());
        // The edit changed the existing rule in place and added none.
        assertEquals(2, rules.adapter.getCount());

        // A bare view with the delete button's id, tagged with the second rule's id, is passed to
        // onClick, which is expected to choose the action by view id and the rule by tag.
        View delete = new View(rules);
        delete.setId(R.id.callrule_item_del);
        delete.setTag(rules.rules.get(1).getId());
        rules.onClick(delete);
        // Reload again, so the count comes from storage after the delete.
        rules.onActivityResult(0, Activity.RESULT_OK, null);
        assertEquals(1, rules.adapter.getCount());
        assertEquals("International", rules.rules.get(0).getRuleName());
    }
}

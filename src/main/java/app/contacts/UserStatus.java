package app.contacts;

import android.content.Context;
import android.provider.ContactsContract.StatusUpdates;
import android.widget.TextView;

import ng.stn.app.enterprise.R;

/**
 * A presence status: the status text as published or received, its availability code (4 is do
 * not disturb), and the text and icon resources shown for it. Any other text (a call status)
 * shows as busy.
 */
public class UserStatus {
    private static final String[] NAMES = {"Offline", "Available", "Away", "Lunch", "Do Not Disturb", "Business Trip", "Push On Line"};
    private static final int[] TEXTS = {R.string.status_offline, R.string.status_available, R.string.status_away,
            R.string.status_lunch, R.string.status_dnd, R.string.status_business_trip, R.string.status_push_online};
    private static final int[] ICONS = {R.drawable.mid_content_status_offline_ico, R.drawable.status_available_ico,
            R.drawable.status_away_ico, R.drawable.status_away_ico, R.drawable.status_busy_ico,
            R.drawable.status_away_ico, R.drawable.status_away_ico};

    /** StatusUpdates.PRESENCE by availability; the last stands for any other text (busy). */
    private static final int[] MODES = {StatusUpdates.OFFLINE, StatusUpdates.AVAILABLE, StatusUpdates.AWAY, StatusUpdates.AWAY,
            StatusUpdates.DO_NOT_DISTURB, StatusUpdates.AWAY, StatusUpdates.IDLE, StatusUpdates.DO_NOT_DISTURB};

    private final String status;
    private final int availability;

    private UserStatus(String status, int availability) {
        this.status = status;
        this.availability = availability;
    }

    public String getStatus() {
        return status;
    }

    public int getAvailability() {
        return availability;
    }

    /** The presence mode of a contacts provider's status row; the friends list sorts on it, highest first. */
    public int getPresenceMode() {
        return MODES[Math.min(availability, NAMES.length)];
    }

    public int getTextResId() {
        return availability < NAMES.length ? TEXTS[availability] : R.string.status_busy;
    }

    /** Shows the status icon to the right of view's text. */
    public void applyIcon(Context context, TextView view) {
        int icon = availability < NAMES.length ? ICONS[availability] : R.drawable.status_busy_ico;
        view.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getDrawable(icon), null);
    }

    public static class Builder {
        private String status;

        public Builder setStatus(String status) {
            this.status = status;
            return this;
        }

        public UserStatus build(Context context) {
            int code = NAMES.length;
            for (int i = 0; i < NAMES.length; i++) {
                if (NAMES[i].equalsIgnoreCase(status)) {
                    code = i;
                }
            }
            return new UserStatus(status, code);
        }
    }
}

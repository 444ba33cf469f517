/*
 * Loads the recent-activity model saved in the file "recent_activity" and shows each entry's
 * summary on its own line in one text view. Entries of the "users" list come first, then those of
 * the "official" list. A guid extra narrows the lines to the entries whose guid equals it.
 */
package com.zalralor.app_2474;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zalralor.constants.IntentExtras;
import com.zalralor.helpers.FileSystemAccessor;
import com.zalralor.models.RecentActivityModel;

import java.util.HashMap;

/** The recent activity that the widget saved, a line per entry; with a guid extra, that entry alone. */
public class RecentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String guid = getIntent().getStringExtra(IntentExtras.get("guid"));
        RecentActivityModel model =
                (RecentActivityModel) FileSystemAccessor.getInstance().getObjectFromFile(this, "recent_activity");
        StringBuilder lines = new StringBuilder();
        // With no saved model, the outer loop gets an empty array, so getRecentActivity is never
        // called on null and the screen stays blank.
        for (String list : model == null ? new String[0] : new String[] {"users", "official"}) {
            for (HashMap<String, Object> entry : model.getRecentActivity(list)) {
                // A null guid matches every entry; calling equals on the extra keeps out entries
                // that have no guid.
                if (guid == null || guid.equals(entry.get("guid"))) {
                    lines.append(entry.get("summary")).append('\n');
                }
            }
        }
        TextView text = new TextView(this);
        text.setText(lines);
        setContentView(text);
    }
}

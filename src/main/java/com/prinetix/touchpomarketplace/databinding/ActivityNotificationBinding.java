// Hand-written view binding, in the generated form, of res/layout/activity_notification.xml.
package com.prinetix.touchpomarketplace.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import com.prinetix.touchpomarketplace.R;

/**
 * Holds direct references to the five views of activity_notification. No instance is created
 * unless all of them are found.
 */
public final class ActivityNotificationBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView updateInfo;

    @NonNull
    public final RecyclerView list;

    @NonNull
    public final TextView noSpace;

    @NonNull
    public final Button postpone;

    @NonNull
    public final Button install;

    /**
     * Private, so every instance comes from bind with all fields non-null.
     */
    private ActivityNotificationBinding(@NonNull LinearLayout rootView,
            @NonNull TextView updateInfo, @NonNull RecyclerView list, @NonNull TextView noSpace,
            @NonNull Button postpone, @NonNull Button install) {
        this.rootView = rootView;
        this.updateInfo = updateInfo;
        this.list = list;
        this.noSpace = noSpace;
        this.postpone = postpone;
        this.install = install;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityNotificationBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the caller attaches the root, and its layout_* attributes apply
        // only then.
        View root = inflater.inflate(R.layout.activity_notification, null, false);
        return bind(root);
    }

    @NonNull
    public static ActivityNotificationBinding bind(@NonNull View rootView) {
        int id;
        // A labeled block: each lookup sets id first, so a break leaves id naming the view that
        // was missing.
        missingId: {
            // Lookups run in layout order and stop at the first miss. If both postpone and install
            // are absent, the error names postpone only.
            id = R.id.update_info;
            TextView updateInfo = rootView.findViewById(id);
            if (updateInfo == null) {
                break missingId;
            }

            id = R.id.list;
            RecyclerView list = rootView.findViewById(id);
            if (list == null) {
                break missingId;
            }

            id = R.id.no_space;
            TextView noSpace = rootView.findViewById(id);
            if (noSpace == null) {
                break missingId;
            }

            id = R.id.postpone;
            Button postpone = rootView.findViewById(id);
            if (postpone == null) {
                break missingId;
            }

            id = R.id.install;
            Button install = rootView.findViewById(id);
            if (install == null) {
                break missingId;
            }

            // The cast to LinearLayout happens only after every lookup succeeds, so a root of
            // another type shows up as ClassCastException, not as a missing-view error.
            return new ActivityNotificationBinding((LinearLayout) rootView, updateInfo, list,
                    noSpace, postpone, install);
        }
        // Resolves the id to its full resource name for the message. This throws instead if the id
        // is unknown to these resources.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}

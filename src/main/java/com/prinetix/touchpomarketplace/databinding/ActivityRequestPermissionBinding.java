// Hand-written view binding, in the generated form, of res/layout/activity_request_permission.xml.
package com.prinetix.touchpomarketplace.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import com.prinetix.touchpomarketplace.R;

/**
 * Holds direct references to the six views of activity_request_permission, which form two
 * sections: installation and storage. Each section has a container, a button and a text.
 */
public final class ActivityRequestPermissionBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * A nested LinearLayout found by id, separate from rootView. That is why both appear as
     * parameters.
     */
    @NonNull
    public final LinearLayout requestInstallation;

    @NonNull
    public final Button allowRequestInstallation;

    @NonNull
    public final TextView requestInstallationAllowed;

    /**
     * This container is also found by id, not taken from the root.
     */
    @NonNull
    public final LinearLayout requestStorage;

    @NonNull
    public final Button allowStorageAccess;

    @NonNull
    public final TextView requestStorageAllowed;

    /**
     * Private, so only bind creates instances, and only after all six lookups succeed.
     */
    private ActivityRequestPermissionBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout requestInstallation, @NonNull Button allowRequestInstallation,
            @NonNull TextView requestInstallationAllowed, @NonNull LinearLayout requestStorage,
            @NonNull Button allowStorageAccess, @NonNull TextView requestStorageAllowed) {
        this.rootView = rootView;
        this.requestInstallation = requestInstallation;
        this.allowRequestInstallation = allowRequestInstallation;
        this.requestInstallationAllowed = requestInstallationAllowed;
        this.requestStorage = requestStorage;
        this.allowStorageAccess = allowStorageAccess;
        this.requestStorageAllowed = requestStorageAllowed;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityRequestPermissionBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given; the root's layout_* attributes are honoured only once the caller
        // attaches it.
        View root = inflater.inflate(R.layout.activity_request_permission, null, false);
        return bind(root);
    }

    @NonNull
    public static ActivityRequestPermissionBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup stores its id before it searches, so a break out of this block leaves id
        // naming the first view that was not found.
        missingId: {
            // Order matters only for the error: the installation views are checked before the
            // storage views. With both sections missing, only request_installation is reported.
            id = R.id.request_installation;
            LinearLayout requestInstallation = rootView.findViewById(id);
            if (requestInstallation == null) {
                break missingId;
            }

            id = R.id.allow_request_installation;
            Button allowRequestInstallation = rootView.findViewById(id);
            if (allowRequestInstallation == null) {
                break missingId;
            }

            id = R.id.request_installation_allowed;
            TextView requestInstallationAllowed = rootView.findViewById(id);
            if (requestInstallationAllowed == null) {
                break missingId;
            }

            id = R.id.request_storage;
            LinearLayout requestStorage = rootView.findViewById(id);
            if (requestStorage == null) {
                break missingId;
            }

            id = R.id.allow_storage_access;
            Button allowStorageAccess = rootView.findViewById(id);
            if (allowStorageAccess == null) {
                break missingId;
            }

            id = R.id.request_storage_allowed;
            TextView requestStorageAllowed = rootView.findViewById(id);
            if (requestStorageAllowed == null) {
                break missingId;
            }

            // Reached only after all six checks pass. The root is cast only here, so a
            // non-LinearLayout root fails here, not earlier.
            return new ActivityRequestPermissionBinding((LinearLayout) rootView,
                    requestInstallation, allowRequestInstallation, requestInstallationAllowed,
                    requestStorage, allowStorageAccess, requestStorageAllowed);
        }
        // The id left over from the failed lookup is resolved to its full resource name and
        // reported through an unchecked exception.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}

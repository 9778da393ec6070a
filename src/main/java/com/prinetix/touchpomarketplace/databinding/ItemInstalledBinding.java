// Hand-written view binding, in the generated form, of res/layout/item_installed.xml.
package com.prinetix.touchpomarketplace.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.prinetix.touchpomarketplace.R;

/**
 * Holds the views of one item_installed row. Its root is a LinearLayout that doubles as the
 * wrapper field, plus five child views found by id.
 */
public final class ItemInstalledBinding {
    /**
     * The root returned by getRoot. It is the very object stored in wrapper.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Not looked up: bind takes it from the root itself, so it can never be the missing view.
     */
    @NonNull
    public final LinearLayout wrapper;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final TextView name;

    @NonNull
    public final TextView packageName;

    @NonNull
    public final TextView version;

    @NonNull
    public final Button uninstall;

    /**
     * Reached only from bind, once every child lookup has returned a view.
     */
    private ItemInstalledBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout wrapper,
            @NonNull ImageView icon, @NonNull TextView name, @NonNull TextView packageName,
            @NonNull TextView version, @NonNull Button uninstall) {
        this.rootView = rootView;
        this.wrapper = wrapper;
        this.icon = icon;
        this.name = name;
        this.packageName = packageName;
        this.version = version;
        this.uninstall = uninstall;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemInstalledBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater gets the parent for layout params but is told not to attach, so the row
        // view is returned and bind runs on it rather than on the parent.
        View root = inflater.inflate(R.layout.item_installed, parent, false);
        if (attachToParent) {
            // With attachToParent true, a null parent would fail here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemInstalledBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The cast runs before any id is set. A root of another type therefore fails with
            // ClassCastException rather than the missing-view exception, and id is never read
            // uninitialised.
            LinearLayout wrapper = (LinearLayout) rootView;

            // The lookups run in field order, and the first null skips all later ones.
            id = R.id.icon;
            ImageView icon = rootView.findViewById(id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = rootView.findViewById(id);
            if (name == null) {
                break missingId;
            }

            // The layout id package_name feeds the packageName field. A rename on either side must
            // be made in both places.
            id = R.id.package_name;
            TextView packageName = rootView.findViewById(id);
            if (packageName == null) {
                break missingId;
            }

            id = R.id.version;
            TextView version = rootView.findViewById(id);
            if (version == null) {
                break missingId;
            }

            id = R.id.uninstall;
            Button uninstall = rootView.findViewById(id);
            if (uninstall == null) {
                break missingId;
            }

            // rootView and wrapper both receive the same view.
            return new ItemInstalledBinding((LinearLayout) rootView, wrapper, icon, name,
                    packageName, version, uninstall);
        }
        // id still holds the failed lookup's id, so the message names exactly the view that layout
        // lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}

// Hand-written view binding, in the generated form, of res/layout/activity_tos_agreement.xml.
package com.prinetix.touchpomarketplace.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import com.prinetix.touchpomarketplace.R;

/**
 * Holds direct references to the four views of activity_tos_agreement: web view, progress bar,
 * check box and button. It exists only if all four were found.
 */
public final class ActivityTosAgreementBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final WebView web;

    @NonNull
    public final ProgressBar loading;

    @NonNull
    public final CheckBox agreement;

    @NonNull
    public final Button done;

    private ActivityTosAgreementBinding(@NonNull LinearLayout rootView, @NonNull WebView web,
            @NonNull ProgressBar loading, @NonNull CheckBox agreement, @NonNull Button done) {
        this.rootView = rootView;
        this.web = web;
        this.loading = loading;
        this.agreement = agreement;
        this.done = done;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityTosAgreementBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated without a parent, so the caller must attach the root for its layout_*
        // attributes to take effect.
        View root = inflater.inflate(R.layout.activity_tos_agreement, null, false);
        return bind(root);
    }

    @NonNull
    public static ActivityTosAgreementBinding bind(@NonNull View rootView) {
        int id;
        // id is updated before each lookup, so a break leaves the failing id for the error message
        // after the block.
        missingId: {
            // Checked first, so a layout with none of the four views reports web.
            id = R.id.web;
            WebView web = rootView.findViewById(id);
            if (web == null) {
                break missingId;
            }

            id = R.id.loading;
            ProgressBar loading = rootView.findViewById(id);
            if (loading == null) {
                break missingId;
            }

            id = R.id.agreement;
            CheckBox agreement = rootView.findViewById(id);
            if (agreement == null) {
                break missingId;
            }

            id = R.id.done;
            Button done = rootView.findViewById(id);
            if (done == null) {
                break missingId;
            }

            // The LinearLayout cast runs only after all lookups succeed.
            return new ActivityTosAgreementBinding((LinearLayout) rootView, web, loading, agreement,
                    done);
        }
        // Turns the id into its full resource name and throws NullPointerException with it, so a
        // mismatched layout fails at bind time rather than on first use.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}

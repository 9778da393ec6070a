// Hand-written view binding, in the generated form, of res/layout/item_message.xml.
package com.prinetix.touchpomarketplace.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.prinetix.touchpomarketplace.R;

/**
 * Holds the views of one item_message row. The root is a LinearLayout, and seven views are looked
 * up by id, including buttonBar and three buttons.
 */
public final class ItemMessageBinding {
    /**
     * The root returned by getRoot. Unlike the item bindings it has no separate wrapper field.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView displayDate;

    @NonNull
    public final TextView title;

    @NonNull
    public final TextView message;

    /**
     * Looked up by id like the buttons. findViewById searches the whole subtree, so each button is
     * found whether or not it sits inside buttonBar.
     */
    @NonNull
    public final LinearLayout buttonBar;

    @NonNull
    public final Button neutralButton;

    @NonNull
    public final Button negativeButton;

    @NonNull
    public final Button positiveButton;

    /**
     * Called only from bind, after all seven lookups have succeeded, so no field is ever null.
     */
    private ItemMessageBinding(@NonNull LinearLayout rootView, @NonNull TextView displayDate,
            @NonNull TextView title, @NonNull TextView message, @NonNull LinearLayout buttonBar,
            @NonNull Button neutralButton, @NonNull Button negativeButton,
            @NonNull Button positiveButton) {
        this.rootView = rootView;
        this.displayDate = displayDate;
        this.title = title;
        this.message = message;
        this.buttonBar = buttonBar;
        this.neutralButton = neutralButton;
        this.negativeButton = negativeButton;
        this.positiveButton = positiveButton;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed for layout params with attach set to false, so the inflater returns
        // the row rather than the parent.
        View root = inflater.inflate(R.layout.item_message, parent, false);
        if (attachToParent) {
            // Requires a non-null parent whenever attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemMessageBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // id is assigned before each search. A break out of the block therefore leaves it
            // holding the first id whose view was absent.
            id = R.id.display_date;
            TextView displayDate = rootView.findViewById(id);
            if (displayDate == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = rootView.findViewById(id);
            if (title == null) {
                break missingId;
            }

            id = R.id.message;
            TextView message = rootView.findViewById(id);
            if (message == null) {
                break missingId;
            }

            // Cast through the generic findViewById. If the view with this id is not a
            // LinearLayout, the assignment fails with ClassCastException rather than a null
            // result.
            id = R.id.button_bar;
            LinearLayout buttonBar = rootView.findViewById(id);
            if (buttonBar == null) {
                break missingId;
            }

            // The three buttons are searched in the order neutral, negative, positive. If more
            // than one is missing, the neutral one is reported first.
            id = R.id.neutral_button;
            Button neutralButton = rootView.findViewById(id);
            if (neutralButton == null) {
                break missingId;
            }

            id = R.id.negative_button;
            Button negativeButton = rootView.findViewById(id);
            if (negativeButton == null) {
                break missingId;
            }

            id = R.id.positive_button;
            Button positiveButton = rootView.findViewById(id);
            if (positiveButton == null) {
                break missingId;
            }

            // The cast is unchecked until here, so a root that is not a LinearLayout fails only
            // after every lookup has succeeded.
            return new ItemMessageBinding((LinearLayout) rootView, displayDate, title, message,
                    buttonBar, neutralButton, negativeButton, positiveButton);
        }
        // getResourceName turns the saved integer id into its readable resource name for the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}

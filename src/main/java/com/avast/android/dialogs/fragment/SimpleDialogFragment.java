/*
 * Shows an AlertDialog whose title, message, button texts, request code and data all come from the
 * fragment's argument Bundle, which SimpleDialogBuilder fills before it creates and adds the
 * fragment. onCreateDialog reads the same keys back each time the dialog is built. Button presses
 * and cancels look up their listener at the moment they happen, then pass on the stored request
 * code and data Bundle.
 */
package com.avast.android.dialogs.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.avast.android.dialogs.iface.INegativeButtonDialogListener;
import com.avast.android.dialogs.iface.INeutralButtonDialogListener;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;

/**
 * An AlertDialog built from its arguments, so it is rebuilt the same after recreation. Buttons and
 * cancel go to the target fragment if it implements the listener, else to the activity.
 */
public class SimpleDialogFragment extends DialogFragment {
    /**
     * Keys shared by the builder, which writes them, and by onCreateDialog, requestCode and data,
     * which read them; renaming a key on one side only makes that value read back as null, 0 or
     * the default.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive_button";
    private static final String ARG_NEGATIVE = "negative_button";
    private static final String ARG_NEUTRAL = "neutral_button";
    private static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_oto";
    private static final String ARG_REQUEST_CODE = "request_code";
    private static final String ARG_DATA = "data";
    /**
     * Tag the fragment is added under when setTag is never called.
     */
    private static final String DEFAULT_TAG = "simple_dialog";

    /**
     * The builder's constructor is package-private, so callers get one here. Its context turns
     * resource ids into text inside each setter, not when the dialog is shown.
     */
    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws if the fragment has no arguments, for example when it was
        // created directly instead of through the builder. A missing title or message key yields
        // null, and that part of the dialog is then left out.
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getCharSequence(ARG_TITLE))
                .setMessage(args.getCharSequence(ARG_MESSAGE));
        // AlertDialog shows only the buttons that have a text, and dismisses itself after a press.
        if (args.containsKey(ARG_POSITIVE)) {
            // The listener is looked up on every press rather than once, so after a recreation the
            // press reaches the current activity or target. If neither implements the interface,
            // nothing is notified.
            builder.setPositiveButton(args.getCharSequence(ARG_POSITIVE), (dialog, which) -> {
                IPositiveButtonDialogListener listener = listener(IPositiveButtonDialogListener.class);
                // Without setRequestCode or setTargetFragment, the request code is 0; without
                // setData, data is null.
                if (listener != null) listener.onPositiveButtonClicked(requestCode(), data());
            });
        }
        if (args.containsKey(ARG_NEGATIVE)) {
            builder.setNegativeButton(args.getCharSequence(ARG_NEGATIVE), (dialog, which) -> {
                INegativeButtonDialogListener listener = listener(INegativeButtonDialogListener.class);
                if (listener != null) listener.onNegativeButtonClicked(requestCode(), data());
            });
        }
        if (args.containsKey(ARG_NEUTRAL)) {
            builder.setNeutralButton(args.getCharSequence(ARG_NEUTRAL), (dialog, which) -> {
                INeutralButtonDialogListener listener = listener(INeutralButtonDialogListener.class);
                if (listener != null) listener.onNeutralButtonClicked(requestCode(), data());
            });
        }
        AlertDialog dialog = builder.create();
        // getBoolean defaults to true, so outside touches cancel the dialog unless
        // setCancelableOnTouchOutside(false) was called. Such a cancel reaches onCancel below.
        dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, true));
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // The listener gets the same request code and data as the button listeners, so one handler
        // can tell which dialog was closed.
        super.onCancel(dialog);
        ISimpleDialogCancelListener listener = listener(ISimpleDialogCancelListener.class);
        if (listener != null) listener.onCancelled(requestCode(), data());
    }

    private int requestCode() {
        // Bundle.getInt returns 0 when the key is absent, so a listener cannot tell an unset code
        // from an explicit 0.
        return requireArguments().getInt(ARG_REQUEST_CODE);
    }

    private Bundle data() {
        // Null unless setData was called with a Bundle.
        return requireArguments().getBundle(ARG_DATA);
    }

    @SuppressWarnings("deprecation")
    private <T> T listener(Class<T> type) {
        Fragment target = getTargetFragment();
        if (type.isInstance(target)) return type.cast(target);
        if (type.isInstance(getActivity())) return type.cast(getActivity());
        return null;
    }

    /**
     * Gathers arguments in one Bundle and the target fragment in a field; nothing is shown until
     * showAllowingStateLoss. Setters can run in any order, and a repeated call overwrites the
     * earlier value.
     */
    public static class SimpleDialogBuilder {
        private final Context mContext;
        private final FragmentManager mFragmentManager;
        /**
         * This same Bundle object is handed to setArguments when the dialog is shown.
         */
        private final Bundle mArgs = new Bundle();
        private Fragment mTargetFragment;
        private String mTag = DEFAULT_TAG;

        SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        public SimpleDialogBuilder setTitle(int titleResId) {
            mArgs.putCharSequence(ARG_TITLE, mContext.getText(titleResId));
            return this;
        }

        public SimpleDialogBuilder setMessage(int messageResId) {
            return setMessage(mContext.getText(messageResId));
        }

        public SimpleDialogBuilder setMessage(CharSequence message) {
            mArgs.putCharSequence(ARG_MESSAGE, message);
            return this;
        }

        public SimpleDialogBuilder setPositiveButtonText(int textResId) {
            mArgs.putCharSequence(ARG_POSITIVE, mContext.getText(textResId));
            return this;
        }

        public SimpleDialogBuilder setNegativeButtonText(int textResId) {
            mArgs.putCharSequence(ARG_NEGATIVE, mContext.getText(textResId));
            return this;
        }

        public SimpleDialogBuilder setNeutralButtonText(int textResId) {
            mArgs.putCharSequence(ARG_NEUTRAL, mContext.getText(textResId));
            return this;
        }

        public SimpleDialogBuilder setCancelableOnTouchOutside(boolean cancelable) {
            mArgs.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, cancelable);
            return this;
        }

        /**
         * The fragment must belong to the builder's FragmentManager. Its request code is the one
         * the listeners get.
         */
        public SimpleDialogBuilder setTargetFragment(Fragment fragment, int requestCode) {
            mTargetFragment = fragment;
            // The code is stored in the arguments rather than kept beside the target. A later
            // setRequestCode therefore replaces it both for the listeners and for the
            // setTargetFragment call made at show time. For example, setTargetFragment(f, 7)
            // followed by setRequestCode(9) sends 9 everywhere.
            return setRequestCode(requestCode);
        }

        public SimpleDialogBuilder setRequestCode(int requestCode) {
            mArgs.putInt(ARG_REQUEST_CODE, requestCode);
            return this;
        }

        public SimpleDialogBuilder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public SimpleDialogBuilder setData(Bundle data) {
            mArgs.putBundle(ARG_DATA, data);
            return this;
        }

        @SuppressWarnings("deprecation")
        public DialogFragment showAllowingStateLoss() {
            SimpleDialogFragment fragment = new SimpleDialogFragment();
            fragment.setArguments(mArgs);
            if (mTargetFragment != null) {
                // The request code is read at show time, so the last setter call decides it.
                fragment.setTargetFragment(mTargetFragment, mArgs.getInt(ARG_REQUEST_CODE));
            }
            // The fragment is added with no container, so it has no view of its own and only its
            // dialog appears.
            mFragmentManager.beginTransaction().add(fragment, mTag).commitAllowingStateLoss();
            return fragment;
        }
    }
}

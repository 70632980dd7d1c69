/*
 * Shows a non-cancelable indeterminate progress dialog while sending exactly one request as soon
 * as the service binding delivers the WebApi. Subclasses supply the dialog's title and message
 * through onCreateProgressDialogConfig and the request itself through onPerformApiRequest. When
 * the result arrives through the inherited resumed-delivery hook, dismissAndShowDialog or
 * dismissAndShowToast replace the progress dialog with a message.
 */
package com.quabelix.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.quabelix.android.services.ServerTalk;

/**
 * Fragment is connected to WebApi and it automatically schedules query when web api is ready.
 *
 */
public abstract class ApiRequestDialogFragment extends ApiConnectedDialogFragment {
    /**
     * Because the instance is retained, this flag survives rebinding after a configuration change,
     * so the request is not sent again.
     */
    private boolean mIsRequestSent;

    public ApiRequestDialogFragment() {
        super();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The config is asked for each time the dialog is built, including after recreation.
        final MessageConfig config = onCreateProgressDialogConfig(savedInstanceState);
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(config.message);
        dialog.setTitle(config.title);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                // Returning true consumes both the down and up events of the back key so it never
                // reaches the dialog; every other key returns false and is handled normally.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        return dialog;
    }

    @Override
    protected void onApiAvailable(final ServerTalk.WebApi api) {
        if (!mIsRequestSent) {
            onPerformApiRequest(api);
            // The flag is set only after the request call returns, so an exception from
            // onPerformApiRequest leaves it unsent for the next connection.
            mIsRequestSent = true;
        }
    }

    @Override
    protected final boolean onServerResponseReceived(final ServerTalk.WebApiMethod method,
                                                     final boolean hasResponse, final ServerTalk.ResponseContent responseContent) {
        // Made final so subclasses cannot filter responses; every response is queued for resumed
        // delivery.
        return super.onServerResponseReceived(method, hasResponse, responseContent);
    }

    public void dismissAndShowDialog(final CharSequence title, final CharSequence message, final boolean isError) {
        // Removing this fragment and showing the message dialog share one transaction, which show
        // commits, so they take effect together.
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(this);
        final MessageDialogFragment dialog = new MessageDialogFragment();
        final Bundle args = new Bundle();
        // These argument keys must match the ones MessageDialogFragment reads.
        args.putCharSequence("title", title);
        args.putCharSequence("message", message);
        args.putBoolean("error", isError);
        dialog.setArguments(args);
        dialog.show(transaction, "error_dialog");
    }

    public void dismissAndShowToast(final CharSequence message) {
        dismiss();
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    protected abstract MessageConfig onCreateProgressDialogConfig(final Bundle savedInstanceState);

    protected abstract void onPerformApiRequest(final ServerTalk.WebApi api);

    /**
     * Configuration for progress dialog of fragment, which processes a request to server.
     */
    public static final class MessageConfig {

        /**
         * Title and message shown by the progress dialog.
         */
        public final String title;
        public final String message;

        public MessageConfig(final String title, final String message) {
            super();
            this.title = title;
            this.message = message;
        }
    }
}

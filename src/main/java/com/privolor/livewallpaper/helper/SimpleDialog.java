/*
 * Subclasses build themselves through withMessage, which stores the message resource in the
 * arguments and keeps the result handler in a field. onCreateDialog shows the message with OK and
 * Cancel buttons. deliver passes the tapped button on to the handler and logs anything the handler
 * throws.
 */
package com.privolor.livewallpaper.helper;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import io.reactivex.functions.Consumer;
import util.ErrorLogger;

/** A message with a positive and a negative button; the button tapped goes to the result handler. */
public class SimpleDialog extends DialogFragment {

    public enum Result {
        BUTTON_POSITIVE,
        BUTTON_NEGATIVE
    }

    private static final String ARG_MESSAGE = "message";

    private Consumer<Result> resultHandler;

    protected static <T extends SimpleDialog> T withMessage(T dialog, int messageRes, Consumer<Result> resultHandler) {
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, messageRes);
        dialog.setArguments(args);
        ((SimpleDialog) dialog).resultHandler = resultHandler;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(requireArguments().getInt(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> deliver(Result.BUTTON_POSITIVE))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> deliver(Result.BUTTON_NEGATIVE))
                .create();
    }

    private void deliver(Result result) {
        // Null covers dialogs built without withMessage and dialogs recreated from saved state.
        if (resultHandler == null) {
            return;
        }
        // Consumer.accept is declared to throw Exception, hence the catch. The error is logged and
        // never rethrown to the click handler.
        try {
            resultHandler.accept(result);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }
}

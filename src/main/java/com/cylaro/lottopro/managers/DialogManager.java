/*
 * Static helpers for simple alert dialogs and one shared, non-cancelable progress dialog. The
 * alert helpers pass the dialog's dismissal, whatever closed it, to an optional
 * DialogStateController callback. displayLoadingDialog and dismissLoadingDialog share the static
 * mLoadingDialog, so a dismiss call needs an earlier display call.
 */
package com.cylaro.lottopro.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogManager {

    /**
     * Holds the latest progress dialog; each display call replaces it.
     */
    private static ProgressDialog mLoadingDialog;

    public static void displayAffirmative(Context context, String message, String title, final DialogStateController dialogStateController) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
        .setPositiveButton("dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        if (title != null) {
            builder.setTitle(title);
        }

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dialogStateController != null) {
                    dialogStateController.onDismiss();
                }
            }
        });

        builder.show();
    }

    /**
     * When shouldShowCancel is false, back press and outside taps cannot close the dialog, so only
     * the button does.
     */
    public static void displayAffirmative(Context context, String message, String affirmativeText, boolean shouldShowCancel, String title, final DialogStateController dialogStateController) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(affirmativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setCancelable(shouldShowCancel);

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dialogStateController != null) {
                    dialogStateController.onDismiss();
                }
            }
        });
        // The cast requires the context to be an Activity, or it throws ClassCastException; a
        // destroyed activity gets no dialog and no dismiss callback.
        if (!((Activity)context).isDestroyed()) {
            builder.show();
        }
    }

    public static void displayLoadingDialog(Context context) {
        // Closes any showing dialog before the reference is overwritten, so it is not left on
        // screen.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        mLoadingDialog = new ProgressDialog(context);
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setMessage("Please wait...");
        mLoadingDialog.show();

    }

    /**
     * Throws NullPointerException if displayLoadingDialog was never called.
     */
    public static void dismissLoadingDialog() {
        mLoadingDialog.dismiss();
    }

    public interface DialogStateController {
        void onDismiss();
    }

    public static final String INTERNET_ERROR = "An error occurred when communicating with the Internet.";
}

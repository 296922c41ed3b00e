package com.solroza.alarmwidget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks the user to rate the app (mRateDialog) or to tell friends about it (mSharedDialog). Yes
 * acts and clears MainMobile's flag, which onStop stores, so that prompt does not come again;
 * "later" only closes it.
 */
public class AskDialog extends DialogFragment {

    boolean mRateDialog;
    boolean mSharedDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String storeLink = "market://details?id=" + getActivity().getPackageName();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(mRateDialog ? R.string.rate_text : R.string.share_text)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mRateDialog) {
                            MainMobile.mAskRate = false;
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink)));
                        }
                        if (mSharedDialog) {
                            MainMobile.mAskShare = false;
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, storeLink);
                            startActivity(Intent.createChooser(share, getString(R.string.share_text)));
                        }
                    }
                })
                .setNegativeButton(R.string.later, null)
                .create();
    }
}

package com.jaltavio.kds2;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

/**
 * The power menu's day report. The report itself is KdsReportActivity: this dialog opens it and
 * closes.
 */
public class DataReportDialog extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        startActivity(new Intent(requireContext(), KdsReportActivity.class));
        dismiss();
    }
}

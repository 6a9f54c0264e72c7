/*
 * Builds the info tab's view by inflating its layout, then filling in the app's label and the
 * version name that the package manager reports for this app.
 */
package com.melmelor.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.iv.imageview.R;

/**
 * The info tab: the app's name and version.
 */
public class InfoPage extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated unattached, because the fragment framework adds the returned view to container
        // itself.
        View v = inflater.inflate(R.layout.lyt_info, container, false);
        Context context = requireContext();
        PackageManager pm = context.getPackageManager();
        // Stays blank if the package lookup fails, so the version line is still filled in rather
        // than left unset.
        String version = "";
        try {
            version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        ((TextView) v.findViewById(R.id.info_name)).setText(context.getApplicationInfo().loadLabel(pm));
        ((TextView) v.findViewById(R.id.info_version)).setText(getString(R.string.info_version, version));
        return v;
    }
}

package com.melmelor.toupview.popWindow;

import java.util.Locale;

/**
 * Picture naming for captures.
 */
public class OptionPanel {
    /**
     * The name of the next picture: prefix, then the index (the name's first digit run, which
     * ImageManager reads back as the serial), then the JPEG extension. The caller bumps
     * PopPanel.mIImgIndex first; ToupView keeps it in the preferences.
     */
    public static String getCustomedImgName() {
        return String.format(Locale.US, "%s_%04d.jpg", PopPanel.mStrImgPrefix, PopPanel.mIImgIndex);
    }
}

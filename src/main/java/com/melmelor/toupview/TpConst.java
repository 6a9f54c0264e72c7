package com.melmelor.toupview;

import android.graphics.Color;

/**
 * Constants shared by the pages and the measuring tools. The order of GRAPHIC_LINECOLOR and
 * GRAPHIC_THICKNESS is the order of their pickers.
 */
public class TpConst {
    public enum ePage {PAGE_NONE, PAGE_CAMLIST, PAGE_TOUPVIEW, PAGE_BROWSER, PAGE_INFO}

    public enum eState {STATE_UNCERTAIN, STATE_SHOW, STATE_HIDE}

    public enum SHAPE_TYPE {TYPE_NONE, TYPE_FOUCSGRAPHIC, TYPE_RECTANGLE, TYPE_CALIBRATION, TYPE_SCALEBAR, TYPE_DOT, TYPE_TEXT}

    public enum GRAPHIC_LINECOLOR {
        RED(Color.RED), GREEN(Color.GREEN), BLUE(Color.BLUE), YELLOW(Color.YELLOW), WHITE(Color.WHITE), BLACK(Color.BLACK);

        public final int color;

        GRAPHIC_LINECOLOR(int color) {
            this.color = color;
        }
    }

    public enum GRAPHIC_THICKNESS {
        THIN(2), NORMAL(4), THICK(6), HEAVY(8);

        public final int width;

        GRAPHIC_THICKNESS(int width) {
            this.width = width;
        }
    }
}

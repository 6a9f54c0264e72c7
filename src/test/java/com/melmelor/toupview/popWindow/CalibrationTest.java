/*
 * Tests calibration of measurements in the preview: drawing a calibration line, giving it a name,
 * a real length and a unit in the add panel, then choosing or deleting entries in the calibration
 * list. Helpers find a panel fragment by class, fill and accept the add panel while catching any
 * warning dialog, and tap rows of the list. Assertions follow each step into the layer's
 * CalibrationData, its scale and unit, the width text drawn beside a rectangle, and the counts and
 * values kept in the app's preferences, also after a restart. The last test uses CalibrationData
 * directly, with no UI.
 */
package com.melmelor.toupview.popWindow;

import static com.melmelor.AppTestSupport.idle;
import static com.melmelor.toolbar.MeasureTest.drag;
import static com.melmelor.toolbar.MeasureTest.openPreview;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.iv.imageview.R;
import com.melmelor.AppTestSupport;
import com.melmelor.MyApp;
import com.melmelor.graphics.BaseShape;
import com.melmelor.graphics.Calibration;
import com.melmelor.toolbar.CalibrationData;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.TpConst;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    /**
     * Describes the one simulated network camera that openPreview lists and opens in the UI tests
     * here.
     */
    private static final String CAM = "net CamA CAM1 127.0.0.2 0x0b 1 1";

    @After
    public void tearDown() {
        AppTestSupport.stopApp();
    }

    /** The view of the shown panel of that class (both panels use ids add_calibration and name_calibration). */
    static View panel(View root, Class<?> c) {
        // Returns the view of the first fragment of that class in the activity's manager, whether
        // or not it is hidden. The root's context must be a FragmentActivity for the cast to hold.
        for (Fragment f : ((FragmentActivity) root.getContext()).getSupportFragmentManager().getFragments())
            if (c.isInstance(f))
                return f.getView();
        return null;
    }

    /** Fills the add-calibration panel and accepts it; returns the tip shown, or null. */
    static String accept(View root, String name, String length, int unitIndex) {
        // Clearing the recorded dialogs first means any dialog found after the click was raised by
        // this call. A null result therefore means the entry was taken without a warning.
        ShadowDialog.reset();
        // The parameter is replaced by the add panel's own view, so the ids below resolve inside
        // AddCalibrationPanel and not in the list panel that uses the same ids.
        root = panel(root, AddCalibrationPanel.class);
        ((EditText) root.findViewById(R.id.name_calibration)).setText(name);
        ((EditText) root.findViewById(R.id.length_calibration)).setText(length);
        ((NumberPicker) root.findViewById(R.id.npv_unitpicker)).setValue(unitIndex);
        root.findViewById(R.id.add_calibration).performClick();
        idle(100);
        Dialog tip = ShadowDialog.getLatestDialog();
        if (tip == null)
            return null;
        // The tip is dismissed so it does not stay over the panel for later steps; its text can
        // still be read from its views afterwards.
        tip.dismiss();
        return ((TextView) tip.findViewById(R.id.editNote_text)).getText().toString();
    }

    /** Taps row i of the calibration list (its check area, or its delete button). */
    static void tapRow(View root, int i, int id) {
        // The idle gives the list time to lay out its rows before any child is fetched.
        ListView list = panel(root, CalibrationPanel.class).findViewById(R.id.list_calibration);
        idle(100);
        // Children exist only for visible rows, so the position is made relative to the first
        // visible row; with no scrolling, row i is child i.
        list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(id).performClick();
        idle(100);
    }

    @Test
    public void addSelectDeleteCalibration() throws Exception {
        View root = openPreview(CAM);
        GraphicLayer layer = root.findViewById(R.id.videographicview);
        root.findViewById(R.id.btn_calibration).performClick();
        idle(100);
        // Pressing the calibration button with no entries makes a Calibration shape the focus
        // graphic. After the drag, its length is kept as drawn and must exceed 960 pixels.
        Calibration line = (Calibration) layer.getFocusGraphic();
        drag(layer, line, 1, 30, 0);
        double drawn = line.getLength();
        assertTrue(drawn > 960);
        assertEquals(null, accept(root, "ruler", "2.5", 2));
        CalibrationData data = layer.mCalibrationData;
        // The count is 1 and the new entry is selected at index 1. Index 0 is the NA entry that
        // remains when every added item is gone (see the last test), so the list later shows two
        // rows.
        assertEquals(1, data.mCaliCount);
        assertEquals(1, data.mCaliIndex);
        // Picker value 2 given to accept ends up as unit 3 on the layer, so the stored unit is not
        // the raw picker value.
        assertEquals(3, layer.getUnit());
        // The scale is pixels per unit: the drawn length divided by the 2.5 entered, so 1000 px
        // over 2.5 gives 400.
        assertEquals(drawn / 2.5, layer.getScale(), 1e-3);
        assertEquals(null, layer.getFocusGraphic());
        // The count and the scale are also written to the config preferences under cali_count and
        // ruler_scale as soon as the entry is accepted.
        SharedPreferences sp = MyApp.assistant.getConfig();
        assertEquals(1, sp.getInt("cali_count", 0));
        assertEquals(drawn / 2.5, sp.getFloat("ruler_scale", 0), 1e-3);

        root.findViewById(R.id.tool_rectangle).performClick();
        idle(50);
        BaseShape rect = layer.getGraphicList().get(0);
        // With a scale set, the width label is the rectangle's pixel width divided by the scale,
        // with two decimals and mm. At 400 px per mm, a 200 px wide rectangle reads W: 0.50 mm.
        String mm = String.format(Locale.US, "W: %.2f mm", rect.getBounds().width() / layer.getScale());
        assertEquals(mm, AppTestSupport.drawnText(layer).get(0));

        // the list survives a restart and keeps its selection
        AppTestSupport.stopApp();
        root = openPreview(CAM);
        layer = root.findViewById(R.id.videographicview);
        root.findViewById(R.id.tool_rectangle).performClick();
        idle(50);
        rect = layer.getGraphicList().get(0);
        assertEquals(mm, AppTestSupport.drawnText(layer).get(0));
        root.findViewById(R.id.btn_calibration).performClick();
        idle(100);
        assertEquals(2, ((ListView) panel(root, CalibrationPanel.class).findViewById(R.id.list_calibration)).getCount());
        // Row 0 is the NA entry; choosing it drops the label back to plain pixels.
        tapRow(root, 0, R.id.calibration_view);
        assertEquals(String.format(Locale.US, "W: %.2f px", rect.getBounds().width()), AppTestSupport.drawnText(layer).get(0));
        root.findViewById(R.id.btn_calibration).performClick();
        idle(100);
        tapRow(root, 1, R.id.calibration_view);
        assertEquals(mm, AppTestSupport.drawnText(layer).get(0));
        root.findViewById(R.id.btn_calibration).performClick();
        idle(100);
        // Deleting the selected entry in row 1 resets the index to 0, and the saved count follows
        // at once.
        tapRow(root, 1, R.id.delete_calibration);
        assertEquals(0, layer.mCalibrationData.mCaliCount);
        assertEquals(0, layer.mCalibrationData.mCaliIndex);
        assertTrue(AppTestSupport.drawnText(layer).get(0).endsWith(" px"));
        assertEquals(0, sp.getInt("cali_count", -1));
        // with none left the button opens the add panel again
        root.findViewById(R.id.btn_calibration).performClick();
        idle(100);
        assertTrue(layer.getFocusGraphic() instanceof Calibration);
    }

    /** An empty name or a length that does not parse shows warning 2, a used name warning 1; nothing is kept. */
    @Test
    public void addCalibrationErrorTips() throws Exception {
        View root = openPreview(CAM);
        GraphicLayer layer = root.findViewById(R.id.videographicview);
        root.findViewById(R.id.btn_calibration).performClick();
        idle(100);
        String w1 = root.getContext().getString(R.string.str_calib_warning1);
        String w2 = root.getContext().getString(R.string.str_calib_warning2);
        // Each rejected accept leaves the add panel showing, so the next call fills the same
        // fields again.
        assertEquals(w2, accept(root, "", "2", 0));
        assertEquals(w2, accept(root, "ruler", "abc", 0));
        // NA is already the name of the entry at index 0, so it counts as a used name.
        assertEquals(w1, accept(root, "NA", "2", 0));
        assertEquals(0, layer.mCalibrationData.mCaliCount);
        // After three rejections nothing is stored, and the calibration line is still the focus
        // graphic on top.
        assertEquals(TpConst.SHAPE_TYPE.TYPE_FOUCSGRAPHIC, layer.getTopItemType());
        assertEquals(null, accept(root, "ruler", "2", 0));
        root.findViewById(R.id.btn_calibration).performClick();
        idle(100);
        // With one entry saved, the calibration button opens the list; its add button leads back
        // to the add panel.
        panel(root, CalibrationPanel.class).findViewById(R.id.add_calibration).performClick();
        idle(100);
        // The name ruler now exists, so warning 1 shows and the count stays 1. The preferences
        // keep the selected index 1 under Config_CaliIndex.
        assertEquals(w1, accept(root, "ruler", "4", 1));
        assertEquals(1, layer.mCalibrationData.mCaliCount);
        assertEquals(1, MyApp.assistant.getConfig().getInt("Config_CaliIndex", -1));
    }

    /** add selects the new item; delete shifts a later selection, resets a deleted one to 0, ignores bad positions; save and reload. */
    @Test
    public void calibrationDataAddDeleteSave() {
        // A GraphicLayer built on the application with no attribute set is enough to obtain its
        // CalibrationData without any activity.
        CalibrationData d = new GraphicLayer(RuntimeEnvironment.getApplication(), null).mCalibrationData;
        d.addItem(new CalibrationItem("a", 3, 2f));
        d.addItem(new CalibrationItem("b", 4, 5f));
        d.addItem(new CalibrationItem("c", 6, 7f));
        // Each add selects the new item, so after three adds the index is 3.
        assertEquals(3, d.mCaliIndex);
        // Deleting item 1 while item 3 is selected shifts the selection to 2, which still points
        // at c.
        d.deleteItem(1);
        assertEquals(2, d.mCaliIndex);
        assertEquals("c", d.getCalibrationItem().name);
        // Positions 4 and -1 are outside 1..count, so both deletes are ignored and the count stays
        // 2.
        d.deleteItem(4);
        d.deleteItem(-1);
        assertEquals(2, d.mCaliCount);
        // With the first item selected, deleting a later item leaves the index at 1.
        d.mCaliIndex = 1;
        d.deleteItem(2);
        assertEquals(1, d.mCaliIndex);
        // Deleting the selected item resets the index to 0, the NA entry.
        d.deleteItem(1);
        assertEquals(0, d.mCaliIndex);
        assertEquals("NA", d.getCalibrationItem().name);
        d.addItem(new CalibrationItem("e", 5, 9f));
        // The save lets a second, fresh layer read back one item, selected, with its name, unit
        // and scale intact.
        d.saveToSharedPreference();
        CalibrationData r = new GraphicLayer(RuntimeEnvironment.getApplication(), null).mCalibrationData;
        assertEquals(1, r.mCaliCount);
        assertEquals(1, r.mCaliIndex);
        CalibrationItem e = r.getCalibrationItem();
        assertEquals("e", e.name);
        assertEquals(5, e.unit);
        assertEquals(9f, e.tmpScale, 0);
    }
}

/*
 * Tests UiSheetView's closing rules on a plain Activity: a button without a listener closes the
 * sheet, a button with a listener leaves it open, and the dismiss listener fires once per showing.
 * This holds even when the listener is set after show or when dismiss is called again or before
 * show.
 */
package com.talnetro.mynavigationbar.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.talnetro.mynavigationbar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import cn.dravinia.maoapplication.AppTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(AppTestRunner.class)
public class UiSheetViewTest {

    private Activity activity;
    /**
     * Counts dismiss-listener calls. It is fresh for every test because JUnit creates a new
     * instance per test.
     */
    private int dismissals;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
    }

    private UiSheetView sheetCountingDismissals() {
        UiSheetView sheet = new UiSheetView(activity, 1);
        sheet.setOnDismissListener(new UiSheetView.OnDismissListener() {
            @Override
            public void onDismiss() {
                dismissals++;
            }
        });
        return sheet;
    }

    @Test
    public void aButtonWithoutListenerClosesTheSheetOnce() {
        UiSheetView sheet = sheetCountingDismissals();
        sheet.setMessage("网络错误，请检查网络");
        sheet.setPositiveButton("确定", null);
        sheet.show();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // The positive button has a null listener, so the tap itself closes the sheet. The later
        // sheet.dismiss() must not count a second dismissal.
        dialog.findViewById(R.id.tv_sheet_positive).performClick();
        sheet.dismiss();

        assertFalse(dialog.isShowing());
        assertEquals(1, dismissals);
    }

    @Test
    public void dismissFromCodeRunsTheListenerSetAfterShow() {
        UiSheetView sheet = new UiSheetView(activity, 0);
        sheet.show();
        // The listener is attached after show() and is still expected to run on the next dismiss.
        sheet.setOnDismissListener(new UiSheetView.OnDismissListener() {
            @Override
            public void onDismiss() {
                dismissals++;
            }
        });
        sheet.dismiss();
        assertEquals(1, dismissals);
    }

    @Test
    public void dismissBeforeShowIsHarmlessAndEachShowingIsOneDismissal() {
        UiSheetView sheet = sheetCountingDismissals();
        // Nothing is showing yet, so this dismiss must not call the listener. The two show/dismiss
        // pairs that follow count once each, which gives 2.
        sheet.dismiss();
        assertEquals(0, dismissals);
        sheet.show();
        sheet.dismiss();
        sheet.show();
        sheet.dismiss();
        assertEquals(2, dismissals);
    }

    @Test
    public void aButtonWithListenerLeavesClosingToTheCaller() {
        UiSheetView sheet = sheetCountingDismissals();
        // An array so that the anonymous listener can change the count.
        final int[] clicks = {0};
        sheet.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        sheet.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_sheet_negative).performClick();
        assertEquals(1, clicks[0]);
        // The negative button has its own listener, so the tap runs it once and the sheet stays
        // open with no dismissal.
        assertEquals(0, dismissals);
    }
}

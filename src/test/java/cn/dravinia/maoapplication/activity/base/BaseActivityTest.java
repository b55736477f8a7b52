/*
 * Checks the title bar that BaseActivity builds: the back_name extra becomes the back button's
 * text, setTitle fills the title, the toolbar view at index 2 stays hidden, and a tap on back
 * finishes the screen.
 */
package cn.dravinia.maoapplication.activity.base;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import cn.dravinia.maoapplication.AppTestRunner;
import cn.dravinia.maoapplication.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class BaseActivityTest {

    /**
     * The smallest subclass: onViewCreat supplies an empty content view and sets the title that
     * the test reads back.
     */
    public static class TitledActivity extends BaseActivity {
        @Override
        public View onViewCreat() {
            setTitle("更多");
            return new View(this);
        }
    }

    @Test
    public void theBackButtonShowsWhereItLeadsAndClosesTheScreen() {
        Intent intent = new Intent().putExtra("back_name", "我的");
        TitledActivity activity = Robolectric.buildActivity(TitledActivity.class, intent).setup().get();

        TextView back = (TextView) activity.findViewById(R.id.tv_title_back);
        assertEquals("我的", back.getText().toString());
        assertEquals("更多", ((TextView) activity.findViewById(R.id.tv_title_name)).getText().toString());
        assertEquals(View.GONE, activity.getToolbarTextView(2).getVisibility());

        back.performClick();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Opens GuideActivity under Robolectric and drives its three-page UltraViewPager. openGuide builds
 * the screen and runs pending main-looper work so the pages exist. shownButton then finds the
 * button that is actually visible on the current page. Both ways out of the guide, skip on the
 * first page and enter on the last, must store that first use is over, start
 * InitializationActivity and finish the guide.
 */
package com.jj.weexhost.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jj.weexhost.R;
import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.tool.SPUtils;
import com.tmall.ultraviewpager.UltraViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Three guide pages; skip on the first and enter on the last end first use. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    private GuideActivity guide;
    private UltraViewPager pager;

    private void openGuide() {
        guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // The pager lays out and attaches its pages in posted work, so the main looper is drained
        // before any page is searched.
        shadowOf(Looper.getMainLooper()).idle();
        pager = guide.findViewById(R.id.ultra_viewpager);
    }

    /** The visible button with this id on the pager's current page. */
    private View shownButton(int id) {
        // The inner ViewPager keeps neighbouring pages as children too, so the button is chosen by
        // being VISIBLE rather than by child position.
        ViewGroup pages = pager.getViewPager();
        for (int i = 0; i < pages.getChildCount(); i++) {
            View button = pages.getChildAt(i).findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                return button;
            }
        }
        throw new AssertionError("no visible button");
    }

    private void assertFirstUseEndsInInitialisation() {
        // SPUtils.get falls back to true, so false here can only come from the guide having
        // written the flag.
        assertFalse(SPUtils.get(Constant.FIRST_USE, Constant.IS_FIRST, true));
        assertEquals(InitializationActivity.class, EnterActivityTest.classOf(shadowOf(guide).getNextStartedActivity()));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void skipOnTheFirstPage() {
        openGuide();
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        shownButton(R.id.btn_pass).performClick();
        assertFirstUseEndsInInitialisation();
    }

    @Test
    public void enterOnTheThirdPage() {
        openGuide();
        // Passing false jumps straight to index 2, the last of the three pages, without a scroll
        // animation; the idle below lets the pager settle before the buttons are read.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        shownButton(R.id.btn_enter).performClick();
        assertFirstUseEndsInInitialisation();
    }
}

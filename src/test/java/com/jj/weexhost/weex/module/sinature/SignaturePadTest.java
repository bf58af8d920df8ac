/*
 * Checks Bezier's per-axis point evaluation and its length estimate, with control points built as
 * TimedPoints by at.
 */
package com.jj.weexhost.weex.module.sinature;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rule the signature pad draws by: Bezier segments. */
@RunWith(RobolectricTestRunner.class)
public class SignaturePadTest {

    private static TimedPoint at(float x, float y, long time) {
        TimedPoint point = new TimedPoint(x, y);
        point.timestamp = time;
        return point;
    }

    @Test
    public void bezierPointAndLength() {
        Bezier straight = new Bezier(at(0, 0, 0), at(10, 0, 0), at(20, 0, 0), at(30, 0, 0));
        assertEquals(0, straight.point(0, 0, 10, 20, 30), 1e-6);
        assertEquals(30, straight.point(1, 0, 10, 20, 30), 1e-6);
        // At t = 0.5 the cubic weights are 1/8, 3/8, 3/8, 1/8, so (0 + 30 + 120 + 60) / 8 = 26.25.
        assertEquals((0 + 3 * 10 + 3 * 40 + 60) / 8.0, straight.point(0.5f, 0, 10, 40, 60), 1e-6);
        assertEquals(30, straight.length(), 1e-3);
        Bezier shortStraight = new Bezier(at(0, 0, 0), at(1, 1, 0), at(2, 2, 0), at(3, 4, 0));
        // The end points are 5 apart (a 3-4-5 triangle), but the inner control points lie off that
        // line, so a slack of 0.1 is allowed.
        assertEquals(5, shortStraight.length(), 0.1);
    }
}

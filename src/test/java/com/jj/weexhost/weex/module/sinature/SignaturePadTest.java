package com.jj.weexhost.weex.module.sinature;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the signature pad draws by: Bezier segments, their control points, widths from speed. */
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
        assertEquals((0 + 3 * 10 + 3 * 40 + 60) / 8.0, straight.point(0.5f, 0, 10, 40, 60), 1e-6);
        assertEquals(30, straight.length(), 1e-3);
        Bezier shortStraight = new Bezier(at(0, 0, 0), at(1, 1, 0), at(2, 2, 0), at(3, 4, 0));
        assertEquals(5, shortStraight.length(), 0.1);
    }

    @Test
    public void controlPointsRunThroughTheMiddlePointParallelToItsNeighbours() {
        TimedPoint[] even = SignatureActivity.SignaturePad.controlPoints(at(0, 0, 0), at(10, 0, 0), at(20, 0, 0));
        assertEquals(5, even[0].x, 1e-4);
        assertEquals(15, even[1].x, 1e-4);
        assertEquals(0, even[1].y, 1e-4);
        // the control point beside the shorter side stays nearer: 10 : 30
        TimedPoint[] corner = SignatureActivity.SignaturePad.controlPoints(at(0, 0, 0), at(10, 0, 0), at(10, 30, 0));
        assertEquals(8.75, corner[0].x, 1e-4);
        assertEquals(-3.75, corner[0].y, 1e-4);
        assertEquals(13.75, corner[1].x, 1e-4);
        assertEquals(11.25, corner[1].y, 1e-4);
    }

    @Test
    public void fasterStrokesAreThinnerDownToTheMinimum() {
        assertEquals(5, at(30, 40, 1010).velocityFrom(at(0, 0, 1000)), 1e-6);
        assertEquals(50, at(30, 40, 1000).velocityFrom(at(0, 0, 1000)), 1e-6);
        SignatureActivity.SignaturePad pad = new SignatureActivity.SignaturePad(RuntimeEnvironment.getApplication());
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        assertEquals(5 * density, pad.strokeWidth(0), 1e-4);
        assertEquals(2.5 * density, pad.strokeWidth(1), 1e-4);
        assertEquals(2 * density, pad.strokeWidth(5), 1e-4);
    }
}

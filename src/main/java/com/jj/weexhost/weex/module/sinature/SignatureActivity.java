/*
 * Hosts a signature screen whose SignaturePad view draws finger strokes into an off-screen white
 * bitmap and hands that bitmap back as a PNG file path. Touch events feed TimedPoint samples into
 * a window of four, and each new sample adds one cubic curve between the middle two. That curve is
 * drawn dot by dot, with a width that thins as the pen moves faster. clear erases the bitmap; save
 * writes it to a cache file and finishes with the path under the "result" extra. The pad owns the
 * bitmap and canvas, which exist only after the view's first onSizeChanged.
 */
package com.jj.weexhost.weex.module.sinature;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jj.weexhost.R;
import com.jj.weexhost.tool.AppFileUtils;
import com.jj.weexhost.tool.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 手写签名界面：清除重签，保存为png后以 "result" 返回图片路径
 */
public class SignatureActivity extends AppCompatActivity {

    private SignaturePad pad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        // The pad fills the signature_pad container, and its onSizeChanged creates the bitmap that
        // clear, drawing and save all use.
        pad = new SignaturePad(this);
        ((FrameLayout) findViewById(R.id.signature_pad)).addView(pad,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void clear(View v) {
        pad.clear();
    }

    public void save(View v) {
        Intent intent = null;
        // The file name is "signature_" followed by TimeUtils.getCurTime(), in the "signature"
        // cache folder.
        File file = new File(AppFileUtils.getCacheDir(this, "signature"), "signature_" + TimeUtils.getCurTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 does not change the output.
            pad.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            // The intent is built only after compress returns, so an IOException leaves intent
            // null.
            intent = new Intent();
            intent.putExtra("result", file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        //保存失败时不带数据返回，SignatureModule按签名失败处理
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 签名板：触摸点连成贝塞尔曲线，笔画越快越细，画在白底的位图上
     */
    static class SignaturePad extends View {
        /**
         * Weight of the newest segment's speed in the smoothed velocity; the previous smoothed
         * value contributes the other tenth, damping jitter between samples.
         */
        private static final float VELOCITY_FILTER_WEIGHT = 0.9f;

        /**
         * Sliding window of at most four samples; addPoint drops the oldest once a curve is drawn.
         */
        private final List<TimedPoint> points = new ArrayList<>();
        private final Paint paint = new Paint();
        private final float minWidth;
        private final float maxWidth;
        /**
         * lastVelocity and lastWidth carry across the segments of one stroke, so each curve starts
         * at the width the previous one ended with.
         */
        private float lastVelocity;
        private float lastWidth;
        private Bitmap bitmap;
        private Canvas canvas;

        SignaturePad(Context context) {
            super(context);
            float density = getResources().getDisplayMetrics().density;
            // Widths scale with screen density: on a density-2 screen strokes range from 4 to 10
            // pixels.
            minWidth = 2 * density;
            maxWidth = 5 * density;
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        Bitmap getBitmap() {
            return bitmap;
        }

        void clear() {
            // Filling with opaque white rather than transparent gives the saved PNG a white
            // background.
            bitmap.eraseColor(Color.WHITE);
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // A resize replaces the bitmap with a new blank one of the new size, so anything drawn
            // before is lost.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            clear();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap != null) {
                // Only the bitmap is shown; touch handling paints into it through the canvas field
                // and then invalidates.
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            TimedPoint point = new TimedPoint(event.getX(), event.getY());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each stroke starts fresh: the window is emptied, speed reset and width set
                    // to the midpoint, 7 pixels at density 2.
                    points.clear();
                    lastVelocity = 0;
                    lastWidth = (minWidth + maxWidth) / 2;
                    //落笔先画一个点，起点重复一次让第一段曲线从落笔处开始
                    paint.setStrokeWidth(lastWidth);
                    canvas.drawPoint(point.x, point.y, paint);
                    addPoint(point);
                    addPoint(point);
                    break;
                case MotionEvent.ACTION_MOVE:
                    addPoint(point);
                    break;
                case MotionEvent.ACTION_UP:
                    //终点重复一次画出最后一段
                    addPoint(point);
                    addPoint(point);
                    break;
                default:
                    // Other actions, such as cancel, are not consumed and draw nothing.
                    return false;
            }
            invalidate();
            return true;
        }

        /**
         * 攒够4个点时画出中间两点之间的曲线
         */
        private void addPoint(TimedPoint point) {
            points.add(point);
            if (points.size() < 4) {
                return;
            }
            // The curve from points[1] to points[2] takes the second control point computed around
            // points[1] and the first computed around points[2], so consecutive curves share a
            // tangent at each joint.
            TimedPoint c2 = controlPoints(points.get(0), points.get(1), points.get(2))[1];
            TimedPoint c3 = controlPoints(points.get(1), points.get(2), points.get(3))[0];
            Bezier curve = new Bezier(points.get(1), c2, c3, points.get(2));

            // Example: 20 pixels over 10 ms is 2 px/ms; with lastVelocity 1 the smoothed speed is
            // 0.9*2 + 0.1*1 = 1.9.
            float velocity = VELOCITY_FILTER_WEIGHT * curve.endPoint.velocityFrom(curve.startPoint)
                    + (1 - VELOCITY_FILTER_WEIGHT) * lastVelocity;
            float newWidth = strokeWidth(velocity);
            addBezier(curve, lastWidth, newWidth);
            lastVelocity = velocity;
            lastWidth = newWidth;
            points.remove(0);
        }

        /**
         * 线宽：速度(像素/毫秒)越快越细，不小于最小宽度
         */
        float strokeWidth(float velocity) {
            // Example at density 2: velocity 0 gives 10, velocity 1 gives 5, and velocity 2 gives
            // 3.33, which is raised to the minimum of 4.
            return Math.max(maxWidth / (velocity + 1), minWidth);
        }

        /**
         * s2处曲线的两个控制点：平行于s1-s3，按两侧线段长度分配
         */
        static TimedPoint[] controlPoints(TimedPoint s1, TimedPoint s2, TimedPoint s3) {
            // The tangent at s2 is parallel to m1-m2; cm divides m1-m2 by the neighbouring segment
            // lengths, and both points are shifted so cm lands on s2. Example: s1 (0,0), s2 (10,0)
            // and s3 (10,10) give m1 (5,0), m2 (10,5), k 0.5, cm (7.5,2.5) and controls (7.5,-2.5)
            // and (12.5,2.5).
            float m1X = (s1.x + s2.x) / 2;
            float m1Y = (s1.y + s2.y) / 2;
            float m2X = (s2.x + s3.x) / 2;
            float m2Y = (s2.y + s3.y) / 2;
            float l1 = s1.distanceTo(s2);
            float l2 = s2.distanceTo(s3);
            // Repeated points, as at pen down and up, can make both lengths zero; k is then 0 and
            // cm equals m2 instead of dividing by zero.
            float k = (l1 + l2) == 0 ? 0 : l2 / (l1 + l2);
            float cmX = m2X + (m1X - m2X) * k;
            float cmY = m2Y + (m1Y - m2Y) * k;
            float tx = s2.x - cmX;
            float ty = s2.y - cmY;
            return new TimedPoint[]{new TimedPoint(m1X + tx, m1Y + ty), new TimedPoint(m2X + tx, m2Y + ty)};
        }

        /**
         * 沿曲线逐像素画点，线宽从startWidth渐变到endWidth
         */
        private void addBezier(Bezier curve, float startWidth, float endWidth) {
            float widthDelta = endWidth - startWidth;
            // About one dot per pixel, taking the larger of the curve length and the straight
            // distance; when both are 0 nothing is drawn.
            int drawSteps = (int) Math.ceil(Math.max(curve.length(), curve.startPoint.distanceTo(curve.endPoint)));
            for (int i = 0; i < drawSteps; i++) {
                // t stays below 1, so a curve's end point is left to the next curve, which starts
                // there.
                float t = (float) i / drawSteps;
                float x = (float) curve.point(t, curve.startPoint.x, curve.control1.x, curve.control2.x, curve.endPoint.x);
                float y = (float) curve.point(t, curve.startPoint.y, curve.control1.y, curve.control2.y, curve.endPoint.y);
                // Cubic easing puts most of the width change near the end: going from 7 to 4, at t
                // 0.5 the width is 7 - 0.125*3 = 6.625.
                paint.setStrokeWidth(startWidth + t * t * t * widthDelta);
                canvas.drawPoint(x, y, paint);
            }
        }
    }
}

/*
 * Models one cubic Bézier segment from four timed points and measures it: length samples the curve
 * through point, evaluated separately for x and y, and sums the straight chords between the
 * samples.
 */
package com.jj.weexhost.weex.module.sinature;

public class Bezier {

    public TimedPoint startPoint;
    public TimedPoint control1;
    public TimedPoint control2;
    public TimedPoint endPoint;

    public Bezier(TimedPoint startPoint, TimedPoint control1, TimedPoint control2, TimedPoint endPoint) {
        this.startPoint = startPoint;
        this.control1 = control1;
        this.control2 = control2;
        this.endPoint = endPoint;
    }

    /**
     * 获得贝塞尔曲线长度
     * 将贝塞尔曲线分成N段, 进行采样
     * 记录下每个取样点的x,y值,计算相邻两个取样点的直线距离, 最后把到的距离相加,即为贝塞尔曲线的长度
     */
    public float length() {
        // 设置取样点
        int steps = 10;
        float length = 0;

        double Cx = 0;
        double Cy = 0;

        double Dx = 0;
        double Dy = 0;

        // Eleven samples at t = 0, 0.1, …, 1 give ten chords; D holds the previous sample, so the
        // first pass only seeds it. Example: start (0,0), controls (10/3,0) and (20/3,0), end
        // (10,0) give x = 10t on a line, so the chords sum to 10.
        for (int i = 0; i <= steps; i++) {
            float t = ((float) i / steps);
            Cx = point(t, this.startPoint.x, this.control1.x, this.control2.x, this.endPoint.x);
            Cy = point(t, this.startPoint.y, this.control1.y, this.control2.y, this.endPoint.y);
            if (i > 0) {
                double xDiff = Cx - Dx;
                double yDiff = Cy - Dy;
                length += Math.sqrt(xDiff * xDiff + yDiff * yDiff);
            }
            Dx = Cx;
            Dy = Cy;
        }
        return length;
    }

    /**
     * 三次贝塞尔曲线在参数t处的坐标
     *
     * @param t   曲线参数，区间是[0~1]
     * @param p1  起点
     * @param cp1 第一个控制点
     * @param cp2 第二个控制点
     * @param p2  终点
     */
    public double point(float t, float p1, float cp1, float cp2, float p2) {
        // Bernstein form of the cubic; at t = 0.5 the four weights are 1/8, 3/8, 3/8 and 1/8.
        return p1 * (1.0 - t) * (1.0 - t) * (1.0 - t) + 3.0 * cp1 * (1.0 - t) * (1.0 - t) * t + 3.0 * cp2 * (1.0 - t) * t * t + p2 * t * t * t;
    }
}

/*
 * A touch sample holding its position and the wall-clock time it was created, used by the
 * signature pad for control points and pen speed.
 */
package com.jj.weexhost.weex.module.sinature;

/**
 * 带时间戳的触摸点，用于计算笔画速度
 */
public class TimedPoint {

    public float x;
    public float y;
    public long timestamp;

    public TimedPoint(float x, float y) {
        this.x = x;
        this.y = y;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * 从start到本点的速度(像素/毫秒)；同一毫秒内的两点按1毫秒计
     */
    public float velocityFrom(TimedPoint start) {
        // Example: points 10 pixels and 5 ms apart give 2 px/ms; equal timestamps give 10.
        long time = Math.max(1, this.timestamp - start.timestamp);
        return distanceTo(start) / time;
    }

    public float distanceTo(TimedPoint point) {
        return (float) Math.sqrt(Math.pow(point.x - this.x, 2) + Math.pow(point.y - this.y, 2));
    }
}

/*
 * Data holder for one overflowing cell, with getters and setters and no logic of its own, so num
 * and textList are not kept in step here.
 */
package com.fendario.print.bean;

import java.util.List;

/**
 * One cell of a multi-column row whose text did not fit: its width, alignment, and the extra
 * lines (num of them, in textList) printed below the row.
 */
public class JavaBean {
    private int width;
    /**
     * Alignment code, stored as given.
     */
    private int align;
    /**
     * Set by the caller separately from textList, so it need not equal textList.size().
     */
    private int num;
    private List<String> textList;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public List<String> getTextList() {
        return textList;
    }

    public void setTextList(List<String> textList) {
        this.textList = textList;
    }
}

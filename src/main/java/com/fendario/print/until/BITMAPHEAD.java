/*
 * A single mutable holder of BMP header values. Every caller of getbitmaphead shares the same
 * fields, so one conversion's values stay until the next conversion overwrites them.
 */
package com.fendario.print.until;

/**
 * The fields of a BMP file header (BITMAPFILEHEADER + BITMAPINFOHEADER) that the dot conversion
 * reads and rewrites. One shared instance, handed out by getbitmaphead().
 */
public class BITMAPHEAD {
    private static final BITMAPHEAD head = new BITMAPHEAD();

    // 文件大小(字节)
    public long bfSize;
    // 文件头到像素数据的偏移
    public long bfOffBits;
    // 宽、高(像素)
    public long biWidth;
    public long biHeight;
    // 每像素位数
    public long biBitCount;
    // 像素数据大小(字节)，0 表示未填
    public long biSizeImage;

    public static BITMAPHEAD getbitmaphead() {
        return head;
    }
}

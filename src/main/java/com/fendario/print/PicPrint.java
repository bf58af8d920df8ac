/*
 * Loads and scales bitmaps, and sends a bitmap to a SmartPrint printer as a raw byte stream. The
 * stream is a reset command, a vertical feed, and then the image thresholded to one bit per pixel
 * and packed into column bytes. It is sent in bands of 24 rows, and each band is preceded by a
 * horizontal position command and followed by a line feed. Every send uses Send_BT when
 * getDevice() is 1 and Print_Send otherwise, with BT_done called after the last band for device 1.
 */
package com.fendario.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class PicPrint {
	/* 变量申明 */
	private Matrix matrix = new Matrix();
	/**
	 * Holds the last decoded bitmap; getPicture returns null for a null filename without touching
	 * it.
	 */
	private Bitmap bm = null;
	/* 函数申明 */
	// 读取图片
	public Bitmap getPicture(String filename) {
		if (filename != null) {
			bm = BitmapFactory.decodeFile(filename);
		} else
			return null;
		return bm;
	}

	

	/* 对图片进行缩放 */
	public Bitmap picZoom(Bitmap bt, float size) {
		matrix = new Matrix();
		matrix.postScale(size, size); // 长和宽放大缩小的比例
		// Example: size 0.5 turns a 400x300 bitmap into 200x150, with filtering.
		return Bitmap.createBitmap(bt, 0, 0, bt.getWidth(),bt.getHeight(), matrix, true);
	}

	/* 生成打印机图片 */
	public void pic2print(SmartPrint sp, Bitmap picturedata, double x_index,double y_index) {

		/*
		 * 复位
		 */
		byte[] start = { 0x1b, 0x40};
		if (sp.getDevice() == 1) {
			sp.Send_BT(start);
		}else{
			sp.Print_Send(start);
		}
		// 换行
		byte[] in = { 0x1b, 0x4a, 0x12 };
		// Feed count is (int)(10 * y_index); y_index 1.5 gives 15 feeds.
		for (int i = 0; i < (int) (10 * y_index); i++) {
			if (sp.getDevice() == 1) {
				sp.Send_BT(in);
			}

			else {
				sp.Print_Send(in);
			}
		}
		// 位置和点化
		int width = picturedata.getWidth();
		int height = picturedata.getHeight();
        if(height%24!=0){
        	// Rounds height up to a multiple of 24. Example: 50 becomes (74/24)*24 = 72; the
        	// padded rows stay 0 and print white.
        	height=((height+24)/24)*24;
        }
		int length = width * height;
		byte[] imagedatabw = new byte[length];
		byte[] imagedata24 = new byte[length / 8];

		for (int i = 0; i < picturedata.getHeight(); i++) {
			for (int j = 0; j < width; j++) {
				int piex = picturedata.getPixel(j, i);
				int DataR = (piex & 0xff0000) >> 16;
				int DataG = (piex & 0xff00) >> 8;
				int DataB = piex & 0xff;
				// Weighted luminance; a value below 128 becomes a black dot (1).
				int Data = (int) (DataR * 0.3 + DataG * 0.59 + DataB * 0.11);
				if (Data < 128) {
					imagedatabw[(i * width) + j] = 1;
				} else {
					imagedatabw[(i * width) + j] = 0;
				}
			}
		}
		int index = 0;
		// Each column packs 8 rows per byte, with the top row in bit 7, and column m's bytes sit
		// at m*height/8 onward.
		for (int j = 0; j < width; j++) {
			for (int i = 0; i < height; i++)
				if ((height - i) / 8 == 0)
					break;
				else {
					byte temp = 0;
					for (int k = 0; k < 8; k++)
						temp |= imagedatabw[j + i * width + k * width] << (7 - k);
					i = i + 7;
					imagedata24[index++] = temp;
				}
		}
		byte[] data = new byte[5 + width * 3];
		byte[] start24 = new byte[4];
		byte[] feedline = new byte[3];

		// Each band takes 3 bytes per column, which is 24 rows; a height of 72 gives 3 bands.
		for (int k = 0; k < height / 8 / 3; k++) {
			int index24 = 5;
			data[0] = (byte) 0x1b;
			data[1] = 0x2a;
			data[2] = 0x27;
			// Width is sent as low byte then high byte; 400 gives 144 and 1.
			data[3] = (byte) (width % 256);
			data[4] = (byte) (width / 256);

			for (int m = 0; m < width; m++) {
				for (int n = 0; n < 3; n++) {
					// Band k takes byte groups k*3 to k*3+2 of each column m.
					data[index24++] = imagedata24[n + k * 3 + m * height / 8 ];
				}
			}
			start24[0] = 0x1b;
			start24[1] = 0x24;
			// Position is x_index*60 split into low and high bytes; x_index 5 gives 300, sent as
			// 44 and 1.
			start24[2] = (byte) ((int) (x_index * 60) % 256);
			start24[3] = (byte) ((int) (x_index * 60) / 256);
			if (sp.getDevice() == 1) {
				sp.Send_BT(start24);
				sp.Send_BT(data);
			} else {
				sp.Print_Send(start24);
			

				sp.Print_Send(data);
			}
			// A data length over 3072 means a width of 1023 or more; such bands on device 0 get a
			// 50 ms pause.
			if(sp.getDevice()==0&&data.length>3072){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			feedline[0] = 0x1b;
			feedline[1] = 0x4a;
			feedline[2] = 0x18;
			if (sp.getDevice() == 1) {
				sp.Send_BT(feedline);
			} else {
				sp.Print_Send(feedline);
			}

		}
		if (sp.getDevice() == 1) {
			sp.BT_done();
		}

	}
}

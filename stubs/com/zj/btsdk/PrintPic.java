package com.zj.btsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Stand-in for the printer SDK's PrintPic: draws on a Canvas, packs the rows as ESC/POS GS v 0. */
public class PrintPic {
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Paint mPaint;
	private int mBottom = 0;

	public void initCanvas(int width) {
		newPage(width, 1);
	}
	private void newPage(int width, int height) {
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		mCanvas.drawColor(Color.WHITE);
	}
	public void initPaint() {
		mPaint = new Paint();
		mPaint.setColor(Color.BLACK);
	}
	/** The page grows to hold the image; a file that can't be decoded draws nothing. */
	public void drawImage(float x, float y, String path) {
		Bitmap image = BitmapFactory.decodeFile(path);
		if (image == null) {
			return;
		}
		mBottom = Math.max(mBottom, (int) Math.ceil(y + image.getHeight()));
		if (mBottom > mBitmap.getHeight()) {
			Bitmap page = mBitmap;
			newPage(page.getWidth(), mBottom);
			mCanvas.drawBitmap(page, 0, 0, null);
		}
		mCanvas.drawBitmap(image, x, y, mPaint);
	}
	/** The rows down to the lowest drawn, eight dots a byte, the leftmost in the high bit, a dark dot 1. */
	public byte[] printDraw() {
		int rowBytes = (mBitmap.getWidth() + 7) / 8;
		byte[] data = new byte[8 + rowBytes * mBottom];
		byte[] head = { 0x1d, 0x76, 0x30, 0x00, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) mBottom, (byte) (mBottom >> 8) };
		System.arraycopy(head, 0, data, 0, head.length);
		for (int y = 0; y < mBottom; y++) {
			for (int x = 0; x < mBitmap.getWidth(); x++) {
				if (Color.luminance(mBitmap.getPixel(x, y)) < 0.5f) {
					data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return data;
	}
}

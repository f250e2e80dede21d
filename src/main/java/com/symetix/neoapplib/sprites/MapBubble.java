/*
 * Renders map destination labels as speech-bubble sprites and hands them to native code.
 * initBubble decodes four bubble pieces into static fields that every later addSprite call reads,
 * so it must run first. addSprite measures the label and builds the bubble on a power-of-two
 * canvas: left cap, tiled background, centred anchor and right cap. It then draws shadowed text,
 * saves the result as a PNG in the temp folder and passes its path and sizes to the native
 * addSprite.
 */
package com.symetix.neoapplib.sprites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.symetix.neoapplib.R;
import com.symetix.neoapplib.data.DataSettings;

import java.io.FileOutputStream;
import java.io.IOException;

public class MapBubble {
	static Bitmap anchorPiece;
	static Bitmap backgroundPiece;
	static Bitmap leftPiece;
	static Bitmap rightPiece;

	public static void initBubble(Context context) {
		anchorPiece = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bubble_anchor);
		backgroundPiece = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bubble_background);
		leftPiece = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bubble_left);
		rightPiece = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bubble_right);
	}

	/**
	 * Rounds up to the next power of two by smearing the highest set bit into all lower bits and
	 * then adding one. Exact powers stay unchanged, so 72 gives 128 and 64 gives 64, while 0 gives
	 * 0.
	 */
	private static int roundUpPower2(int x) {
		x = x - 1;
		x = x | (x >> 1);
		x = x | (x >> 2);
		x = x | (x >> 4);
		x = x | (x >> 8);
		x = x | (x >> 16);
		return x + 1;
	}

	public static void addSprite(int destId, int baseX, int baseY, int floor,
			int floorTextureId, String destName) throws Exception {
		if (floorTextureId < 1)
			throw new Exception("Invalid texture Id");

		Log.d("MY", "Add Sprite with texture: " + floorTextureId);
		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		// Text size follows the anchor bitmap width, which differs per density resource; a width
		// other than 32, 41 or 62 keeps the Paint's default size.
		switch (anchorPiece.getWidth()) {
		case 32:
			mPaint.setTextSize(11);
			break;
		case 41:
			mPaint.setTextSize(15);
			break;
		case 62:
			mPaint.setTextSize(22);
			break;
		}

		int textwidth = (int) mPaint.measureText(destName);
		int textheight = (int) mPaint.getFontSpacing();

		// The label area is at least as wide as the anchor, so the anchor always fits between the
		// caps.
		if (textwidth < anchorPiece.getWidth()) {
			textwidth = anchorPiece.getWidth();
		}

		// Merge to one bubble
		int resultWidth = 1 + leftPiece.getWidth() + textwidth + 1
				+ rightPiece.getWidth();
		int resultHeight = anchorPiece.getHeight();

		// For example, caps of 10 pixels and a 50-pixel label give resultWidth 72 and a texture
		// 128 wide; the unused right and lower area stays transparent.
		int textureWidth = roundUpPower2(resultWidth);
		int textureHeight = roundUpPower2(resultHeight);

		Bitmap newbubble = Bitmap.createBitmap(textureWidth, textureHeight,
				Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(newbubble);
		newbubble.eraseColor(Color.TRANSPARENT);
		int extraWidth = 0;
		mCanvas.drawBitmap(leftPiece, 0, 0, mPaint);
		mCanvas.drawBitmap(rightPiece, resultWidth - rightPiece.getWidth(), 0,
				mPaint);

		mCanvas.drawBitmap(anchorPiece,
				(resultWidth - anchorPiece.getWidth()) / 2, 0, mPaint);

		// Background is stamped one pixel column at a time, filling the gap from the left cap to
		// the anchor and the gap from the anchor to the right cap.
		for (int i = leftPiece.getWidth(); i < (resultWidth - anchorPiece
				.getWidth()) / 2; i++)
			mCanvas.drawBitmap(backgroundPiece, i, 0, mPaint);
		for (int i = (resultWidth - anchorPiece.getWidth()) / 2
				+ anchorPiece.getWidth(); i < resultWidth
				- rightPiece.getWidth(); i++)
			mCanvas.drawBitmap(backgroundPiece, i, 0, mPaint);

		// shadow text
		mPaint.setColor(Color.BLACK);

		// Middle of the bubble is unknown so...
		int shadowX = rightPiece.getWidth();

		// bubble itself is 57 pix but we need only 45 pix for text
		int textYOffset = (45 * rightPiece.getHeight() / 57
				- (int) mPaint.getTextSize() - 10) / 2;
		// The black copy is offset one pixel right and down, so the white text drawn next appears
		// shadowed; x starts just past the right cap's width, and extraWidth is always 0.
		mCanvas.drawText(destName, shadowX + extraWidth + 1 + 1, textYOffset
				+ textheight + 1, mPaint);

		mPaint.setColor(Color.WHITE);
		mCanvas.drawText(destName, shadowX + extraWidth + 1, textYOffset
				+ textheight, mPaint);
		String pngPath = DataSettings.getTempDir() + "bubble-dest" + destId
				+ ".png";

		FileOutputStream out = null;

		try {
			// write the compressed bitmap at the destination specified by
			// filename.
			out = new FileOutputStream(pngPath);
			// PNG is lossless, so the quality argument of 1 does not reduce the image.
			newbubble.compress(Bitmap.CompressFormat.PNG, 1, out);
			out.close();
		} catch (IOException e) {
			// A write failure is logged and thrown to the caller; the native addSprite below is not
			// called with this path.
			e.printStackTrace();
			throw e;
		}

		// The pixel memory is released once written, since only the file path is passed on.
		newbubble.recycle();

		// The sprite name matches the file name, and both the padded texture size and the size of
		// the area actually drawn are passed along.
		addSprite(floor, "bubble-dest" + destId, pngPath, floorTextureId,
				textureWidth, textureHeight, resultWidth, resultHeight, baseX,
				baseY);
	}

	public static native void addSprite(int floor, String spriteName,
			String filePath, int floorTextureId, int textureWidth,
			int textureHeight, int resultWidth, int resultHeight, int baseX,
			int baseY);
}

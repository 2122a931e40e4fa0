/*
 * Keeps a bitmap with a rotation in degrees. From them it derives the size of the box the rotated
 * bitmap fills and a matrix that turns the bitmap about its centre into that box.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

public class RotatedBitmap {

	private Bitmap bitmap;
	private int rotation, width, height, rotatedWidth, rotatedHeight;

	public RotatedBitmap(Bitmap image, int rotation) {
		// Only the constructor reduces the angle. Java's % keeps the sign, so 450 becomes 90 and
		// -90 stays -90.
		this.rotation = (rotation % 360);

		setBitmap(image);
	}

	public int getRotation() {
		return (rotation % 360);
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;

		computeRotatedBounds();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;

		if (this.bitmap != null) {
			width = bitmap.getWidth();
			height = bitmap.getHeight();

			computeRotatedBounds();
		}
	}

	/**
	 * Only the box's size is read, so the final translation does not change the result. A 200 by
	 * 100 bitmap at 90 degrees gives 100 by 200.
	 */
	private void computeRotatedBounds() {
		Matrix matrix = new Matrix();
		matrix.preTranslate(-(width / 2), -(height / 2));
		matrix.postRotate(rotation);
		matrix.postTranslate((width / 2), (width / 2));

		RectF newBox = new RectF(0,0, width, height);
		matrix.mapRect(newBox);

		rotatedWidth = (int) newBox.width();
		rotatedHeight = (int) newBox.height();
	}

	public Matrix getRotationMatrix() {
		Matrix matrix = new Matrix();
		if (rotation != 0) {
			// Translate rotation centre to (0, 0).
			matrix.preTranslate(-(width / 2), -(height / 2));
			// Rotate.
			matrix.postRotate(rotation);
			// Translate to new position.
			matrix.postTranslate(rotatedWidth / 2, rotatedHeight / 2);
		}
		return matrix;
	}

	public int getRotatedHeight() {
		return rotatedHeight;
	}

	public int getRotatedWidth() {
		return rotatedWidth;
	}

}

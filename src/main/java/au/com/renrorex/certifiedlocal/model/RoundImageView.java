/*
 * onDraw turns whatever drawable is set into a bitmap. It scales that bitmap to cover the largest
 * square that fits inside the padding. It then paints a circle of that diameter filled through a
 * BitmapShader, so only the circular centre of the image appears.
 */
package au.com.renrorex.certifiedlocal.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image cropped to a centred circle (user avatars).
 */
public class RoundImageView extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Shows bmp as the avatar. A null bitmap (failed download) keeps the current image. */
	public void setCustomImage(Bitmap bmp) {
		if (bmp == null)
			return;
		setImageBitmap(bmp);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// super.onDraw is never called, so the circle is all that is drawn, and with no usable
		// drawable the view stays blank.
		Bitmap bitmap = toBitmap(getDrawable());
		if (bitmap == null)
			return;
		float left = getPaddingLeft(), top = getPaddingTop();
		float width = getWidth() - left - getPaddingRight();
		float height = getHeight() - top - getPaddingBottom();
		if (width <= 0 || height <= 0)
			return;
		float size = Math.min(width, height);

		// Centre-crop the bitmap onto the size x size square that holds the circle.
		float scale = Math.max(size / bitmap.getWidth(), size / bitmap.getHeight());
		float cx = left + width / 2, cy = top + height / 2;
		shaderMatrix.setScale(scale, scale);
		// Puts the scaled bitmap's centre on the view centre: with cx 50 and a scaled width of
		// 200, the bitmap starts at x = -50.
		shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
		// The clamped edges never show, because the scaled bitmap always covers the square that
		// holds the circle.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		paint.setShader(shader);
		canvas.drawCircle(cx, cy, size / 2, paint);
	}

	private Bitmap toBitmap(Drawable drawable) {
		if (drawable == null)
			return null;
		if (drawable instanceof BitmapDrawable)
			return ((BitmapDrawable) drawable).getBitmap();
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
		if (w <= 0 || h <= 0)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The bounds are saved and restored so that drawing here leaves the drawable laid out as
		// it was.
		Rect bounds = drawable.copyBounds();
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		drawable.setBounds(bounds);
		return bitmap;
	}
}

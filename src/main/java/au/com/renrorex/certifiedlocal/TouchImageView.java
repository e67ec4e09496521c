/*
 * Drives the image through one Matrix. fitImage sets a fitted and centred base, setZoom scales
 * that base about the view centre, pinches scale about the fingers and one-finger drags translate
 * it. After every change, applyMatrix re-centres or clamps the mapped image so that it leaves no
 * gap at an edge while it is larger than the view. zoom tracks the total scale relative to the
 * fitted image and stays between 1 and 4. A size change or a new drawable fits the image again.
 */
package au.com.renrorex.certifiedlocal;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image fits the view and can be pinch-zoomed (1x to 4x) and panned while
 * zoomed. A single tap is delivered as a click. At zoom 1 drags are left to the parent (a
 * ViewPager can still swipe).
 */
public class TouchImageView extends ImageView {

	static final float MIN_ZOOM = 1f;
	static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private float zoom = 1f;
	/**
	 * Pointer position at the previous event, so each move pans by the change since then.
	 */
	private float lastX, lastY;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector tapDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setClickable(true);
		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamping before the factor is worked out keeps the matrix in step with zoom: at
				// zoom 3.5 a pinch factor of 1.5 gives newZoom 4 and a factor of about 1.14, not
				// 1.5.
				float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
				float factor = newZoom / zoom;
				zoom = newZoom;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return performClick();
			}
		});
	}

	/** Sets the zoom around the view centre; 1.0 shows the whole image fitted to the view. */
	public void setZoom(float scale) {
		// Starting from the fitted matrix each time makes the scale absolute: setZoom(2) called
		// twice leaves zoom at 2, not 4.
		fitImage();
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, scale));
		matrix.postScale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
		applyMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// The ImageView constructor can call setImageDrawable before this class's field
		// initialisers have run, while matrix is still null.
		if (matrix != null)
			setZoom(1f);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Fits again for the new size and keeps the zoom level, but any pan offset is lost.
		setZoom(zoom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		tapDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning happens only while zoomed in, with one finger and no pinch in progress.
			if (zoom > MIN_ZOOM && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				applyMatrix();
			}
			// Updated on every move, even when not panning, so the next pan measures from the
			// latest position.
			lastX = event.getX();
			lastY = event.getY();
			break;
		}
		// While zoomed (or pinching) this view keeps the gesture for itself.
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(zoom > MIN_ZOOM || event.getPointerCount() > 1);
		// Consuming every event keeps both detectors receiving the whole stream from ACTION_DOWN
		// on.
		return true;
	}

	/** Resets the matrix to the image fitted and centred in the view. */
	private void fitImage() {
		matrix.reset();
		Drawable d = getDrawable();
		// With no drawable, an empty image or a view not yet laid out, the matrix stays at
		// identity; onSizeChanged fits again once the size is known.
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0)
			return;
		RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		RectF dst = new RectF(0, 0, getWidth(), getHeight());
		// CENTER scales uniformly to fit inside the view: a 2000x1000 image in a 1000x1000 view
		// gets scale 0.5, is 500 px tall and sits 250 px down.
		matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
	}

	/** Keeps the image on screen: centred along an axis where it is smaller than the view. */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			// Maps the image bounds through the current matrix to find where the image now lies on
			// screen.
			matrix.mapRect(rect);
			matrix.postTranslate(correction(rect.left, rect.right, getWidth()),
					correction(rect.top, rect.bottom, getHeight()));
		}
		setImageMatrix(matrix);
		invalidate();
	}

	private float correction(float start, float end, float viewSize) {
		// If the image is no longer than the view on this axis, it is shifted to be centred:
		// spanning 100 to 500 in a 1000 px view, its length is 400, so the shift is (1000 - 400) /
		// 2 - 100 = 200, moving it to 300 to 700.
		if (end - start <= viewSize)
			return (viewSize - (end - start)) / 2 - start;
		// If the image is longer than the view, an edge that has moved inside is pulled back: a
		// start above 0 goes to 0, an end short of viewSize goes to viewSize.
		if (start > 0)
			return -start;
		if (end < viewSize)
			return viewSize - end;
		return 0;
	}
}

// Stand-in for the Google Maps v1 add-on (com.google.android.maps): a map view without tiles (plain background) that keeps centre, zoom and overlays, projects Web-Mercator-style and passes taps to overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;
	private float downX, downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	/**
	 * The API key is ignored; the library uses it to load map tiles, which this stub never draws.
	 */
	public MapView(Context context, String apiKey) {
		this(context, (AttributeSet) null);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	public MapController getController() {
		return controller;
	}

	// 无缩放按钮
	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	void setCenter(GeoPoint point) {
		if (point == null) return;
		center = point;
		requestLayout();
		invalidate();
	}

	void setZoom(int level) {
		zoom = Math.max(1, Math.min(21, level));
		requestLayout();
		invalidate();
	}

	// 整个世界的像素宽度（256 像素的瓦片，每级加倍）
	private double worldPixels() {
		return 256.0 * (1 << zoom);
	}

	private static double mercatorY(int latitudeE6) {
		double r = Math.toRadians(latitudeE6 / 1E6);
		return Math.log(Math.tan(Math.PI / 4 + r / 2));
	}

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) out = new Point();
				double world = worldPixels();
				out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * world / 360);
				out.y = (int) Math.round(getHeight() / 2.0 - (mercatorY(in.getLatitudeE6()) - mercatorY(center.getLatitudeE6())) * world / (2 * Math.PI));
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				double world = worldPixels();
				double lonE6 = center.getLongitudeE6() + (x - getWidth() / 2.0) * 360E6 / world;
				double my = mercatorY(center.getLatitudeE6()) - (y - getHeight() / 2.0) * 2 * Math.PI / world;
				double latE6 = Math.toDegrees(2 * Math.atan(Math.exp(my)) - Math.PI / 2) * 1E6;
				return new GeoPoint((int) Math.round(latE6), (int) Math.round(lonE6));
			}
		};
	}

	public int getLatitudeSpan() {
		Projection projection = getProjection();
		return projection.fromPixels(0, 0).getLatitudeE6() - projection.fromPixels(0, getHeight()).getLatitudeE6();
	}

	public int getLongitudeSpan() {
		return (int) Math.round(getWidth() * 360E6 / worldPixels());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// 子视图按 LayoutParams.point 的像素位置和 alignment 摆放
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight(), align = 0;
			p.set(0, 0);
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (lp.point != null) getProjection().toPixels(lp.point, p);
				align = lp.alignment;
			}
			int hg = align & Gravity.HORIZONTAL_GRAVITY_MASK, vg = align & Gravity.VERTICAL_GRAVITY_MASK;
			int left = hg == Gravity.CENTER_HORIZONTAL ? p.x - w / 2 : hg == Gravity.RIGHT ? p.x - w : p.x;
			int top = vg == Gravity.CENTER_VERTICAL ? p.y - h / 2 : vg == Gravity.BOTTOM ? p.y - h : p.y;
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xDC));
		// Each overlay is drawn only once, with shadow false, whereas the library first calls draw
		// with shadow true.
		for (Overlay overlay : overlays.toArray(new Overlay[0])) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	// 按下与抬起相距不超过 touch slop 即为点击，从最上层图层起交给 onTap
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
				Overlay[] all = overlays.toArray(new Overlay[0]);
				for (int i = all.length - 1; i >= 0; i--) {
					if (all[i].onTap(p, this)) break;
				}
			}
		}
		// Drags never move the map and only taps are handled, whereas the library pans the map on
		// a drag.
		return true;
	}
}

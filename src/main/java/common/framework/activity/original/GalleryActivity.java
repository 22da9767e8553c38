package common.framework.activity.original;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import com.selvarix.meishitai.R;

/**
 * Hosts one Gallery with id gallery. If no content is set first, the default gallery_content
 * layout is loaded on first use.
 */
public class GalleryActivity extends Activity {

	private Handler mHandler = new Handler();
	private boolean mFinishedStart = false;

	protected SpinnerAdapter mAdapter;
	protected Gallery mGallery;

	/**
	 * Posted rather than run directly so the focus request happens after the new content has been
	 * laid out.
	 */
	private Runnable mRequestFocus = new Runnable() {
		public void run() {
			mGallery.focusableViewAvailable(mGallery);
		}
	};

	/**
	 * The gallery must exist before super restores saved view state into it.
	 */
	protected void onRestoreInstanceState(Bundle state) {
		ensureGallery();
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		View emptyView = findViewById(R.id.empty);
		mGallery = (Gallery) findViewById(R.id.gallery);
		if (mGallery == null) {
			// Any content set on this activity must contain the gallery.
			throw new RuntimeException("Your content must have a Gallery whose id attribute is " + "'R.id.gallery'");
		}
		if (emptyView != null) {
			mGallery.setEmptyView(emptyView);
		}
		mGallery.setOnItemClickListener(mOnClickListener);
		// The first content change skips this step. Later ones reattach the stored adapter to the
		// newly found Gallery.
		if (mFinishedStart) {
			setSpinnerAdapter(mAdapter);
		}
		mHandler.post(mRequestFocus);
		mFinishedStart = true;
	}

	/**
	 * Provide the adapter for the gallery.
	 */
	public void setSpinnerAdapter(SpinnerAdapter adapter) {
		// ensureGallery may call setContentView, which runs onContentChanged and assigns mGallery
		// before setAdapter uses it.
		synchronized (this) {
			ensureGallery();
			mAdapter = adapter;
			mGallery.setAdapter(adapter);
		}
	}

	/**
	 * Set the currently selected gallery item.
	 * 
	 * @param position
	 *            Position of the item to select.
	 */
	public void setSelection(int position) {
		// These accessors do not call ensureGallery, so content must already be set.
		mGallery.setSelection(position);
	}

	/**
	 * Get the position of the currently selected gallery item.
	 */
	public int getSelectedItemPosition() {
		return mGallery.getSelectedItemPosition();
	}

	/**
	 * Get the row ID of the currently selected gallery item.
	 */
	public long getSelectedItemId() {
		return mGallery.getSelectedItemId();
	}

	/**
	 * Get the activity's gallery widget.
	 */
	public Gallery getGallery() {
		ensureGallery();
		return mGallery;
	}

	/**
	 * Get the SpinnerAdapter associated with this activity's Gallery.
	 */
	public SpinnerAdapter getSpinnerAdapter() {
		return mAdapter;
	}

	private void ensureGallery() {
		if (mGallery == null) {
			setContentView(R.layout.gallery_content);
		}
	}

	/**
	 * This method will be called when an item in the gallery is clicked. Subclasses should override. Subclasses can call
	 * getGallery().getItemAtPosition(position) if they need to access the data associated with the clicked item.
	 * 
	 * @param l
	 *            The Gallery where the click happened
	 * @param v
	 *            The view that was clicked within the Gallery
	 * @param position
	 *            The position of the view in the gallery
	 * @param id
	 *            The row id of the item that was clicked
	 */
	protected void onGalleryItemClick(Gallery l, View v, int position, long id) {
	}

	/**
	 * Attached only to mGallery, so the cast of parent to Gallery holds.
	 */
	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			onGalleryItemClick((Gallery) parent, v, position, id);
		}
	};
}

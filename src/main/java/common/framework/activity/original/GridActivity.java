/*
 * Ties the activity to a GridView found by id. onContentChanged picks the grid up after every
 * setContentView, and ensureGrid sets the default layout only while no grid has been found, so
 * getGridView and state restore never see null.
 */
package common.framework.activity.original;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.selvarix.meishitai.R;

/**
 * 承载一个id为grid的GridView，同GalleryActivity。未设置内容时，首次使用载入默认布局grid_content。
 */
public class GridActivity extends Activity {

	protected GridView mGrid;

	/**
	 * 先建立GridView，再由super恢复其保存的状态
	 */
	protected void onRestoreInstanceState(Bundle state) {
		ensureGrid();
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		View emptyView = findViewById(R.id.empty);
		mGrid = (GridView) findViewById(R.id.grid);
		if (mGrid == null) {
			// Any layout without R.id.grid fails fast here, including layouts set by subclasses.
			throw new RuntimeException("Your content must have a GridView whose id attribute is " + "'R.id.grid'");
		}
		if (emptyView != null) {
			mGrid.setEmptyView(emptyView);
		}
	}

	/**
	 * 获得本页的GridView
	 */
	public GridView getGridView() {
		ensureGrid();
		return mGrid;
	}

	private void ensureGrid() {
		if (mGrid == null) {
			setContentView(R.layout.grid_content);
		}
	}
}

/*
 * Builds an emoticon grid inside a given LinearLayout. Each row is a horizontal layout of
 * equal-width cells, emoticon cells carry their code as tag, and the last cell of the grid is the
 * delete key. setPaneSize is optional and takes effect only if called before initEmoticon. Clicks
 * go to the context, which must implement View.OnClickListener.
 */
package org.selrivo.emo;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.star.xuanshang.R;

/**
 * 表情面板: 在 container 里排成表格, 每个表情 tag = 表情代码, 最后一个是删除键 (tag "emdt").
 * 点击交给 ctx 的 onClick.
 */
public class MyEmoticonPallete
{
	private static final int COLUMNS = 7;
	public static final String DELETE_TAG = "emdt";

	// 和 MyGlobal.emoticons 同样顺序 ([01]..[16])
	private static final int[] EMOTICON_RES = {R.drawable.emo01, R.drawable.emo02, R.drawable.emo03, R.drawable.emo04,
			R.drawable.emo05, R.drawable.emo06, R.drawable.emo07, R.drawable.emo08,
			R.drawable.emo09, R.drawable.emo10, R.drawable.emo11, R.drawable.emo12,
			R.drawable.emo13, R.drawable.emo14, R.drawable.emo15, R.drawable.emo16};

	private Context mContext;
	private LinearLayout mContainer;
	private String[] mEmoticons;
	private int mWidth = LinearLayout.LayoutParams.MATCH_PARENT;
	private int mHeight = 0;

	public MyEmoticonPallete(Context ctx, LinearLayout container, String[] emoticons)
	{
		mContext = ctx;
		mContainer = container;
		mEmoticons = emoticons;
	}

	public void setPaneSize(int width, int height)
	{
		mWidth = width;
		mHeight = height;
	}

	public void initEmoticon()
	{
		mContainer.removeAllViews();

		// Only as many emoticons as both the codes and the drawables cover are shown; extra
		// entries in either array are dropped.
		int count = Math.min(mEmoticons.length, EMOTICON_RES.length);
		// Ceiling division that counts the delete key. 16 emoticons + 1 over 7 columns gives 3
		// rows and 21 cells: cells 16 to 19 are blank and cell 20 is the delete key.
		int rows = (count + 1 + COLUMNS - 1) / COLUMNS;	// +1: 删除键
		// With no height set, each row is 40 dp tall; otherwise the pane height is split evenly.
		// For example, 300 px over 3 rows gives 100 px rows and 16 px padding.
		int rowHeight = mHeight > 0 ? mHeight / rows
				: (int) (40 * mContext.getResources().getDisplayMetrics().density);
		int padding = rowHeight / 6;
		// Throws ClassCastException if the context does not implement View.OnClickListener.
		View.OnClickListener listener = (View.OnClickListener) mContext;

		LinearLayout row = null;
		for (int i = 0; i < rows * COLUMNS; i++) {
			if (i % COLUMNS == 0) {
				row = new LinearLayout(mContext);
				row.setOrientation(LinearLayout.HORIZONTAL);
				mContainer.addView(row, new LinearLayout.LayoutParams(mWidth, rowHeight));
			}
			ImageView iv = new ImageView(mContext);
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setPadding(padding, padding, padding, padding);
			if (i < count) {
				iv.setImageResource(EMOTICON_RES[i]);
				iv.setTag(mEmoticons[i]);
				iv.setOnClickListener(listener);
			} else if (i == rows * COLUMNS - 1) {
				iv.setImageResource(android.R.drawable.ic_input_delete);
				iv.setTag(DELETE_TAG);
				iv.setOnClickListener(listener);
			}
			// Zero width with weight 1 gives each of the seven cells an equal share of the row,
			// blank cells included.
			row.addView(iv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
	}
}

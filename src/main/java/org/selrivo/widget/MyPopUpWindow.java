/*
 * Drop-down popup, 100 dp wide, that turns up to three TextViews in the given content view into
 * choices. Tapping one reports its index and shown text to the listener, then closes the popup.
 */
package org.selrivo.widget;

import org.selrivo.Util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.star.xuanshang.R;

/**
 * 下拉选择框 (lyt_popup: 单人悬赏/多人悬赏/免费悬赏)
 */
public class MyPopUpWindow extends PopupWindow
{
	public interface OnPopupLtn
	{
		void onSelPopItem(int index, String strType);
	}

	private static final int[] ITEM_IDS = {R.id.tvPop0, R.id.tvPop1, R.id.tvPop2};

	private OnPopupLtn mListener;

	/** type 1 = 悬赏类型 (lyt_popup 的三项) */
	public MyPopUpWindow(Context context, View contentView, OnPopupLtn listener, int type)
	{
		// Width is 100 dp converted to pixels; height follows the content.
		super(contentView, Util.convertDipToPixels(context, 100), ViewGroup.LayoutParams.WRAP_CONTENT);
		mListener = listener;

		setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));

		for (int i = 0; i < ITEM_IDS.length; i++) {
			final int index = i;
			final TextView tv = (TextView) contentView.findViewById(ITEM_IDS[i]);
			// An item missing from the layout is skipped, and the remaining items keep their slot
			// index.
			if (tv == null) {
				continue;
			}
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onSelPopItem(index, tv.getText().toString());
					}
					dismiss();
				}
			});
		}
	}

	/** dismissOnTouchOutside: 点外面关闭 (可获得焦点) */
	public void showAsDropDown(View anchor, int xoff, int yoff, boolean dismissOnTouchOutside)
	{
		// Both settings follow the one flag, so it decides outside-tap dismissal and focus
		// together.
		setFocusable(dismissOnTouchOutside);
		setOutsideTouchable(dismissOnTouchOutside);
		super.showAsDropDown(anchor, xoff, yoff);
	}
}

/*
 * Shows a translucent sheet of action buttons built from the "actionList" ActionItem extra and
 * returns the chosen item's Id to the caller. onCreate inflates one button per item, and
 * onWindowFocusChanged starts the pane's ExpandAnimation once the layout has a height. A button
 * press or cancel runs hidePane, whose animation end posts a type code to the handler. Type 201
 * puts the clicked Id into the launching intent as "selected" with RESULT_OK before finishing;
 * type 200 finishes without setting a result.
 */
package com.star.xuanshang;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.selrivo.MyUtil;
import org.selrivo.expand.ExpandAnimation;
import org.selrivo.items.ActionItem;

public class ActionSheetActivity extends UIBaseActivity implements View.OnClickListener
{
	LinearLayout pushLayout = null;
	/**
	 * Set on the first window focus so the opening animation runs only once, not on every later
	 * focus change.
	 */
	boolean bFlag = false;
	/**
	 * Id of the clicked item, parsed back from the button's tag; it stays 0 until a button is
	 * clicked and is read by the handler for type 201.
	 */
	int selected = 0;
	ArrayList<ActionItem> actionList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actionsheet_layout);
		
		// Callers must pass "actionList", since the loop below uses the list without a null check.
		actionList = getIntent().getParcelableArrayListExtra("actionList");
		
		Button btn = (Button)findViewById(R.id.btnCancel);
		btn.setOnClickListener(this);
		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
		
		// Clears whatever the layout file put in contentLayout, so only the generated buttons
		// remain.
		contentLayout.removeAllViews();
		
		for(int i = 0; i < actionList.size(); i++){
			LinearLayout v;
			// Picks the button layout by color: 0 gives gray, 1 gives red, and any other value,
			// such as 5, gives black.
			if(actionList.get(i).color == 0)
				v = (LinearLayout) vi.inflate(R.layout.actionsheet_gray_button, null);
			else if(actionList.get(i).color == 1)
				v = (LinearLayout) vi.inflate(R.layout.actionsheet_red_button, null);
			else
				v = (LinearLayout) vi.inflate(R.layout.actionsheet_black_button, null);
			Button btnSelect = (Button)v.findViewById(R.id.btnSelect);
			btnSelect.setText(actionList.get(i).title);
			// The Id travels as a string tag and is parsed back on click: Id 7 becomes tag "7",
			// and then selected is 7.
			btnSelect.setTag(Integer.toString(actionList.get(i).Id));

			btnSelect.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selected = MyUtil.getIntFromString((String) v.getTag());
					// The result is delivered only after the closing animation ends, through
					// hidePane and the handler.
					hidePane(201);
				}
			});
			
			contentLayout.addView(v);
		}
		
		pushLayout = (LinearLayout)findViewById(R.id.pushLayout);

	}

    @Override   
    public void onWindowFocusChanged(boolean hasFocus) {   
        super.onWindowFocusChanged(hasFocus);
        
        if(bFlag == false)
        {
        	bFlag = true;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pushLayout.getLayoutParams();
            // The height is nonzero only after layout, which is why this setup waits for window
            // focus instead of running in onCreate.
            params.bottomMargin = pushLayout.getHeight() * -1;
            pushLayout.setVisibility(View.GONE);
            
    		ExpandAnimation expandAni = new ExpandAnimation(pushLayout, 300);
    		pushLayout.startAnimation(expandAni);
        }
    	
    }
	
	/**
	 * Applies the translucent no-title style over the activity's theme, so the activity underneath
	 * stays visible behind the sheet.
	 */
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
	{
		super.onApplyThemeResource(theme, resid, first);
		theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
	}
	
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btnCancel:
				hidePane(200);
				break;
		}
	}
	
    /**
     * gotoHandler puts only "type" in the bundle, so state reads 0 and content is null here.
     */
    private Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	Bundle b = msg.getData();
	    	int type = b.getInt("type");
	    	int state = b.getInt("state");
	    	
	    	String content = b.getString("content");
	    	
	    	switch(type)
	    	{
	    	case 200:
				finish();
	    		break;
	    		
	    	case 201:
	    		// Reuses the launching intent, so its original extras, including actionList, go
	    		// back together with "selected".
	    		Intent it = getIntent();
	    		it.putExtra("selected", selected);
	    		setResult(RESULT_OK, it);
	    		finish();
	    		break;
	    	}
	    	
	    }    	
	};
	
	/**
	 * Posts the type code to the handler, so finishing happens on a later turn of the message loop
	 * rather than inside the animation callback.
	 */
	private void gotoHandler(int type)
	{
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("type", type);
		msg.setData(b);
		handler.sendMessage(msg);		
	}
	
	/**
	 * Plays a 300 ms ExpandAnimation on pushLayout and sends the type only from onAnimationEnd, so
	 * the activity never finishes mid-animation.
	 */
	protected void hidePane(final int type)
	{
		ExpandAnimation expandAni = new ExpandAnimation(pushLayout, 300);
		
		expandAni.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				gotoHandler(type);
			}
		});
		pushLayout.startAnimation(expandAni);
	}
}

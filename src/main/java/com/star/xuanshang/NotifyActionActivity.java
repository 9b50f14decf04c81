/*
 * Handles a notification tap. If the app is marked alive, type "11" opens MyCanjiaComplete for the
 * given proid, and this screen closes. Otherwise the splash screen starts.
 */
package com.star.xuanshang;

import android.content.Intent;
import android.view.View;

public class NotifyActionActivity extends MyBaseActivity  {

    @Override
    public void onClick(View v) {
    }
    
    @Override
    public void onResume() {
        super.onResume();

    	// The flag is read from stored history, and only the value "1" counts as alive.
    	if (myglobal.readHistory("xuanshang_app_alive").equals("1")) {
    		String type = getIntent().getStringExtra("type");
    		String proid = getIntent().getStringExtra("proid");
    		
            Intent myIntent;
    		if(type.equals("11")) {
    			myIntent = new Intent(mContext, MyCanjiaComplete.class);
    			myIntent.putExtra("proid", proid);
    			startActivity(myIntent);
    		}

    		finish();
    	}
    	else {
    		Intent intent = new Intent(this, splashActivity.class);
    		startActivity(intent);
    		finish();
    	}
    }
    
}

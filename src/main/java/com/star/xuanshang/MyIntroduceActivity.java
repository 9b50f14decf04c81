/*
 * Lets the signed-in user view and edit their profile address and signature, and replace their
 * photo with one taken by the camera or picked from the gallery, then cropped and uploaded.
 * onCreate fills the views from myglobal.user and prepares the camera output file. Taps go through
 * onClick, which either posts the address and signature or opens an action sheet. Picture results
 * return through onActivityResult as a chain: action sheet, then camera or gallery, then a copy
 * into a timestamped cache file, then crop, then upload. Both posts report to myhandler, which
 * reads and clears the status field in myglobal for that request type.
 */
package com.star.xuanshang;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.Util;
import org.selrivo.crop.CropImage;
import org.selrivo.crop.ImageUtil;
import org.selrivo.crop.InternalStorageContentProvider;
import org.selrivo.items.ActionItem;

public class MyIntroduceActivity extends MyBaseActivity{	
	/**
	 * Request codes for the camera, gallery and crop steps; onActivityResult dispatches on them,
	 * so they must stay distinct from 421, the action sheet's code.
	 */
	public static final int REQUEST_CODE_GALLERY      = 0x1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
	public static final int REQUEST_CODE_CROP_IMAGE   = 0x3;
	public static final String TAG                    = "fabuPage1Activity";
	/**
	 * Name of the camera's output file; createNewSrcFile chooses which directory it goes in.
	 */
	public static final String XUANSHANG_TEMP         = "xuanshang_temp.jpg";
	public static final int REQUEST_GET_PHOTO = 4;
	
	/*** Member Data*/
	Bitmap mBitmap    = null;    
    /**
     * mSrcFile is where the camera writes its shot; mDestFile is the cache copy that the crop
     * screen reads and overwrites.
     */
    private File mSrcFile   = null;
    private File mDestFile  = null;
    ImageView my_photo = null;
	/**
	 * Timestamped name set before each copy; it builds both mDestFile and the copy's target path,
	 * so the two must name the same file.
	 */
	private String fileName;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_introduce_activity);
		
        setTitleBar();
		initMyView();
        // Must run before takePicture, which hands mSrcFile to the camera.
        createNewSrcFile();
	}
	
	public void setTitleBar(){
		//set title text
		TextView tvTitle = (TextView)findViewById(R.id.tvTitleKSW);
		tvTitle.setText("我的");
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);

		TextView tvLeft = (TextView)findViewById(R.id.tvLeft);
		tvLeft.setBackgroundResource(R.drawable.fanhui_selected);
		
		my_photo = (ImageView)findViewById(R.id.ivPhoto);
		//event handler
		findViewById(R.id.ivPhoto).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.tvMeetOtherMan).setOnClickListener(this);
		
		/**
		 * hide the option buttons
		 */
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
		
	}
	
	public void initMyView(){
		((TextView)findViewById(R.id.tvName)).setText(myglobal.user.getMemberName());
		((EditText)findViewById(R.id.etAddress)).setText(myglobal.user.getAddress());
		((EditText)findViewById(R.id.etSign)).setText(myglobal.user.getSignature());
		// Only a VIP status of "1" shows the verified label; any other value hides it.
		if(myglobal.user.getVipStatus().equals("1"))
			findViewById(R.id.tvVerify).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.tvVerify).setVisibility(View.GONE);
			
		/*************Get URL form string for image download*/
		String url = MyHttpConnection.photo_url + myglobal.user.getMemberPhoto();	    								
		// The photo URL is photo_url plus the stored photo path, the same formula the upload
		// handler uses.
		imageLoader.displayImage(url, (ImageView)findViewById(R.id.ivPhoto) , optionsPortrait);
		
	}

    public Handler myhandler = new Handler()
    {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = null;
			String return_path = "";
			// The type in the message bundle tells which request finished; a type matched by no
			// case only dismisses the dialog.
			int type = msg.getData().getInt("type");
			String url = "";

			// The wait dialog is dismissed for every message, whatever its type.
			if(waitDlg != null) waitDlg.dismiss();
			
			switch (type) 
			{
				case MyHttpConnection.bindAddressSign: // address and signature saved
					String result = myglobal.bindAddressSignStatus;
					// The shared status is cleared right after it is read, so a later message
					// cannot act on this reply.
					myglobal.bindAddressSignStatus = "";
				    if(result.equals("0")) 
				    {							        	
			    		Toast.makeText(mContext, "保存失败！", Toast.LENGTH_SHORT).show();
				    }
				    else if(result.equals("1")) 
				    {
				    	// The local user copy takes what the fields hold when the reply arrives,
				    	// not when the request was sent.
				    	myglobal.user.setAddress(((EditText)findViewById(R.id.etAddress)).getText().toString());
				    	myglobal.user.setSignature(((EditText)findViewById(R.id.etSign)).getText().toString());
				    	intent = new Intent(MyHttpConnection.TYPE_CHANGE_USER_DATA);
				    	sendBroadcast(intent);
			    		Toast.makeText(mContext, "保存成功！", Toast.LENGTH_SHORT).show();
						// Only status "1" closes the screen; status "0" shows a toast and leaves
						// the fields for another try, and any other value does neither.
						finish();
				    }
					break;
				case MyHttpConnection.uploadPhotoFile: // member photo uploaded
					String uploadStatus = myglobal.uploadStatus;
			    	myglobal.uploadStatus = "";
			    	if(uploadStatus.equals("0")) 
			    	{//failed to upload file
			    		Toast.makeText(mContext,"头像文件上传失败！", Toast.LENGTH_SHORT).show();
			    	}
			    	else if(uploadStatus.equals("1")) //success
			    	{
			    		// On success myglobal.cardPhotoPath holds the photo's new server path; it
			    		// is stored in the user, turned into a URL, and then cleared.
			    		return_path = myglobal.cardPhotoPath;
			    		myglobal.user.setMemberPhoto(return_path);
		    			url = MyHttpConnection.photo_url + return_path;

		    			myglobal.cardPhotoPath = "";
		    			
						intent = new Intent(MyHttpConnection.TYPE_CHANGE_USER_DATA);
				    	sendBroadcast(intent);
						imageLoader.displayImage(url, my_photo, optionsPortrait);
			    	}
					break;					
			}
			
			
		}
    };
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ivPhoto:
			getPhotoFromCameraOrAlbum();
			break;
		case R.id.tvMeetOtherMan: //click save
			// Save posts userid, address and sign under bindAddressSign; the reply arrives in
			// myhandler.
			RequestParams params = new RequestParams();
	    	params.put("userid", myglobal.user.getMemberIdx());
	    	params.put("address", ((EditText)findViewById(R.id.etAddress)).getText().toString());
	    	params.put("sign", ((EditText)findViewById(R.id.etSign)).getText().toString());
	    	
	    	MyHttpConnection con = new MyHttpConnection();
	    	con.post(mContext, MyHttpConnection.bindAddressSign, params, myhandler);	    	
			break;
		case R.id.btnBack:
			finish();
			break;
		}
	}
	
	public void getPhotoFromCameraOrAlbum()
	{
		// The sheet offers two items with ids 1000 and 1001; the chosen id comes back in the
		// "selected" extra.
		Intent intent = new Intent(this, ActionSheetActivity.class);
		ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();

		ActionItem item = new ActionItem(1000, "拍  照", 0);
		actionList.add(item);

		item = new ActionItem(1001, "选择本地图片", 1);
		actionList.add(item);
		
		intent.putParcelableArrayListExtra("actionList", actionList);
		intent.putExtra("actionList", actionList);
		startActivityForResult(intent, 421);
		
	}
    
    /**
     * The null check means the location is chosen only once: the external storage root when media
     * is mounted, otherwise the app's internal files directory.
     */
    public void createNewSrcFile() {
        if(mSrcFile == null) {
            String state = Environment.getExternalStorageState();
            if(Environment.MEDIA_MOUNTED.equals(state)) {
                mSrcFile = new File(Environment.getExternalStorageDirectory(), XUANSHANG_TEMP);    
            } else {
                mSrcFile = new File(getFilesDir(), XUANSHANG_TEMP);
            }
        }
    }
    
    public void createNewDstFile(String fileName) {
    	// For example, fileName "12345.png" gives cache_path + "temp/12345.png", the same path the
    	// gallery and camera branches write to.
    	mDestFile = new File(MyGlobal.cache_path + "temp", fileName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
		/********* from ActionSheetActivity ***********/
		if (requestCode == 421) 
    	{
			if (resultCode == Activity.RESULT_OK) 
			{
				// The default 0 matches neither item id, so a result without a selection starts
				// nothing.
				int position = data.getIntExtra("selected", 0);
				if(position == 1000) 
				{
					takePicture();
				}
				else if(position == 1001) //open photo
				{
					openGallery();
				}
    		}
    	}
        /**********************************************/
        
        else if(requestCode == REQUEST_CODE_GALLERY)    { /*photo gallery*/
            if (resultCode == Activity.RESULT_OK) {
            try {
                InputStream inputStream = getContentResolver().openInputStream(data.getData());
                
    		fileName = String.valueOf(System.currentTimeMillis()) + ".png";

    		createNewDstFile(fileName);
                
                FileOutputStream fileOutputStream = new FileOutputStream(MyGlobal.cache_path+"temp/" + fileName);
                // The picked content URI is copied into a local cache file so the crop screen can
                // work from a file path.
                ImageUtil.copyStream(inputStream, fileOutputStream);
                fileOutputStream.close();
                inputStream.close();
                
                // Source and destination are the same path, so the crop result overwrites the
                // copy.
                startCropImage(mDestFile.getPath(), mDestFile.getPath()); 
            } catch (Exception e) {
                // Any failure here is only logged; no crop starts and the chain stops.
                Log.e(TAG, "Error while creating temp file", e);
            }
            }
        } 
        else if(requestCode == REQUEST_CODE_TAKE_PICTURE)   { /*take photo from camera*/
            if (resultCode == Activity.RESULT_OK) {
            try {
    		fileName = String.valueOf(System.currentTimeMillis()) + ".png";
    		createNewDstFile(fileName);
                // The camera's full shot is copied out of mSrcFile so the crop works on a separate
                // cache file.
                Util.copy(mSrcFile.getPath(), MyGlobal.cache_path+"temp/" + fileName);
                startCropImage(mDestFile.getPath(), mDestFile.getPath()); 
            } catch (Exception e) {
                Log.e(TAG, "Error while creating temp file", e);
            }
            }
        } 
        else if(requestCode == REQUEST_CODE_CROP_IMAGE && resultCode == Activity.RESULT_OK) {
            // The crop screen returns the result path in "image-path"; a null path skips the
            // upload.
            String path = data.getStringExtra("image-path");
            if(path != null) {

		RequestParams params = new RequestParams();
		params.put("userid", myglobal.user.getMemberIdx());
		params.put("kind", "userPhoto");
		try {
			// If the file cannot be opened the error is printed and the request is still posted
			// without an uploadfile part.
			params.put("uploadfile", new File(path));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		MyHttpConnection con = new MyHttpConnection();
		con.post(mContext, MyHttpConnection.uploadPhotoFile, params, myhandler);
            }
	            
        }
    }
    
    private void takePicture() {
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	Uri mImageCaptureUri = null;
    	
        try {
            String state = Environment.getExternalStorageState();
            if(Environment.MEDIA_MOUNTED.equals(state)) {
                // With storage mounted the camera writes straight to mSrcFile; otherwise the
                // output goes to the internal storage provider's URI.
                mImageCaptureUri = Uri.fromFile(mSrcFile); 
            }
            else {
                mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
    	    }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
        } catch (ActivityNotFoundException e) {
            // With no camera app installed the tap only logs, and no result comes back.
            Log.d(TAG, "cannot take picture", e);
        }
    }
    
    private void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
    } 
    private void startCropImage(String sourcepath, String destpath) {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", sourcepath);
        intent.putExtra("dest-path", destpath);
        intent.putExtra("scale", true);
        // A 320:288 aspect, which is 10:9, fixes the crop frame's shape.
        intent.putExtra("aspectX", 320);
        intent.putExtra("aspectY", 288);

        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

}

/*
 * Lets the user bind an identity card by showing the current number and both card photos,
 * uploading a new photo for either side, and submitting a new card number. A photo passes through
 * a chain of activity results: the action sheet (request 421) picks camera or gallery, the image
 * is copied into a clock-named cache file, cropped in place, and then posted with a kind chosen by
 * card_photo_type. Server replies come back through myhandler, which reads and then clears status
 * fields left on the shared MyGlobal. When the VIP status is "1", photo taps are ignored and the
 * new-number input is hidden.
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
import com.star.dlg.TransQuestionDialog;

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

public class IDCardBindingActivity extends MyBaseActivity {

	public static final String TAG = "fabuPage1Activity";
	public static final String XUANSHANG_TEMP = "xuanshang_temp.jpg";

	/**
	 * Codes 1 to 3 route camera, gallery and crop results in onActivityResult; the action sheet
	 * uses the literal 421 instead.
	 */
	public static final int REQUEST_CODE_GALLERY = 0x1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
	public static final int REQUEST_CODE_CROP_IMAGE = 0x3;
	public static final int REQUEST_GET_PHOTO = 0x4;

	Bitmap mBitmap = null;

	/**
	 * Camera output file, created once in onCreate; each capture overwrites it and is then copied
	 * into mDestFile.
	 */
	private File mSrcFile = null;
	/**
	 * Cache copy that the crop screen reads and overwrites; its name is rebuilt from the clock for
	 * every pick.
	 */
	private File mDestFile = null;
	private String fileName;
	/**
	 * Side being replaced: 1 front, 2 back. It is set by the image taps and kept across the
	 * camera, gallery and crop results, so the upload kind and the view the handler refreshes stay
	 * matched.
	 */
	private int card_photo_type = 0;

	/**
	 * Receives HTTP results; the request kind is the "type" int in the message data, and the reply
	 * status is read from fields on myglobal.
	 */
	public Handler myhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");

			// The wait dialog shown when a request was posted is closed for every reply, before
			// the result is looked at.
			if (waitDlg != null)
			  waitDlg.dismiss();

			switch (type) { 

				case MyHttpConnection.uploadPhotoFile:
					
					// The status is cleared after reading, so a later reply is not judged by a
					// stale value.
					String bind_status = myglobal.uploadStatus;
					myglobal.uploadStatus = "";
					if (bind_status.equals("0")) {
						Toast.makeText(mContext, "身份证照片文件上传失败！", Toast.LENGTH_SHORT).show();

					} else if (bind_status.equals("1")) {
						// The server-relative path is stored on the user without a prefix; only
						// the displayed URL gets photo_url prepended.
						String return_path = myglobal.cardPhotoPath;
						
						if (card_photo_type == 1) {
							
							myglobal.user.setCardPhoto(return_path);
							return_path = MyHttpConnection.photo_url + return_path;
							myglobal.cardPhotoPath = "";
							// Broadcast so that receivers of TYPE_CHANGE_USER_DATA can pick up the
							// new photo.
							Intent intent = new Intent(MyHttpConnection.TYPE_CHANGE_USER_DATA);
							sendBroadcast(intent);
							imageLoader.displayImage(return_path,
									((ImageView) findViewById(R.id.ivFront)), optionsIcon);

						} else if (card_photo_type == 2) {
							
							myglobal.user.setCardPhotoBack(return_path);
							return_path = MyHttpConnection.photo_url + return_path;
							myglobal.cardPhotoPath = "";
							
							Intent intent = new Intent(MyHttpConnection.TYPE_CHANGE_USER_DATA);
							sendBroadcast(intent);
							
							imageLoader.displayImage(return_path,
									((ImageView) findViewById(R.id.ivBack)), optionsIcon);
						}
					}
					break;

				case MyHttpConnection.bindCardNo:
					
					// The entered number is read when the reply arrives and the field is cleared
					// whatever the status; it is saved to the user only on status "1".
					String new_card_no = ((EditText) findViewById(R.id.etNewIDCard)).getText().toString();
					((EditText) findViewById(R.id.etNewIDCard)).setText("");
					
					String bind_status2 = myglobal.bindCardNoStatus;
					myglobal.bindCardNoStatus = "";
					
					// "1" means the binding was submitted for review and closes the screen, "0" is
					// a failure, and "-1" an already bound number; any other value shows nothing.
					if (bind_status2.equals("1")) {
						myglobal.user.setIDCardNumber(new_card_no);
						Toast.makeText(mContext, "身份证绑定已提交系统审核！", Toast.LENGTH_SHORT).show();
						finish();
					} 
					else if (bind_status2.equals("0")) {
						Toast.makeText(mContext, "身份证绑定失败！", Toast.LENGTH_SHORT).show();
					} 
					else if (bind_status2.equals("-1")) {
						Toast.makeText(mContext, "已绑定的身份证号码！", Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.idcard_binding_activity);
		// The camera target file must exist before any capture is started.
		createNewSrcFile();
		setTitleBar();

		setContent();
	}

	private void setTitleBar() 
	{
		((TextView) findViewById(R.id.tvTitleKSW)).setText("绑定身份证");
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);

		findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.fanhui_selected);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
		
		findViewById(R.id.ivFront).setOnClickListener(this);
		findViewById(R.id.ivBack).setOnClickListener(this);
		findViewById(R.id.tvBinding).setOnClickListener(this);

	}

	public void setContent()
	{
		// An empty number is shown as the unbound label.
		String str_card = myglobal.user.getIDCardNumber().equals("") ? "未绑定" : myglobal.user.getIDCardNumber(); 
				
		((TextView) findViewById(R.id.tvOldIDCard)).setText(str_card);
		
		String front_photo = myglobal.user.getCardPhoto().equals("") ? "" : myglobal.user.getCardPhoto(); 
		String back_photo = myglobal.user.getCardPhotoBack().equals("") ? "" : myglobal.user.getCardPhotoBack(); 
		
		// An empty photo path leaves the URL as photo_url alone.
		String url_front = MyHttpConnection.photo_url + front_photo; 
		imageLoader.displayImage(url_front, ((ImageView) findViewById(R.id.ivFront)), optionsIcon);
		
		String url_back = MyHttpConnection.photo_url + back_photo; 
		imageLoader.displayImage(url_back, ((ImageView) findViewById(R.id.ivBack)), optionsIcon);
		
		// VIP status "1" hides the new-number section; onClick also ignores photo taps in that
		// state.
		if (myglobal.user.getVipStatus().equals("1")) {
			findViewById(R.id.lyt_newCardNo).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Offers camera (id 1000) and gallery (id 1001); the chosen id comes back in the "selected"
	 * extra under request 421.
	 */
	public void getPhotoFromCameraOrAlbum() {
		Intent intent = new Intent(this, ActionSheetActivity.class);

		ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
		actionList.add(new ActionItem(1000, "拍  照", 0));
		actionList.add(new ActionItem(1001, "选择本地图片", 1));

		intent.putParcelableArrayListExtra("actionList", actionList);
		intent.putExtra("actionList", actionList);

		startActivityForResult(intent, 421);
	}

	public void createNewSrcFile() {
		// Built only once: external storage when it is mounted, otherwise the app's files
		// directory, matching the URI choice in takePicture.
		if (mSrcFile == null) {
			final String state = Environment.getExternalStorageState();
		    if (Environment.MEDIA_MOUNTED.equals(state)) {
		    	mSrcFile = new File(Environment.getExternalStorageDirectory(), XUANSHANG_TEMP);    		
		    } else {
		    	mSrcFile = new File(getFilesDir(), XUANSHANG_TEMP);    		
		    }
				
		}		
	}
	
	public void createNewDstFile(String filePath) {
		// Same path the gallery and camera branches write to, cache_path + "temp/" + filePath.
		mDestFile = new File(MyGlobal.cache_path + "temp", filePath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 421) {
			if (resultCode == Activity.RESULT_OK) {
				// A missing "selected" extra gives 0, which matches neither entry, so nothing
				// starts.
				int selectedItem = data.getIntExtra("selected", 0);

				if (selectedItem == 1000) // 拍照
				{
					takePicture();
				} else if (selectedItem == 1001) // 本地图库
				{
					openGallery();
				}
			}
		}
		else if (requestCode == REQUEST_CODE_GALLERY) {
			try {
				if (resultCode == Activity.RESULT_OK) {
					// The picked content is copied into a clock-named cache file, for example
					// 12345.png under cache_path + "temp/", which the crop screen then reads.
					InputStream inputStream = getContentResolver().openInputStream(data.getData());
					fileName = String.valueOf(System.currentTimeMillis()) + ".png";
					createNewDstFile(fileName);
					FileOutputStream fileOutputStream = new FileOutputStream(MyGlobal.cache_path + "temp/" + fileName);
					ImageUtil.copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();

					// Source and destination are the same path, so the crop overwrites the copy.
					startCropImage(mDestFile.getPath(), mDestFile.getPath());
				}
			}
			catch (Exception e) {
				// A failure while opening, copying or starting the crop is only logged, and no
				// upload follows.
				Log.e(TAG, "Error while creating temp file", e);
			}
		} 
		else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					fileName = String.valueOf(System.currentTimeMillis()) + ".png";
					createNewDstFile(fileName);
					// The camera wrote to mSrcFile; copying it gives each capture its own
					// clock-named file.
					Util.copy(mSrcFile.getPath(), MyGlobal.cache_path + "temp/" + fileName);
					startCropImage(mDestFile.getPath(), mDestFile.getPath());
				} 
				catch (Exception e) {
					Log.e(TAG, "Error while creating temp file", e);
				}
			}
		} 
		else if (requestCode == REQUEST_CODE_CROP_IMAGE && resultCode == Activity.RESULT_OK) {
			// Path of the cropped file; when it is null nothing is uploaded.
			String path = data.getStringExtra("image-path");
			if (path != null) {
				
				RequestParams params = new RequestParams(); //提交上传图片
				params.put("userid", myglobal.user.getMemberIdx());
				// Side 1 uploads as cardPhoto and side 2 as cardPhotoBack; any other value sends
				// no kind.
				if (card_photo_type == 1) {
					params.put("kind", "cardPhoto");
				}
				else if (card_photo_type == 2) {
					params.put("kind", "cardPhotoBack");
				}
				try {
					params.put("uploadfile", new File(path));
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}

				myglobal.card_photo_type = card_photo_type;
				MyHttpConnection con = new MyHttpConnection();
				// The reply arrives in myhandler with type uploadPhotoFile.
				con.post(mContext, MyHttpConnection.uploadPhotoFile, params, myhandler);

				if (waitDlg != null)
					waitDlg.show(TransQuestionDialog.WAITING_DEF);
				
			}
		}
	}
	
	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			Uri mImageCaptureUri = null;
			String state = Environment.getExternalStorageState();
			// With external storage mounted the camera writes straight into mSrcFile; otherwise it
			// writes through InternalStorageContentProvider.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mImageCaptureUri = Uri.fromFile(mSrcFile);
			} else {
				mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
			// When no camera activity is found, the failure is logged and nothing else happens.
			Log.d(TAG, "cannot take picture", e);
		}
	}

	private void openGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
	}
	
	private void startCropImage(String srcFile, String destFile) {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", srcFile);
		intent.putExtra("dest-path", destFile);
		intent.putExtra("scale", true);
		// Crop frame aspect is 320:288, that is 10:9, with scaling on.
		intent.putExtra("aspectX", 320);
		intent.putExtra("aspectY", 288);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.ivFront:
			{
				// Photos can be changed only while VIP status is not "1"; the side is recorded
				// before the action sheet opens, so later results know which image to replace.
				if (! myglobal.user.getVipStatus().equals("1")) {
					card_photo_type = 1;
					getPhotoFromCameraOrAlbum();
				}
			}
			break;
			case R.id.ivBack:
			{
				if (! myglobal.user.getVipStatus().equals("1")) {
					card_photo_type = 2;
					getPhotoFromCameraOrAlbum();
				}
			}
			break;
			case R.id.tvBinding:
			{
				// The number is posted only when VIP status is not "1" and the field is non-empty;
				// the reply is handled under bindCardNo in myhandler.
				if (myglobal.user.getVipStatus().equals("1")) {
					Toast.makeText(mContext, "您已经绑定身份证.", Toast.LENGTH_SHORT).show();
				}
				else{
					String new_card_no = ((EditText) findViewById(R.id.etNewIDCard)).getText().toString();
					if (new_card_no.equals("")) {
						Toast.makeText(mContext, "请输入新身份证号码...", Toast.LENGTH_SHORT).show();
					}
					else {
						RequestParams params = new RequestParams();
						params.put("userid", myglobal.user.getMemberIdx());
						params.put("cardno", new_card_no);
						
						MyHttpConnection con = new MyHttpConnection();
						con.post(mContext, MyHttpConnection.bindCardNo, params, myhandler);

						if (waitDlg != null)
							waitDlg.show(TransQuestionDialog.WAITING_DEF);
					}
				}
			}
			break;
		}
	}

}

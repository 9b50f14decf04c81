/*
 * Activity that lets the user choose a region of an image and saves it as JPEG. onCreate reads the
 * paths and aspect settings from the intent, loads the file down-sampled toward screen size, and
 * hosts a CropView whose frame keeps the requested ratio and can be dragged inside the shown
 * image. Saving maps the frame back to bitmap pixels, optionally resizes it to the aspect values
 * as a pixel size, writes the file and returns its path; the original button copies the source
 * file unchanged. The activity owns the loaded bitmap and recycles it in onDestroy.
 */
package org.selrivo.crop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.star.xuanshang.R;

/**
 * 裁剪图片
 * in:  "image-path" 源文件, "dest-path" 保存路径, "scale", "aspectX", "aspectY", "originalEnabled"
 * out: RESULT_OK + "image-path" = 保存路径
 */
public class CropImage extends Activity implements View.OnClickListener
{
	// aspectX/aspectY at least this big are taken as the output size in pixels (320x288); 1:1 is only a ratio
	private static final int MIN_OUTPUT_SIZE = 32;

	private Context mContext;
	private String mImagePath;
	private String mDestPath;
	/**
	 * When true and both aspect values reach MIN_OUTPUT_SIZE, the crop is resized to exactly
	 * mAspectX by mAspectY pixels.
	 */
	private boolean mScale;
	private int mAspectX, mAspectY;
	private Bitmap mBitmap;
	private CropView mCropView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crop_image);
		mContext = this;

		Intent it = getIntent();
		mImagePath = it.getStringExtra("image-path");
		mDestPath = it.getStringExtra("dest-path");
		mScale = it.getBooleanExtra("scale", false);
		mAspectX = it.getIntExtra("aspectX", 1);
		mAspectY = it.getIntExtra("aspectY", 1);
		// A zero or negative ratio part falls back to a square frame, which keeps CropView's ratio
		// math finite.
		if (mAspectX <= 0 || mAspectY <= 0) {
			mAspectX = 1;
			mAspectY = 1;
		}
		// With no destination given, the saved crop overwrites the source file.
		if (mDestPath == null) {
			mDestPath = mImagePath;
		}

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The bitmap is decoded at reduced size, so every crop coordinate refers to this smaller
		// bitmap, not to the full file.
		mBitmap = loadBitmap(mImagePath, dm.widthPixels, dm.heightPixels);
		if (mBitmap == null) {
			Toast.makeText(mContext, "图片加载失败", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		mCropView = new CropView(mContext, mBitmap, mAspectX, mAspectY);
		((FrameLayout) findViewById(R.id.loCropView)).addView(mCropView,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		findViewById(R.id.btnCropSave).setOnClickListener(this);
		findViewById(R.id.btnCropCancel).setOnClickListener(this);
		// The original button is shown and wired only on request; otherwise it keeps the
		// visibility set by the layout.
		if (it.getBooleanExtra("originalEnabled", false)) {
			findViewById(R.id.btnCropOriginal).setVisibility(View.VISIBLE);
			findViewById(R.id.btnCropOriginal).setOnClickListener(this);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// CropView draws this same bitmap, so it is recycled only here, once the activity is being
		// torn down.
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.btnCropSave:
			saveCrop();
			break;
		case R.id.btnCropOriginal:
			saveOriginal();
			break;
		case R.id.btnCropCancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	/** 按屏幕大小缩小读入 */
	private static Bitmap loadBitmap(String path, int maxWidth, int maxHeight)
	{
		if (path == null) {
			return null;
		}
		// The first pass reads only the dimensions. A missing or undecodable file yields
		// non-positive sizes and returns null.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// Doubles the sample while the halved size still reaches the limit in either dimension.
		// For a 4000x3000 file on a 1080x1920 screen: 2000 ≥ 1080 gives sample 2; then 1000 < 1080
		// and 750 < 1920, so the loop stops and the file decodes at 2000x1500.
		while (opts.outWidth / (sample * 2) >= maxWidth || opts.outHeight / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		// Fresh options drop inJustDecodeBounds, so the second decode returns pixels.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		try {
			return BitmapFactory.decodeFile(path, opts);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	private void saveCrop()
	{
		Rect r = mCropView.getCropRect();
		Bitmap out = null;
		try {
			// createBitmap may return the source object itself when the rectangle covers the whole
			// bitmap. That is why every recycle below checks against mBitmap.
			out = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
			// For example, aspect 200 by 100 with scale on gives a 200x100 file. Aspect 4 by 3 is
			// below the threshold, so it only shapes the frame and the crop keeps its pixel size.
			if (mScale && mAspectX >= MIN_OUTPUT_SIZE && mAspectY >= MIN_OUTPUT_SIZE) {
				Bitmap scaled = Bitmap.createScaledBitmap(out, mAspectX, mAspectY, true);
				// The unscaled crop is freed once the scaled copy exists, unless it is that same
				// object or the displayed source.
				if (out != scaled && out != mBitmap) {
					out.recycle();
				}
				out = scaled;
			}
			File dest = new File(mDestPath);
			// A bare file name with no parent skips directory creation.
			if (dest.getParentFile() != null) {
				dest.getParentFile().mkdirs();
			}
			OutputStream os = new FileOutputStream(dest);
			// Output is JPEG at quality 90, whatever the source format or the destination's
			// extension.
			out.compress(Bitmap.CompressFormat.JPEG, 90, os);
			os.close();
		} catch (Exception e) {
			Toast.makeText(mContext, "图片保存失败", Toast.LENGTH_SHORT).show();
			return;
		} finally {
			if (out != null && out != mBitmap) {
				out.recycle();
			}
		}
		returnPath(mDestPath);
	}

	/** 原图: 不裁剪, 源文件原样放到保存路径 */
	private void saveOriginal()
	{
		// Compares absolute paths so one file named two ways is not copied onto itself; opening
		// the output first would truncate the file before it is read.
		if (!new File(mImagePath).getAbsolutePath().equals(new File(mDestPath).getAbsolutePath())) {
			try {
				InputStream in = new FileInputStream(mImagePath);
				OutputStream os = new FileOutputStream(mDestPath);
				ImageUtil.copyStream(in, os);
				os.close();
				in.close();
			} catch (Exception e) {
				Toast.makeText(mContext, "图片保存失败", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		returnPath(mDestPath);
	}

	/**
	 * The caller reads the saved file's path from the "image-path" extra of the result.
	 */
	private void returnPath(String path)
	{
		Intent data = new Intent();
		data.putExtra("image-path", path);
		setResult(RESULT_OK, data);
		finish();
	}

	/** 显示图片和可拖动的裁剪框 */
	static class CropView extends View
	{
		/**
		 * mImageRect is where the whole bitmap is drawn, and mCropRect is the frame; both use view
		 * coordinates. onSizeChanged sets both, and they stay empty until the first layout.
		 */
		private Bitmap mBitmap;
		private int mAspectX, mAspectY;
		private RectF mImageRect = new RectF();
		private RectF mCropRect = new RectF();
		private float mLastX, mLastY;
		private Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private Paint mDimPaint = new Paint();
		private Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public CropView(Context context, Bitmap bitmap, int aspectX, int aspectY)
		{
			super(context);
			mBitmap = bitmap;
			mAspectX = aspectX;
			mAspectY = aspectY;
			mDimPaint.setColor(0x99000000);
			mFramePaint.setColor(0xFFFFFFFF);
			mFramePaint.setStyle(Paint.Style.STROKE);
			mFramePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			// Fit-inside scaling: the smaller ratio keeps the whole bitmap visible and centred. A
			// 2000x1500 bitmap in a 1080x1600 view scales by 0.54 to 1080x810, placed 395 px from
			// the top.
			float scale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
			float iw = mBitmap.getWidth() * scale;
			float ih = mBitmap.getHeight() * scale;
			mImageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);

			// Starts from the full image width at the requested ratio, shrinks to the full height
			// if that is too tall, then takes 80%. With ratio 1:1 on a 1080x810 image this gives
			// 810x810, then 648x648, centred.
			float cw = iw;
			float ch = cw * mAspectY / mAspectX;
			if (ch > ih) {
				ch = ih;
				cw = ch * mAspectX / mAspectY;
			}
			cw *= 0.8f;
			ch *= 0.8f;
			mCropRect.set(mImageRect.centerX() - cw / 2, mImageRect.centerY() - ch / 2,
					mImageRect.centerX() + cw / 2, mImageRect.centerY() + ch / 2);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			// The four dim rectangles cover the areas above, below, left and right of the frame,
			// so only the frame area stays undimmed.
			canvas.drawBitmap(mBitmap, null, mImageRect, mBitmapPaint);
			int w = getWidth();
			int h = getHeight();
			canvas.drawRect(0, 0, w, mCropRect.top, mDimPaint);
			canvas.drawRect(0, mCropRect.bottom, w, h, mDimPaint);
			canvas.drawRect(0, mCropRect.top, mCropRect.left, mCropRect.bottom, mDimPaint);
			canvas.drawRect(mCropRect.right, mCropRect.top, w, mCropRect.bottom, mDimPaint);
			canvas.drawRect(mCropRect, mFramePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Only dragging is handled. The frame moves but its size never changes, and each step
			// is measured from the previous event, not from the touch-down point.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - mLastX;
				float dy = event.getY() - mLastY;
				mLastX = event.getX();
				mLastY = event.getY();
				// Clamps the step so the frame stays inside the image. For example, with 5 px of
				// room to the right, a 20 px drag moves the frame 5 px.
				dx = Math.max(mImageRect.left - mCropRect.left, Math.min(dx, mImageRect.right - mCropRect.right));
				dy = Math.max(mImageRect.top - mCropRect.top, Math.min(dy, mImageRect.bottom - mCropRect.bottom));
				mCropRect.offset(dx, dy);
				invalidate();
				return true;
			}
			return super.onTouchEvent(event);
		}

		/** 裁剪框在图片上的位置 (像素) */
		public Rect getCropRect()
		{
			// Before layout the rectangles are empty, so the whole bitmap is returned.
			if (mImageRect.isEmpty()) {
				return new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			}
			// One factor converts view pixels to bitmap pixels. It also works for height because
			// the image rect keeps the bitmap's proportions: 2000 px shown as 1080 gives s ≈ 1.85.
			float s = mBitmap.getWidth() / mImageRect.width();
			// Edges are clipped to the bitmap so rounding cannot push the rectangle outside it,
			// which createBitmap would reject.
			int left = Math.max(0, Math.round((mCropRect.left - mImageRect.left) * s));
			int top = Math.max(0, Math.round((mCropRect.top - mImageRect.top) * s));
			int right = Math.min(mBitmap.getWidth(), Math.round((mCropRect.right - mImageRect.left) * s));
			int bottom = Math.min(mBitmap.getHeight(), Math.round((mCropRect.bottom - mImageRect.top) * s));
			// A collapsed width or height is widened to one pixel so createBitmap gets a positive
			// size.
			if (right <= left) {
				right = Math.min(mBitmap.getWidth(), left + 1);
				left = right - 1;
			}
			if (bottom <= top) {
				bottom = Math.min(mBitmap.getHeight(), top + 1);
				top = bottom - 1;
			}
			return new Rect(left, top, right, bottom);
		}
	}
}

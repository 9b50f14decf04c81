/*
 * Drives the profile-photo and ID-card flows end to end, from the action sheet through gallery and
 * crop to upload. pickPhoto answers each activity started for a result by hand: it takes the
 * recorded request, launches the target activity itself, acts on it, and returns the result code
 * and intent with receiveResult. The screen then starts its next step. Because of this, the sheet,
 * gallery and crop steps must be answered in the order the screen starts them. After each upload,
 * the tests compare the URL stored in myglobal.user with what logon returns, and wait until each
 * image view shows a real picture.
 */
package com.star.xuanshang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.crop.CropImage;

/** The photo jobs: profile photo and ID card (action sheet, gallery, crop, upload). */
public class ProfileTest extends AppTestBase {

	/** Taps the view, picks "选择本地图片" in the action sheet, answers the gallery with a PNG and saves the crop. */
	private void pickPhoto(Activity a, int view) throws IOException {
		click(a, view);
		// The same request intent is used twice: once to launch the sheet, and once to route the
		// sheet's result back to the caller.
		IntentForResult sheet = shadowOf(a).getNextStartedActivityForResult();
		ActionSheetActivity as = launch(ActionSheetActivity.class, sheet.intent);
		LinearLayout items = as.findViewById(R.id.contentLayout);
		// Relies on the order of the sheet's items; if the sheet were reordered, this would pick a
		// different action.
		items.getChildAt(1).findViewById(R.id.btnSelect).performClick();
		waitFor("action sheet closed", as::isFinishing);
		// Only after this result arrives does the caller start the gallery request taken on the
		// next step.
		shadowOf(a).receiveResult(sheet.intent, shadowOf(as).getResultCode(), shadowOf(as).getResultIntent());

		IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		File png = new File(a.getFilesDir(), "pick.png");
		// A 400x300 image, written with the JVM's ImageIO, is far larger than the 1x1
		// placeholders, so waitShown can tell them apart.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		CropImage c = launch(CropImage.class, crop.intent);
		click(c, R.id.btnCropSave);
		// The crop result triggers the upload, which finishes later; that is why the tests wait
		// for it rather than assert at once.
		shadowOf(a).receiveResult(crop.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}

	/** Waits until the view shows a loaded picture (the placeholders are 1x1). */
	private void waitShown(Activity a, int view) {
		ImageView iv = a.findViewById(view);
		// The picture counts as shown only if it is a BitmapDrawable wider than 1 pixel. A 1-pixel
		// placeholder fails the check, while the 400-pixel source or its crop passes.
		waitFor("picture shown", () -> iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() > 1);
	}

	@Test
	public void photoAddressAndSignatureAreSaved() throws IOException {
		String me = loginAs("bob", "pw1");
		// The menu screen is opened first so the test can check that its photo and signature
		// change after edits made on the intro screen.
		PrimaryActivity menu = launch(PrimaryActivity.class);
		MyIntroduceActivity intro = launch(MyIntroduceActivity.class);

		pickPhoto(intro, R.id.ivPhoto);
		// The user's photo field stays empty until the upload completes and stores its URL.
		waitFor("photo uploaded", () -> !myglobal.user.getMemberPhoto().equals(""));
		assertEquals(myglobal.user.getMemberPhoto(), api("logon", "account", "bob", "password", "pw1").get("photo"));
		waitShown(intro, R.id.ivPhoto);
		waitShown(menu, R.id.ivPhoto);

		type(intro, R.id.etAddress, "上海");
		type(intro, R.id.etSign, "我的签名");
		click(intro, R.id.tvMeetOtherMan);
		waitForToast("保存成功！");
		assertTrue(intro.isFinishing());
		// The saved signature must appear in the menu screen's t_idx without reopening it.
		assertEquals("我的签名", text(menu, R.id.t_idx));
		assertEquals("上海", api("getDetailPerson", "userid", me, "personid", me).get("address"));
	}

	@Test
	public void idCardPhotosAndNumberAreSubmitted() throws IOException {
		loginAs("bob", "pw1");
		SettingActivity s = launch(SettingActivity.class);
		click(s, R.id.lyt_idcard);
		IDCardBindingActivity id = launch(IDCardBindingActivity.class, nextStarted(IDCardBindingActivity.class));
		click(id, R.id.tvBinding);
		// Submitting before a number is typed only shows this prompt.
		assertEquals("请输入新身份证号码...", ShadowToast.getTextOfLatestToast());

		pickPhoto(id, R.id.ivFront);
		waitShown(id, R.id.ivFront);
		pickPhoto(id, R.id.ivBack);
		waitShown(id, R.id.ivBack);
		// A single logon response is used to check both stored card-photo URLs.
		JSONObject u = api("logon", "account", "bob", "password", "pw1");
		assertEquals(myglobal.user.getCardPhoto(), u.get("cardPhoto"));
		assertEquals(myglobal.user.getCardPhotoBack(), u.get("cardPhotoBack"));

		type(id, R.id.etNewIDCard, "11010519491231002X");
		click(id, R.id.tvBinding);
		waitForToast("身份证绑定已提交系统审核！");
		assertTrue(id.isFinishing());
		SettingActivity again = launch(SettingActivity.class);
		// Polled, because a fresh settings screen may fill in the card number after it is created.
		waitFor("card shown", () -> text(again, R.id.tvIdCard).equals("11010519491231002X"));
	}
}

/*
 * Robolectric tests for the settings and install calls of the KySo and ApkInstaller plugins. Each
 * test drives one DienThoai, which posts the calls as the web page would. Opened screens are read
 * back from dt.manHinh, and failures are read from the error.message of the reply. Several tests
 * also count dt.manHinh to prove that a rejected call opens nothing.
 */
package vn.rendatix.caosukontum.kyso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaiDatTest {
	private final DienThoai dt = new DienThoai();

	/**
	 * Throws IndexOutOfBoundsException while no screen has been opened, so use it only after a
	 * call that the test has just asserted succeeded.
	 */
	private Intent manHinhCuoi() { return dt.manHinh.get(dt.manHinh.size() - 1); }

	private String loi(JSONObject r) throws Exception { return r.getJSONObject("error").getString("message"); }

	@Test
	public void xinThongBaoHoiQuyenRoiTraKetQua() throws Exception {
		// A null reply means the call is still pending behind the permission dialog, and dt.quyen
		// below answers that dialog.
		assertNull(dt.goi("KySo", "xinThongBao", ""));
		assertTrue(dt.thay.contains("hỏi quyền: android.permission.POST_NOTIFICATIONS"));
		dt.quyen(true);
		// DienThoai numbers calls from 1 per instance, so traLoi(1) is the late reply to the first
		// goi above.
		assertTrue(dt.traLoi(1).getJSONObject("data").getBoolean("thongBao"));
		assertTrue(dt.goi("KySo", "xinThongBao", "").getJSONObject("data").getBoolean("thongBao"));
	}

	@Test
	public void moCacTrangCaiDat() throws Exception {
		assertTrue(dt.goi("KySo", "moCaiDatPin", "").getBoolean("success"));
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, manHinhCuoi().getAction());
		assertEquals("package:vn.rendatix.caosukontum.kyso", manHinhCuoi().getDataString());
		assertTrue(dt.goi("KySo", "moCaiDatThongBao", "").getBoolean("success"));
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, manHinhCuoi().getAction());
		assertEquals("vn.rendatix.caosukontum.kyso", manHinhCuoi().getStringExtra(Settings.EXTRA_APP_PACKAGE));
		assertTrue(dt.goi("KySo", "moCaiDatBaoMat", "").getBoolean("success"));
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, manHinhCuoi().getAction());
	}

	@Test
	public void moCaiDatPinLuiVeDanhSachPinKhiThieuManHinh() throws Exception {
		// With checkActivities on, Robolectric starts only intents that resolve. The direct
		// battery request screen has no ResolveInfo here, so the call must fall back to the
		// battery list screen registered below.
		shadowOf(dt.app).checkActivities(true);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.android.settings";
		ri.activityInfo.name = "PinActivity";
		shadowOf(dt.app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), ri);
		assertTrue(dt.goi("KySo", "moCaiDatPin", "").getBoolean("success"));
		// A size of 1 shows that only the fallback screen was recorded.
		assertEquals(1, dt.manHinh.size());
		assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, manHinhCuoi().getAction());
	}

	@Test
	public void moLinkChiNhanHttps() throws Exception {
		assertTrue(dt.goi("KySo", "moLink", "{\"url\":\"https://vd.vn/tai-lieu\"}").getBoolean("success"));
		assertEquals(Intent.ACTION_VIEW, manHinhCuoi().getAction());
		assertEquals("https://vd.vn/tai-lieu", manHinhCuoi().getDataString());
		// Only https passes: plain http and an empty option set both get the same error, and the
		// size check of 1 confirms neither opened a screen.
		assertEquals("Địa chỉ không hợp lệ", loi(dt.goi("KySo", "moLink", "{\"url\":\"http://vd.vn\"}")));
		assertEquals("Địa chỉ không hợp lệ", loi(dt.goi("KySo", "moLink", "")));
		assertEquals(1, dt.manHinh.size());
	}

	@Test
	public void quyenCaiUngDung() throws Exception {
		// allowed starts false and follows the value dt.choCai sets on the shadow PackageManager.
		assertFalse(dt.goi("ApkInstaller", "canInstall", "").getJSONObject("data").getBoolean("allowed"));
		dt.choCai(true);
		assertTrue(dt.goi("ApkInstaller", "canInstall", "").getJSONObject("data").getBoolean("allowed"));
		assertTrue(dt.goi("ApkInstaller", "openSettings", "").getBoolean("success"));
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, manHinhCuoi().getAction());
		assertEquals("package:vn.rendatix.caosukontum.kyso", manHinhCuoi().getDataString());
	}

	@Test
	public void caiBanCapNhatTuDuongDanHoacUriFile() throws Exception {
		File f = dt.taiVe("cache", "capnhat.apk");
		for (String duongDan : new String[]{f.getPath(), "file://" + f.getPath()}) {
			assertTrue(dt.goi("ApkInstaller", "install", "{\"path\":\"" + duongDan + "\"}").getBoolean("success"));
			Intent i = manHinhCuoi();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals("content://vn.rendatix.caosukontum.kyso.fileprovider/cache/capnhat.apk", i.getDataString());
			assertEquals("application/vnd.android.package-archive", i.getType());
			assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		}
		assertEquals("Không thấy file cập nhật: /khong/co.apk", loi(dt.goi("ApkInstaller", "install", "{\"path\":\"file:///khong/co.apk\"}")));
		// This file exists but sits in the system temp folder rather than the app's cache, so the
		// call fails at the installer step instead of the existence check. The final count of 2 is
		// the two loop runs only.
		File ngoai = File.createTempFile("capnhat", ".apk");
		assertTrue(loi(dt.goi("ApkInstaller", "install", "{\"path\":\"" + ngoai.getPath() + "\"}")).startsWith("Không mở được trình cài đặt: "));
		assertEquals(2, dt.manHinh.size());
	}
}

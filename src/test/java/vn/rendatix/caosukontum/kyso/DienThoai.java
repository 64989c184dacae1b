/*
 * Drives the app under Robolectric the way a phone and the Capacitor web page would. It builds
 * MainActivity, posts plugin calls into the androidBridge JavaScript interface, and reads replies
 * back from the JavaScript the bridge evaluates on the WebView. lang is the pump that every action
 * ends with: it runs queued work on all loopers, starts and stops ChoKyService by hand, and
 * records into thay each reply, opened screen, prompt, permission request and notification change.
 * Tests then read thay, manHinh and thongBao.
 */
package vn.rendatix.caosukontum.kyso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import gia.KeystoreGia;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Điện thoại dưới Robolectric: mở app như Android, gửi lời gọi plugin như trang web, chạy service,
 * giao broadcast, hiện khung xác thực và hộp hỏi quyền; ghi lại những gì người dùng thấy.
 */
final class DienThoai {
	final Application app;
	final MainActivity activity;
	/** Những dòng người dùng thấy, theo thứ tự. */
	final List<String> thay = new ArrayList<>();
	/** Các màn hình app đã mở, theo thứ tự. */
	final List<Intent> manHinh = new ArrayList<>();
	private final WebView web;
	private final MessageHandler cau;
	/**
	 * Replies keyed by their callbackId string, so a reply that arrives after goi returned can
	 * still be fetched by number.
	 */
	private final Map<String, JSONObject> traLoi = new HashMap<>();
	/**
	 * Notifications as last recorded; the TreeMap keeps the diff lines in thay in id order.
	 */
	private final Map<Integer, String> dangHien = new TreeMap<>();
	private ServiceController<ChoKyService> dichVu;
	private String jsCuoi;
	private BiometricPrompt khungCuoi;
	private ShadowActivity.PermissionsRequest hoiCuoi;
	/**
	 * soGoi numbers calls 1, 2, 3 and so on per instance, which is what traLoi(n) relies on.
	 * soLenh supplies a rising startId to startCommand.
	 */
	private int soGoi, soLenh;

	DienThoai() {
		// Keystore của máy: khoá trong bộ nhớ, mỗi lần bật máy giả là một kho mới.
		Security.removeProvider("AndroidKeyStore");
		Security.addProvider(new KeystoreGia());
		PackageInfo wv = new PackageInfo();
		wv.packageName = "com.google.android.webview";
		wv.versionName = "120.0.0";
		// Sets the package Robolectric reports as the current WebView, so anything reading the
		// WebView version finds one.
		ShadowWebView.setCurrentWebViewPackage(wv);
		// ShadowBiometricPrompt keeps its prompt in static state, so a prompt left by an earlier
		// test is cleared here.
		ShadowBiometricPrompt.reset();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		app = activity.getApplication();
		web = activity.getBridge().getWebView();
		// Posting JSON to this MessageHandler is how the page side calls a plugin.
		cau = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
		// Every instance starts with no screen lock and no enrolled fingerprint; tests switch
		// these on as needed.
		khoaMay(false);
		vanTay(false);
		lang();
	}

	/** Gửi lời gọi như Capacitor trên trang; trả về câu trả lời, null nếu còn chờ (khung xác thực, hỏi quyền). */
	JSONObject goi(String plugin, String phuongThuc, String tuyChon) {
		String id = String.valueOf(++soGoi);
		// The message is built by plain concatenation. tuChon must already be valid JSON (empty
		// becomes {}), and the plugin and method names are inserted unescaped.
		cau.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
				+ phuongThuc + "\",\"options\":" + (tuyChon.isEmpty() ? "{}" : tuyChon) + "}");
		lang();
		return traLoi.get(id);
	}

	/** Câu trả lời đến muộn cho lời gọi thứ n (sau khi xác nhận, trả lời hỏi quyền). */
	JSONObject traLoi(int n) { return traLoi.get(String.valueOf(n)); }

	/** Cho thời gian trôi, từng giây một như đồng hồ thật. */
	void cho(int giay) {
		for (int i = 0; i < giay; i++) {
			// Pumping after each second lets work that comes due at that second finish, including
			// polls on other loopers, before the clock moves on.
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
			lang();
		}
	}

	/** Tắt rồi bật máy: tiến trình app và khay thông báo mất, cài đặt đã lưu còn, rồi BOOT_COMPLETED. */
	void khoiDongLai() {
		huyDichVu();
		app.getSystemService(NotificationManager.class).cancelAll();
		// setPackage limits the boot broadcast to this app's own receivers.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		lang();
	}

	void khoaMay(boolean co) {
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(co);
	}

	void vanTay(boolean co) {
		((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setAuthenticatorType(co
				? BiometricManager.Authenticators.BIOMETRIC_STRONG : BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
	}

	void strongBox(boolean co) {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, co);
	}

	/** Người dùng xác nhận (ok), bấm huỷ (huy) hay gặp lỗi khác (loi) ở khung xác thực. */
	void xacNhan(String cach) {
		// Each branch ends the current prompt session, which fires the app's callback. lang then
		// delivers the reply for which goi returned null.
		if (cach.equals("ok")) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		else if (cach.equals("huy")) ShadowBiometricPrompt.authenticateCurrentSessionWithError(
				BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Người dùng huỷ");
		else ShadowBiometricPrompt.authenticateCurrentSessionWithError(
				BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Thử quá nhiều lần, hãy thử lại sau");
		lang();
	}

	/** Trả lời hộp hỏi quyền đang mở, như Android giao kết quả cho activity. */
	void quyen(boolean cho) {
		// Throws NullPointerException if nothing has asked for a permission yet.
		ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
		int[] kq = new int[r.requestedPermissions.length];
		// kq starts all zeros, which equals PERMISSION_GRANTED, so a grant needs no fill; a denial
		// fills -1 (PERMISSION_DENIED).
		if (cho) shadowOf(app).grantPermissions(r.requestedPermissions);
		else Arrays.fill(kq, PackageManager.PERMISSION_DENIED);
		// The notification manager's enabled flag follows the answer as well, whichever permission
		// was asked.
		shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(cho);
		activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, kq);
		lang();
	}

	void choCai(boolean co) {
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(co);
	}

	/** Đặt một file như trang web vừa tải về (thư mục cache hoặc files của app). */
	File taiVe(String noi, String ten) throws Exception {
		File f = new File(noi.equals("files") ? app.getFilesDir() : app.getCacheDir(), ten);
		// Overwrites any file of the same name.
		Files.write(f.toPath(), new byte[]{'P', 'K', 3, 4});
		thay.add("tệp: " + f.getPath());
		return f;
	}

	/** Chạy hết việc đang chờ: luồng nền, luồng chính, service; ghi lại những gì hiện ra. */
	void lang() {
		// Repeats until a whole pass finds no work, because a service start can post main-looper
		// tasks and a main-looper task can start or stop the service.
		for (boolean coViec = true; coViec; ) {
			coViec = dieuPhoiDichVu();
			for (Looper l : ShadowLooper.getAllLoopers()) {
				// Loopers whose thread has ended are skipped, since they cannot run again.
				if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
			}
			// Runs main tasks one at a time with docTraLoi after each. getLastEvaluatedJavascript
			// keeps only the latest script, so a second reply in the same batch would hide the
			// first.
			while (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				docTraLoi();
				coViec = true;
			}
			coViec |= dieuPhoiDichVu();
			docTraLoi();
		}
		// Screens, prompts and notifications are compared only once everything is idle.
		docManHinh();
	}

	/** Như Android: tạo service được gọi, đưa lệnh start; huỷ nó khi bị dừng hay tự dừng. */
	private boolean dieuPhoiDichVu() {
		// The result tells lang whether to go round again.
		boolean co = false;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; co = true) {
			if (dichVu == null) {
				dichVu = Robolectric.buildService(ChoKyService.class, i).create();
				thay.add("service: chạy");
			}
			dichVu.withIntent(i).startCommand(0, ++soLenh);
		}
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; co = true) huyDichVu();
		if (dichVu != null && shadowOf(dichVu.get()).isStoppedBySelf()) {
			huyDichVu();
			co = true;
		}
		return co;
	}

	private void huyDichVu() {
		if (dichVu == null) return;
		dichVu.destroy();
		dichVu = null;
		thay.add("service: dừng");
	}

	boolean dichVuChay() { return dichVu != null; }

	private void docTraLoi() {
		String js = shadowOf(web).getLastEvaluatedJavascript();
		// The check is by reference, so only the exact String object already read is skipped.
		if (js == null || js == jsCuoi || !js.startsWith("window.Capacitor.fromNative(")) return;
		jsCuoi = js;
		try {
			// 28 is the length of "window.Capacitor.fromNative(", and the final character is the
			// closing parenthesis, which leaves only the JSON argument.
			JSONObject j = new JSONObject(js.substring(28, js.length() - 1));
			traLoi.put(j.getString("callbackId"), j);
			thay.add("trả lời: " + j);
		} catch (Exception e) {
			throw new IllegalStateException(js, e);
		}
	}

	private void docManHinh() {
		// Each started activity is taken off the shadow's queue into manHinh, so every Intent is
		// seen once. Extras are logged only as sorted key names.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; manHinh.add(i)) {
			thay.add("mở màn hình: " + i.getAction() + " data=" + i.getData() + " type=" + i.getType()
					+ " flags=0x" + Integer.toHexString(i.getFlags())
					+ " extras=" + (i.getExtras() == null ? "[]" : new TreeSet<>(i.getExtras().keySet())));
		}
		BiometricPrompt khung = ShadowBiometricPrompt.getCurrentPrompt();
		// A prompt or a permission request is logged only when it is a new object, so one open
		// dialog is not logged on every pump.
		if (khung != null && khung != khungCuoi) {
			thay.add("khung xác thực: " + khung.getTitle() + " — " + khung.getSubtitle());
		}
		khungCuoi = khung;
		ShadowActivity.PermissionsRequest hoi = shadowOf(activity).getLastRequestedPermission();
		if (hoi != null && hoi != hoiCuoi) thay.add("hỏi quyền: " + String.join(", ", hoi.requestedPermissions));
		hoiCuoi = hoi;
		ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
		Map<Integer, String> moi = new TreeMap<>();
		for (StatusBarNotification s : nm.getActiveNotifications()) {
			Notification n = s.getNotification();
			moi.put(s.getId(), n.getChannelId() + " | " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		// A new id is logged as new, changed text as changed, and an id missing from this scan as
		// removed.
		for (Map.Entry<Integer, String> e : moi.entrySet()) {
			String cu = dangHien.get(e.getKey());
			if (!e.getValue().equals(cu)) thay.add((cu == null ? "thông báo mới " : "thông báo đổi ") + e.getKey() + ": " + e.getValue());
		}
		for (Integer id : dangHien.keySet()) if (!moi.containsKey(id)) thay.add("thông báo gỡ " + id);
		dangHien.clear();
		dangHien.putAll(moi);
	}

	/** Các thông báo đang hiện: id → "kênh | tiêu đề | nội dung". */
	Map<Integer, String> thongBao() { return dangHien; }
}

/*
 * Tests the background waiting mode. KySo.batDau starts ChoKyService, which polls a local HTTP
 * server and shows one notification per pending request plus a summary under ChoKyService.ID_NEN.
 * Each test gets a fresh temp file, a fresh server started by MayChuGia.chay and a fresh
 * DienThoai. Rewriting the file between steps changes what the next poll returns. Notifications
 * are compared as the "channel | title | text" strings that DienThoai records.
 */
package vn.rendatix.caosukontum.kyso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import gia.MayChuGia;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChoKyTest {
	/**
	 * Kept at the top of every rewrite, so the rt-1 and rt-2 sessions stay valid for u1. rt-x is
	 * never listed, and the doiToken test relies on its refusal.
	 */
	private static final String TAI_KHOAN = "taiKhoan u1 rt-1\ntaiKhoan u1 rt-2\n";
	/**
	 * Each per-request notification uses the String hashCode of the request code as its id, and
	 * the tests look these ids up in dt.thongBao().
	 */
	private static final int VB1 = "VB-01".hashCode(), VB2 = "VB-02".hashCode(), VB3 = "VB-03".hashCode();
	private Path tep;
	private HttpServer mayChu;
	private DienThoai dt;

	@Before
	public void batMay() throws Exception {
		tep = Files.createTempFile("may-chu", ".txt");
		Files.writeString(tep, TAI_KHOAN + "cho u1 VB-01 +5430 Công văn 12\ncho u1 VB-02 +90100 Phiếu chi 45\ncho u2 VB-09 +60 Của người khác\n");
		// Port 0 leaves the choice of port open; the real port is read back through getAddress()
		// when building the URL.
		mayChu = MayChuGia.chay(0, tep);
		dt = new DienThoai();
	}

	@After
	public void tatMay() {
		mayChu.stop(0);
	}

	private JSONObject batDau() {
		return dt.goi("KySo", "batDau", "{\"uid\":\"u1\",\"refreshToken\":\"rt-1\",\"mayChu\":\"http://127.0.0.1:"
				+ mayChu.getAddress().getPort() + "/\"}");
	}

	private JSONObject trangThai() throws Exception {
		return dt.goi("KySo", "trangThai", "").getJSONObject("data");
	}

	private String nen() { return dt.thongBao().get(ChoKyService.ID_NEN); }

	@Test
	public void batDauCanPhienRoiChayServiceVaBaoTungYeuCau() throws Exception {
		assertEquals("Thiếu phiên đăng nhập", dt.goi("KySo", "batDau", "{\"uid\":\"u1\"}").getJSONObject("error").getString("message"));
		assertFalse(dt.dichVuChay());
		assertTrue(batDau().getBoolean("success"));
		assertTrue(dt.dichVuChay());
		assertEquals("cho_ky | Ký Số Kon Tum | 2 yêu cầu đang chờ anh/chị ký", nen());
		assertEquals("yeu_cau_ky | Yêu cầu ký số | Công văn 12", dt.thongBao().get(VB1));
		assertEquals("yeu_cau_ky | Yêu cầu ký số | Phiếu chi 45", dt.thongBao().get(VB2));
		// The count of 3 is two requests plus the summary, so u2's VB-09 was not shown to u1.
		assertEquals(3, dt.thongBao().size());
		Notification n = shadowOf(dt.app.getSystemService(NotificationManager.class)).getNotification(VB1);
		assertEquals(Notification.PRIORITY_HIGH, n.priority);
		// The public version is what a locked screen shows, so the request title is hidden there.
		assertEquals("Mở khoá máy để xem", n.publicVersion.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// VB-01 was listed as +5430, which is 1 h 30 min 30 s, and the text drops the seconds.
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("(còn 1 giờ 30 phút)"));
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void moi15GiayHoiLaiVaChiBaoYeuCauMoi() throws Exception {
		batDau();
		Files.writeString(tep, TAI_KHOAN + "cho u1 VB-02 +90100 Phiếu chi 45\ncho u1 VB-03 +600 Tờ trình 7\n");
		// Polling runs every 15 s: after 14 s VB-01 is still shown, and after the 15th second it
		// is gone and VB-03 appears.
		dt.cho(14);
		assertTrue(dt.thongBao().containsKey(VB1));
		dt.cho(1);
		assertFalse(dt.thongBao().containsKey(VB1));
		assertEquals("yeu_cau_ky | Yêu cầu ký số | Tờ trình 7", dt.thongBao().get(VB3));
		// Phiếu chi 45 was in both polls but appears in dt.thay only once, so an unchanged request
		// is not posted again.
		assertEquals(1, dt.thay.stream().filter(d -> d.contains("Phiếu chi 45")).count());
	}

	@Test
	public void kiemNgayGoThongBaoKhongConCho() throws Exception {
		batDau();
		Files.writeString(tep, TAI_KHOAN);
		// kiemNgay polls at once without waiting out the 15 s. With no requests, only the summary
		// stays.
		dt.goi("KySo", "kiemNgay", "");
		assertEquals("cho_ky | Ký Số Kon Tum | Sẵn sàng nhận yêu cầu ký", nen());
		assertEquals(1, dt.thongBao().size());
	}

	@Test
	public void kiemNgayLucDangKiemVanChiMotVongHoi() throws Exception {
		batDau();
		// The service's worker looper is found by its thread name, cho-ky.
		Looper choKy = ShadowLooper.getAllLoopers().stream().filter(l -> l.getThread().getName().equals("cho-ky")).findFirst().get();
		CountDownLatch vao = new CountDownLatch(1);
		AtomicInteger hoi = new AtomicInteger();
		mayChu.removeContext("/fn/kySoChoKy");
		mayChu.createContext("/fn/kySoChoKy", x -> {
			// Lần hỏi đầu chỉ xong sau khi lệnh kiểm ngay đã xếp một lần kiểm mới.
			if (hoi.incrementAndGet() == 1) {
				vao.countDown();
				// Busy-waits until the cho-ky queue holds a message, capped at 5,000,000,000 ns (5
				// s) so a missing kiemNgay cannot hang the server thread forever.
				for (long t = System.nanoTime(); choKy.getQueue().isIdle() && System.nanoTime() - t < 5_000_000_000L; ) Thread.onSpinWait();
			}
			x.sendResponseHeaders(200, 2);
			x.getResponseBody().write("{}".getBytes());
			x.close();
		});
		// Advancing 15 s makes the next scheduled poll due. vao.await then confirms that this poll
		// reached the server and is blocked there.
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(15));
		assertTrue(vao.await(5, TimeUnit.SECONDS));
		ChoKyService.kiemNgay(dt.app);
		dt.lang();
		// Two polls means the in-flight one plus exactly one queued by kiemNgay: a request made
		// during a poll is neither dropped nor doubled.
		assertEquals(2, hoi.get());
		dt.cho(15);
		// The regular schedule then goes on with one poll per 15 s.
		assertEquals(3, hoi.get());
	}

	@Test
	public void doiTokenBoIdTokenCuVaDungTokenMoi() throws Exception {
		batDau();
		// With rt-x the next poll fails with 400 and the summary asks for a new sign-in. Switching
		// to rt-2 clears loiKiem, which also shows that the id token cached for rt-1 was not
		// reused.
		dt.goi("KySo", "doiToken", "{\"refreshToken\":\"rt-x\"}");
		dt.goi("KySo", "kiemNgay", "");
		assertEquals("cho_ky | Ký Số Kon Tum | Cần mở app đăng nhập lại để nhận yêu cầu ký", nen());
		assertEquals("Phiên đăng nhập hết hiệu lực (400)", trangThai().getString("loiKiem"));
		dt.goi("KySo", "doiToken", "{\"refreshToken\":\"rt-2\"}");
		dt.goi("KySo", "kiemNgay", "");
		assertEquals("", trangThai().getString("loiKiem"));
	}

	@Test
	public void trangThaiGhiLanKiemVaLoiMatKetNoi() throws Exception {
		batDau();
		JSONObject d = trangThai();
		assertTrue(d.getBoolean("chay"));
		assertTrue(d.getLong("lanKiem") > 0);
		assertEquals("", d.getString("loiKiem"));
		// With the server gone, the poll fails as a connection error and is shown as a retry, not
		// as a sign-in problem.
		mayChu.stop(0);
		dt.goi("KySo", "kiemNgay", "");
		assertEquals("cho_ky | Ký Số Kon Tum | Mất kết nối máy chủ — sẽ thử lại", nen());
		assertFalse(trangThai().getString("loiKiem").isEmpty());
	}

	@Test
	public void dungXoaPhienVaDungService() throws Exception {
		batDau();
		assertTrue(dt.goi("KySo", "dung", "").getBoolean("success"));
		assertFalse(dt.dichVuChay());
		assertFalse(trangThai().getBoolean("chay"));
		// After dung, kiemNgay does not bring the service back.
		dt.goi("KySo", "kiemNgay", "");
		assertFalse(dt.dichVuChay());
	}

	@Test
	public void khoiDongLaiChayLaiServiceKhiDangCho() throws Exception {
		batDau();
		// khoiDongLai destroys the service and clears the tray, so this summary was posted again
		// by the boot path. After dung, the boot path starts nothing.
		dt.khoiDongLai();
		assertTrue(dt.dichVuChay());
		assertEquals("cho_ky | Ký Số Kon Tum | 2 yêu cầu đang chờ anh/chị ký", nen());
		dt.goi("KySo", "dung", "");
		dt.khoiDongLai();
		assertFalse(dt.dichVuChay());
	}
}

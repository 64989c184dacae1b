/*
 * Tests KySoConfig and KySoMayChu directly, without the plugin. Before each test a session for u1
 * with rt-1 is saved against a fresh local server whose accounts come from a temp file. The tests
 * cover id-token caching, which failures count as sign-in errors, the single retry on 401, what
 * switching account clears, and the wording from ChoKyService.conLai.
 */
package vn.rendatix.caosukontum.kyso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import gia.MayChuGia;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Các quy tắc mà chế độ chờ dựa vào: token, cấu hình, cách ghi thời gian còn lại. */
@RunWith(RobolectricTestRunner.class)
public class KySoMayChuTest {
	private final KySoConfig cfg = new KySoConfig(RuntimeEnvironment.getApplication());
	private Path tep;
	private HttpServer mayChu;

	@Before
	public void batMayChu() throws Exception {
		tep = Files.createTempFile("may-chu", ".txt");
		Files.writeString(tep, "taiKhoan u1 rt-1\ntaiKhoan u2 rt-u2\ncho u1 VB-01 +600 Công văn 12\n");
		mayChu = MayChuGia.chay(0, tep);
		cfg.luu(diaChi(), "u1", "rt-1");
	}

	@After
	public void tatMayChu() {
		mayChu.stop(0);
	}

	private String diaChi() { return "http://127.0.0.1:" + mayChu.getAddress().getPort(); }

	@Test
	public void idTokenDungLaiVaBoKhiDoiRefreshToken() throws Exception {
		KySoMayChu mc = new KySoMayChu(cfg);
		String id = mc.token();
		// A second token() call returns the cached id token. doiToken drops the cached token even
		// when the refresh token stays rt-1.
		assertEquals(id, mc.token());
		cfg.doiToken("rt-1");
		assertNotEquals(id, mc.token());
	}

	@Test
	public void loiDangNhapVaLoiTamThoi() throws Exception {
		cfg.luu(diaChi(), "u1", "rt-u2");
		// rt-u2 belongs to u2, so using it with u1 is a sign-in error. An unreachable server must
		// throw some other exception type.
		assertEquals("Phiên không thuộc tài khoản này", assertThrows(KySoMayChu.LoiDangNhap.class, new KySoMayChu(cfg)::token).getMessage());
		cfg.doiToken("rt-x");
		assertThrows(KySoMayChu.LoiDangNhap.class, new KySoMayChu(cfg)::choKy);
		cfg.doiToken("rt-1");
		mayChu.stop(0);
		Exception e = assertThrows(Exception.class, new KySoMayChu(cfg)::choKy);
		assertFalse(e instanceof KySoMayChu.LoiDangNhap);
	}

	@Test
	public void maChu401ThiLayTokenMoiVaHoiLaiMotLan() throws Exception {
		KySoMayChu mc = new KySoMayChu(cfg);
		assertEquals(1, mc.choKy().length());
		int cong = mayChu.getAddress().getPort();
		mayChu.stop(0);
		// Restarting on the same port keeps the URL in cfg valid. choKy still returns VB-01, so
		// the 401 led to a new token and one retry.
		mayChu = MayChuGia.chay(cong, tep); // máy chủ mới quên mọi idToken cũ
		assertEquals("VB-01", mc.choKy().getJSONObject(0).getString("ma"));
	}

	@Test
	public void cauHinhDoiTaiKhoanVaXoa() throws Exception {
		cfg.luuDaBao(new JSONObject().put("VB-01", 1L));
		// Changing only the refresh token for the same uid keeps daBao; switching to u2 empties
		// it.
		cfg.luu(diaChi(), "u1", "rt-2");
		assertTrue(cfg.daBao().has("VB-01"));
		cfg.luu(diaChi(), "u2", "rt-u2");
		assertEquals(0, cfg.daBao().length());
		cfg.luuDaBao(new JSONObject().put("VB-01", 1L));
		// xoa clears the session and daBao but keeps the last uid.
		cfg.xoa();
		assertFalse(cfg.batDau());
		assertEquals("", cfg.refreshToken());
		assertEquals("u2", cfg.uid());
		assertEquals(0, cfg.daBao().length());
	}

	@Test
	public void conLaiTheoViDu() {
		// 90,061,000 ms is 1 d 1 h 1 min 1 s, and only the two largest units are shown.
		// 172,800,000 ms is exactly 2 d, so the zero hours are omitted. Anything under a minute,
		// including a negative value, reads as about one minute.
		assertEquals("1 ngày 1 giờ", ChoKyService.conLai(90_061_000L));
		assertEquals("2 ngày", ChoKyService.conLai(172_800_000L));
		assertEquals("1 giờ 1 phút", ChoKyService.conLai(3_700_000L));
		assertEquals("khoảng 1 phút", ChoKyService.conLai(20_000L));
		assertEquals("khoảng 1 phút", ChoKyService.conLai(-5_000L));
		assertEquals("khoảng 5 phút", ChoKyService.conLai(300_000L));
	}
}

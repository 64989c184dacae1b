/*
 * Tests key creation, signing and deletion in the KySo plugin against the in-memory
 * AndroidKeyStore provider that DienThoai installs. Each test switches the screen lock,
 * fingerprint and StrongBox on the DienThoai before it calls the plugin. tuChoi checks a failed
 * reply's success flag, message and code in one step. Signing is checked end to end: the public
 * key from taoKhoa must verify the signature returned after the prompt.
 */
package vn.rendatix.caosukontum.kyso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyFactory;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KhoaKyTest {
	private final DienThoai dt = new DienThoai();

	private JSONObject taoKhoa(String alias) throws Exception {
		return dt.goi("KySo", "taoKhoa", "{\"alias\":\"" + alias + "\"}");
	}

	private boolean coKhoa(String alias) throws Exception {
		return dt.goi("KySo", "coKhoa", "{\"alias\":\"" + alias + "\"}").getJSONObject("data").getBoolean("co");
	}

	/**
	 * Passing ma as null requires the error to carry no code at all, since optString then returns
	 * the fallback null.
	 */
	private static void tuChoi(JSONObject r, String thongDiep, String ma) throws Exception {
		assertFalse(r.getBoolean("success"));
		assertEquals(thongDiep, r.getJSONObject("error").getString("message"));
		assertEquals(ma, r.getJSONObject("error").optString("code", null));
	}

	@Test
	public void sinhTracTheoMay() throws Exception {
		JSONObject d = dt.goi("KySo", "sinhTrac", "").getJSONObject("data");
		// DienThoai's starting state has no lock and no fingerprint, and duocKy is false with
		// them.
		assertFalse(d.getBoolean("vanTay") || d.getBoolean("khoaMay") || d.getBoolean("duocKy"));
		assertEquals(35, d.getInt("api"));
		dt.khoaMay(true);
		dt.vanTay(true);
		d = dt.goi("KySo", "sinhTrac", "").getJSONObject("data");
		assertTrue(d.getBoolean("vanTay") && d.getBoolean("khoaMay") && d.getBoolean("duocKy"));
	}

	@Test
	public void taoKhoaTuChoiKhiThieuTenChuaKhoaMayHoacMoiCachDeuHong() throws Exception {
		tuChoi(taoKhoa(""), "Thiếu tên khoá", null);
		// Without a screen lock the key is refused with a code and nothing is stored, as coKhoa
		// confirms.
		assertEquals("CHUA_KHOA_MAY", taoKhoa("k1").getJSONObject("error").getString("code"));
		assertFalse(coKhoa("k1"));
		dt.khoaMay(true);
		// With the provider removed and the lock on, creation returns LOI_TAO_KHOA instead of
		// throwing.
		Security.removeProvider("AndroidKeyStore");
		assertEquals("LOI_TAO_KHOA", taoKhoa("k1").getJSONObject("error").getString("code"));
	}

	@Test
	public void taoKhoaTraPublicKeyRsa2048() throws Exception {
		dt.khoaMay(true);
		dt.vanTay(true);
		JSONObject d = taoKhoa("k1").getJSONObject("data");
		RSAPublicKey pub = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.getDecoder().decode(d.getString("publicKey"))));
		// The key size is read from the modulus of the X.509 public key decoded from base64.
		assertEquals(2048, pub.getModulus().bitLength());
		assertFalse(d.getBoolean("strongBox") || d.getBoolean("chip"));
		assertTrue(d.getBoolean("voHieuKhiThemVanTay"));
		assertEquals("", d.getString("thuTruoc"));
		assertTrue(coKhoa("k1"));
		assertFalse(coKhoa("k2"));
		// An empty alias reports no key rather than an error.
		assertFalse(coKhoa(""));
	}

	@Test
	public void strongBoxHongThiDungTeeVaGhiLanThuTruoc() throws Exception {
		dt.khoaMay(true);
		dt.strongBox(true);
		// StrongBox is advertised, but the provider refuses it, so creation succeeds without it
		// and keeps the first failure in thuTruoc.
		JSONObject d = taoKhoa("k1").getJSONObject("data");
		assertFalse(d.getBoolean("strongBox"));
		assertFalse(d.getBoolean("voHieuKhiThemVanTay"));
		assertTrue(d.getString("thuTruoc").startsWith("[StrongBox] StrongBoxUnavailableException"));
	}

	@Test
	public void kySauKhiXacNhanVaChuKyDung() throws Exception {
		dt.khoaMay(true);
		String pub = taoKhoa("k1").getJSONObject("data").getString("publicKey");
		String duLieu = Base64.getEncoder().encodeToString("Công văn 12".getBytes("UTF-8"));
		// goi returns null while the prompt waits. The prompt shows tieuDe and moTa, and the reply
		// arrives later as call 2 because taoKhoa was call 1.
		assertNull(dt.goi("KySo", "ky", "{\"alias\":\"k1\",\"duLieu\":\"" + duLieu + "\",\"tieuDe\":\"Ký công văn\",\"moTa\":\"Số 12\"}"));
		assertTrue(dt.thay.contains("khung xác thực: Ký công văn — Số 12"));
		dt.xacNhan("ok");
		// The signature is verified over the same UTF-8 bytes that were sent base64-encoded as
		// duLieu.
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pub))));
		s.update("Công văn 12".getBytes("UTF-8"));
		assertTrue(s.verify(Base64.getDecoder().decode(dt.traLoi(2).getJSONObject("data").getString("chuKy"))));
	}

	@Test
	public void kyTuChoiDuLieuHongHuyVaLoiXacThuc() throws Exception {
		dt.khoaMay(true);
		taoKhoa("k1");
		// A single base64 character cannot decode, so this call is rejected before any prompt
		// opens.
		tuChoi(dt.goi("KySo", "ky", "{\"alias\":\"k1\",\"duLieu\":\"A\"}"), "Dữ liệu ký hỏng", null);
		tuChoi(dt.goi("KySo", "ky", "{\"alias\":\"k1\"}"), "Thiếu dữ liệu ký", null);
		assertEquals("CHUA_CO_KHOA", dt.goi("KySo", "ky", "{\"alias\":\"k9\",\"duLieu\":\"AQI=\"}").getJSONObject("error").getString("code"));
		dt.goi("KySo", "ky", "{\"alias\":\"k1\",\"duLieu\":\"AQI=\"}");
		dt.xacNhan("huy");
		// taoKhoa was call 1 and the three rejected ky calls were 2 to 4, so the cancelled call is
		// 5 and the lockout call is 6.
		tuChoi(dt.traLoi(5), "Đã huỷ", "HUY");
		dt.goi("KySo", "ky", "{\"alias\":\"k1\",\"duLieu\":\"AQI=\"}");
		dt.xacNhan("loi");
		tuChoi(dt.traLoi(6), "Thử quá nhiều lần, hãy thử lại sau", "LOI_XAC_THUC");
	}

	@Test
	public void xoaKhoaLuonXongVaSauDoKhongKyDuoc() throws Exception {
		dt.khoaMay(true);
		taoKhoa("k1");
		assertTrue(dt.goi("KySo", "xoaKhoa", "{\"alias\":\"k1\"}").getBoolean("success"));
		// Deleting a key that is already gone still succeeds.
		assertTrue(dt.goi("KySo", "xoaKhoa", "{\"alias\":\"k1\"}").getBoolean("success"));
		assertFalse(coKhoa("k1"));
		assertEquals("CHUA_CO_KHOA", dt.goi("KySo", "ky", "{\"alias\":\"k1\",\"duLieu\":\"AQI=\"}").getJSONObject("error").getString("code"));
	}
}

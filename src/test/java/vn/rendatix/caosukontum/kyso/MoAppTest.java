/*
 * Checks that opening MainActivity registers the KySo and ApkInstaller plugins and sets
 * FLAG_SECURE on the window. It also checks that a trangThai call round-trips through the bridge
 * with a fresh install's defaults.
 */
package vn.rendatix.caosukontum.kyso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoAppTest {
	@Test
	public void moAppCoCaHaiPluginVaCamChupManHinh() {
		DienThoai dt = new DienThoai();
		assertNotNull(dt.activity.getBridge().getPlugin("KySo"));
		assertNotNull(dt.activity.getBridge().getPlugin("ApkInstaller"));
		int co = dt.activity.getWindow().getAttributes().flags;
		// FLAG_SECURE keeps the window out of screenshots; the mask isolates that one bit among
		// the window flags.
		assertEquals(WindowManager.LayoutParams.FLAG_SECURE, co & WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Test
	public void trangThaiDiQuaCauVaTraVe() throws Exception {
		JSONObject r = new DienThoai().goi("KySo", "trangThai", "");
		assertTrue(r.getBoolean("success"));
		JSONObject d = r.getJSONObject("data");
		assertTrue(d.getBoolean("thongBao"));
		assertFalse(d.getBoolean("pinKhongHanChe"));
		assertFalse(d.getBoolean("chay"));
		assertEquals(0, d.getLong("lanKiem"));
		assertEquals("", d.getString("loiKiem"));
	}
}

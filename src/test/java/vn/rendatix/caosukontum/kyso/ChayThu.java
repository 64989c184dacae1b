/*
 * Runs a scripted session instead of asserting anything. Each non-blank line of the file named by
 * the kichban system property that does not start with # is echoed, mapped by its first word onto
 * a DienThoai action, and followed by the dt.thay lines added since the last print. An unknown
 * first word throws and ends the run.
 */
package vn.rendatix.caosukontum.kyso;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Lối chạy thử: mở app trong điện thoại giả rồi làm từng bước của kịch bản (-Dkichban=FILE),
 * in ra những gì người dùng thấy. Các bước: xem README.
 */
@RunWith(RobolectricTestRunner.class)
public class ChayThu {
	@Test
	public void chay() throws Exception {
		DienThoai dt = new DienThoai();
		int daIn = in(dt, 0);
		String tep = "";
		for (String dong : Files.readAllLines(Path.of(System.getProperty("kichban")))) {
			dong = dong.trim();
			if (dong.isEmpty() || dong.startsWith("#")) continue;
			System.out.println("> " + dong);
			// The split limit of 3 keeps everything after the second word whole in b[2], such as
			// JSON options with spaces. A second word of "co" means true for the on/off steps.
			String[] b = dong.split("\\s+", 3);
			boolean co = b.length > 1 && b[1].equals("co");
			switch (b[0]) {
				case "goi": {
					String[] p = b[1].split("\\.");
					// {tep} is replaced by the path of the last taiVe file, or by the empty string
					// before any taiVe step.
					dt.goi(p[0], p[1], b.length > 2 ? b[2].replace("{tep}", tep) : "");
					break;
				}
				case "cho": dt.cho(Integer.parseInt(b[1])); break;
				case "khoiDongLai": dt.khoiDongLai(); break;
				case "khoaMay": dt.khoaMay(co); break;
				case "vanTay": dt.vanTay(co); break;
				case "strongBox": dt.strongBox(co); break;
				case "xacNhan": dt.xacNhan(b[1]); break;
				case "quyen": dt.quyen(co); break;
				case "choCai": dt.choCai(co); break;
				case "taiVe": tep = dt.taiVe(b[1], b[2]).getPath(); break;
				default: throw new IllegalArgumentException("Không hiểu bước: " + dong);
			}
			daIn = in(dt, daIn);
		}
	}

	private static int in(DienThoai dt, int daIn) {
		// Returns the new size, so the next call prints only lines added after this one.
		for (int i = daIn; i < dt.thay.size(); i++) System.out.println("  " + dt.thay.get(i));
		return dt.thay.size();
	}
}

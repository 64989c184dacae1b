/*
 * Posts to the server over HttpURLConnection. token() trades the stored refresh token for an id
 * token cached in memory, and choKy() calls the pending-list endpoint with it. Failures split into
 * LoiDangNhap, which means logging in again, and plain Exception for temporary trouble. token() is
 * synchronized so the cache fields change together.
 */
package vn.rendatix.caosukontum.kyso;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Gọi máy chủ để hỏi xem có yêu cầu ký đang chờ không và làm mới token.
 *  Thuần HttpURLConnection, không mượn thư viện ngoài. */
final class KySoMayChu {

	static final class LoiDangNhap extends Exception {
		LoiDangNhap(String m) { super(m); }
	}

	private final KySoConfig cfg;
	private String idToken;
	private long hetHan;
	/**
	 * -1 never equals a stored generation, which starts at 0, so the first token() call always
	 * syncs gen and refreshes.
	 */
	private int gen = -1;

	KySoMayChu(KySoConfig cfg) { this.cfg = cfg; }

	private String goc() {
		String m = cfg.mayChu();
		while (m.endsWith("/")) m = m.substring(0, m.length() - 1);
		return m;
	}

	synchronized String token() throws Exception {
		if (gen != cfg.tokenGen()) {
			idToken = null; // refresh token vừa đổi — bỏ idToken cũ trong RAM
			gen = cfg.tokenGen();
		}
		long bay = System.currentTimeMillis();
		// The cached token is reused until 5 minutes before expiry. For example, with expires_in
		// 3600 it is fetched again after 3300 s.
		if (idToken != null && bay < hetHan - 300_000) return idToken;
		String rt = cfg.refreshToken();
		if (rt.isEmpty()) throw new LoiDangNhap("Chưa đăng nhập");
		String[] r = http(
				goc() + "/st/v1/token?key=" + cfg.apiKey(),
				"application/x-www-form-urlencoded",
				"grant_type=refresh_token&refresh_token=" + URLEncoder.encode(rt, "UTF-8"),
				null);
		if (r[0].equals("200")) {
			JSONObject j = new JSONObject(r[1]);
			String uid = j.optString("user_id", "");
			// Chặn nếu phiên trả về không thuộc tài khoản đã lưu.
			if (!uid.isEmpty() && !uid.equals(cfg.uid()))
				throw new LoiDangNhap("Phiên không thuộc tài khoản này");
			idToken = j.getString("id_token");
			// expires_in is read as a string. A non-numeric value throws NumberFormatException,
			// which callers treat as a temporary error.
			hetHan = bay + Long.parseLong(j.optString("expires_in", "3600")) * 1000L;
			// Máy chủ có thể trả về refresh token mới; lưu lại nếu có.
			cfg.luuRefreshTuMayChu(j.optString("refresh_token", ""));
			return idToken;
		}
		// Only these codes mean the refresh token was rejected; others, such as 500, count as
		// temporary.
		if (r[0].equals("400") || r[0].equals("401") || r[0].equals("403"))
			throw new LoiDangNhap("Phiên đăng nhập hết hiệu lực (" + r[0] + ")");
		throw new Exception("Máy chủ trả " + r[0]);
	}

	/** @throws LoiDangNhap khi phải mở app đăng nhập lại, Exception cho lỗi mạng/máy chủ tạm thời. */
	JSONArray choKy() throws Exception {
		String url = goc() + "/fn/kySoChoKy";
		String[] r = http(url, "application/json", "{\"data\":{}}", "Bearer " + token());
		// A 401 means the cached idToken was refused, so the cache is cleared and the request
		// retried once. A second 401 ends as a plain Exception.
		if (r[0].equals("401")) {
			synchronized (this) { idToken = null; }
			r = http(url, "application/json", "{\"data\":{}}", "Bearer " + token());
		}
		if (!r[0].equals("200")) throw new Exception("Máy chủ trả " + r[0]);
		JSONObject root = new JSONObject(r[1]);
		JSONObject res = root.optJSONObject("result");
		// Accepts both a body wrapped in "result" and a bare object.
		if (res == null) res = root;
		JSONArray cho = res.optJSONArray("cho");
		// A missing list counts as nothing pending, so kiem cancels every earlier alert.
		return cho == null ? new JSONArray() : cho;
	}

	/**
	 * Returns the status code as a string plus the body. HTTP error codes never throw here; only
	 * I/O failures do.
	 */
	private String[] http(String url, String loai, String body, String auth) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setRequestMethod("POST");
			c.setConnectTimeout(12000);
			c.setReadTimeout(20000);
			c.setUseCaches(false);
			c.setRequestProperty("Referer", "http://localhost");
			if (auth != null) c.setRequestProperty("Authorization", auth);
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", loai + "; charset=utf-8");
			// Declaring the exact length sends the body unbuffered, without chunked encoding.
			c.setFixedLengthStreamingMode(bytes.length);
			try (OutputStream os = c.getOutputStream()) { os.write(bytes); }
			int code = c.getResponseCode();
			String chu = "";
			// getInputStream throws for codes of 400 and above, so the error stream is read
			// instead. It may be null, which leaves the body empty.
			InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
			if (in != null) {
				try (InputStream ins = in) {
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					for (int n; (n = ins.read(buf)) > 0; ) bo.write(buf, 0, n);
					chu = new String(bo.toByteArray(), StandardCharsets.UTF_8);
				}
			}
			return new String[]{String.valueOf(code), chu};
		} finally {
			// Runs even when writing or reading throws, releasing the connection.
			c.disconnect();
		}
	}

}

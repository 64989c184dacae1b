/*
 * Wraps one private preferences file holding the waiting-mode switch, the server and account, the
 * refresh token with a generation counter, the set of request codes already notified, and the last
 * check result. Writes use apply(), so later reads in the process see them before they reach disk.
 */
package vn.rendatix.caosukontum.kyso;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Lưu toàn bộ cấu hình của chế độ chờ ký (SharedPreferences riêng). */
final class KySoConfig {
	private static final String PREFS_NAME = "ky_so";
	private final SharedPreferences sp;

	KySoConfig(Context ctx) {
		// Uses the application context, so instances made from a receiver or the service do not
		// hold the shorter-lived context.
		sp = ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	boolean batDau() {
		// Polling needs the switch on plus a non-empty uid and refresh token. xoa empties the
		// token, which turns this false.
		return sp.getBoolean("batDau", false) && !uid().isEmpty() && !refreshToken().isEmpty();
	}

	String mayChu() { return sp.getString("mayChu", "https://kyso.example"); }
	String apiKey() { return sp.getString("apiKey", "YOUR_API_KEY"); }
	String uid() { return sp.getString("uid", ""); }
	String refreshToken() { return sp.getString("rt", ""); }

	/** Tăng mỗi khi refresh token được đặt lại qua luu/doiToken — KySoMayChu dựa
	 *  vào đây để biết idToken đang giữ trong RAM còn dùng được không. */
	int tokenGen() { return sp.getInt("tokenGen", 0); }

	void luu(String mayChu, String uid, String refreshToken) {
		SharedPreferences.Editor e = sp.edit();
		// Switching accounts resets the notified set, so the previous account's codes do not
		// suppress alerts. The comparison reads the uid stored before this edit.
		if (!uid.equals(uid())) e.putString("daBao", "{}");
		e.putBoolean("batDau", true)
		 .putString("mayChu", mayChu)
		 .putString("uid", uid)
		 .putString("rt", refreshToken)
		 .putInt("tokenGen", tokenGen() + 1)
		 .apply();
	}

	void doiToken(String refreshToken) {
		sp.edit().putString("rt", refreshToken).putInt("tokenGen", tokenGen() + 1).apply();
	}

	/**
	 * Does not bump tokenGen, because a token returned by the server arrives together with a fresh
	 * idToken already cached in KySoMayChu.
	 */
	void luuRefreshTuMayChu(String refreshToken) {
		if (refreshToken == null || refreshToken.isEmpty()) return;
		sp.edit().putString("rt", refreshToken).apply();
	}

	void xoa() {
		sp.edit().putBoolean("batDau", false).putString("rt", "").putString("daBao", "{}").apply();
	}

	JSONObject daBao() {
		try {
			// Corrupt JSON falls back to an empty set, which makes every pending request alert
			// again.
			return new JSONObject(sp.getString("daBao", "{}"));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	void luuDaBao(JSONObject j) { sp.edit().putString("daBao", j.toString()).apply(); }

	void ghiLanKiem(long luc, String loi) {
		// A null error is stored as "", the same value a successful check writes.
		sp.edit().putLong("lanKiem", luc).putString("loiKiem", loi == null ? "" : loi).apply();
	}

	long lanKiem() { return sp.getLong("lanKiem", 0); }
	String loiKiem() { return sp.getString("loiKiem", ""); }
}

package vn.rendatix.caosukontum.kyso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Sau khi khởi động máy, nếu đang ở chế độ chờ thì dựng lại service. */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Runs only when waiting mode is on and a uid and refresh token are stored. A failed start
		// is swallowed so the receiver never crashes.
		if (!new KySoConfig(ctx).batDau()) return;
		try {
			ChoKyService.batDau(ctx);
		} catch (Exception ignored) {
		}
	}
}

/*
 * Polls the server on its own handler thread and turns pending signing requests into high-priority
 * notifications, while an ongoing low-priority notification serves as the foreground status.
 * onCreate builds the config, server client, thread and wake lock. Each start command promotes the
 * service to foreground, clears the thread's queue and posts the polling runnable, which checks,
 * then reposts itself every CHU_KY. The codes already notified are persisted through KySoConfig,
 * so a restart does not alert twice for the same request. Codes that leave the server list get
 * their notifications cancelled, and the loop stops itself once KySoConfig.batDau() turns false.
 */
package vn.rendatix.caosukontum.kyso;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chạy nền, cứ 15 giây hỏi máy chủ "có yêu cầu ký nào đang chờ không" rồi báo ra
 * thông báo (rung + chuông; ở màn khoá chỉ hiện bản "mở khoá máy để xem").
 *
 * Service này chỉ báo, không ký.
 */
public class ChoKyService extends Service {

	/**
	 * taoKenh only creates channels that are missing, so a changed id here produces a new channel
	 * rather than updating the old one.
	 */
	static final String KENH_NEN = "cho_ky";
	static final String KENH_KY = "yeu_cau_ky";
	static final int ID_NEN = 1;

	private KySoConfig cfg;
	private KySoMayChu mc;
	private HandlerThread luong;
	private Handler h;
	private PowerManager.WakeLock wl;

	/**
	 * Runs on the cho-ky thread, so the network calls inside kiem never block the main thread.
	 */
	private final Runnable vong = new Runnable() {
		@Override public void run() {
			if (!cfg.batDau()) {
				stopSelf();
				return;
			}
			try {
				// The 30 s timeout keeps the CPU awake for one check and lets the lock lapse on
				// its own if a check hangs.
				wl.acquire(30_000L);
				kiem();
			} catch (Throwable ignored) {
			} finally {
				try {
					// The timeout may already have released the lock, and releasing a lock that is
					// not held throws, hence the isHeld check.
					if (wl.isHeld()) wl.release();
				} catch (Exception ignored) {}
			}
			// Reposting after the check makes the 15 s gap count from the end of one check. A run
			// that a start command queued meanwhile (posts carry what 0) takes over the loop.
			if (!h.hasMessages(0)) h.postDelayed(this, CHU_KY);
		}
	};
	/**
	 * Delay between the end of one check and the start of the next.
	 */
	static final long CHU_KY = 15_000L;

	static void batDau(Context ctx) {
		// A service started this way must call startForeground soon after, which onStartCommand
		// does before anything else.
		ctx.startForegroundService(new Intent(ctx, ChoKyService.class));
	}

	static void dung(Context ctx) {
		ctx.stopService(new Intent(ctx, ChoKyService.class));
	}

	/** Khởi động service nếu chưa chạy và kiểm ngay thay vì đợi nhịp thường. */
	static void kiemNgay(Context ctx) {
		// onStartCommand never reads this action; any start command restarts the loop with an
		// immediate check. Failures to start are swallowed, so the caller never sees an exception.
		Intent i = new Intent(ctx, ChoKyService.class).setAction("kiem");
		try {
			ctx.startForegroundService(i);
		} catch (Exception ignored) {
		}
	}

	@Override public void onCreate() {
		super.onCreate();
		cfg = new KySoConfig(this);
		mc = new KySoMayChu(cfg);
		taoKenh(this);
		luong = new HandlerThread("cho-ky");
		luong.start();
		h = new Handler(luong.getLooper());
		wl = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kyso:kiem");
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// startForeground comes before the batDau check because a service started with
		// startForegroundService must call it even when it is about to stop.
		Notification n = thongBaoNen("Sẵn sàng nhận yêu cầu ký");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			// From API 34 the foreground service type has to be passed explicitly.
			startForeground(ID_NEN, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		} else {
			startForeground(ID_NEN, n);
		}
		if (!cfg.batDau()) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// Clearing the queue before posting keeps a single loop running, and posting without delay
		// makes every start command check at once.
		h.removeCallbacksAndMessages(null);
		h.post(vong);
		// START_STICKY asks the system to recreate the service after killing it; onStartCommand
		// then runs again with a null intent, which is never read.
		return START_STICKY;
	}

	@Override public IBinder onBind(Intent intent) {
		return null;
	}

	@Override public void onDestroy() {
		if (h != null) h.removeCallbacksAndMessages(null);
		// quitSafely lets messages already due finish and drops delayed ones, so no further check
		// starts.
		if (luong != null) luong.quitSafely();
		super.onDestroy();
	}

	/**
	 * Example: stored daBao has A and B, and the server returns B and C. Only C gets a new alert,
	 * A's notification is cancelled, and {B, C} is stored. Stored values are expiry times, but
	 * only the keys are compared.
	 */
	private void kiem() {
		try {
			JSONArray cho = mc.choKy();
			JSONObject daBaoCu = cfg.daBao();
			JSONObject daBaoMoi = new JSONObject();
			long bay = System.currentTimeMillis();
			for (int i = 0; i < cho.length(); i++) {
				JSONObject v = cho.getJSONObject(i);
				String ma = v.optString("ma", "");
				if (ma.isEmpty()) continue;
				daBaoMoi.put(ma, v.optLong("hetMs", 0));
				if (!daBaoCu.has(ma)) {
					// A missing hetMs defaults to now, giving 0 ms left: the text says "khoảng 1
					// phút" and the timeout is 60 s.
					long hetMs = v.optLong("hetMs", bay);
					bao(ma.hashCode(), hetMs - bay, "Yêu cầu ký số", v.optString("tieuDe", ""),
							"Bấm để xem tài liệu và xác nhận bằng vân tay / khuôn mặt (còn " + conLai(hetMs - bay) + ").");
				}
			}
			// Việc nào không còn chờ thì gỡ thông báo khỏi khay.
			Iterator<String> it = daBaoCu.keys();
			while (it.hasNext()) {
				String ma = it.next();
				if (!daBaoMoi.has(ma)) {
					((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ma.hashCode());
				}
			}
			// Saved only after notifying. If choKy throws, the old set stays and the next
			// successful check compares against it.
			cfg.luuDaBao(daBaoMoi);
			// An empty error string records a successful check.
			cfg.ghiLanKiem(bay, "");
			capNhatNen(cho.length() > 0 ? cho.length() + " yêu cầu đang chờ anh/chị ký" : "Sẵn sàng nhận yêu cầu ký");
		} catch (KySoMayChu.LoiDangNhap e) {
			cfg.ghiLanKiem(System.currentTimeMillis(), e.getMessage());
			capNhatNen("Cần mở app đăng nhập lại để nhận yêu cầu ký");
		} catch (Exception e) {
			cfg.ghiLanKiem(System.currentTimeMillis(), String.valueOf(e.getMessage()));
			capNhatNen("Mất kết nối máy chủ — sẽ thử lại");
		}
	}

	/**
	 * Channel settings are fixed once created, so edits here do not reach a channel that already
	 * exists.
	 */
	static void taoKenh(Context ctx) {
		NotificationManager nm = ctx.getSystemService(NotificationManager.class);
		if (nm.getNotificationChannel(KENH_KY) == null) {
			NotificationChannel k = new NotificationChannel(KENH_KY, "Yêu cầu ký số", NotificationManager.IMPORTANCE_HIGH);
			k.setDescription("Báo khi có văn bản / phiếu chờ anh/chị ký");
			k.enableVibration(true);
			// Wait 0 ms, vibrate 300, pause 150, vibrate 300.
			k.setVibrationPattern(new long[]{0, 300, 150, 300});
			k.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
					new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_NOTIFICATION)
							.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
							.build());
			// Ở màn khoá chỉ hiện bản công khai, giấu nội dung.
			k.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			nm.createNotificationChannel(k);
		}
		if (nm.getNotificationChannel(KENH_NEN) == null) {
			NotificationChannel n = new NotificationChannel(KENH_NEN, "Chờ yêu cầu ký (chạy nền)", NotificationManager.IMPORTANCE_LOW);
			n.setDescription("Thông báo thường trực để app nhận yêu cầu ký khi tắt màn hình");
			n.setShowBadge(false);
			nm.createNotificationChannel(n);
		}
	}

	private PendingIntent moApp() {
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent that opens or reuses MainActivity.
		return PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private Notification thongBaoNen(String noiDung) {
		return new NotificationCompat.Builder(this, KENH_NEN)
				.setSmallIcon(R.drawable.ic_stat_ky)
				.setContentTitle("Ký Số Kon Tum")
				.setContentText(noiDung)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setPriority(NotificationCompat.PRIORITY_LOW)
				.setColor(0xFF1E3A8A)
				.setContentIntent(moApp())
				.build();
	}

	private void capNhatNen(String noiDung) {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID_NEN, thongBaoNen(noiDung));
	}

	private void bao(int id, long conLaiMs, String tieuDe, String noiDung, String chiTiet) {
		// This is the public version shown on the lock screen, with the document title hidden
		// behind a generic text.
		Notification congKhai = new NotificationCompat.Builder(this, KENH_KY)
				.setSmallIcon(R.drawable.ic_stat_ky)
				.setContentTitle(tieuDe)
				.setContentText("Mở khoá máy để xem")
				.build();
		Notification n = new NotificationCompat.Builder(this, KENH_KY)
				.setSmallIcon(R.drawable.ic_stat_ky)
				.setColor(0xFFF97316)
				.setContentTitle(tieuDe)
				.setContentText(noiDung)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(noiDung + "\n" + chiTiet))
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setCategory(NotificationCompat.CATEGORY_MESSAGE)
				.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
				.setPublicVersion(congKhai)
				.setDefaults(NotificationCompat.DEFAULT_ALL)
				.setAutoCancel(true)
				.setTimeoutAfter(Math.max(60_000L, conLaiMs))
				.setContentIntent(moApp())
				.build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, n);
	}

	/**
	 * Example: 90,061,000 ms gives s=90061, ng=1, g=1 and "1 ngày 1 giờ". 5,400,000 ms gives "1
	 * giờ 30 phút". 30,000 ms gives p=0, shown as "khoảng 1 phút". Negative input clamps to 0.
	 */
	static String conLai(long ms) {
		long s = Math.max(0, ms / 1000);
		long ng = s / 86400, g = s % 86400 / 3600, p = s % 3600 / 60;
		if (ng >= 1) return ng + " ngày" + (g > 0 ? " " + g + " giờ" : "");
		if (g >= 1) return g + " giờ " + p + " phút";
		return "khoảng " + Math.max(1, p) + " phút";
	}
}

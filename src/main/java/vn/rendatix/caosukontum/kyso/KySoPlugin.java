package vn.rendatix.caosukontum.kyso;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Plugin ký số: tạo khoá Android Keystore, ký sau khi người dùng xác thực,
 * và điều khiển dịch vụ nền ChoKyService.
 */
@CapacitorPlugin(
        name = "KySo",
        permissions = {
                // Android 13+ mới có quyền thông báo → phải xin tường minh.
                @Permission(
                        alias = "thongBao",
                        strings = {"android.permission.POST_NOTIFICATIONS"}
                )
        }
)
public class KySoPlugin extends Plugin {
    // Keystore provider name; every KeyStore instance from it must be load(null) before any
    // lookup.
    private static final String KS = "AndroidKeyStore";

    /** Thiết bị có sinh trắc học/khoá màn hình không? */
    @PluginMethod
    public void sinhTrac(PluginCall call) {
        BiometricManager bm = BiometricManager.from(getContext());
        KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);

        // Counts strong biometrics only; a device with just a PIN or pattern reports false here.
        boolean coVanTay = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS;
        boolean coKhoa = km != null && km.isDeviceSecure(); // có PIN/mẫu/vân tay/khuôn mặt
        // Uses the same authenticator set as the signing prompt, so on API 30+ a screen lock alone
        // makes this true.
        boolean coDuocKy = bm.canAuthenticate(xacThucChoPhep()) == BiometricManager.BIOMETRIC_SUCCESS;

        JSObject r = new JSObject();
        r.put("vanTay", coVanTay);
        r.put("khoaMay", coKhoa);
        r.put("duocKy", coDuocKy);
        r.put("api", Build.VERSION.SDK_INT);
        r.put("may", Build.MANUFACTURER + " " + Build.MODEL);
        call.resolve(r);
    }

    /** Đã có khoá ký thiết bị chưa? */
    @PluginMethod
    public void coKhoa(PluginCall call) {
        String alias = call.getString("alias", "");
        JSObject r = new JSObject();
        try {
            KeyStore ks = KeyStore.getInstance(KS);
            ks.load(null);
            // An empty alias reports false without querying; any Keystore failure also reports
            // false.
            r.put("co", !alias.isEmpty() && ks.containsAlias(alias));
        } catch (Exception e) {
            r.put("co", false);
        }
        call.resolve(r);
    }

    /** Xoá khoá cũ (khi thu hồi/đổi) — cho đăng ký lại. */
    @PluginMethod
    public void xoaKhoa(PluginCall call) {
        try {
            KeyStore ks = KeyStore.getInstance(KS);
            ks.load(null);
            String alias = call.getString("alias", "");
            // A missing alias is a no-op and errors are swallowed, so this call always resolves.
            if (ks.containsAlias(alias)) ks.deleteEntry(alias);
        } catch (Exception ignored) {
        }
        call.resolve();
    }

    /** Tạo cặp khoá RSA-2048 ngay trong Keystore, buộc xác thực người dùng cho từng lần ký.
     *  Trả về public key (X.509, base64) để web đăng ký lên máy chủ. */
    @PluginMethod
    public void taoKhoa(PluginCall call) {
        String alias = call.getString("alias", "");
        if (alias.isEmpty()) {
            call.reject("Thiếu tên khoá");
            return;
        }
        KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (km == null || !km.isDeviceSecure()) {
            call.reject("Điện thoại chưa đặt khoá màn hình — vào Cài đặt → Bảo mật, đặt vân tay / khuôn mặt / mã PIN rồi thử lại", "CHUA_KHOA_MAY");
            return;
        }
        // Below API 30 the key cannot accept the screen lock, so a strong biometric is the only
        // way to sign.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                && BiometricManager.from(getContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                != BiometricManager.BIOMETRIC_SUCCESS) {
            call.reject("Máy Android " + Build.VERSION.RELEASE + " cần cài VÂN TAY để ký (Cài đặt → Bảo mật → Vân tay)", "CHUA_VAN_TAY");
            return;
        }
        // Thứ tự thử: StrongBox+vântay → TEE+vântay → StrongBox không-ràng-vântay → TEE không-ràng-vântay.
        BiometricManager bm = BiometricManager.from(getContext());
        boolean coVanTay = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS;
        boolean coStrongBox = getContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
        // The list order is the preference order and the first configuration that succeeds wins.
        // Without a fingerprint at most two entries remain, and the TEE entry without fingerprint
        // binding is always present.
        List<boolean[]> thuLai = new ArrayList<>(); // {strongBox, ràngVânTay}
        if (coVanTay) {
            if (coStrongBox) thuLai.add(new boolean[]{true, true});
            thuLai.add(new boolean[]{false, true});
        }
        if (coStrongBox) thuLai.add(new boolean[]{true, false});
        thuLai.add(new boolean[]{false, false});

        StringBuilder loi = new StringBuilder();
        for (boolean[] cau : thuLai) {
            try {
                KeyStore ks = KeyStore.getInstance(KS);
                ks.load(null);
                // Clears an old key or one left by a failed attempt so the new pair is made under
                // the same alias.
                if (ks.containsAlias(alias)) ks.deleteEntry(alias);
                taoCap(alias, cau[0], cau[1]);

                // Nạp lại Keystore để lấy public key và xem khoá có nằm trong phần cứng không
                KeyStore ksKiem = KeyStore.getInstance(KS);
                ksKiem.load(null);
                // Keystore stores the public key in a certificate it creates for the pair, so it
                // is read from there.
                byte[] pub = ksKiem.getCertificate(alias).getPublicKey().getEncoded();
                boolean chip;
                try {
                    PrivateKey kiemKhoa = (PrivateKey) ksKiem.getKey(alias, null);
                    KeyFactory kyKf = KeyFactory.getInstance(kiemKhoa.getAlgorithm(), KS);
                    KeyInfo ki = kyKf.getKeySpec(kiemKhoa, KeyInfo.class);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        chip = ki.isInsideSecureHardware();
                    } else {
                        chip = ki.getSecurityLevel() != KeyProperties.SECURITY_LEVEL_SOFTWARE; // TEE/StrongBox đều là phần cứng
                    }
                } catch (Exception ignored) {
                    // Failing to read key info only marks the key as not hardware-backed; the key
                    // is still returned.
                    chip = false;
                }

                JSObject r = new JSObject();
                r.put("publicKey", Base64.encodeToString(pub, Base64.NO_WRAP));
                r.put("strongBox", cau[0]);
                r.put("chip", chip);
                r.put("voHieuKhiThemVanTay", cau[1]);
                // Holds the errors from configurations tried before the one that succeeded; empty
                // when the first succeeded.
                r.put("thuTruoc", loi.toString());
                call.resolve(r);
                return;

            } catch (Throwable e) {
                loi.append(cau[0] ? "[StrongBox" : "[TEE").append(cau[1] ? "+vântay] " : "] ")
                   .append(e.getClass().getSimpleName()).append(": ").append(String.valueOf(e.getMessage()))
                   .append(e.getCause() != null ? " ← " + e.getCause().getMessage() : "").append("\n");
                Log.w("KySo", "taoKhoa thất bại " + (cau[0] ? "StrongBox" : "TEE") + "/" + cau[1], e);
            }
        }
        // Không cấu hình nào tạo được khoá: dọn khoá dở và báo rõ từng lần thử
        try {
            KeyStore ks = KeyStore.getInstance(KS);
            ks.load(null);
            // A failed attempt can leave a partial entry under the alias, so it is removed before
            // rejecting.
            if (ks.containsAlias(alias)) ks.deleteEntry(alias);
        } catch (Exception ignored) {
        }
        call.reject("Không tạo được khoá ký trên máy " + Build.MANUFACTURER + " " + Build.MODEL
                + " (Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT
                + ", vân tay: " + (coVanTay ? "có" : "chưa") + ", StrongBox: " + (coStrongBox ? "có" : "không") + ")\n"
                + loi, "LOI_TAO_KHOA");
    }

    /** Tạo cặp khoá RSA-2048 với tham số ký xác định. Ném lỗi để caller thử cấu hình khác. */
    private void taoCap(String alias, boolean strongBox, boolean rangVanTay) throws Exception {
        // PURPOSE SIGN + PKCS#1 v1.5 → tạo chữ ký SHA256withRSA trong Keystore.
        KeyGenParameterSpec.Builder by = new KeyGenParameterSpec.Builder(
                alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setUserAuthenticationRequired(true)
                // Bật → thêm/xoá vân tay LÀM vô hiệu khoá, phải đăng ký lại.
                .setInvalidatedByBiometricEnrollment(rangVanTay);
        // A timeout of 0 means each signature needs its own authentication through a CryptoObject.
        // Below API 30 the default also authenticates per use, with biometrics only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Cho phép mở khoá ký bằng vân tay HOẶC khoá màn hình, xác thực cho từng lần dùng
            by.setUserAuthenticationParameters(0,
                    KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
        }
        // Only set when the device reports StrongBox; generation may still fail, and the caller
        // then falls back to TEE.
        if (strongBox) {
            // khoá cần lõi bảo mật riêng (StrongBox secure element)
            by.setIsStrongBoxBacked(true);
        }
        KeyPairGenerator gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KS);
        gen.initialize(by.build());
        gen.generateKeyPair();
    }

    /** Ký dữ liệu bằng khoá Keystore sau khi người dùng xác thực.
     *  duLieu: base64 của dữ liệu cần ký; tieuDe/moTa: chữ hiện trên khung xác thực. */
    @PluginMethod
    public void ky(PluginCall call) {
        String alias = call.getString("alias", "");
        byte[] duLieu;
        try {
            // Malformed base64 throws here. A missing duLieu decodes to no bytes and is rejected
            // by the length check.
            duLieu = Base64.decode(call.getString("duLieu", ""), Base64.DEFAULT);
        } catch (Exception e) {
            call.reject("Dữ liệu ký hỏng");
            return;
        }
        if (duLieu.length == 0) {
            call.reject("Thiếu dữ liệu ký");
            return;
        }

        final PrivateKey khoa;
        final Signature boKy;
        try {
            KeyStore ks = KeyStore.getInstance(KS);
            ks.load(null);
            // Null when the alias does not exist, including an empty alias.
            khoa = (PrivateKey) ks.getKey(alias, null);
            if (khoa == null) {
                // Khoá không còn trong Keystore: mã riêng để web cho đăng ký lại.
                call.reject("Máy này chưa có khoá ký — đăng ký chữ ký lại", "CHUA_CO_KHOA");
                return;
            }
            boKy = Signature.getInstance("SHA256withRSA");
            // Chỉ ký được sau khi người dùng xác thực
            boKy.initSign(khoa);
        } catch (KeyPermanentlyInvalidatedException e) {
            // Thêm/xoá vân tay SAU khi đăng ký → Android huỷ khoá. Không khôi phục được:
            // phải vào web Thu hồi rồi đăng ký lại.
            call.reject("Khoá ký đã vô hiệu vì điện thoại vừa thêm / xoá vân tay hoặc đổi khoá màn hình — vào web Thu hồi rồi đăng ký lại trên app", "KHOA_VO_HIEU");
            return;
        } catch (Exception e) {
            call.reject("Không mở được khoá ký: " + e.getMessage(), "LOI_KHOA");
            return;
        }

        final FragmentActivity activity = getActivity();
        // The prompt must be built and shown on the main thread.
        activity.runOnUiThread(() -> {
            BiometricPrompt.PromptInfo.Builder info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(call.getString("tieuDe", "Xác nhận ký số"))
                    .setSubtitle(call.getString("moTa", ""))
                    // Bắt bấm xác nhận tường minh trước khi ký
                    .setConfirmationRequired(true)
                    .setAllowedAuthenticators(xacThucChoPhep());
            // Below API 30 only biometrics are allowed, and that mode requires a cancel button.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Khi CHO PHÉP khoá màn hình thì không được đặt nút Cancel,
                // đặt vào sẽ văng IllegalArgumentException.
                info.setNegativeButtonText("Huỷ");
            }

            BiometricPrompt prompt = new BiometricPrompt(activity,
                    ContextCompat.getMainExecutor(activity),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            try {
                                // Prefers the Signature returned with the authentication. It is
                                // the same object passed in the CryptoObject, and it becomes
                                // usable only after authentication succeeds.
                                Signature bo = result.getCryptoObject() != null
                                        && result.getCryptoObject().getSignature() != null
                                        ? result.getCryptoObject().getSignature() : boKy;
                                // Signs the raw decoded bytes with SHA-256 and PKCS#1 v1.5,
                                // matching the key's digest and padding.
                                bo.update(duLieu);
                                JSObject r = new JSObject();
                                r.put("chuKy", Base64.encodeToString(bo.sign(), Base64.NO_WRAP));
                                call.resolve(r);
                            } catch (Exception e) {
                                call.reject("Ký lỗi: " + e.getMessage(), "LOI_KY");
                            }
                        }

                        @Override
                        public void onAuthenticationError(int code, CharSequence loi) {
                            // A fingerprint that does not match does not end the call; the prompt
                            // keeps waiting. Only these three codes count as a user cancel. Any
                            // other code rejects with the system message.
                            boolean huy = code == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                    || code == BiometricPrompt.ERROR_CANCELED
                                    || code == BiometricPrompt.ERROR_USER_CANCELED;
                            call.reject(huy ? "Đã huỷ" : String.valueOf(loi), huy ? "HUY" : "LOI_XAC_THUC");
                        }
                    });

            // CryptoObject ràng BỘ KÝ với lần xác thực → khoá chỉ dùng được ngay sau khi người dùng xong
            prompt.authenticate(info.build(), new BiometricPrompt.CryptoObject(boKy));
        });
    }

    // ---------------- Dịch vụ chờ ký nền ----------------

    /** Web gọi khi người nhà đăng nhập và đã đăng ký chữ ký thiết bị. */
    @PluginMethod
    public void batDau(PluginCall call) {
        String uid = call.getString("uid", "");
        String refreshToken = call.getString("refreshToken", "");
        if (uid.isEmpty() || refreshToken.isEmpty()) {
            call.reject("Thiếu phiên đăng nhập");
            return;
        }
        // The session is saved before the service starts so the service can read it. A missing
        // mayChu falls back to the default server.
        new KySoConfig(getContext()).luu(call.getString("mayChu", "https://may-chu.example"), uid, refreshToken);
        try {
            ChoKyService.batDau(getContext());
        } catch (Exception e) {
            call.reject("Không chạy được dịch vụ nền: " + e.getMessage());
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void doiToken(PluginCall call) {
        String rt = call.getString("refreshToken", "");
        // An empty token is ignored, and the call still resolves.
        if (!rt.isEmpty()) new KySoConfig(getContext()).doiToken(rt);
        call.resolve();
    }

    /** Đăng xuất: dừng dịch vụ, xoá phiên (khoá trong Keystore vẫn còn). */
    @PluginMethod
    public void dung(PluginCall call) {
        // The session is cleared first, so the service finds no session once it is stopped.
        new KySoConfig(getContext()).xoa();
        ChoKyService.dung(getContext());
        call.resolve();
    }

    /** Nếu dịch vụ đang bật thì kiểm ngay. */
    @PluginMethod
    public void kiemNgay(PluginCall call) {
        // Does nothing unless the saved config says the service is on.
        if (new KySoConfig(getContext()).batDau()) ChoKyService.kiemNgay(getContext());
        call.resolve();
    }

    /** Web gọi lúc mở app: điện thoại đã sẵn sàng nhận ký chưa? */
    @PluginMethod
    public void trangThai(PluginCall call) {
        KySoConfig cfg = new KySoConfig(getContext());
        JSObject r = new JSObject();
        r.put("thongBao", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        // True means the app is exempt from battery optimisation, so it is less likely to be
        // stopped in the background.
        r.put("pinKhongHanChe", ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE))
                .isIgnoringBatteryOptimizations(getContext().getPackageName()));
        r.put("chay", cfg.batDau());
        // Lần kiểm gần nhất của dịch vụ và lỗi nếu có
        r.put("lanKiem", cfg.lanKiem());
        r.put("loiKiem", cfg.loiKiem());
        call.resolve(r);
    }

    /** Xin quyền thông báo (Android 13+). */
    @PluginMethod
    public void xinThongBao(PluginCall call) {
        // Below Android 13 there is no runtime permission, so the current notification state is
        // returned directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("thongBao") != PermissionState.GRANTED) {
            requestPermissionForAlias("thongBao", call, "ketQuaThongBao");
            return;
        }
        ketQuaThongBao(call);
    }

    // The method name must match the string passed to requestPermissionForAlias. It reports
    // whether notifications are actually enabled, not the grant result, so a user who turned them
    // off in Settings still shows false.
    @PermissionCallback
    private void ketQuaThongBao(PluginCall call) {
        JSObject r = new JSObject();
        r.put("thongBao", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        call.resolve(r);
    }

    /** Mở trang cấp quyền pin để cho app chạy trong nền. */
    @PluginMethod
    public void moCaiDatPin(PluginCall call) {
        try {
            // Falls back to the general battery list when the direct request cannot be opened. The
            // call always resolves.
            getActivity().startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getContext().getPackageName())));
        } catch (Exception e) {
            try { getActivity().startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); } catch (Exception ignored) {}
        }
        call.resolve();
    }

    /** Mở Cài đặt ở trang quyền thông báo của app. */
    @PluginMethod
    public void moCaiDatThongBao(PluginCall call) {
        try {
            // A missing settings screen is ignored. The call resolves even when nothing opens.
            getActivity().startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName()));
        } catch (Exception ignored) {}
        call.resolve();
    }

    /** Mở trang khoá màn hình / vân tay (để bật khi máy chưa có). */
    @PluginMethod
    public void moCaiDatBaoMat(PluginCall call) {
        try {
            getActivity().startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        } catch (Exception ignored) {
        }
        call.resolve();
    }

    /**
     * Mở link ngoài bằng trình xem sẵn có của máy. Chỉ chấp nhận https.
     */
    @PluginMethod
    public void moLink(PluginCall call) {
        String url = call.getString("url", "");
        if (!url.startsWith("https://")) {
            call.reject("Địa chỉ không hợp lệ");
            return;
        }
        try {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            call.resolve();
        } catch (Exception e) {
            call.reject("Máy không có trình xem tài liệu: " + e.getMessage());
        }
    }

    /** Phương thức xác thực cho phép ký = vân tay hoặc (Android 11+) khoá màn hình. */
    private int xacThucChoPhep() {
        // This set must match the key's authentication types on API 30+, or the prompt would offer
        // a method the key cannot use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        }
        return BiometricManager.Authenticators.BIOMETRIC_STRONG;
    }
}

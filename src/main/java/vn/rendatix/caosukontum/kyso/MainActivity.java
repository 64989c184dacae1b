package vn.rendatix.caosukontum.kyso;

import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Đăng ký plugin trước bước khởi tạo của Capacitor
        registerPlugin(KySoPlugin.class);
        registerPlugin(ApkInstallerPlugin.class);
        // The secure flag goes on after the bridge is created. It covers this window and is set
        // again on every recreation.
        super.onCreate(savedInstanceState);
        // Cấm chụp màn hình / quay màn hình / xem trước app khi thu nhỏ
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }
}

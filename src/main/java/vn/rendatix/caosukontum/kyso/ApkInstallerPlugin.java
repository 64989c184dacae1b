package vn.rendatix.caosukontum.kyso;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * Cài APK ngay trong app.
 * canInstall/openSettings: kiểm tra và mở quyền "Cài ứng dụng không rõ nguồn gốc".
 * install: mở màn cài của Android với file APK đã tải.
 */
@CapacitorPlugin(name = "ApkInstaller")
public class ApkInstallerPlugin extends Plugin {

	@PluginMethod
	public void canInstall(PluginCall call) {
		// This only reports whether the user has allowed installs from this app. It never asks;
		// openSettings is the way to ask.
		boolean ok = getContext().getPackageManager().canRequestPackageInstalls();
		JSObject ret = new JSObject();
		ret.put("allowed", ok);
		call.resolve(ret);
	}

	@PluginMethod
	public void openSettings(PluginCall call) {
		try {
			Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
					Uri.parse("package:" + getContext().getPackageName()));
			// NEW_TASK lets startActivity run from a context that may not be an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(i);
			call.resolve();
		} catch (Exception e) {
			call.reject("Không mở được cài đặt: " + e.getMessage());
		}
	}

	@PluginMethod
	public void install(PluginCall call) {
		// A missing path defaults to "", which names no existing file, so the call is rejected
		// below.
		String path = call.getString("path", "");
		if (path.startsWith("file://")) {
			// File.exists() không hiểu URI; đổi về đường dẫn thường trước đã.
			path = Uri.parse(path).getPath();
		}
		File file = new File(path);
		if (!file.exists()) {
			call.reject("Không thấy file cập nhật: " + path);
			return;
		}
		try {
			// The authority must match the FileProvider declared as packageName + ".fileprovider".
			// A file outside its configured paths throws, and the catch below rejects the call.
			Uri uri = FileProvider.getUriForFile(getContext(),
					getContext().getPackageName() + ".fileprovider", file);
			Intent i = new Intent(Intent.ACTION_VIEW)
					.setDataAndType(uri, "application/vnd.android.package-archive")
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			getContext().startActivity(i);
			// Resolving means only that the installer screen opened, not that the install
			// finished.
			call.resolve();
		} catch (Exception e) {
			call.reject("Không mở được trình cài đặt: " + e.getMessage());
		}
	}
}

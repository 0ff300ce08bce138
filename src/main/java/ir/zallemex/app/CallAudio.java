/*
 * Reports whether a Bluetooth audio output is connected but unusable because BLUETOOTH_CONNECT is
 * missing, and asks for that permission when it is; askIfBlocked builds on bluetoothBlocked.
 */
package ir.zallemex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/**
 * Bluetooth helper for voice and video calls: detects a connected Bluetooth audio output that
 * cannot be used because BLUETOOTH_CONNECT is not granted, and asks for that permission.
 */
final class CallAudio {
  /**
   * The request code the activity receives in its permission result when the request below is
   * answered.
   */
  static final int REQ_BLUETOOTH = 0x8104;

  private CallAudio() {}

  static boolean bluetoothBlocked(Context context) {
    // Before API 31 there is no BLUETOOTH_CONNECT runtime permission, so nothing can be blocked.
    if (Build.VERSION.SDK_INT < 31) return false;
    if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
      == PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    try {
      AudioManager am = context.getSystemService(AudioManager.class);
      if (am == null) return false;
      // Any single SCO, A2DP or BLE headset output is enough to return true; an empty array or any
      // exception gives false.
      AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
      for (AudioDeviceInfo device : devices) {
        int type = device.getType();
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
          || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
          || (Build.VERSION.SDK_INT >= 31 && type == AudioDeviceInfo.TYPE_BLE_HEADSET)) {
          return true;
        }
      }
    } catch (Throwable ignored) {
    }
    return false;
  }

  static boolean askIfBlocked(Activity activity) {
    if (!bluetoothBlocked(activity)) return false;
    // The check runs on the calling thread and only the request is moved to the UI thread; true
    // means a request was posted, not that it was granted.
    activity.runOnUiThread(
      () -> {
        try {
          activity.requestPermissions(
            new String[] {Manifest.permission.BLUETOOTH_CONNECT},
            REQ_BLUETOOTH
          );
        } catch (Throwable ignored) {
        }
      }
    );
    return true;
  }
}

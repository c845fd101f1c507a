package app.bridge;

import android.content.BroadcastReceiver;

// PackageInstaller 提交安装时 PendingIntent 指向的广播接收目标。
public abstract class InstallResultReceiver extends BroadcastReceiver {
}

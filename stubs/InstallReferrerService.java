// Stand-in for Google Play's install-referrer service, which lives in the Play Store app, absent
// here: it puts a Play Store package with that service into Robolectric's package manager, binds
// the service to this Binder, and answers with the referrer that it is given.

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public class InstallReferrerService extends IGetInstallReferrerService.Stub {

  private final String referrer;
  private final long   clickSeconds;
  private final long   installSeconds;

  private InstallReferrerService(String referrer, long clickSeconds, long installSeconds) {
    this.referrer = referrer;
    this.clickSeconds = clickSeconds;
    this.installSeconds = installSeconds;
  }

  @Override
  public Bundle getInstallReferrer(Bundle request) {
    Bundle answer = new Bundle();
    answer.putString("install_referrer", referrer);
    answer.putLong("referrer_click_timestamp_seconds", clickSeconds);
    answer.putLong("install_begin_timestamp_seconds", installSeconds);
    return answer;
  }

  public static void install(Application app, String referrer, long clickSeconds,
      long installSeconds) {
    PackageInfo store = new PackageInfo();
    store.packageName = "com.android.vending";
    store.versionCode = 80837300;
    shadowOf(app.getPackageManager()).installPackage(store);
    ComponentName service = new ComponentName(store.packageName,
        "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(app.getPackageManager()).addIntentFilterForService(service,
        new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
    shadowOf(app).setComponentNameAndServiceForBindService(service,
        new InstallReferrerService(referrer, clickSeconds, installSeconds));
  }
}

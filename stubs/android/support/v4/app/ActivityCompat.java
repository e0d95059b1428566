package android.support.v4.app;

/**
 * Stand-in for the Android support library's ActivityCompat, which a game brings: only the
 * callback interface that PermissionDialog implements.
 */
public class ActivityCompat {
	public interface OnRequestPermissionsResultCallback {
		void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}
}

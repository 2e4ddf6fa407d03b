package OpenUDID;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

/**
 * 
 * <p>Service that hands the stored OpenUDID to applications binding to it.
 * </p>
 *
 */
public class OpenUDID_service extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		// every transaction echoes the caller's int and answers with the stored OpenUDID
		return new Binder() {
			@Override
			public final boolean onTransact(int code, Parcel data, Parcel reply,int flags) {
				SharedPreferences _preferences = getSharedPreferences("openudid_prefs", android.content.Context.MODE_PRIVATE);
				reply.writeInt(data.readInt());
				reply.writeString(_preferences.getString("openudid", null));
				return true;
			}
		};
	}
}

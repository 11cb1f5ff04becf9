/*
 * Keeps the FalconExtension given at construction. On every broadcast it receives, whatever its
 * action or extras, it hands getExtensionData's result straight back to setExtensionData.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jv.falcon.pro.service.dashclock.FalconExtension;

/**
 * On "falconDashclockUpdate" the extension publishes its data again from the current counts.
 */
public class UpdateReceiver extends BroadcastReceiver {
	private FalconExtension extension;

	public UpdateReceiver(FalconExtension extension) {
		this.extension = extension;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		FalconExtension.setExtensionData(extension, FalconExtension.getExtensionData(extension));
	}
}

// Stand-in for the UnionPay SDK class that starts the UnionPay plugin app (com.unionpay.uppay).
// It only fires an explicit intent to the plugin package with the transaction number.
package com.unionpay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

public class UPPayAssistEx {

	// 0 = the plugin was started; -1 = it is not installed.
	public static int startPay(Activity act, String spId, String sysProvide, String tn, String mode) {
		Intent it = new Intent();
		it.setClassName("com.unionpay.uppay", "com.unionpay.uppay.PayActivity");
		it.putExtra("tn", tn);
		it.putExtra("mode", mode);
		if (spId != null)
			it.putExtra("SpId", spId);
		if (sysProvide != null)
			it.putExtra("SysProvide", sysProvide);
		try {
			act.startActivity(it);
			return 0;
		} catch (ActivityNotFoundException e) {
			return -1;
		}
	}
}

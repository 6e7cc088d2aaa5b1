/*
 * A dialog fragment that declares a listener interface for positive and negative clicks.
 */
package net.lormelix.qp;

import android.support.v4.app.DialogFragment;

public class FStatus extends DialogFragment {
	public interface NoticeDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog);
		public void onDialogNegativeClick(DialogFragment dialog);
	}
}

/*
 * Forwards every broadcast it receives to the listener given at construction, without looking at
 * the intent; with a null listener it does nothing.
 */
package jp.valdefen.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ストア外(プロモーションコードなど)で購入が更新されたことを受け取る。
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

	public interface IabBroadcastListener {
		void receivedBroadcast();
	}

	private final IabBroadcastListener mListener;

	public IabBroadcastReceiver(IabBroadcastListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mListener != null) {
			mListener.receivedBroadcast();
		}
	}
}

/*
 * Pairs a Play Billing response code with a message that has the code appended, e.g. "Setup
 * (response: 0)". Success means code 0, which is OK.
 */
package jp.valdefen.iab;

/**
 * 課金処理の結果。応答コードは Play Billing の BillingResponseCode。
 */
public class IabResult {

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}

/*
 * Maps au billing result codes to error string resources and shows them in alert dialogs. Three
 * static tables cover receipt confirmation, update and issue. All three share a common set of
 * codes, and update and issue each add codes of their own. A code missing from a table falls back
 * to payment_failure_au_error. Every public show method ends in showSimpleDialog, which posts the
 * dialog work to the given Handler, so the dialog is built and shown on the handler's thread
 * rather than the caller's.
 */
package jp.valdefen.au;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import java.util.HashMap;

import jp.valdefen.quizwiz.R;

public class AuDialog {

	// au billing result codes mapped to error message resources
	private static HashMap<Integer, Integer> ConfirmReceiptErrorDialogMessage = new HashMap<Integer, Integer>() {
			{
				// These eight codes are shared by all three tables; each table is filled once,
				// when the class loads, by an anonymous HashMap subclass initializer.
				put(-1, R.string.payment_failure_au_connect_error);
				put(-2, R.string.payment_failure_au_server_error);
				put(-4, R.string.payment_failure_au_auth_error);
				put(-5, R.string.payment_failure_au_updating);
				put(-6, R.string.payment_failure_au_version_up);
				put(-24, R.string.payment_failure_au_item_not_registered);
				put(-98, R.string.payment_failure_au_app_disconnect);
				put(-99, R.string.payment_failure_au_application_error);
			}
	};

	/**
	 * The common codes plus -23 and -28.
	 */
	private static HashMap<Integer, Integer> UpdateReceiptErrorDialogMessage = new HashMap<Integer, Integer>() {
			{
				put(-1, R.string.payment_failure_au_connect_error);
				put(-2, R.string.payment_failure_au_server_error);
				put(-4, R.string.payment_failure_au_auth_error);
				put(-5, R.string.payment_failure_au_updating);
				put(-6, R.string.payment_failure_au_version_up);
				put(-24, R.string.payment_failure_au_item_not_registered);
				put(-98, R.string.payment_failure_au_app_disconnect);
				put(-99, R.string.payment_failure_au_application_error);
				put(-23, R.string.payment_failure_au_item_not_update);
				put(-28, R.string.payment_failure_au_item_mismatch_count);
			}
	};

	/**
	 * The common codes plus -21, -90 and -91, so -21, for example, gets its own text here but the
	 * generic text from the other two lookups.
	 */
	private static HashMap<Integer, Integer> IssueReceiptErrorDialogMessage = new HashMap<Integer, Integer>() {
			{
				put(-1, R.string.payment_failure_au_connect_error);
				put(-2, R.string.payment_failure_au_server_error);
				put(-4, R.string.payment_failure_au_auth_error);
				put(-5, R.string.payment_failure_au_updating);
				put(-6, R.string.payment_failure_au_version_up);
				put(-24, R.string.payment_failure_au_item_not_registered);
				put(-98, R.string.payment_failure_au_app_disconnect);
				put(-99, R.string.payment_failure_au_application_error);
				put(-21, R.string.payment_failure_au_already_bought);
				put(-90, R.string.payment_failure_au_pc_relation_error);
				put(-91, R.string.payment_failure_au_over_credit_limit);
			}
	};

	/**
	 * Looks resultCode up in the confirm table; e.g. -4 yields payment_failure_au_auth_error,
	 * while -23, present only in the update table, yields payment_failure_au_error.
	 */
	protected static int getConfirmReceiptErrorDialogMessage(int resultCode) {
		Integer msg = ConfirmReceiptErrorDialogMessage.get(resultCode);
		return (msg == null ? R.string.payment_failure_au_error : msg);
	}

	protected static int getUpdateReceiptErrorDialogMessage(int resultCode) {
		Integer msg = UpdateReceiptErrorDialogMessage.get(resultCode);
		return (msg == null ? R.string.payment_failure_au_error : msg);
	}

	protected static int getIssueReceiptErrorDialogMessage(int resultCode) {
		Integer msg = IssueReceiptErrorDialogMessage.get(resultCode);
		return (msg == null ? R.string.payment_failure_au_error : msg);
	}

	public static void showConfirmReceiptErrorDialog (int resultCode, final Activity activity, final Handler handler) {
		int msg = getConfirmReceiptErrorDialogMessage(resultCode);
		// Confirm errors use the pre-buy title, while the update and issue dialogs below use
		// payment_failure_title; each shows only an OK button with no listener.
		showSimpleDialog(activity, handler, R.string.payment_failure_au_title_prebuy, msg, R.string.ok, null, 0, null, 0, null);
	}

	public static void showUpdateReceiptErrorDialog (int resultCode, final Activity activity, final Handler handler) {
		int msg = getUpdateReceiptErrorDialogMessage(resultCode);
		showSimpleDialog(activity, handler, R.string.payment_failure_title, msg, R.string.ok, null, 0, null, 0, null);
	}

	public static void showIssueReceiptErrorDialog (int resultCode, final Activity activity, final Handler handler) {
		int msg = getIssueReceiptErrorDialogMessage(resultCode);
		showSimpleDialog(activity, handler, R.string.payment_failure_title, msg, R.string.ok, null, 0, null, 0, null);
	}

	public static void showIssueReceiptCancelDialog (final Activity activity, final Handler handler) {
		// Title 0 makes showSimpleDialog leave the title out, so only the cancel message and OK
		// remain.
		showSimpleDialog(activity, handler, 0, R.string.payment_failure_au_item_buy_cancel, R.string.ok, null, 0, null, 0, null);
	}

	public static void showApplicationErrorDialog (final Activity activity, final Handler handler) {
		showSimpleDialog(activity, handler, R.string.payment_failure_title, R.string.payment_failure_au_app_err, R.string.ok, null, 0, null, 0, null);
	}

	public static void showPermissionErrorDialog (final Activity activity, final Handler handler) {
		showSimpleDialog(activity, handler, R.string.payment_failure_title, R.string.payment_failure_au_app_not_installed, R.string.ok, null, 0, null, 0, null);
	}

	public static void showDisabledAUIDSettingErrorDialog(final Intent intent, final Activity activity, final Handler handler) {
		// With a null intent nothing is shown at all, not even the error text.
		if (intent != null) {
			// The positive button starts the given intent from the activity; Cancel has no
			// listener and only closes the dialog.
			showSimpleDialog(activity, handler, R.string.payment_failure_title, R.string.payment_failure_au_disabled_auidsetting, R.string.payment_goto_auidsetting,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity.startActivity(intent);
								}
							}, R.string.cancel, null, 0, null);
		}
	}

	public static void showAuMarketAppInstallDialog(final Activity activity, final Handler handler) {
		showSimpleDialog(activity, handler, R.string.payment_failure_title, R.string.payment_failure_au_app_not_installed, R.string.payment_failure_go_to_auapp_dlpage,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AuUtil.openAuMarketAppDLPage(activity);
							}
						}, R.string.cancel, null, 0, null);
	}

	/**
	 * Builds one AlertDialog from resource ids, where a title or button id of 0 leaves that part
	 * out; the message id is always used.
	 */
	public static void showSimpleDialog (final Activity activity, final Handler handler,
											final int title, final int message,
											final int posButtonResId, final DialogInterface.OnClickListener posClickListener,
											final int negativeButtonResId, final DialogInterface.OnClickListener negativeClickListener,
											final int neutralButtonResId, final DialogInterface.OnClickListener neutralClickListener) {
		// All of the building runs in the posted Runnable, so the method returns before the dialog
		// exists and the work happens later on the handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
												.setMessage(message)
												.setCancelable(true);

				if (title != 0) {
					builder.setTitle(title);
				}

				if (posButtonResId != 0) {
					builder.setPositiveButton(posButtonResId, posClickListener);
				}

				if (negativeButtonResId != 0) {
					builder.setNegativeButton(negativeButtonResId, negativeClickListener);
				}

				if (neutralButtonResId != 0) {
					builder.setNeutralButton(neutralButtonResId, neutralClickListener);
				}

				builder.show();
			}
		});
	}
}

/*
 * Runs a caller-supplied fetch on a background thread while a progress dialog is shown, then
 * reports the outcome through a Handler. execute stores the title, message and callback, posts
 * MSG_PROGRESS, and starts a loop that calls fetchResult whenever polling is set. The loop clears
 * polling before each fetch, so each fetch runs once per retry. A result containing "</fbsmart>"
 * after index 0 posts MSG_DONE; any other result posts MSG_TOAST or MSG_ERROR, depending on the
 * toast flag. The handler either sets finished to end the loop, or re-arms polling from the retry
 * button.
 */
package bst;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class DialogRequest {
	public final static int MSG_DONE = 0, MSG_PROGRESS = 1, MSG_ERROR = 2,
			MSG_TOAST = -1;
	/**
	 * Created with the Looper of the thread that builds this object, so that thread must have one.
	 * The dialogs, toasts and onFinish calls below run there; the worker thread only posts message
	 * codes.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS:
				// With no context, no dialog is created and progressDialog stays null. The later
				// branches check context before dismissing it.
				if (context != null)
					progressDialog = ProgressDialog.show(context, title, message);
				break;
			case MSG_ERROR:
				if (context != null) {

					// A failed result is sorted by its text. If it contains 成功 or 完成, it gets a
					// one-button notice that ends the request; otherwise it gets a retry/cancel
					// dialog.
					if (result.contains("成功") || result.contains("完成")) {
						new AlertDialog.Builder(context)
								.setCancelable(true)
								.setTitle("提示")
								.setMessage(result)
								.setNegativeButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Setting finished lets the worker loop exit at its
												// next check.
												finished = true;
												dialog.dismiss();
												progressDialog.dismiss();
											}

										})
								.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(
													DialogInterface dialogInte) {
												finished = true;
												progressDialog.dismiss();
											}

										}).show();
					} else {
						new AlertDialog.Builder(context)
								.setCancelable(true)
								.setTitle("提示")
								.setMessage(result)
								.setPositiveButton("重试",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Re-arming polling makes the worker call
												// fetchResult again. finished stays false and the
												// progress dialog stays up, so the next result takes
												// the same handler path.
												polling = true;
												dialog.dismiss();
											}

										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Cancel ends the loop and reports an empty string,
												// the same value the toast and no-context paths
												// report.
												finished = true;
												dialog.dismiss();
												progressDialog.dismiss();
												callback.onFinish("");
											}

										})
								.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(
													DialogInterface dialogInte) {
												finished = true;
												progressDialog.dismiss();
												callback.onFinish("");
											}

										}).show();
					}
				} else {
					// Without a context, no retry can be offered, so an error ends the request at
					// once with an empty result.
					finished = true;
					if (callback != null)
						callback.onFinish("");
				}
				break;
			case MSG_TOAST:
				// Toast mode finishes at once, reports an empty string, and shows the fetched text
				// as a long toast.
				finished = true;
				if (context != null)
					progressDialog.dismiss();
				if (callback != null)
					callback.onFinish("");
				if (context != null) {
					Toast.makeText(context, result, Toast.LENGTH_LONG).show();
				}
				break;
			case MSG_DONE:
				// Only this path passes the fetched text itself to onFinish.
				finished = true;
				if (context != null)
					progressDialog.dismiss();
				if (callback != null)
					callback.onFinish(result);
				break;
			}

		}
	};

	private final Context context;
	private String title;
	private String message;
	private String result = "";
	private RequestCallback callback = null;
	private ProgressDialog progressDialog = null;

	public interface RequestCallback {
		public void onFinish(String s);

		public String fetchResult();
	}

	/**
	 * Starts true so the worker's first pass fetches immediately.
	 */
	private volatile boolean polling = true;
	private volatile boolean finished = false;
	/**
	 * Only the two-argument constructor sets this flag; when true, failures become a toast instead
	 * of a retry dialog.
	 */
	private boolean toastOnError = false;

	public DialogRequest(Context ctx) {
		context = ctx;
	}

	public DialogRequest(Context ctx, boolean toast) {
		context = ctx;
		toastOnError = toast;
	}

	public void execute(String ttl, String msg, final RequestCallback callback) {
		title = ttl;
		message = msg;
		this.callback = callback;
		// This is posted before the worker starts, and the handler takes messages in order, so the
		// progress dialog exists before any result message is handled.
		handler.sendEmptyMessage(MSG_PROGRESS);
		new Thread() {
			@Override
			public void run() {
				while (!finished) {
					Thread.yield();
					// While polling is false, for example while a dialog waits for the user, the
					// thread just yields and sleeps 50 ms per pass.
					if (polling) {
						polling = false;
						result = callback.fetchResult();
						// "> 0" requires the marker after at least one character, so a result that
						// begins with it counts as a failure.
						if (result.indexOf("</fbsmart>") > 0) {
							handler.sendEmptyMessage(MSG_DONE);
						} else if (toastOnError)
							handler.sendEmptyMessage(MSG_TOAST);
						else
							handler.sendEmptyMessage(MSG_ERROR);
					} else {
						try {
							sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
	}
}

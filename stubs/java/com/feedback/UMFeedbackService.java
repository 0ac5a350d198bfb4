package com.feedback;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Stand-in for the feedback SDK's UMFeedbackService. There is no feedback server here: the
 * feedback screen is a plain dialog with a text box, and sending only thanks the user.
 */
public class UMFeedbackService {

	/** Replies are never received here, so there is nothing to announce. */
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void openUmengFeedbackSDK(final Context context) {
		final EditText text = new EditText(context);
		text.setHint("请输入您的意见或建议");
		new AlertDialog.Builder(context).setTitle("意见反馈").setView(text)
				.setPositiveButton("提交", (dialog, which) -> Toast.makeText(context,
						text.getText().length() == 0 ? "反馈内容不能为空" : "感谢您的反馈",
						Toast.LENGTH_SHORT).show())
				.setNegativeButton("取消", null).show();
	}
}

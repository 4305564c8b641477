/*
 * Shows a progress dialog built from the dialog_progress_hud layout, created through a Builder
 * whose show() constructs and displays a new instance on each call. At construction the dialog
 * copies only the context, size, callbacks and error text from the Builder. It finds its message
 * view in onCreate and applies the width and height to its window after showing. No reference to
 * the created dialog is kept or returned by the Builder.
 */
package cn.fentelin.ufile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.fentelin.ufile.R;

/**
 * 加载中对话框
 * 
 */
public class DialogLoading extends Dialog {
	private int width, height;
	private Context context;
	private ConfirmCallback confirmCallback;
	private CancelCallback cancelCallback;
	private CharSequence error1;
	private CharSequence error;
	private boolean hideSubtitle = false;
	private TextView message;
	private boolean showBoldText = true;

	/**
	 * 生成的对话框
	 * 
	 * @param context
	 * @param style
	 * @param arg
	 */
	public DialogLoading(Context context, int style, Builder arg) {
		super(context, style);
		readValueFromBuilder(arg);
	}

	/**
	 * 生成的对话框
	 * 
	 * @param context
	 * @param arg
	 */
	public DialogLoading(Context context, Builder arg) {
		// Used when the Builder has no positive theme id.
		super(context, R.style.common_dialog_style);
		readValueFromBuilder(arg);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, because window features cannot be requested after
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.dialog_progress_hud);
		initView();
	}

	private void initView() {
		message = (TextView) findViewById(R.id.message);
	}

	/**
	 * Other Builder fields, such as the prompts, success texts and the subtitle and bold flags,
	 * are not read here.
	 */
	private void readValueFromBuilder(Builder arg) {
		context = arg.context;
		width = arg.width;
		height = arg.height;
		confirmCallback = arg.confirmCallback;
		cancelCallback = arg.cancelCallback;
		error=arg.error;
	}

	public static class Builder {
		/**
		 * -1 means no theme; show() treats any value of zero or below the same way.
		 */
		private int themeResId = -1;
		private int width = WindowManager.LayoutParams.WRAP_CONTENT;
		private int height = WindowManager.LayoutParams.WRAP_CONTENT;
		private Context context;
		private ConfirmCallback confirmCallback;
		private CancelCallback cancelCallback;
		private CharSequence confirmPrompt;
		private CharSequence cancelPrompt;
		private CharSequence success_text1;
		private CharSequence success_text2;
		private boolean hideSubTitle = false;
		private boolean showBoldText = true;
		private CharSequence error;
		private CharSequence error1;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder(Context context, int themeResId) {
			this.context = context;
			this.themeResId = themeResId;
		}

		public CharSequence getSuccess_text1() {
			return success_text1;
		}

		public Builder setSuccess_text1(CharSequence success_text1) {
			this.success_text1 = success_text1;
			return this;
		}

		public CharSequence getSuccess_text2() {
			return success_text2;
		}

		public Builder setSuccess_text2(CharSequence success_text2) {
			this.success_text2 = success_text2;
			return this;
		}

		public CharSequence getError1() {
			return error1;
		}

		public Builder setError1(CharSequence error1) {
			this.error1 = error1;
			return this;
		}

		public CharSequence getError() {
			return error;
		}

		public Builder setError(CharSequence error) {
			this.error = error;
			return this;
		}

		public Builder hideSubTitle() {
			this.hideSubTitle = true;
			return this;
		}

		public Builder showBoldText(boolean show) {
			this.showBoldText = show;
			return this;
		}

		public Builder setWidth(int width) {
			this.width = width;
			return this;
		}

		public Builder setHeight(int height) {
			this.height = height;
			return this;
		}

		/**
		 * Resolves the string at once through the Builder's context, so the context must be
		 * non-null when this is called.
		 */
		public Builder setConfirmPrompt(int promptResource) {
			this.confirmPrompt = context.getString(promptResource);
			return this;
		}

		public Builder setConfirmPrompt(CharSequence prompt) {
			this.confirmPrompt = prompt;
			return this;
		}

		public Builder setCancelPrompt(int promptResource) {
			this.cancelPrompt = context.getString(promptResource);
			return this;
		}

		public Builder setCancelPrompt(CharSequence prompt) {
			this.cancelPrompt = prompt;
			return this;
		}

		public Builder setConfirmCallback(ConfirmCallback arg) {
			this.confirmCallback = arg;
			return this;
		}

		public Builder setCancelCallback(CancelCallback arg) {
			this.cancelCallback = arg;
			return this;
		}

		/**
		 * Each call creates a separate dialog, so calling it twice shows two dialogs.
		 */
		public void show() {
			if (themeResId > 0)
				new DialogLoading(context, themeResId, this).show();
			else
				new DialogLoading(context, this).show();
		}
	}

	@Override
	public void show() {
		super.show();
		// Width and height default to WRAP_CONTENT in the Builder. They are set after super.show()
		// so they apply once the content view exists.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = height;
		params.width = width;
		getWindow().setAttributes(params);
	}

	/**
	 * 点击确定后的回调
	 * 
	 */
	public interface ConfirmCallback {
		void confirm();
	}

	/**
	 * 点击取消后的回调
	 * 
	 */
	public interface CancelCallback {
		void cancel();
	}
}

/*
 * Shows a form dialog for creating a link to the first file in the current selection, collecting a
 * password, a number of valid days, a sender and a message. A Builder gathers the title, size and
 * callbacks, and its show() constructs the dialog, which copies those values in its constructor.
 * The views are looked up and filled only in onCreate, and show() then resizes the window. The
 * last dialog built by any Builder is kept in a static field so that Builder.dismiss() can close
 * it later.
 */
package cn.fentelin.ufile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

/**
 * 创建链接的dialog
 * 
 */
public class DialogLinkCreate extends Dialog implements View.OnClickListener {
	/**
	 * Shared by every Builder: each Builder.show() replaces it and Builder.dismiss() reads it, so
	 * dismiss closes only the most recently shown dialog.
	 */
	private static DialogLinkCreate create;
	private int width, height;
	private Context context;
	private ConfirmCallback confirmCallback;
	private CancelCallback cancelCallback;
	private CharSequence link_title;
	private TextView tv_link_title, btn_cancel, file_link_create;
	private TextView tv_link_password, tv_link_effective_day, tv_link_sender, tv_link_message;
	private TextView dialog_open_file_name;
	private ImageView dialog_open_file_icon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since a window feature can no longer be requested once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.dialog_file_link);
		initView();
	}

	private void initView() {
		dialog_open_file_icon = (ImageView) findViewById(R.id.dialog_open_file_icon);
		dialog_open_file_name = (TextView) findViewById(R.id.dialog_open_file_name);

		tv_link_title = (TextView) findViewById(R.id.file_link_title);
		// When no title was given, the text from the layout is kept.
		if (link_title != null)
			tv_link_title.setText(link_title);

		tv_link_password = (TextView) findViewById(R.id.file_link_password);
		tv_link_effective_day = (TextView) findViewById(R.id.file_link_effective_day);
		tv_link_sender = (TextView) findViewById(R.id.file_link_sender);
		tv_link_message = (TextView) findViewById(R.id.file_link_message);

		btn_cancel = (TextView) findViewById(R.id.btn_cancel);
		file_link_create = (TextView) findViewById(R.id.file_link_create);

		file_link_create.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);

		// 获取当前选中的第一个文件
		AbsFile nasFile = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0);
		// Requires the selection to hold at least one file when the dialog is created; only the
		// file at index 0 is used, and its extension picks the icon resource.
		dialog_open_file_icon.setImageResource(FileUtil.getResIdForExtension(nasFile));
		dialog_open_file_name.setText(nasFile.getFileName());
	}

	/**
	 * 默认样式的对话框
	 * 
	 * @param context
	 */
	public DialogLinkCreate(Context context) {
		super(context);
	}

	/**
	 * 生成的对话框
	 * 
	 * @param context
	 * @param arg
	 */
	public DialogLinkCreate(Context context, Builder arg) {
		// Without a positive theme id, the Builder uses this constructor and the customizedDialog
		// style.
		super(context, R.style.customizedDialog);
		readValueFromBuilder(arg);
	}

	/**
	 * 生成的对话框
	 * 
	 * @param context
	 * @param theme
	 * @param arg
	 */
	public DialogLinkCreate(Context context, int theme, Builder arg) {
		super(context, theme);
		readValueFromBuilder(arg);
	}

	/**
	 * Copies the Builder's values once, at construction, so later Builder changes do not reach a
	 * dialog already built. The theme id is not copied because the constructors pass it straight
	 * to the superclass.
	 */
	private void readValueFromBuilder(Builder arg) {
		link_title = arg.link_title;
		context = arg.context;
		width = arg.width;
		height = arg.height;
		confirmCallback = arg.confirmCallback;
		cancelCallback = arg.cancelCallback;
	}

	public static class Builder {
		private int themeResId = -1;
		private int width = WindowManager.LayoutParams.WRAP_CONTENT;
		private int height = WindowManager.LayoutParams.WRAP_CONTENT;
		private Context context;
		private ConfirmCallback confirmCallback;
		private CancelCallback cancelCallback;
		private CharSequence link_title;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder(Context context, int themeResId) {
			this.context = context;
			this.themeResId = themeResId;
		}

		public CharSequence getLink_title() {
			return link_title;
		}

		public Builder setLink_title(CharSequence arg) {
			link_title = arg;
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


		public Builder setConfirmCallback(ConfirmCallback arg) {
			this.confirmCallback = arg;
			return this;
		}

		public Builder setCancelCallback(CancelCallback arg) {
			this.cancelCallback = arg;
			return this;
		}

		public void show() {
			// The theme field starts at -1, so a theme is used only when the two-argument Builder
			// constructor received a positive resource id.
			if (themeResId > 0) {
				create = new DialogLinkCreate(context, themeResId, this);
				create.show();
			} else {
				create = new DialogLinkCreate(context, this);
				create.show();
			}
		}

		public void dismiss() {
			if (create != null)
				create.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			// The dialog is dismissed before the cancel callback runs.
			this.dismiss();

			if (cancelCallback != null)
				cancelCallback.cancel();
			break;
		case R.id.file_link_create:
			String effectiveDayStr = tv_link_effective_day.getText().toString();
			// An empty field or exactly "0" shows a toast and returns, leaving the dialog open;
			// any other text, such as "7", is passed to the callback as typed.
			if (TextUtils.isEmpty(effectiveDayStr) || effectiveDayStr.equals("0")) {
				Toast.makeText(context, "请输入正确的天数", Toast.LENGTH_LONG).show();
				return;
			}

			// The dialog is not dismissed here, so after a valid entry it stays open until the
			// caller closes it, for example through Builder.dismiss().
			if (confirmCallback != null)
				confirmCallback.confirm(tv_link_password.getText().toString(), tv_link_effective_day.getText().toString(),
						tv_link_sender.getText().toString(), tv_link_message.getText().toString());
			break;
		default:
			break;
		}
	}

	@Override
	public void show() {
		super.show();
		// Sizing is applied after super.show(), when onCreate has already set the content. The
		// Builder's WRAP_CONTENT defaults make the window fit its layout.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = height;
		params.width = width;
		getWindow().setAttributes(params);
	}

	/**
	 * 点击确定后,返回确定的内容
	 * 
	 */
	public interface ConfirmCallback {
		void confirm(String password, String effectiveDay, String sender, String message);
	}

	/**
	 * 点击取消后的回调
	 * 
	 */
	public interface CancelCallback {
		void cancel();
	}
}

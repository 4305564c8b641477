/*
 * Shows a titled list of text choices and reports which one was tapped by its position. A Builder
 * collects the title, optional subtitle, bold flag, size, choices and callback. Its show() is the
 * only way to construct the dialog, because the constructors are private and copy those values. In
 * onCreate the views are filled and an inner adapter renders each choice as a plain TextView; a
 * tap dismisses the dialog and passes the position, which indexes the choice list given to the
 * Builder.
 */
package cn.fentelin.ufile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class DialogMultiSelect extends Dialog implements AdapterView.OnItemClickListener {
	private int width, height;
	private Context context;
	private MenuCallBack callBack;
	private ListView lv_menus;
	private TextView tv_title, tv_subtitle;
	private CharSequence title, subtitle;
	private boolean hideSubTitle = false;
	private boolean showBoldText = true;
	private List<String> menuPrompts = new ArrayList<String>();

	/**
	 * 点击菜单项后的回调,返回点击的位置
	 * 
	 */
	public interface MenuCallBack {
		void onMenuClick(int position);
	}

	/**
	 * 生成的对话框
	 * 
	 * @param context
	 * @param theme
	 * @param arg
	 */
	private DialogMultiSelect(Context context, int theme, Builder arg) {
		super(context, theme);
		readValueFromBuilder(arg);
	}

	/**
	 * 生成的对话框
	 * 
	 * @param context
	 * @param arg
	 */
	private DialogMultiSelect(Context context, Builder arg) {
		// Uses the platform default dialog theme when the Builder has no positive theme id.
		super(context);
		readValueFromBuilder(arg);
	}

	private void readValueFromBuilder(Builder arg) {
		context = arg.context;
		title = arg.title;
		subtitle = arg.subtitle;
		hideSubTitle = arg.hideSubTitle;
		showBoldText = arg.showBoldText;
		height = arg.height;
		width = arg.width;
		// Copies the choices into the dialog's own list, so later setMenuPrompt calls on the same
		// Builder do not change a dialog already built.
		menuPrompts.addAll(arg.menuPrompt);
		callBack = arg.callBack;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.dialog_multi_select);
		initView();
	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		if (title != null)
			tv_title.setText(title);

		// Bold is the default; only showBoldText(false) gives a normal-weight title.
		if (showBoldText)
			tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		else
			tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

		tv_subtitle = (TextView) findViewById(R.id.tv_subtitle_switch);
		if (subtitle != null)
			tv_subtitle.setText(subtitle);

		// The subtitle stays visible unless hideSubTitle() was the last visibility call on the
		// Builder, since showSubTitle resets the flag to false.
		if (hideSubTitle)
			tv_subtitle.setVisibility(View.GONE);
		else
			tv_subtitle.setVisibility(View.VISIBLE);

		lv_menus = (ListView) findViewById(R.id.lv_menus);
		lv_menus.setAdapter(new AdapterMenu());
		lv_menus.setOnItemClickListener(this);
	}

	/**
	 * Backs the list with menuPrompts; each item id is just its position.
	 */
	class AdapterMenu extends BaseAdapter {

		@Override
		public int getCount() {
			return menuPrompts.size();
		}

		@Override
		public Object getItem(int position) {
			return menuPrompts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			TextView itemView = null;
			// A row is built and styled only when there is no recycled view; a recycled row is
			// already a styled TextView, so only its text is replaced. New rows fill the width and
			// are 35dp tall, converted to pixels for the device density.
			if (contentView == null) {
				itemView = new TextView(context);
				contentView = itemView;
				contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, DensityUtil.dip2px(context,
						35)));
				itemView.setTextColor(context.getResources().getColor(R.color.blue));
				itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				itemView.setGravity(Gravity.CENTER);
			} else {
				itemView = (TextView) contentView;
			}

			itemView.setText(menuPrompts.get(position));

			return contentView;
		}
	}

	public static class Builder {
		private int themeResId = -1;
		private int width = WindowManager.LayoutParams.WRAP_CONTENT;
		private int height = WindowManager.LayoutParams.WRAP_CONTENT;
		private Context context;
		private MenuCallBack callBack;
		private CharSequence title;
		private CharSequence subtitle;
		private boolean hideSubTitle = false;
		private boolean showBoldText = true;
		private List<String> menuPrompt = new ArrayList<String>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder(Context context, int themeResId) {
			this.context = context;
			this.themeResId = themeResId;
		}

		public Builder setTitle(CharSequence arg) {
			title = arg;
			return this;
		}

		public Builder setTitle(int promptResource) {
			this.title = context.getString(promptResource);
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

		public Builder showSubTitle(CharSequence arg) {
			this.subtitle = arg;
			this.hideSubTitle = false;
			return this;
		}

		public Builder showSubTitle(int promptResource) {
			this.subtitle = context.getString(promptResource);
			this.hideSubTitle = false;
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

		public Builder setMenuPrompt(List<String> menuPrompt) {
			// Replaces rather than appends: the previous choices are cleared and the given list is
			// copied, so later changes to the caller's list are not seen.
			this.menuPrompt.clear();
			this.menuPrompt.addAll(menuPrompt);
			return this;
		}

		public Builder setCallBack(MenuCallBack arg) {
			this.callBack = arg;
			return this;
		}

		public void show() {
			if (themeResId > 0)
				new DialogMultiSelect(context, themeResId, this).show();
			else
				new DialogMultiSelect(context, this).show();
		}
	}

	@Override
	public void show() {
		super.show();
		// Sizing follows super.show() so these values override the window's layout; WRAP_CONTENT
		// is the default for both.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = height;
		params.width = width;
		getWindow().setAttributes(params);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dismisses first, then reports the position; for example, tapping the third row calls
		// onMenuClick(2).
		this.dismiss();
		if (callBack != null) {
			callBack.onMenuClick(position);
		}
	}
}

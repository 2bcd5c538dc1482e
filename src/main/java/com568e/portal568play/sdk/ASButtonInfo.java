/*
 * Holds one sub-button's settings: id, URL, auto-login flag, a title in two languages and three
 * icons loaded from file paths. The getters resolve lazily. The title is chosen by the current
 * language. Each icon falls back to a bundled drawable picked by buttonId while its field is still
 * null. So the setters can run in any order before the getters are used.
 */
package com568e.portal568play.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;

class ASButtonInfo {

	protected Context context;

	private int buttonId;
	private Drawable icon, iconWeb, iconWebSelected;
	private String btnUrl, btnTitleEN, btnTitleVI;
	private boolean btnAutoLogin;

	public boolean isBtnAutoLogin() {
		return btnAutoLogin;
	}

	public void setBtnAutoLogin(boolean btnAutoLogin) {
		this.btnAutoLogin = btnAutoLogin;
	}
	
	/**
	 * Bundled fallbacks indexed by buttonId. All three arrays list four entries in the same order.
	 */
	private int[] imageIconsButton = { R.drawable.icon_news, R.drawable.icon_cs, R.drawable.icon_chat,
			R.drawable.icon_game };

	private int[] imageIconsWebInactive = { R.drawable.icon_news_web_inactive, R.drawable.icon_cs_web_inactive,
			R.drawable.icon_chat_web_inactive, R.drawable.icon_game_web_inactive };

	private int[] imageIconsWebActive = { R.drawable.icon_news_web_active, R.drawable.icon_cs_web_active,
			R.drawable.icon_chat_web_active, R.drawable.icon_game_web_active };
	
	public ASButtonInfo(Context context) {
		this.context = context;
	}

	public void setButtonId(int buttonId) {
		this.buttonId = buttonId;
	}

	public int getButtonId() {
		return buttonId;
	}
	
	public void setIconPath(String iconPath) {
		this.icon = ResourcesUtils.getDrawableFromFile(iconPath);
	}
	
	public void setIconWebPath(String iconWebPath) {
		this.iconWeb = ResourcesUtils.getDrawableFromFile(iconWebPath);
	}

	public void setIconWebSelectedPath(String iconWebSelectedPath) {
		this.iconWebSelected = ResourcesUtils.getDrawableFromFile(iconWebSelectedPath);
	}
	
	public String getBtnUrl() {
		return btnUrl;
	}
	
	public void setBtnUrl(String btnUrl) {
		this.btnUrl = btnUrl;
	}

	public void setBtnTitle(String btnTitleEN, String btnTitleVI) {
		LogUtil.getInstance().log("[ASButtonInfo][setBtnTitle] btnTitleEN=" + btnTitleEN);
		LogUtil.getInstance().log("[ASButtonInfo][setBtnTitle] btnTitleVI=" + btnTitleVI);
		this.btnTitleEN = btnTitleEN;
		this.btnTitleVI = btnTitleVI;
	}
	
	/**
	 * Only English selects btnTitleEN; every other language gets btnTitleVI.
	 */
	public String getBtnTitle() {
		if(LanguageUtils.getInstance(context).isEqualLang("en")) {
			return btnTitleEN;
		} else {
			return btnTitleVI;
		}
	}

	public Drawable getIcon() {
		// A null icon means no file icon was loaded, so the bundled set is used.
		if (icon == null) {
			// Ids past the end reuse the last drawable. For example, id 7 with four entries gives
			// index 3.
			if (buttonId >= imageIconsButton.length) {
				return context.getResources().getDrawable(imageIconsButton[imageIconsButton.length - 1]);
			} else {
				return context.getResources().getDrawable(imageIconsButton[buttonId]);
			}
		} else {
			return icon;
		}
	}

	@SuppressWarnings("deprecation")
	public Drawable getIconWeb() {
		// Same fallback as getIcon, drawn from the inactive web set.
		if (iconWeb == null) {
			if (buttonId >= imageIconsWebInactive.length) {
				return context.getResources().getDrawable(imageIconsWebInactive[imageIconsWebInactive.length - 1]);
			} else {
				return context.getResources().getDrawable(imageIconsWebInactive[buttonId]);
			}
		} else {
			return iconWeb;
		}
	}

	@SuppressWarnings("deprecation")
	public Drawable getIconWebSelected() {
		// Same fallback as getIcon, drawn from the active web set.
		if (iconWebSelected == null) {
			if (buttonId >= imageIconsWebActive.length) {
				return context.getResources().getDrawable(imageIconsWebActive[imageIconsWebActive.length - 1]);
			} else {
				return context.getResources().getDrawable(imageIconsWebActive[buttonId]);
			}
		} else {
			return iconWebSelected;
		}
	}
}

package com.renvalor.entity;

/**
 * The kind of a menu entry: its text, its id and how it shows (a modal, a profile menu, a widget, cool-tool images).
 */
public enum MenuItemType {
	/**
	 * modal is a primitive, but the other three flags are Boolean, so callers must expect null
	 * from profileMenu, widget and coolToolImages.
	 */
	;

	private final String uiText;
	private final String menuId;
	private final boolean modal;
	private final Boolean profileMenu;
	private final Boolean widget;
	private final Boolean coolToolImages;

	MenuItemType(String uiText, String menuId, boolean modal, Boolean profileMenu, Boolean widget, Boolean coolToolImages) {
		this.uiText = uiText;
		this.menuId = menuId;
		this.modal = modal;
		this.profileMenu = profileMenu;
		this.widget = widget;
		this.coolToolImages = coolToolImages;
	}

	public String uiText() {
		return uiText;
	}

	public boolean isModal() {
		return modal;
	}

	public String menuId() {
		return menuId;
	}

	public Boolean profileMenu() {
		return profileMenu;
	}

	public Boolean widget() {
		return widget;
	}

	public Boolean coolToolImages() {
		return coolToolImages;
	}
}

package com.renvalor.entity;

import java.util.List;

/**
 * Describes one navigation menu entry: its type, visibility, link, optional child entries and
 * display extras. Every constructor funnels into the nine-argument one, passing null for what it
 * omits. Label, id and modal, profile, widget and image flags are read from the MenuItemType, with
 * empty or false fallbacks when the type is null.
 */
public class MenuItem {

	/**
	 * Constants for the newTab field: an empty string, or an HTML attribute fragment that opens
	 * the link in a new browser tab.
	 */
	public static final String NONE = "";
	public static final String NEWTAB = "target=\"_blank\"";
	
	private MenuItemType menuItemType;
	private boolean display;
	private String targetURL;
	private String tagline;
	private List<MenuItem> subMenu;
	private String cssClass;
	private String newTab;
	/**
	 * pageScroll and iconName are final, so they can only be set through the constructors that
	 * take them.
	 */
	private final String pageScroll;
	private final String iconName; 
	
	public MenuItem(MenuItemType menuItemType, boolean isDisplay, String targetURL,
			String newTab) {
		this(menuItemType, isDisplay, targetURL, null, newTab, null, null, null, null);
	}
	
	public MenuItem(MenuItemType menuItemType, boolean isDisplay, String targetURL,
			String newTab, String coolToolsTagline) {
		this(menuItemType, isDisplay, targetURL, null, newTab, coolToolsTagline, null, null, null);
	}
	
	public MenuItem(MenuItemType menuItemType, boolean isDisplay, String targetURL,
			List<MenuItem> subMenu, String newTab, String coolToolsTagline) {
		this(menuItemType, isDisplay, targetURL, subMenu, newTab, coolToolsTagline, null, null, null);
	}
	
	/**
	 * Unlike the six-argument form, this one and the next leave the tagline null, and the string
	 * after newTab is the CSS class.
	 */
	public MenuItem(MenuItemType menuItemType, boolean isDisplay, String targetURL,
			List<MenuItem> subMenu, String newTab, String cssClass, String pageScroll) {
		this(menuItemType, isDisplay, targetURL, subMenu, newTab, null, cssClass, pageScroll, null);
	}
	
	public MenuItem(MenuItemType menuItemType, boolean isDisplay, String targetURL,
			List<MenuItem> subMenu, String newTab, String cssClass, String pageScroll, String iconName) {
		this(menuItemType, isDisplay, targetURL, subMenu, newTab, null, cssClass, pageScroll, iconName);
	}
	
	public MenuItem(MenuItemType menuItemType, boolean display, String targetURL,
			List<MenuItem> subMenu, String newTab, String coolToolsTagline, 
			String cssClass, String pageScroll, String iconName) {
		
		this.display = display;
		this.menuItemType = menuItemType;
		this.targetURL = targetURL;
		this.subMenu = subMenu;
		this.newTab = newTab;
		this.tagline = coolToolsTagline;
		this.cssClass = cssClass;
		this.pageScroll = pageScroll;
		this.iconName = iconName;
	}

	/**
	 * Reads the stored flag directly; unlike the flags below it does not consult the menu type.
	 */
	public boolean display() {
		return display;
	}

	public String targetURL() {
		return targetURL;
	}
	
	public String pageScroll() {
		return pageScroll;
	}
	
	public String iconName() {
		return iconName;
	}
	
	public String coolToolsTagline() {
		return tagline;
	}
	
	public String newTab() {
		return newTab;
	}

	public String uiText() {
		return menuItemType != null ? menuItemType.uiText(): "";
	}

	public boolean isModal() {
		// Boolean.FALSE is unboxed here because this method returns a primitive, while
		// profileMenu, widget and coolToolImages return the boxed value.
		return menuItemType != null ? menuItemType.isModal():  Boolean.FALSE;
	}

	public String menuId() {
		return menuItemType != null? menuItemType.menuId(): "";
	}
	
	public Boolean profileMenu() {
		return menuItemType != null? menuItemType.profileMenu(): Boolean.FALSE;
	}
	
	public Boolean widget() {
		return menuItemType != null? menuItemType.widget(): Boolean.FALSE;
	}
	
	public Boolean coolToolImages() {
		return menuItemType != null? menuItemType.coolToolImages(): Boolean.FALSE;
	}
	
	
	public List<MenuItem> subMenu() {
		return subMenu;
	}
	
	/**
	 * True for any non-null list, including an empty one, so an entry given an empty child list
	 * still counts as a submenu.
	 */
	public boolean isSubMenu() {
		return subMenu != null;
	}

	public MenuItemType type() {
		return menuItemType;
	}
	
	public void setTargetURL(String targetURL) {
		this.targetURL = targetURL;
	}
	
	/**
	 * Writes the same tagline field that coolToolsTagline() returns.
	 */
	public void setcoolToolsTagline(String coolToolsTagline) {
		this.tagline = coolToolsTagline;
	}

	public void setSubMenu(List<MenuItem> childMenuItems) {
		this.subMenu = childMenuItems;
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}
	
	public void setNewTab(String newTab) {
		this.newTab = newTab;
	}
	
	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}
	
	public String cssClass() {
		return cssClass;
	}
	
	@Override
	public String toString() {
		
		// Returns null when there is no type, whereas uiText returns an empty string in that case.
		return menuItemType != null? menuItemType.uiText() : null;
	}
}

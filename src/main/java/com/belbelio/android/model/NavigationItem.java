/*
 * Describes one navigation-menu entry: icon resource, title, optional message, screen id, group id
 * and optional child entries for a submenu. Constructors that take only a screen id fill in the
 * icon and title from the fixed table in setTitleAndDrawable. The other constructors take icon and
 * title from the caller. Every setter is public, so any field can still change after construction.
 */
package com.belbelio.android.model;

import com.belbelio.android.R;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.util.Utility;

import java.util.ArrayList;

public class NavigationItem {

    /**
     * -1 marks an item with no group; only the four-argument constructor or setGroupId change it.
     */
    private long groupId = -1;
    private int drawableId;
    private String title;
    private String message;

    private boolean hasSubMenu;

    private int screenId;

    private ArrayList<NavigationItem> childItems;

    /**
     * Leaves every field at its default: drawableId and screenId 0, title, message and childItems
     * null, groupId -1.
     */
    public NavigationItem() {
    }

    public NavigationItem(int _screenId) {
        setScreenId(_screenId);
        // The screen id is stored before the table lookup; an id missing from the table leaves
        // drawableId 0 and title null.
        setTitleAndDrawable(_screenId);
    }

    public NavigationItem(int _screenId, String _message) {
        setScreenId(_screenId);
        setTitleAndDrawable(_screenId);
        // The message is set after the lookup, and the lookup never touches it.
        setMessage(_message);
    }

    /**
     * Bypasses the table: the icon and title come straight from the caller, and this is the only
     * constructor that sets a group id.
     */
    public NavigationItem(int _drawableId, String _title, int _screenId, long _groupId) {
        setScreenId(_screenId);
        setTitle(_title);
        setDrawableId(_drawableId);
        setGroupId(_groupId);
    }

    public NavigationItem(int _drawableId, String _title, String _message, ArrayList<NavigationItem> _childItems,
                          boolean _hasChildItems, int _screenId) {
        setDrawableId(_drawableId);
        setTitle(_title);
        setMessage(_message);
        // Keeps the caller's list reference itself, so later changes to that list show in this
        // item. hasSubMenu comes from its own argument and is not derived from whether the list is
        // null or empty.
        setChildItems(_childItems);
        setSubMenu(_hasChildItems);
        setScreenId(_screenId);
    }

    private void setTileAndDrawable(int resourceId, int resourceIdTitle) {
        setDrawableId(resourceId);
        setTitle(Utility.getStringResource(resourceIdTitle));
    }

    // Maps a screen id to its menu icon and title
    private void setTitleAndDrawable(int _screenId) {
        // Each case pairs a DefaultScreenResolver id with a drawable and a string resource. For
        // example, ID_DIALPAD_FRAGMENT yields the keypad icon and the MENU_keypad title.
        switch (_screenId) {
            case DefaultScreenResolver.ID_HOME_SCREEN_FRAGMENT:
                setTileAndDrawable(R.drawable.navigation_list_icon_home_screen, R.string.MENU_home_screen);
                break;

            case DefaultScreenResolver.ID_DIALPAD_FRAGMENT:
                setTileAndDrawable(R.drawable.navigation_list_icon_keypad, R.string.MENU_keypad);
                break;

            case DefaultScreenResolver.ID_RECENT_FRAGMENT:
                setTileAndDrawable(R.drawable.navigation_list_icon_recents, R.string.MENU_recents);
                break;

            case DefaultScreenResolver.ID_MESSAGE_FRAGMENT:
                setTileAndDrawable(R.drawable.navigation_list_icon_messages, R.string.MENU_messages);
                break;

            case DefaultScreenResolver.ID_CONTACTS_FRAGMENT:
                setTileAndDrawable(R.drawable.navigation_list_icon_contacts, R.string.MENU_contacts);
                break;

            case DefaultScreenResolver.ID_CREDITS_FRAGMENT:
                setTileAndDrawable(R.drawable.navigation_list_icon_credit, R.string.MENU_credits);
                break;

            case DefaultScreenResolver.ID_GLOBAL_RATES_FRAGMENT:
                setTileAndDrawable(R.drawable.navigation_list_icon_global_rates, R.string.MENU_rates);
                break;

            case DefaultScreenResolver.ID_MYPROFILE_FRAGMENT:
                setTileAndDrawable(R.drawable.navigation_list_icon_my_profile, R.string.MENU_profile);
                break;

            case DefaultScreenResolver.ID_RECORDED_CALLS_FRAGMENT:
                setTileAndDrawable(R.drawable.navigation_list_icon_recorded_calls, R.string.MENU_recorded_calls);
                break;

            case DefaultScreenResolver.ID_EURO_BALANCE:
                setTileAndDrawable(R.drawable.navigation_list_icon_euro_balance_icon,
                    R.string.VC_MENU_Vyke_account);
                break;

            case DefaultScreenResolver.ID_GET_FREE_CREDIT:
                setTileAndDrawable(R.drawable.navigation_list_icon_invite_icon, R.string.MENU_get_free_credits);
                break;

            case DefaultScreenResolver.ID_SUPPORT_SCREEN:
                setTileAndDrawable(R.drawable.ic_nav_support, R.string.SUPPORT_title);
                break;

            // Unknown ids fall through without an exception, leaving icon and title untouched.
            default:
                break;
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the stored list itself rather than a copy; it is null when no children were given.
     */
    public ArrayList<NavigationItem> getChildItems() {
        return childItems;
    }

    public boolean hasSubMenu() {
        return hasSubMenu;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public String getMessage() {
        return message;
    }

    public int getScreenId() {
        return screenId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setChildItems(ArrayList<NavigationItem> childItems) {
        this.childItems = childItems;
    }

    public void setSubMenu(boolean hasSubMenu) {
        this.hasSubMenu = hasSubMenu;
    }

    public void setScreenId(int screenId) {
        this.screenId = screenId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }
}

package com.taldavo.android.member.activity.menudrawer;

/**
 * An entry of the menu drawer shown as a single line of text. Selecting it runs onSelected.
 */
public abstract class AbsSimpleTextMenuDrawerItem {

    private final int textResId;

    protected AbsSimpleTextMenuDrawerItem(final int textResId) {
        this.textResId = textResId;
    }

    public int getTextResId() {
        return textResId;
    }

    /**
     * @return the top screen this item opens, or null for an item that opens no screen
     */
    public Class<?> getActivityClass() {
        return null;
    }

    protected abstract void onSelected(AbsMenuDrawerActivity activity);
}

package com.ixverix.javautilities.keyboard;

/**
 * A listener for handling click and focus change events as well as global key presses by using
 * the BasicKeyboard setListener() function to register it
 */
public interface BasicKeyboardListener {
    /**
     * Handle an 'click' event
     * @param code - The key code associated with this keyboard event
     * @param down - True if sent from a key on the grid, false if sent from a key event
     */
    void onKey(int code, boolean down);

    /**
     * Handle an 'focus change' event
     * @param key - The key that the focus was moved to
     */
    void onKeyFocus(GenericKeyboard.Key key);
}

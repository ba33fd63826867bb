package net.dorneto.inceptus.util;

/**
 * The game's controls. The order matters: bindings that share a key are offered in this order.
 */
public enum Key {
    UP, RIGHT, DOWN, LEFT,
    MENU_UP, MENU_RIGHT, MENU_DOWN, MENU_LEFT,
    TAB_LEFT, TAB_RIGHT,
    ACTION_SWORD, ACTION_X, ACTION_Y, ACTION_B, ACTION_SHIELD, STRAFE,
    CONFIRM1, CONFIRM2, CANCEL1, CANCEL2,
    MAP, PAUSE1, PAUSE2, PAUSE3,
    TEXT_CANCEL, TEXT_CONFIRM,
    HELP, CHEAT, DEBUG
}

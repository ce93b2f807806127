/*
 * Names the three screens a screen value can refer to.
 */
package com.zalvavik.zalvavik.enums;

public enum EScreenType {
    HOME_SCREEN,
    CAMERA_ROLL_SCREEN,
    PROFILE_SCREEN,
}

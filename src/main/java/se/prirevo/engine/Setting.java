/*
 * Names the settings that applySetting passes on to the current face.
 */
package se.prirevo.engine;

public enum Setting {
    LAUNCH_ON_CLICK
}

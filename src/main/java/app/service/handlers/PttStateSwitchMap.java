/*
 * Builds a table from PttState ordinals to the small case numbers a switch over PttState uses:
 * IDLE to 1, LISTENING to 2 and GRANTED to 3.
 */
package app.service.handlers;

import net.fenvebex.app.model.PttState;

import ptt.PttTriggerMode;

// Ordinal lookup tables for switches over PttState and PttTriggerMode.
public abstract class PttStateSwitchMap {
    public static final int[] $SwitchMap$net$fenvebex$app$model$PttState;

    static {
        // Sized by the enum's length so every ordinal is a valid index; a constant not listed
        // keeps 0, which matches no case.
        int[] stateMapping = new int[PttState.values().length];
        // If a listed constant is absent from PttState at run time, NoSuchFieldError is caught and
        // its slot stays 0 instead of failing class initialization.
        try {
            stateMapping[PttState.IDLE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateMapping[PttState.LISTENING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateMapping[PttState.GRANTED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$net$fenvebex$app$model$PttState = stateMapping;
        int[] modeMapping = new int[PttTriggerMode.values().length];
        try {
            modeMapping[1] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            PttTriggerMode mode = PttTriggerMode.DISABLED;
            modeMapping[2] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            PttTriggerMode mode = PttTriggerMode.DISABLED;
            modeMapping[3] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            PttTriggerMode mode = PttTriggerMode.DISABLED;
            modeMapping[4] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            PttTriggerMode mode = PttTriggerMode.DISABLED;
            modeMapping[0] = 5;
        } catch (NoSuchFieldError ignored) {
        }
    }
}

/*
 * Names three selectable audio outputs, Speaker, Phone and BT, and exposes them as a Kotlin
 * EnumEntries list built once from values().
 */
package com.belbelio.android.ui.fragments;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/**
 * this gives information about the currently selected audio output
 *
 */
public enum SelectedAudioState {
    Speaker,
    Phone,
    BT;

    private static final EnumEntries<SelectedAudioState> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<SelectedAudioState> getEntries() {
        return ENTRIES;
    }
}

/*
 * Contract for reporting call events, each given as one of three CallEvent constants together with
 * a Bundle of extras.
 */
package com.obmefen.flutter_callkit_incoming;

import android.os.Bundle;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface CallkitEventCallback {
    void onCallEvent(CallEvent callEvent, Bundle extra);

    enum CallEvent {
        ACCEPT, DECLINE, END;

        /**
         * Built once from values() when the enum loads, so getEntries returns the same list on
         * every call instead of the fresh array copy that values() makes.
         */
        private static final EnumEntries<CallEvent> $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<CallEvent> getEntries() {
            return $ENTRIES;
        }
    }
}

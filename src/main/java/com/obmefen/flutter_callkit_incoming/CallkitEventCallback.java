package com.obmefen.flutter_callkit_incoming;

import android.os.Bundle;

import unnamed.ac0;
import unnamed.d11;

public interface CallkitEventCallback {
    void onCallEvent(CallEvent callEvent, Bundle extra);

    enum CallEvent {
        ACCEPT, DECLINE, END;

        /**
         * Built once from values() at class init, and getEntries returns that same object on every
         * call.
         */
        private static final ac0 $ENTRIES = d11.q(values());

        public static ac0 getEntries() {
            return $ENTRIES;
        }
    }
}

package util;

import android.content.Intent;
import android.os.Bundle;

/** Checks on intents that other apps send in. */
public final class IntentChecks {

    private IntentChecks() {
    }

    /**
     * Makes an incoming intent safe to route: keeps its action and data, and drops what another
     * app could smuggle through it: extras, clip data, a selector, a fixed target and its
     * flags (URI permission grants, task changes).
     */
    public static void check(Intent intent) {
        intent.replaceExtras((Bundle) null);
        intent.setClipData(null);
        intent.setSelector(null);
        // Without component or package, only the action and data decide where the intent goes.
        intent.setComponent(null);
        intent.setPackage(null);
        // Zero clears every flag, including URI read and write grants.
        intent.setFlags(0);
    }
}

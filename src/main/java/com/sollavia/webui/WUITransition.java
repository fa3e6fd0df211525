/*
 * Base for view enter and exit animations, with a static registry that maps transition names to
 * factories. "cardNext" and "cardPrev" give card transitions; any other name, null included, falls
 * back to the default transition factory.
 */
package com.sollavia.webui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public abstract class WUITransition {

    public abstract int startInAnimation(@NonNull View view);

    public abstract int startOutAnimation(@NonNull View view);

    private static final WUITransitionFactory DEFAULT_FACTORY = new WUIDefaultTransition.Factory();
    private static final Map<String, WUITransitionFactory> TRANSITIONS = new HashMap<>();

    static {
        TRANSITIONS.put("cardNext", new WUICardTransition.FactoryNext());
        TRANSITIONS.put("cardPrev", new WUICardTransition.FactoryPrev());
    }

    @NonNull
    public static WUITransitionFactory getFactory(@Nullable String name) {
        // HashMap.get(null) returns null, so a null name also reaches the default.
        WUITransitionFactory factory = TRANSITIONS.get(name);

        if (factory == null) {
            factory = DEFAULT_FACTORY;
        }

        return factory;
    }
}

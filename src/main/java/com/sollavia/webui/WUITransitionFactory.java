/*
 * Produces WUITransition instances; WUITransition.getFactory hands these out by name.
 */
package com.sollavia.webui;

import androidx.annotation.NonNull;

public interface WUITransitionFactory {

    @NonNull
    WUITransition newInstance();
}

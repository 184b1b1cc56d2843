/*
 * Function0 whose invoke always returns Boolean true, ignoring any state.
 */
package app.learner.ui;

import kotlin.jvm.functions.Function0;

public final class TrueAction implements Function0 { @Override public final Object invoke() { return true; } }

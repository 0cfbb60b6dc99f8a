/*
 * A Runnable that carries a target and one argument and, when run, calls one of three static
 * methods chosen by kind; both values are held as Object and cast on run to the types that kind
 * needs.
 */
package app.pages;

import android.graphics.Typeface;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.strictmode.FragmentStrictMode;
import androidx.fragment.app.strictmode.Violation;

import eu.quaneno.ui.pages.UserPage;

public final class DeferredRunner implements Runnable {
    public final Object task;
    public final Object parameter;
    public final int kind;

    /**
     * Kind comes first in this constructor, unlike the sibling classes, which take the target
     * first.
     */
    public DeferredRunner(int kind, Object task, Object parameter) {
        this.kind = kind;
        this.task = task;
        this.parameter = parameter;
    }

  @Override
  public final void run() {
    // Kind 0 hands a View to the user page, 1 passes a Typeface to ResourcesCompat.FontCallback.a,
    // and every other kind passes a String and a Violation to FragmentStrictMode.a.
    switch (kind) {
        case 0: UserPage.runViewTask((UserPage) this.task, (View) this.parameter); break;
        case 1: ResourcesCompat.FontCallback.a((ResourcesCompat.FontCallback) this.task, (Typeface) this.parameter); break;
        default: FragmentStrictMode.a((String) this.task, (Violation) this.parameter);
    }
  }
}

/*
 * Passes focus gains and losses on the user page's input fields to the page, with hasFocus telling
 * which of the two occurred.
 */
package app.pages;

import android.view.View;

import eu.quaneno.ui.pages.UserPage;

public final class UserPageFocusListener implements View.OnFocusChangeListener {
    public final UserPage page;
    public final int kind;

    public UserPageFocusListener(UserPage page, int kind) {
        this.kind = kind;
        this.page = page;
    }

  @Override
  public final void onFocusChange(View view, boolean hasFocus) {
    // Kind 0 is the first field; any other kind is treated as the second.
    switch (kind) {
        case 0: UserPage.onFirstFieldFocusChange(this.page, view, hasFocus); break;
        default: UserPage.onSecondFieldFocusChange(this.page, view, hasFocus);
    }
  }
}

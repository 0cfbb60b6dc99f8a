/*
 * Sends a click on one of the user page's six buttons to its static handler, chosen by kind,
 * passing the page and the view so that one class covers all six buttons.
 */
package app.pages;

import android.view.View;

import eu.quaneno.ui.pages.UserPage;

public final class UserPageClickListener implements View.OnClickListener {
    public final UserPage page;
    public final int kind;

    public UserPageClickListener(UserPage page, int kind) {
        this.kind = kind;
        this.page = page;
    }

  @Override
  public final void onClick(View view) {
    // Kinds 0 to 4 map to the first through fifth buttons; 5 and any other value, including
    // negatives, reach the sixth.
    switch (kind) {
        case 0: UserPage.onFirstButtonClick(this.page, view); break;
        case 1: UserPage.onSecondButtonClick(this.page, view); break;
        case 2: UserPage.onThirdButtonClick(this.page, view); break;
        case 3: UserPage.onFourthButtonClick(this.page, view); break;
        case 4: UserPage.onFifthButtonClick(this.page, view); break;
        default: UserPage.onSixthButtonClick(this.page, view);
    }
  }
}

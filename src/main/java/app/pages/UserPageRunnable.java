/*
 * A Runnable bound to a user page that, when run, performs one of eleven page tasks picked by
 * kind, so eleven deferred tasks share one class and one stored page reference.
 */
package app.pages;

import eu.quaneno.ui.pages.UserPage;

public final class UserPageRunnable implements Runnable {
    public final UserPage page;
    public final int kind;

    public UserPageRunnable(UserPage page, int kind) {
        this.kind = kind;
        this.page = page;
    }

  @Override
  public final void run() {
    // Kinds 0 to 9 map in order to the first through tenth tasks; 10 and any other value,
    // including negatives, run the eleventh.
    switch (kind) {
        case 0: UserPage.runFirstTask(this.page); break;
        case 1: UserPage.runSecondTask(this.page); break;
        case 2: UserPage.runThirdTask(this.page); break;
        case 3: UserPage.runFourthTask(this.page); break;
        case 4: UserPage.runFifthTask(this.page); break;
        case 5: UserPage.runSixthTask(this.page); break;
        case 6: UserPage.runSeventhTask(this.page); break;
        case 7: UserPage.runEighthTask(this.page); break;
        case 8: UserPage.runNinthTask(this.page); break;
        case 9: UserPage.runTenthTask(this.page); break;
        default: UserPage.runEleventhTask(this.page);
    }
  }
}

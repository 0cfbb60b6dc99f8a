/*
 * Turns a view click into one of six map-control actions on the held fragment, chosen by the kind
 * fixed at construction, so one listener class serves every control button.
 */
package app.main;

import android.view.View;

import eu.quaneno.ui.MainFragment;

public final class FragmentClickListener implements View.OnClickListener {
    public final MainFragment fragment;
    public final int kind;

    public FragmentClickListener(MainFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

  @Override
  public final void onClick(View view) {
      // 0 zooms in, 1 zooms out, 2 toggles layers, 3 sets the follow flag and 4 navigates left; 5
      // and any other value navigate right.
      switch (kind) {
          case 0: MainFragment.clickZoomIn(this.fragment, view); break;
          case 1: MainFragment.clickZoomOut(this.fragment, view); break;
          case 2: MainFragment.clickToggleLayers(this.fragment, view); break;
          case 3: MainFragment.clickSetFlagFollow(this.fragment, view); break;
          case 4: MainFragment.clickNavigateLeft(this.fragment, view); break;
          default: MainFragment.clickNavigateRight(this.fragment, view);
      }
  }
}

/*
 * Relays a checked-state change to a handler picked by kind, passing both the button and the new
 * state. The target is held as Object because kinds 0 to 4 take a ConfigPage and every other kind
 * a Chip.
 */
package app.pages;

import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

import eu.quaneno.ui.pages.ConfigPage;

public final class ConfigCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final Object page;
    public final int kind;

    public ConfigCheckListener(Object page, int kind) {
        this.kind = kind;
        this.page = page;
    }

  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
    // 0 is offline, 1 display on proximity, 2 simulate call, 3 dim instead of off and 4 display
    // others; each case breaks so only one handler runs.
    switch (kind) {
        case 0: ConfigPage.onOfflineChecked((ConfigPage) this.page, button, isChecked);
                break;
        case 1: ConfigPage.onDisplayOnProximityChecked((ConfigPage) this.page, button, isChecked);
                break;
        case 2: ConfigPage.onSimulateCallChecked((ConfigPage) this.page, button, isChecked);
                break;
        case 3: ConfigPage.onDimInsteadOfOffChecked((ConfigPage) this.page, button, isChecked);
                break;
        case 4: ConfigPage.onDisplayOthersChecked((ConfigPage) this.page, button, isChecked);
                break;
        // Any kind above 4 or below 0 forwards to Chip.a with the page field cast to Chip.
        default: Chip.a((Chip) this.page, button, isChecked);
    }
  }
}

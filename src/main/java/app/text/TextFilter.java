/*
 * Delegates every edit to Utils.filterForbiddenChars; under the InputFilter contract, a null
 * return keeps the edit and any other text replaces source from start to end.
 */
package app.text;

import android.text.InputFilter;
import android.text.Spanned;

import eu.quaneno.plus.Utils;

public final class TextFilter implements InputFilter {

  @Override
  public final CharSequence filter(CharSequence source, int start, int end,
      Spanned dest, int dstart, int dend) {
    return Utils.filterForbiddenChars(source, start, end, dest, dstart, dend);
  }
}

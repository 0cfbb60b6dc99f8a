/*
 * Applies colors, enabled state and an optional label to buttons, and sets view backgrounds from
 * drawable resources. Both button helpers do nothing for a null button, and a null label keeps the
 * current text. The integer type picks which color resources are applied; a type with no branch
 * changes no colors.
 */
package eu.quaneno.ui;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.content.res.AppCompatResources;

import eu.quaneno.R;

public abstract class UiUtils {

  /**
   * Only type 0 sets both text and background, to the green resources. Type 7 sets only the green
   * text color. Any other type keeps the current colors, and the button is disabled either way.
   */
  public static void disableButton(Button button, int buttonType, String buttonText) {
    if (button != null) {
      if (buttonType == 0) {
        button.setTextColor(button.getResources().getColor(R.color.button_green_text));
        button.setBackgroundColor(button.getResources().getColor(R.color.button_green_background));
      } else if (buttonType == 7) {
        button.setTextColor(button.getResources().getColor(R.color.button_green_text));
      }

      button.setEnabled(false);

      if (buttonText != null) {
        button.setText(buttonText);
      }
    }
  }


  /**
   * Types 0 to 5 set text and background from the green, red, blue, violet, orange and aqua
   * resources, in that order. Type 6 sets only the tomato red text color, and other values keep
   * the current colors.
   */
  public static void enableButton(Button button, int buttonType, String buttonText) {
    if (button != null) {
      if (buttonType == 0) {
        button.setTextColor(button.getResources().getColor(R.color.button_green_text));
        button.setBackgroundColor(button.getResources().getColor(R.color.button_green_background));
      } else if (buttonType == 1) {
        button.setTextColor(button.getResources().getColor(R.color.button_red_text));
        button.setBackgroundColor(button.getResources().getColor(R.color.button_red_background));
      } else if (buttonType == 2) {
        button.setTextColor(button.getResources().getColor(R.color.button_blue_text));
        button.setBackgroundColor(button.getResources().getColor(R.color.button_blue_background));
      } else if (buttonType == 3) {
        button.setTextColor(button.getResources().getColor(R.color.button_violet_text));
        button.setBackgroundColor(button.getResources().getColor(R.color.button_violet_background));
      } else if (buttonType == 4) {
        button.setTextColor(button.getResources().getColor(R.color.button_orange_text));
        button.setBackgroundColor(
            button.getResources().getColor(R.color.button_orange_background));
      } else if (buttonType == 5) {
        button.setTextColor(button.getResources().getColor(R.color.button_aqua_text));
        button.setBackgroundColor(button.getResources().getColor(R.color.button_aqua_background));
      } else if (buttonType == 6) {
        button.setTextColor(button.getResources().getColor(R.color.button_tomato_red_text));
      }

      if (buttonText != null) {
        button.setText(buttonText);
      }

      button.setEnabled(true);
    }
  }


  /**
   * The drawable is resolved through AppCompatResources with the view's own context; unlike the
   * button helpers, cv must be non-null here.
   */
  public static void setDrawableBackground(View cv, int bgId) {
    cv.setBackground(AppCompatResources.getDrawable(cv.getContext(), bgId));
  }

}

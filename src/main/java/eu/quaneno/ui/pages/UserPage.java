/*
 * Login, registration, password reset and account editing page backed by the UserSettings
 * singleton. A userId of 0 means logged out and shows the login form. Any other value hides the
 * login form and shows logout, display name and new password controls. Each button enqueues a user
 * task on Mc_Orchestrator whose callback plays a one-second button animation and then re-evaluates
 * button state. The page subscribes to UserSettings in onCreate and unsubscribes in onDestroy. On
 * each change it reloads the cached user fields and rebuilds the form on the UI thread.
 */
package eu.quaneno.ui.pages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.quaneno.R;
import eu.quaneno.core.QuaneNoApplication;
import eu.quaneno.core.UserSettings;
import eu.quaneno.core.UserSettingsObserver;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.ui.McGoToScreen;
import eu.quaneno.tasks.user.McUserChangeName;
import eu.quaneno.tasks.user.McUserChangePassword;
import eu.quaneno.tasks.user.McUserLogin;
import eu.quaneno.tasks.user.McUserLogout;
import eu.quaneno.tasks.user.McUserRegister;
import eu.quaneno.tasks.user.McUserResetPassword;

public class UserPage extends Fragment implements UserSettingsObserver {
  private Button buttonLogin;
  private Button buttonLogout;
  private Button buttonRegister;
  private Button buttonResetPassword;
  private Button buttonSaveDetails;
  private Button buttonSavePassword;
  private int colorAscent;
  private int colorBackgroundBox;
  private int colorBackgroundDefault;
  private int colorTextDisabled;
  private Handler handler;
  private EditText inputDisplayName;
  private EditText inputLoginEmail;
  private EditText inputLoginPassword;
  private EditText inputNewPassword;
  private ViewGroup layoutAfterLogin;
  private ViewGroup layoutLogin;
  private ViewGroup layoutLoginPassword;
  private ScrollView myRootView;
  private TextView textRegistrationDescription;
  private String userEmail;
  private int userId;
  private String userName;
  private UserSettings userSettings;
  
  /**
   * Runs as a callback after the welcome animation. It moves to the root screen only when a user
   * id is set.
   */
  private void afterLogin() {
    if (userId != 0)
      Mc_Orchestrator.enqueue(new McGoToScreen().toRoot());
  }
  
  /**
   * Saves the button's current text and background, then shows a success or failure colour with
   * the given text. After 1000 ms it restores both through handler, then runs callback if one was
   * given. The callback therefore runs one second after the result, on handler's thread.
   */
  private void animateButton(Button button, ButtonAnimationType type, String text, Runnable callback) {
    CharSequence previousText = button.getText();
    Drawable previousBackground = button.getBackground();
    button.setBackgroundColor((type == ButtonAnimationType.success) ? getResources().getColor(R.color.user_button_success_background) : getResources().getColor(R.color.user_button_failed_background));
    button.setText(text);
    // restore the original text and background after a second
    handler.postDelayed(() -> {
          button.setText(previousText);
          button.setBackground(previousBackground);
          if (callback != null)
            callback.run();
        }, 1000L);
  }
  
  /**
   * Callback of the login task. It judges success only by the cached userId, which
   * loadUserSettings refreshes when UserSettings reports a change. Success animates the logout
   * button and then calls afterLogin; failure animates the login button.
   */
  private void checkIfLoggedIn() {
    if (userId != 0) {
      animateButton(buttonLogout, ButtonAnimationType.success, getString(R.string.user_button_welcome), this::afterLogin);
    } else {
      animateButton(buttonLogin, ButtonAnimationType.failed, getString(R.string.user_button_failed), null);
    } 
  }
  
  /**
   * Same decision as checkIfLoggedIn, but both outcomes animate the register button.
   */
  private void checkIfRegistered() {
    if (userId != 0) {
      animateButton(buttonRegister, ButtonAnimationType.success, getString(R.string.user_button_welcome), this::afterLogin);
    } else {
      animateButton(buttonRegister, ButtonAnimationType.failed, getString(R.string.user_button_failed), null);
    } 
  }
  
  /**
   * Only sets transparency and never disables the buttons, so dimmed buttons can still be clicked.
   * A valid email with a non-empty password brightens login and register. A valid email with no
   * password brightens only reset. An invalid email dims all three.
   */
  private void evaluateLoginAllowed() {
    // When logged in these buttons are hidden, so nothing is evaluated.
    if (userId != 0)
      return; 
    boolean isValidEmail = Patterns.EMAIL_ADDRESS.matcher(inputLoginEmail.getText()).matches();
    if (isValidEmail) {
      if (inputLoginPassword.getText().length() > 0) {
        buttonLogin.setAlpha(1.0F);
        buttonRegister.setAlpha(1.0F);
        buttonResetPassword.setAlpha(0.5F);
      } else {
        buttonLogin.setAlpha(0.5F);
        buttonRegister.setAlpha(0.5F);
        buttonResetPassword.setAlpha(1.0F);
      } 
    } else {
      buttonLogin.setAlpha(0.5F);
      buttonRegister.setAlpha(0.5F);
      buttonResetPassword.setAlpha(0.5F);
    } 
  }
  
  private void evaluatePasswordChangeAllowed() {
    buttonSavePassword.setEnabled((inputNewPassword.getText().length() > 0));
  }
  
  private void evaluateUserUpdateAllowed() {
    String currentName = inputDisplayName.getText().toString();
    // Compares with the name stored in UserSettings, not the cached userName. If the stored name
    // is "Ann", typing "Ann" keeps the button disabled, while "Anna" enables it; an empty field
    // always disables it.
    buttonSaveDetails.setEnabled((currentName.length() > 0 && !currentName.equals(UserSettings.getInstance().getUserName())));
  }
  
  /**
   * Static so it can serve as a method reference for the page background's click listener.
   */
  public static void hideKeyboardOnClick(View v) {
    QuaneNoApplication.getInstance().getMainActivity().hideKeyboardAndClearFocus();
  }
  
  private void onChangePasswordClicked(View v) {
    // Disabled first so a second tap cannot enqueue another change. onPasswordSaved clears the
    // field, so the later re-evaluation leaves the button disabled.
    buttonSavePassword.setEnabled(false);
    Mc_Orchestrator.enqueue(
        new McUserChangePassword()
        .setNewPassword(inputNewPassword.getText().toString())
        .setRepeatIfTimeout(false)
        .setCallback(this::onPasswordSaved));
  }
  
  /**
   * Waits 500 ms, then scrolls so the save button comes into view when the name field gains focus.
   */
  private void onDisplayNameFocusChanged(View v, boolean hasFocus) {
    if (hasFocus)
      scrollDelayedTo(buttonSaveDetails); 
  }
  
  /**
   * Used as the animation callback that re-enables the reset button once the "email sent" message
   * has been shown.
   */
  private void enableResetPasswordButton() {
    buttonResetPassword.setEnabled(true);
  }
  
  /**
   * Sends the fields as typed, even when evaluateLoginAllowed has dimmed the button.
   */
  private void onLoginClicked(View v) {
    QuaneNoApplication.getInstance().getMainActivity().hideKeyboardAndClearFocus();
    Mc_Orchestrator.enqueue(
        new McUserLogin()
        .setUserEmail(inputLoginEmail.getText().toString())
        .setUserPassword(inputLoginPassword.getText().toString())
        .setCallback(this::checkIfLoggedIn));
  }
  
  /**
   * After logout the animation callback re-evaluates the details button.
   */
  private void onLogoutClicked(View v) {
    Mc_Orchestrator.enqueue(new McUserLogout().setCallback(this::showLogoutConfirmAnimation));
  }
  
  private void onNewPasswordFocusChanged(View v, boolean hasFocus) {
    if (hasFocus)
      scrollDelayedTo(buttonSavePassword); 
  }
  
  /**
   * Setting empty text fires the new password watcher, and the animation callback evaluates again
   * one second later. Both see an empty field, so the button stays disabled.
   */
  private void onPasswordSaved() {
    inputNewPassword.setText(null);
    animateButton(buttonSavePassword, ButtonAnimationType.success, getString(R.string.user_button_saved), this::evaluatePasswordChangeAllowed);
  }
  
  private void onRegisterClicked(View v) {
    QuaneNoApplication.getInstance().getMainActivity().hideKeyboardAndClearFocus();
    Mc_Orchestrator.enqueue(
        new McUserRegister()
        .setUserEmail(inputLoginEmail.getText().toString())
        .setUserPassword(inputLoginPassword.getText().toString())
        .setCallback(this::checkIfRegistered));
  }
  
  /**
   * The reset button stays disabled until the task calls showResetEmailSentAnimation, whose
   * animation callback enables it again.
   */
  private void onResetPasswordClicked(View v) {
    QuaneNoApplication.getInstance().getMainActivity().hideKeyboardAndClearFocus();
    buttonResetPassword.setEnabled(false);
    Mc_Orchestrator.enqueue(
        new McUserResetPassword()
        .setUserEmail(inputLoginEmail.getText().toString())
        .setCallback(this::showResetEmailSentAnimation));
  }
  
  /**
   * Disabled until the saved animation ends, when evaluateUserUpdateAllowed compares the field
   * with the stored name again.
   */
  private void onSaveDetailsClicked(View v) {
    buttonSaveDetails.setEnabled(false);
    Mc_Orchestrator.enqueue(
        new McUserChangeName()
        .setUserName(inputDisplayName.getText().toString())
        .setRepeatIfTimeout(false)
        .setCallback(this::showDetailsSavedAnimation));
  }
  
  private void showDetailsSavedAnimation() {
    animateButton(buttonSaveDetails, ButtonAnimationType.success, getString(R.string.user_button_saved), this::evaluateUserUpdateAllowed);
  }
  
  private void showResetEmailSentAnimation() {
    animateButton(buttonResetPassword, ButtonAnimationType.success, getString(R.string.user_button_email_sent), this::enableResetPasswordButton);
  }
  
  private void showLogoutConfirmAnimation() {
    animateButton(buttonLogout, ButtonAnimationType.success, getString(R.string.user_button_logged_out), this::evaluateUserUpdateAllowed);
  }
  
  private void smoothScrollToView(View v) {
    // v.getTop() is the offset within the view's direct parent, and it is used as the scroll
    // position.
    myRootView.smoothScrollTo(0, v.getTop());
  }
  
  /**
   * Every later decision on this page reads these cached copies, not UserSettings directly. The
   * one exception is the name check in evaluateUserUpdateAllowed.
   */
  private void loadUserSettings() {
    userId = userSettings.getUserId();
    userEmail = userSettings.getUserEmail();
    userName = userSettings.getUserName();
  }
  
  private void scrollDelayedTo(View v) {
    handler.postDelayed(() -> smoothScrollToView(v), 500L);
  }
  
  /**
   * The logged-in branch locks the email field, clears and hides the password, and fills the
   * display name. The logged-out branch restores the login controls and recalculates their
   * transparency. It does not clear the email or display name fields.
   */
  private void setFormUserCredentials() {
    if (userId != 0) {
      QuaneNoApplication.getInstance().getMainActivity().hideKeyboardAndClearFocus();
      inputLoginEmail.setText(userEmail);
      inputLoginEmail.setEnabled(false);
      inputLoginEmail.setTextColor(colorTextDisabled);
      inputLoginPassword.setText(null);
      layoutLoginPassword.setVisibility(View.GONE);
      layoutLogin.setBackgroundColor(colorBackgroundBox);
      layoutAfterLogin.setVisibility(View.VISIBLE);
      buttonLogout.setVisibility(View.VISIBLE);
      buttonLogin.setVisibility(View.GONE);
      buttonRegister.setVisibility(View.GONE);
      buttonResetPassword.setVisibility(View.GONE);
      textRegistrationDescription.setVisibility(View.GONE);
      inputDisplayName.setText(userName);
    } else {
      inputLoginEmail.setEnabled(true);
      inputLoginEmail.setTextColor(colorAscent);
      layoutLoginPassword.setVisibility(View.VISIBLE);
      layoutLogin.setBackgroundColor(colorBackgroundDefault);
      layoutAfterLogin.setVisibility(View.GONE);
      buttonLogin.setVisibility(View.VISIBLE);
      buttonRegister.setVisibility(View.VISIBLE);
      buttonResetPassword.setVisibility(View.VISIBLE);
      buttonLogout.setVisibility(View.GONE);
      textRegistrationDescription.setVisibility(View.VISIBLE);
      evaluateLoginAllowed();
    } 
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Subscribing here means change notifications can arrive before onCreateView has built the
    // views.
    userSettings = UserSettings.getInstance();
    userSettings.subscribe(this);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Setup runs only once per fragment instance, so listeners and watchers are never added twice.
    if (myRootView == null) {
      myRootView = (ScrollView)inflater.inflate(R.layout.page_user, container, false);
      // Created on the thread that runs onCreateView, which is the main thread, so the delayed
      // animation and scroll tasks touch views on that thread.
      handler = new Handler();
      colorTextDisabled = getResources().getColor(R.color.user_text_disabled);
      colorAscent = getResources().getColor(R.color.user_ascent);
      colorBackgroundDefault = getResources().getColor(R.color.user_background_default);
      colorBackgroundBox = getResources().getColor(R.color.user_background_box);
      layoutLogin = (ViewGroup)myRootView.findViewById(R.id.layout_login);
      inputLoginEmail = (EditText)myRootView.findViewById(R.id.input_login_email);
      layoutLoginPassword = (ViewGroup)myRootView.findViewById(R.id.layout_login_password);
      inputLoginPassword = (EditText)myRootView.findViewById(R.id.input_login_password);
      buttonLogin = (Button)myRootView.findViewById(R.id.button_login);
      buttonRegister = (Button)myRootView.findViewById(R.id.button_register);
      buttonResetPassword = (Button)myRootView.findViewById(R.id.button_reset_password);
      buttonLogout = (Button)myRootView.findViewById(R.id.button_logout);
      textRegistrationDescription = (TextView)myRootView.findViewById(R.id.text_registration_description);
      layoutAfterLogin = (ViewGroup)myRootView.findViewById(R.id.layout_after_login);
      inputDisplayName = (EditText)myRootView.findViewById(R.id.input_display_name);
      buttonSaveDetails = (Button)myRootView.findViewById(R.id.button_save_details);
      inputNewPassword = (EditText)myRootView.findViewById(R.id.input_new_password);
      buttonSavePassword = (Button)myRootView.findViewById(R.id.button_save_password);
      // The form is filled before any watcher is attached, so these first setText calls trigger no
      // evaluations.
      loadUserSettings();
      setFormUserCredentials();
      // Shared by the email and password fields. It only re-evaluates while logged out, because
      // the login buttons are hidden otherwise.
      TextWatcher watcher = new TextWatcher() {
          @Override
          public void afterTextChanged(Editable editable) {
            if (userId == 0)
              evaluateLoginAllowed(); 
          }
          
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
          
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };
      inputLoginEmail.addTextChangedListener(watcher);
      inputLoginPassword.addTextChangedListener(watcher);
      buttonLogin.setOnClickListener(this::onLoginClicked);
      buttonRegister.setOnClickListener(this::onRegisterClicked);
      buttonResetPassword.setOnClickListener(this::onResetPasswordClicked);
      buttonLogout.setOnClickListener(this::onLogoutClicked);
      // The local variable is reused for a second, separate watcher on the display name field.
      watcher = new TextWatcher() {
          @Override
          public void afterTextChanged(Editable editable) {
            evaluateUserUpdateAllowed();
          }
          
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
          
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };
      inputDisplayName.setOnFocusChangeListener(this::onDisplayNameFocusChanged);
      inputDisplayName.addTextChangedListener(watcher);
      buttonSaveDetails.setOnClickListener(this::onSaveDetailsClicked);
      watcher = new TextWatcher() {
          @Override
          public void afterTextChanged(Editable editable) {
            evaluatePasswordChangeAllowed();
          }
          
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
          
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };
      inputNewPassword.setOnFocusChangeListener(this::onNewPasswordFocusChanged);
      inputNewPassword.addTextChangedListener(watcher);
      buttonSavePassword.setOnClickListener(this::onChangePasswordClicked);
      // Tapping empty page content hides the keyboard and clears focus.
      myRootView.findViewById(R.id.user_page_content).setOnClickListener(UserPage::hideKeyboardOnClick);
    } 
    return myRootView;
  }
  
  @Override
  public void onDestroy() {
    // Matches the subscription made in onCreate.
    userSettings.unsubscribe(this);
    super.onDestroy();
  }
  
  @Override
  public void onUserSettingsChanged(int changedProperty) {
    // Reloads the cached fields on the thread that sent the notification. Only the view update is
    // moved to the UI thread; runOnUiThread runs it at once if already on that thread.
    loadUserSettings();
    QuaneNoApplication.getInstance().getMainActivity().runOnUiThread(this::setFormUserCredentials);
  }
  
  /**
   * Chooses the success or failure background colour in animateButton.
   */
  public enum ButtonAnimationType {
    success, failed;
  }
}

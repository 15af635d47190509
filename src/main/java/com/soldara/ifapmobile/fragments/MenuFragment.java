/*
 * Menu screen whose buttons open the calendar, messages and payments activities, with a logout
 * link and a switch that turns biometric login on or off. Turning the switch on builds a cipher
 * manager, a prompt and its info, in that order, and then asks for a biometric with an encrypt
 * cipher. CryptoCallback is handed to createBiometricPrompt, and when it is invoked with a
 * CryptoObject it calls storeEncryptedCredentials. That method encrypts the username and password
 * and writes the ciphertext, IV and flags to the ConfigsSharedPrefs preferences. Turning the
 * switch off calls the inherited clearSecureCredentials.
 */
package com.soldara.ifapmobile.fragments;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import com.ifap.mobile.R;
import com.soldara.ifapmobile.IFAPApplication;
import com.soldara.ifapmobile.activities.CalendarActivity;
import com.soldara.ifapmobile.activities.LoginActivity;
import com.soldara.ifapmobile.activities.MessagesActivity;
import com.soldara.ifapmobile.activities.PaymentsActivity;
import com.soldara.ifapmobile.j.CipherFactory;
import com.soldara.ifapmobile.j.EncryptedData;
import com.soldara.ifapmobile.j.FingerprintCipher;
import com.soldara.ifapmobile.util.AppUtils;
import com.soldara.ifapmobile.util.PrefKeys;

import storage.prefs.shared.helper.SharedPrefsHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;

public final class MenuFragment extends BiometricFragment {
  /**
   * Stays null until onBiometricSwitchChanged builds it, and authenticateWithBiometrics reads it.
   * A null here makes the Kotlin helper throw UninitializedPropertyAccessException.
   */
  private BiometricPrompt biometricPrompt;
  private BiometricPrompt.PromptInfo promptInfo;
  /**
   * Created through CipherFactory.create when the switch is turned on. It makes the encrypt cipher
   * for the prompt, and later encrypts the credentials with the cipher the prompt returns.
   */
  private FingerprintCipher cryptographyManager;
  /**
   * Emptied through clearViewCache in onDestroyView. Nothing in this class adds entries to it.
   */
  public Map<Integer, View> viewCache = new LinkedHashMap<>();

  private static final void onPaymentsClick(MenuFragment fragment, View it) {
    Intrinsics.checkNotNullParameter(fragment, "fragment");
    fragment.startActivity(new Intent(fragment.getContext(), PaymentsActivity.class));
  }

  /**
   * Sets the fingerprint-dialog flag back to true, copies the stored server username and password
   * into the application's network credentials, then starts LoginActivity. A null username or
   * password throws at checkNotNull after the flag is already written but before any navigation.
   */
  private static final void onLogoutClick(SharedPreferences mSharedPreferences, MenuFragment fragment, View it) {
    Intrinsics.checkNotNullParameter(fragment, "fragment");
    SharedPrefsHelper prefsHelper = SharedPrefsHelper.instance;
    Intrinsics.checkNotNullExpressionValue(mSharedPreferences, "mSharedPreferences");
    prefsHelper.putBoolean(mSharedPreferences, PrefKeys.Companion.getIsShowFingerprintDialog(), true);
    IFAPApplication.Companion appCompanion = IFAPApplication.companion;
    AppUtils.Helper appUtils = AppUtils.Helper;
    String username = appUtils.getStringResource(PrefKeys.Companion.getServerUsername());
    Intrinsics.checkNotNull(username);
    appCompanion.setUsernameNetwork(username);
    String password = appUtils.getStringResource(PrefKeys.Companion.getServerPassword());
    Intrinsics.checkNotNull(password);
    appCompanion.setPasswordNetwork(password);
    Intent logoutIntent = new Intent(fragment.requireActivity().getApplicationContext(), LoginActivity.class);
    // NEW_TASK combined with CLEAR_TASK clears the existing task, so pressing back after logout
    // cannot return to this menu.
    logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    fragment.startActivity(logoutIntent);
    fragment.requireActivity().finish();
  }

  // Encrypts "username|password" with the authenticated cipher and stores ciphertext and IV
  private final void storeEncryptedCredentials(BiometricPrompt.CryptoObject result) {
    StringBuilder builder = new StringBuilder();
    IFAPApplication.Companion appCompanion = IFAPApplication.companion;
    Application application = appCompanion.getInstance();
    Intrinsics.checkNotNull(application);
    // The file name must match the one in onViewCreated, or the switch would not reflect the flags
    // written here.
    SharedPreferences mSharedPreferences = application.getSharedPreferences("ConfigsSharedPrefs", Context.MODE_PRIVATE);
    // The plaintext is the username, a pipe, then the password: username u1 with password p1 gives
    // "u1|p1". A null username or password is appended as the text null.
    StringBuilder credentials = builder.append(appCompanion.getUsername()).append("|").append(appCompanion.getPassword());
    FingerprintCipher manager = this.cryptographyManager;
    Cipher cipher = null;
    // A null manager means the switch flow has not run. The helper throws, so the assignment after
    // it is never reached.
    if (manager == null) {
      Intrinsics.throwUninitializedPropertyAccessException("cryptographyManager");
      manager = null;
    }

    String plaintext = credentials.toString();
    Intrinsics.checkNotNullExpressionValue(plaintext, "builder.toString()");
    // The cipher comes from the CryptoObject the prompt returned. A null result or cipher fails at
    // checkNotNull before anything is written.
    if (result != null) {
      cipher = result.getCipher();
    }
    Intrinsics.checkNotNull(cipher);
    EncryptedData encryptedData = manager.encrypt(plaintext, cipher);
    SharedPrefsHelper prefsHelper = SharedPrefsHelper.instance;
    Intrinsics.checkNotNullExpressionValue(mSharedPreferences, "mSharedPreferences");
    // Both byte arrays are stored as single-line Base64 strings because of NO_WRAP. The ciphertext
    // goes under the UserId key and the IV under its own key, and decryption needs both.
    prefsHelper.putString(mSharedPreferences, PrefKeys.Companion.getUserId(), Base64.encodeToString(encryptedData.getCiphertext(), Base64.NO_WRAP));
    prefsHelper.putString(mSharedPreferences, PrefKeys.Companion.getInitializationVector(), Base64.encodeToString(encryptedData.getInitializationVector(), Base64.NO_WRAP));
    // The dialog flag is cleared, and biometric login marked active, only after both values are
    // written. A failure above leaves them as they were.
    prefsHelper.putBoolean(mSharedPreferences, PrefKeys.Companion.getIsShowFingerprintDialog(), false);
    prefsHelper.putBoolean(mSharedPreferences, PrefKeys.Companion.getIsBiometricActivated(), true);
  }

  /**
   * Static entry point that lets CryptoCallback reach the private storeEncryptedCredentials.
   */
  public static final void onBiometricAuthenticated(MenuFragment fragment, BiometricPrompt.CryptoObject result) {
    fragment.storeEncryptedCredentials(result);
  }

  /**
   * Runs only when the device reports BIOMETRIC_SUCCESS. Otherwise it returns without a message,
   * and the switch stays checked with nothing stored.
   */
  private final void authenticateWithBiometrics() {
    BiometricManager biometricManager = BiometricManager.from(this.requireContext());
    if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
      try {
        // keeps the catch clause below legal for the checked exception
        if (false) {
          throw (KeyPermanentlyInvalidatedException) null;
        }
        FingerprintCipher manager = this.cryptographyManager;
        if (manager == null) {
          Intrinsics.throwUninitializedPropertyAccessException("cryptographyManager");
          manager = null;
        }

        // The cipher is tied to the key named by getSecretKeyName. If that key has been
        // invalidated, for example by a new biometric enrolment, creating the cipher raises
        // KeyPermanentlyInvalidatedException, which the catch below handles.
        Cipher cipherToEncrypt = manager.createEncryptCipher(IFAPApplication.companion.getSecretKeyName());
        BiometricPrompt prompt = this.biometricPrompt;
        if (prompt == null) {
          Intrinsics.throwUninitializedPropertyAccessException("biometricPrompt");
          prompt = null;
        }

        BiometricPrompt.PromptInfo info = this.promptInfo;
        if (info == null) {
          Intrinsics.throwUninitializedPropertyAccessException("promptInfo");
          info = null;
        }

        // Authentication is asynchronous. Its result arrives later through the callback given to
        // createBiometricPrompt, not as a return value here.
        prompt.authenticate(info, new BiometricPrompt.CryptoObject(cipherToEncrypt));
      } catch (KeyPermanentlyInvalidatedException e) {
        // Only a generic toast is shown. The switch is not reset and no flags change.
        Toast.makeText(this.requireContext(), "Error", Toast.LENGTH_SHORT).show();
      }
    }

  }

  /**
   * Runs on every user toggle. Turning the switch off clears the stored credentials right away,
   * while turning it on only starts the prompt flow.
   */
  private static final void onBiometricSwitchChanged(MenuFragment fragment, SharedPreferences mSharedPreferences, CompoundButton buttonView, boolean isChecked) {
    Intrinsics.checkNotNullParameter(fragment, "fragment");
    if (isChecked) {
      // Below API 23, or on a device without usable biometrics, turning the switch on does
      // nothing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        BiometricManager biometricManager = BiometricManager.from(fragment.requireContext());
        if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
          // All three fields are rebuilt on each turn-on and must be set before
          // authenticateWithBiometrics reads them.
          fragment.cryptographyManager = CipherFactory.create();
          fragment.biometricPrompt = fragment.createBiometricPrompt(new MenuFragment.CryptoCallback(fragment));
          fragment.promptInfo = fragment.buildPromptInfo();
          // The activated flag is saved once the prompt has succeeded and the credentials are
          // stored (storeEncryptedCredentials).
          fragment.authenticateWithBiometrics();
        }
      }

    } else {
      fragment.clearSecureCredentials(false);
    }
  }

  private static final void onCalendarClick(MenuFragment fragment, View it) {
    Intrinsics.checkNotNullParameter(fragment, "fragment");
    fragment.startActivity(new Intent(fragment.getContext(), CalendarActivity.class));
  }

  private static final void onMessagesClick(MenuFragment fragment, View it) {
    Intrinsics.checkNotNullParameter(fragment, "fragment");
    fragment.startActivity(new Intent(fragment.getContext(), MessagesActivity.class));
  }

  @Override
  public void clearViewCache() {
    this.viewCache.clear();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(view, "view");
    super.onViewCreated(view, savedInstanceState);
    Button calendarButton = (Button)view.findViewById(R.id.calendar_button);
    Button messagesButton = (Button)view.findViewById(R.id.mensagens_button);
    Button paymentsButton = (Button)view.findViewById(R.id.pagamentos_button);
    Switch biometricSwitch = (Switch)view.findViewById(R.id.biometric_switch);
    TextView logoutView = (TextView)view.findViewById(R.id.logout_txt_view);
    Application application = IFAPApplication.companion.getInstance();
    Intrinsics.checkNotNull(application);
    SharedPreferences mSharedPreferences = application.getSharedPreferences("ConfigsSharedPrefs", Context.MODE_PRIVATE);
    SharedPrefsHelper prefsHelper = SharedPrefsHelper.instance;
    Intrinsics.checkNotNullExpressionValue(mSharedPreferences, "mSharedPreferences");
    // With a default of false, a fresh install shows the switch as off.
    boolean isBiometricActive = prefsHelper.getBoolean(mSharedPreferences, PrefKeys.Companion.getIsBiometricActivated(), Boolean.FALSE);
    // The switch state is restored before its listener is attached below, so setting it here never
    // starts a biometric prompt.
    biometricSwitch.setChecked(isBiometricActive);
    MenuFragment fragment = this;
    biometricSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onBiometricSwitchChanged(fragment, mSharedPreferences, buttonView, isChecked));
    calendarButton.setOnClickListener(it -> onCalendarClick(fragment, it));
    messagesButton.setOnClickListener(it -> onMessagesClick(fragment, it));
    paymentsButton.setOnClickListener(it -> onPaymentsClick(fragment, it));
    logoutView.setOnClickListener(it -> onLogoutClick(mSharedPreferences, fragment, it));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(inflater, "inflater");
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.fragment_menu, container, false);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    this.clearViewCache();
  }

  // Forwards a successful biometric authentication to the fragment
  static final class CryptoCallback extends Lambda implements Function1 {
    /**
     * Held strongly for as long as the prompt keeps this callback.
     */
    final MenuFragment fragment;

    CryptoCallback(MenuFragment fragment) {
      // Arity 1 for Kotlin's Lambda base class, matching Function1.invoke.
      super(1);
      this.fragment = fragment;
    }

    public final void onAuthenticated(BiometricPrompt.CryptoObject it) {
      // A null CryptoObject throws here, before storeEncryptedCredentials does its own null
      // handling.
      Intrinsics.checkNotNullParameter(it, "it");
      MenuFragment.onBiometricAuthenticated(this.fragment, it);
    }

    @Override
    public Object invoke(Object result) {
      this.onAuthenticated((BiometricPrompt.CryptoObject)result);
      return Unit.INSTANCE;
    }
  }
}

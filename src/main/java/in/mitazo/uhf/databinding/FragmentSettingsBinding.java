/*
 * Binds the settings screen layout to typed fields: inflate builds the view tree from
 * R.layout.fragment_settings and hands its root to bind. bind looks up 61 child views by id, one
 * after another, and passes them with the root to a private constructor. Lookups run in field
 * order, and the first id not found ends the search and is reported by name in a
 * NullPointerException. Once built, the binding only holds final references to the inflated views
 * and keeps no other state.
 */
package in.mitazo.uhf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;

import in.mitazo.uhf.R;

/**
 * Immutable holder: every field is final and, once construction finishes, non-null, and getRoot
 * returns the same LinearLayout that bind received.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which satisfies the ViewBinding interface; its
   * type is LinearLayout because bind casts the root view to that class.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view field below is set once in the constructor and cannot be reassigned; its
   * declared type is the type bind cast the found view to.
   */
  @NonNull
  public final TextView alertEvery;

  @NonNull
  public final TextView alertUnique;

  @NonNull
  public final TextView beepMsValue;

  @NonNull
  public final TextView beepVolValue;

  /**
   * Declared as TextView, not a button class, so only TextView methods are available here; a
   * layout view with this id must be a TextView or subclass, or bind fails with
   * ClassCastException.
   */
  @NonNull
  public final TextView btnClearSessions;

  @NonNull
  public final TextView btnKeyboardMode;

  @NonNull
  public final TextView btnResetDefaults;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final TextView btnTestFeedback;

  /**
   * EditText fields expose their text through getText, which returns the live Editable of the box,
   * so it reflects current input rather than a copy taken at bind time.
   */
  @NonNull
  public final EditText fieldLedAddr;

  @NonNull
  public final EditText fieldLedLen;

  @NonNull
  public final EditText fieldPrefix;

  @NonNull
  public final EditText fieldWebhook;

  /**
   * A LinearLayout reference, so its children can be inspected or changed through ViewGroup
   * methods such as addView and removeAllViews.
   */
  @NonNull
  public final LinearLayout fieldsContainer;

  @NonNull
  public final TextView fieldsPreview;

  @NonNull
  public final TextView kbPreview;

  @NonNull
  public final TextView kbStatus;

  @NonNull
  public final TextView ledHint;

  @NonNull
  public final TextView powerScale;

  @NonNull
  public final TextView powerValue;

  @NonNull
  public final TextView readerInfo;

  @NonNull
  public final LinearLayout rowWebhook;

  @NonNull
  public final TextView secAcq;

  @NonNull
  public final TextView secAppearance;

  @NonNull
  public final TextView secData;

  @NonNull
  public final TextView secFeedback;

  @NonNull
  public final TextView secLed;

  @NonNull
  public final TextView secReader;

  @NonNull
  public final TextView secWedge;

  @NonNull
  public final LinearLayout sectionAcq;

  @NonNull
  public final LinearLayout sectionAppearance;

  @NonNull
  public final LinearLayout sectionData;

  @NonNull
  public final LinearLayout sectionFeedback;

  @NonNull
  public final LinearLayout sectionLed;

  @NonNull
  public final LinearLayout sectionReader;

  @NonNull
  public final LinearLayout sectionWedge;

  /**
   * SeekBar fields report their position through getProgress; nothing in this class sets or checks
   * the range.
   */
  @NonNull
  public final SeekBar seekBeepMs;

  @NonNull
  public final SeekBar seekBeepVol;

  @NonNull
  public final SeekBar seekPower;

  @NonNull
  public final LinearLayout sourcesContainer;

  /**
   * Spinner selections are read through the AdapterView API, for example getSelectedItemPosition,
   * which returns AdapterView.INVALID_POSITION when nothing is selected.
   */
  @NonNull
  public final Spinner spLedBank;

  @NonNull
  public final Spinner spRegion;

  @NonNull
  public final Spinner spSession;

  @NonNull
  public final Spinner spSuffix;

  @NonNull
  public final Spinner spTarget;

  @NonNull
  public final Spinner spTrigger;

  @NonNull
  public final Spinner spUkbEncoding;

  @NonNull
  public final Spinner spUkbRepeat;

  /**
   * Typed as MaterialSwitch, so bind fails with ClassCastException if the layout puts a switch of
   * another class under this id.
   */
  @NonNull
  public final MaterialSwitch swAuto;

  @NonNull
  public final MaterialSwitch swBeep;

  @NonNull
  public final MaterialSwitch swHaptics;

  @NonNull
  public final MaterialSwitch swLed;

  @NonNull
  public final MaterialSwitch swVolume;

  @NonNull
  public final TextView themeDark;

  @NonNull
  public final TextView themeLight;

  @NonNull
  public final TextView themeSystem;

  @NonNull
  public final TextView versionText;

  @NonNull
  public final TextView vibLight;

  @NonNull
  public final TextView vibNormal;

  @NonNull
  public final TextView vibOff;

  @NonNull
  public final TextView vibStrong;

  /**
   * Private so that bind is the only way to build an instance, which means every argument has
   * already been checked non-null. The parameter order must match the argument list in the call at
   * the end of bind; many neighbours share a type, so a swap would still compile.
   */
  private FragmentSettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView alertEvery,
      @NonNull TextView alertUnique, @NonNull TextView beepMsValue, @NonNull TextView beepVolValue,
      @NonNull TextView btnClearSessions, @NonNull TextView btnKeyboardMode,
      @NonNull TextView btnResetDefaults, @NonNull TextView btnSave,
      @NonNull TextView btnTestFeedback, @NonNull EditText fieldLedAddr,
      @NonNull EditText fieldLedLen, @NonNull EditText fieldPrefix, @NonNull EditText fieldWebhook,
      @NonNull LinearLayout fieldsContainer, @NonNull TextView fieldsPreview,
      @NonNull TextView kbPreview, @NonNull TextView kbStatus, @NonNull TextView ledHint,
      @NonNull TextView powerScale, @NonNull TextView powerValue, @NonNull TextView readerInfo,
      @NonNull LinearLayout rowWebhook, @NonNull TextView secAcq, @NonNull TextView secAppearance,
      @NonNull TextView secData, @NonNull TextView secFeedback, @NonNull TextView secLed,
      @NonNull TextView secReader, @NonNull TextView secWedge, @NonNull LinearLayout sectionAcq,
      @NonNull LinearLayout sectionAppearance, @NonNull LinearLayout sectionData,
      @NonNull LinearLayout sectionFeedback, @NonNull LinearLayout sectionLed,
      @NonNull LinearLayout sectionReader, @NonNull LinearLayout sectionWedge,
      @NonNull SeekBar seekBeepMs, @NonNull SeekBar seekBeepVol, @NonNull SeekBar seekPower,
      @NonNull LinearLayout sourcesContainer, @NonNull Spinner spLedBank, @NonNull Spinner spRegion,
      @NonNull Spinner spSession, @NonNull Spinner spSuffix, @NonNull Spinner spTarget,
      @NonNull Spinner spTrigger, @NonNull Spinner spUkbEncoding, @NonNull Spinner spUkbRepeat,
      @NonNull MaterialSwitch swAuto, @NonNull MaterialSwitch swBeep,
      @NonNull MaterialSwitch swHaptics, @NonNull MaterialSwitch swLed,
      @NonNull MaterialSwitch swVolume, @NonNull TextView themeDark, @NonNull TextView themeLight,
      @NonNull TextView themeSystem, @NonNull TextView versionText, @NonNull TextView vibLight,
      @NonNull TextView vibNormal, @NonNull TextView vibOff, @NonNull TextView vibStrong) {
    // Plain field copies with no checks; the order of assignments has no effect because none reads
    // another field.
    this.rootView = rootView;
    this.alertEvery = alertEvery;
    this.alertUnique = alertUnique;
    this.beepMsValue = beepMsValue;
    this.beepVolValue = beepVolValue;
    this.btnClearSessions = btnClearSessions;
    this.btnKeyboardMode = btnKeyboardMode;
    this.btnResetDefaults = btnResetDefaults;
    this.btnSave = btnSave;
    this.btnTestFeedback = btnTestFeedback;
    this.fieldLedAddr = fieldLedAddr;
    this.fieldLedLen = fieldLedLen;
    this.fieldPrefix = fieldPrefix;
    this.fieldWebhook = fieldWebhook;
    this.fieldsContainer = fieldsContainer;
    this.fieldsPreview = fieldsPreview;
    this.kbPreview = kbPreview;
    this.kbStatus = kbStatus;
    this.ledHint = ledHint;
    this.powerScale = powerScale;
    this.powerValue = powerValue;
    this.readerInfo = readerInfo;
    this.rowWebhook = rowWebhook;
    this.secAcq = secAcq;
    this.secAppearance = secAppearance;
    this.secData = secData;
    this.secFeedback = secFeedback;
    this.secLed = secLed;
    this.secReader = secReader;
    this.secWedge = secWedge;
    this.sectionAcq = sectionAcq;
    this.sectionAppearance = sectionAppearance;
    this.sectionData = sectionData;
    this.sectionFeedback = sectionFeedback;
    this.sectionLed = sectionLed;
    this.sectionReader = sectionReader;
    this.sectionWedge = sectionWedge;
    this.seekBeepMs = seekBeepMs;
    this.seekBeepVol = seekBeepVol;
    this.seekPower = seekPower;
    this.sourcesContainer = sourcesContainer;
    this.spLedBank = spLedBank;
    this.spRegion = spRegion;
    this.spSession = spSession;
    this.spSuffix = spSuffix;
    this.spTarget = spTarget;
    this.spTrigger = spTrigger;
    this.spUkbEncoding = spUkbEncoding;
    this.spUkbRepeat = spUkbRepeat;
    this.swAuto = swAuto;
    this.swBeep = swBeep;
    this.swHaptics = swHaptics;
    this.swLed = swLed;
    this.swVolume = swVolume;
    this.themeDark = themeDark;
    this.themeLight = themeLight;
    this.themeSystem = themeSystem;
    this.versionText = versionText;
    this.vibLight = vibLight;
    this.vibNormal = vibNormal;
    this.vibOff = vibOff;
    this.vibStrong = vibStrong;
  }

  /**
   * Returns the stored root without creating anything, so repeated calls give the same instance.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating with no parent; with a null parent LayoutInflater cannot build layout
   * params for the root, so the root's layout_ attributes from the XML are not applied.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates and binds in one step; when attachToParent is true, parent must be non-null, since it
   * is used directly in addView.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false even when attaching lets LayoutInflater use the parent only to generate layout
    // params, while the explicit addView below does the attaching; either way the returned view is
    // the layout's own root, not the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      // Adds the root as the parent's last child, using the layout params built during inflation.
      parent.addView(root);
    }
    // Binding runs on the inflated root, so the same lookups apply whether or not it was attached.
    return bind(root);
  }

  /**
   * Works on any already-inflated view tree, not only one from inflate; rootView must be a
   * LinearLayout holding all 61 ids below, or an exception is thrown.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Lookups stop at the first missing view; its id is reported after the block.
    int id;
    // The labeled block lets any failed lookup jump straight past it with break, without nested
    // ifs; only the return inside leaves the method normally, so falling out of the block always
    // means a view was missing.
    missingId: {
      // id is assigned before each lookup so that, when a break leaves the block, it still holds
      // the id that failed; for example, if alert_every is found but alert_unique is not, id
      // equals R.id.alert_unique at the throw.
      id = R.id.alert_every;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself. The generic return type is inferred from this variable, so a view of another class
      // with this id causes ClassCastException rather than null.
      TextView alertEvery = ViewBindings.findChildViewById(rootView, id);
      // A null result means no descendant has this id, so the remaining lookups are skipped.
      if (alertEvery == null) {
        break missingId;
      }

      id = R.id.alert_unique;
      TextView alertUnique = ViewBindings.findChildViewById(rootView, id);
      if (alertUnique == null) {
        break missingId;
      }

      id = R.id.beep_ms_value;
      TextView beepMsValue = ViewBindings.findChildViewById(rootView, id);
      if (beepMsValue == null) {
        break missingId;
      }

      id = R.id.beep_vol_value;
      TextView beepVolValue = ViewBindings.findChildViewById(rootView, id);
      if (beepVolValue == null) {
        break missingId;
      }

      id = R.id.btn_clear_sessions;
      TextView btnClearSessions = ViewBindings.findChildViewById(rootView, id);
      if (btnClearSessions == null) {
        break missingId;
      }

      id = R.id.btn_keyboard_mode;
      TextView btnKeyboardMode = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboardMode == null) {
        break missingId;
      }

      id = R.id.btn_reset_defaults;
      TextView btnResetDefaults = ViewBindings.findChildViewById(rootView, id);
      if (btnResetDefaults == null) {
        break missingId;
      }

      id = R.id.btn_save;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btn_test_feedback;
      TextView btnTestFeedback = ViewBindings.findChildViewById(rootView, id);
      if (btnTestFeedback == null) {
        break missingId;
      }

      // The same pattern repeats with EditText; the cast happens on assignment, so an id given to
      // a plain TextView in the layout fails here even though TextView is EditText's parent class.
      id = R.id.field_led_addr;
      EditText fieldLedAddr = ViewBindings.findChildViewById(rootView, id);
      if (fieldLedAddr == null) {
        break missingId;
      }

      id = R.id.field_led_len;
      EditText fieldLedLen = ViewBindings.findChildViewById(rootView, id);
      if (fieldLedLen == null) {
        break missingId;
      }

      id = R.id.field_prefix;
      EditText fieldPrefix = ViewBindings.findChildViewById(rootView, id);
      if (fieldPrefix == null) {
        break missingId;
      }

      id = R.id.field_webhook;
      EditText fieldWebhook = ViewBindings.findChildViewById(rootView, id);
      if (fieldWebhook == null) {
        break missingId;
      }

      // Duplicate ids are not rejected: if two views share this id, the search returns the first
      // one found and the other is never bound.
      id = R.id.fields_container;
      LinearLayout fieldsContainer = ViewBindings.findChildViewById(rootView, id);
      if (fieldsContainer == null) {
        break missingId;
      }

      id = R.id.fields_preview;
      TextView fieldsPreview = ViewBindings.findChildViewById(rootView, id);
      if (fieldsPreview == null) {
        break missingId;
      }

      id = R.id.kb_preview;
      TextView kbPreview = ViewBindings.findChildViewById(rootView, id);
      if (kbPreview == null) {
        break missingId;
      }

      id = R.id.kb_status;
      TextView kbStatus = ViewBindings.findChildViewById(rootView, id);
      if (kbStatus == null) {
        break missingId;
      }

      id = R.id.led_hint;
      TextView ledHint = ViewBindings.findChildViewById(rootView, id);
      if (ledHint == null) {
        break missingId;
      }

      id = R.id.power_scale;
      TextView powerScale = ViewBindings.findChildViewById(rootView, id);
      if (powerScale == null) {
        break missingId;
      }

      id = R.id.power_value;
      TextView powerValue = ViewBindings.findChildViewById(rootView, id);
      if (powerValue == null) {
        break missingId;
      }

      id = R.id.reader_info;
      TextView readerInfo = ViewBindings.findChildViewById(rootView, id);
      if (readerInfo == null) {
        break missingId;
      }

      id = R.id.row_webhook;
      LinearLayout rowWebhook = ViewBindings.findChildViewById(rootView, id);
      if (rowWebhook == null) {
        break missingId;
      }

      id = R.id.sec_acq;
      TextView secAcq = ViewBindings.findChildViewById(rootView, id);
      if (secAcq == null) {
        break missingId;
      }

      id = R.id.sec_appearance;
      TextView secAppearance = ViewBindings.findChildViewById(rootView, id);
      if (secAppearance == null) {
        break missingId;
      }

      id = R.id.sec_data;
      TextView secData = ViewBindings.findChildViewById(rootView, id);
      if (secData == null) {
        break missingId;
      }

      id = R.id.sec_feedback;
      TextView secFeedback = ViewBindings.findChildViewById(rootView, id);
      if (secFeedback == null) {
        break missingId;
      }

      id = R.id.sec_led;
      TextView secLed = ViewBindings.findChildViewById(rootView, id);
      if (secLed == null) {
        break missingId;
      }

      id = R.id.sec_reader;
      TextView secReader = ViewBindings.findChildViewById(rootView, id);
      if (secReader == null) {
        break missingId;
      }

      id = R.id.sec_wedge;
      TextView secWedge = ViewBindings.findChildViewById(rootView, id);
      if (secWedge == null) {
        break missingId;
      }

      id = R.id.section_acq;
      LinearLayout sectionAcq = ViewBindings.findChildViewById(rootView, id);
      if (sectionAcq == null) {
        break missingId;
      }

      id = R.id.section_appearance;
      LinearLayout sectionAppearance = ViewBindings.findChildViewById(rootView, id);
      if (sectionAppearance == null) {
        break missingId;
      }

      id = R.id.section_data;
      LinearLayout sectionData = ViewBindings.findChildViewById(rootView, id);
      if (sectionData == null) {
        break missingId;
      }

      id = R.id.section_feedback;
      LinearLayout sectionFeedback = ViewBindings.findChildViewById(rootView, id);
      if (sectionFeedback == null) {
        break missingId;
      }

      id = R.id.section_led;
      LinearLayout sectionLed = ViewBindings.findChildViewById(rootView, id);
      if (sectionLed == null) {
        break missingId;
      }

      id = R.id.section_reader;
      LinearLayout sectionReader = ViewBindings.findChildViewById(rootView, id);
      if (sectionReader == null) {
        break missingId;
      }

      id = R.id.section_wedge;
      LinearLayout sectionWedge = ViewBindings.findChildViewById(rootView, id);
      if (sectionWedge == null) {
        break missingId;
      }

      // SeekBar lookups follow; their progress values are not read or checked during binding, only
      // the view's presence and class.
      id = R.id.seek_beep_ms;
      SeekBar seekBeepMs = ViewBindings.findChildViewById(rootView, id);
      if (seekBeepMs == null) {
        break missingId;
      }

      id = R.id.seek_beep_vol;
      SeekBar seekBeepVol = ViewBindings.findChildViewById(rootView, id);
      if (seekBeepVol == null) {
        break missingId;
      }

      id = R.id.seek_power;
      SeekBar seekPower = ViewBindings.findChildViewById(rootView, id);
      if (seekPower == null) {
        break missingId;
      }

      id = R.id.sources_container;
      LinearLayout sourcesContainer = ViewBindings.findChildViewById(rootView, id);
      if (sourcesContainer == null) {
        break missingId;
      }

      // Spinner lookups check only that the view exists and has the right class; whether it has an
      // adapter or entries is not part of binding.
      id = R.id.sp_led_bank;
      Spinner spLedBank = ViewBindings.findChildViewById(rootView, id);
      if (spLedBank == null) {
        break missingId;
      }

      id = R.id.sp_region;
      Spinner spRegion = ViewBindings.findChildViewById(rootView, id);
      if (spRegion == null) {
        break missingId;
      }

      id = R.id.sp_session;
      Spinner spSession = ViewBindings.findChildViewById(rootView, id);
      if (spSession == null) {
        break missingId;
      }

      id = R.id.sp_suffix;
      Spinner spSuffix = ViewBindings.findChildViewById(rootView, id);
      if (spSuffix == null) {
        break missingId;
      }

      id = R.id.sp_target;
      Spinner spTarget = ViewBindings.findChildViewById(rootView, id);
      if (spTarget == null) {
        break missingId;
      }

      id = R.id.sp_trigger;
      Spinner spTrigger = ViewBindings.findChildViewById(rootView, id);
      if (spTrigger == null) {
        break missingId;
      }

      id = R.id.sp_ukb_encoding;
      Spinner spUkbEncoding = ViewBindings.findChildViewById(rootView, id);
      if (spUkbEncoding == null) {
        break missingId;
      }

      id = R.id.sp_ukb_repeat;
      Spinner spUkbRepeat = ViewBindings.findChildViewById(rootView, id);
      if (spUkbRepeat == null) {
        break missingId;
      }

      // No checked state is set here; isChecked later reports whatever the inflated view holds.
      id = R.id.sw_auto;
      MaterialSwitch swAuto = ViewBindings.findChildViewById(rootView, id);
      if (swAuto == null) {
        break missingId;
      }

      id = R.id.sw_beep;
      MaterialSwitch swBeep = ViewBindings.findChildViewById(rootView, id);
      if (swBeep == null) {
        break missingId;
      }

      id = R.id.sw_haptics;
      MaterialSwitch swHaptics = ViewBindings.findChildViewById(rootView, id);
      if (swHaptics == null) {
        break missingId;
      }

      id = R.id.sw_led;
      MaterialSwitch swLed = ViewBindings.findChildViewById(rootView, id);
      if (swLed == null) {
        break missingId;
      }

      id = R.id.sw_volume;
      MaterialSwitch swVolume = ViewBindings.findChildViewById(rootView, id);
      if (swVolume == null) {
        break missingId;
      }

      id = R.id.theme_dark;
      TextView themeDark = ViewBindings.findChildViewById(rootView, id);
      if (themeDark == null) {
        break missingId;
      }

      id = R.id.theme_light;
      TextView themeLight = ViewBindings.findChildViewById(rootView, id);
      if (themeLight == null) {
        break missingId;
      }

      id = R.id.theme_system;
      TextView themeSystem = ViewBindings.findChildViewById(rootView, id);
      if (themeSystem == null) {
        break missingId;
      }

      id = R.id.version_text;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      id = R.id.vib_light;
      TextView vibLight = ViewBindings.findChildViewById(rootView, id);
      if (vibLight == null) {
        break missingId;
      }

      id = R.id.vib_normal;
      TextView vibNormal = ViewBindings.findChildViewById(rootView, id);
      if (vibNormal == null) {
        break missingId;
      }

      id = R.id.vib_off;
      TextView vibOff = ViewBindings.findChildViewById(rootView, id);
      if (vibOff == null) {
        break missingId;
      }

      // Last lookup: reaching the return below means all 61 child views were found with the
      // expected classes.
      id = R.id.vib_strong;
      TextView vibStrong = ViewBindings.findChildViewById(rootView, id);
      if (vibStrong == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after every child lookup succeeds, so a root of
      // another class passes all lookups and then fails here with ClassCastException; the
      // arguments follow the constructor's parameter order exactly.
      return new FragmentSettingsBinding((LinearLayout) rootView, alertEvery, alertUnique,
          beepMsValue, beepVolValue, btnClearSessions, btnKeyboardMode, btnResetDefaults, btnSave,
          btnTestFeedback, fieldLedAddr, fieldLedLen, fieldPrefix, fieldWebhook, fieldsContainer,
          fieldsPreview, kbPreview, kbStatus, ledHint, powerScale, powerValue, readerInfo,
          rowWebhook, secAcq, secAppearance, secData, secFeedback, secLed, secReader, secWedge,
          sectionAcq, sectionAppearance, sectionData, sectionFeedback, sectionLed, sectionReader,
          sectionWedge, seekBeepMs, seekBeepVol, seekPower, sourcesContainer, spLedBank, spRegion,
          spSession, spSuffix, spTarget, spTrigger, spUkbEncoding, spUkbRepeat, swAuto, swBeep,
          swHaptics, swLed, swVolume, themeDark, themeLight, themeSystem, versionText, vibLight,
          vibNormal, vibOff, vibStrong);
    }
    // getResourceName turns the numeric id back into its full name in the form package:id/entry,
    // so a missing R.id.seek_power gives a message ending in id/seek_power; if the id is unknown
    // to these resources it throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown rather than returning null, so any binding bind returns has all fields set; a caller
    // that wants to recover from a missing view has to catch this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

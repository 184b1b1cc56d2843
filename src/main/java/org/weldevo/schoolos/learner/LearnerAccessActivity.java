/*
 * Runs the learner sign-in flow in one Activity and builds every screen in code. onCreate checks
 * the stored profile: if it has a deviceId, the approval-pending screen opens; otherwise the
 * sign-in form opens. Each screen goes through showScreen, which replaces the content view and
 * points the shared content, feedback and progress fields at the new screen's views. Network work
 * goes through runInBackground onto a single-thread executor, and the requestInFlight flag gates
 * it. pollTask is posted on the main handler on each resume and removed on pause and destroy.
 */
package org.weldevo.schoolos.learner;

import app.learner.LearnerStore;
import data.ProfileRequest;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.learner.ui.AccessActionRunnable;
import app.learner.ui.AccessViewBuilder;
import app.learner.ui.ActionClickListener3;
import app.learner.ui.ActivityTask;
import app.learner.ui.ApiClient;
import app.learner.ui.InsetsPaddingListener;
import app.learner.ui.LearnerAccessAction;
import app.learner.ui.LearnerAccessRequestAction;
import app.learner.ui.LearnerAccessResultHandler;
import app.learner.ui.NavigationAction;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class LearnerAccessActivity extends Activity {
   /**
    * Resolved on the first ui() call, so the builder is created only once the activity exists as a
    * Context.
    */
   public final Lazy uiBuilder = LazyKt.lazy(new LearnerAccessAction(this, 3));
   /**
    * Set only while the approval-pending screen is shown; showScreen clears it so the input of a
    * replaced screen is not kept.
    */
   public EditText authCodeInput;
   public LinearLayout content;
   /**
    * One worker thread, so background requests run one after another off the UI thread; onDestroy
    * shuts it down.
    */
   public final ExecutorService executor;
   public TextView feedback;
   /**
    * Bound to the main looper, so anything posted here, pollTask included, runs on the UI thread
    * and may touch views.
    */
   public final Handler mainHandler;
   /**
    * Holds the authenticator section of the pending screen; its visibility was chosen from
    * mfaRequired when it was built.
    */
   public LinearLayout mfaLayout;
   /**
    * Read only when showApprovalPending builds its screen; showSignIn resets it to false.
    */
   public boolean mfaRequired;
   public final Lazy accentColorSupplier;
   public ApiClient pushRegistrar;
   public ProgressBar progress;
   /**
    * One instance is kept so the same Runnable can be posted and later removed with
    * removeCallbacks.
    */
   public final ProfileRequest pollTask;
   /**
    * Set by runInBackground; while it is true, runInBackground and submitWithCode start no new
    * request.
    */
   public boolean requestInFlight;
   /**
    * True between onResume and onPause.
    */
   public boolean resumed;
   public final Lazy textColorSupplier;
   public final Lazy regularTypefaceSupplier;
   public final Lazy boldTypefaceSupplier;
   /**
    * Created in onCreate, so anything that reads the profile must run after onCreate.
    */
   public LearnerStore store;

   /**
    * The colour and typeface suppliers are lazy, so no resources are read during construction.
    */
   public LearnerAccessActivity() {
      this.executor = Executors.newSingleThreadExecutor();
      this.mainHandler = new Handler(Looper.getMainLooper());
      this.accentColorSupplier = LazyKt.lazy(new LearnerAccessAction(this, 4));
      this.textColorSupplier = LazyKt.lazy(new LearnerAccessAction(this, 5));
      this.regularTypefaceSupplier = LazyKt.lazy(new LearnerAccessAction(this, 6));
      this.boldTypefaceSupplier = LazyKt.lazy(new LearnerAccessAction(this, 7));
      this.pollTask = new ProfileRequest(5, this);
   }

   /**
    * The first call builds the AccessViewBuilder through the lazy supplier, and later calls return
    * the same instance.
    */
   public final AccessViewBuilder ui() {
      return (AccessViewBuilder) this.uiBuilder.getValue();
   }

   /**
    * The lazy value is boxed, so it is unboxed through Number to an int colour.
    */
   public final int accentColor() {
      return ((Number) this.accentColorSupplier.getValue()).intValue();
   }

   /**
    * Does nothing while a request is in flight or when the stored profile has no deviceId.
    * Otherwise it sends the stored device credentials, plus mfaCode when one is given, through
    * runInBackground.
    */
   public final void submitWithCode(String mfaCode) {
      try {
         if (!this.requestInFlight) {
            JSONObject profile = this.store.profile();
            if (profile != null && profile.has("deviceId")) {
               JSONObject credentials = this.buildDeviceCredentials();
               // A null code means no second factor is sent, only deviceId and deviceSecret.
               if (mfaCode != null) {
                  credentials.put("mfaCode", mfaCode);
               }

               this.runInBackground(new LearnerAccessRequestAction(this, credentials, 0), new LearnerAccessResultHandler(this, 0));
            }
         }
      } catch (JSONException e) {
         // The JSONException reaches the caller unchanged, even though this method declares no
         // checked exception.
         throw rethrow(e);
      }
   }

   // Bit 2 of defaults means no size was given, so the body size of 16sp is used.
   public static TextView createBodyText(LearnerAccessActivity activity, String text, float size, int defaults) {
      // With defaults 6, 6 & 2 is 2, so 16sp is used and the passed 0 is ignored; with defaults 4,
      // 4 & 2 is 0, so the passed size such as 14sp is kept.
      return activity.createTextView(text, (defaults & 2) != 0 ? 16.0F : size, false);
   }

   /**
    * Sets 5dp of padding above and 10dp below, plus 3dp of extra line spacing. Text colour and
    * typeface come from the shared lazy suppliers, so every label built here matches.
    */
   public final TextView createTextView(String text, float size, boolean bold) {
      TextView view = new TextView(this);
      view.setText(text);
      view.setTextSize(size);
      view.setTypeface(bold ? (Typeface) this.boldTypefaceSupplier.getValue() : (Typeface) this.regularTypefaceSupplier.getValue());
      view.setTextColor(((Number) this.textColorSupplier.getValue()).intValue());
      view.setPadding(0, this.dp(5), 0, this.dp(10));
      view.setLineSpacing(this.dp(3), 1.0F);
      return view;
   }

   /**
    * Scales by screen density and truncates toward zero; for example, dp(5) at density 1.5 gives
    * 7.5, which becomes 7 pixels.
    */
   public final int dp(int value) {
      return (int) (value * this.getResources().getDisplayMetrics().density);
   }

   /**
    * Adds a bold 13sp label and then the field to layout, and returns the field so the caller can
    * read or prefill it.
    */
   public final EditText addInputField(LinearLayout layout, String label) {
      EditText input = new EditText(this);
      // The id must exist before setLabelFor, because the label refers to the field by id for
      // accessibility.
      input.setId(View.generateViewId());
      int inputId = input.getId();
      input.setContentDescription(label);
      input.setHint(label);
      input.setTextSize(16.0F);
      input.setTypeface((Typeface) this.regularTypefaceSupplier.getValue());
      TextView labelView = this.createTextView(label, 13.0F, true);
      labelView.setLabelFor(inputId);
      layout.addView(labelView);
      input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      input.setSingleLine(true);
      // The framework neither saves nor restores this text; the screens fill the fields
      // themselves.
      input.setSaveEnabled(false);
      input.setTextColor(((Number) this.textColorSupplier.getValue()).intValue());
      input.setMinimumHeight(this.dp(56));
      input.setPadding(this.dp(14), this.dp(10), this.dp(14), this.dp(10));
      GradientDrawable background = new GradientDrawable();
      background.setColor(Color.WHITE);
      background.setCornerRadius(this.dp(12));
      background.setStroke(this.dp(1), Color.rgb(210, 225, 220));
      input.setBackground(background);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.bottomMargin = this.dp(16);
      layout.addView(input, params);
      return input;
   }

   /**
    * Primary buttons get white text on the accent colour, and the others get accent text on the
    * soft brand colour. Either way, the ripple is drawn over a rounded background and the click
    * goes through ActionClickListener3.
    */
   public final Button addButton(LinearLayout layout, String text, boolean primary, Function0 action) {
      Button button = new Button(this);
      button.setText(text);
      button.setAllCaps(false);
      button.setTextSize(15.0F);
      button.setTypeface((Typeface) this.boldTypefaceSupplier.getValue());
      button.setMinimumHeight(this.dp(52));
      button.setTextColor(primary ? Color.WHITE : this.accentColor());
      // A null animator removes the default press elevation animation that Button otherwise
      // applies.
      button.setStateListAnimator(null);
      button.setBackground(new RippleDrawable(ColorStateList.valueOf(571368572),
              this.ui().roundedBackground(primary ? this.accentColor() : this.getColor(R.color.brand_primary_soft), 14), null));
      button.setPadding(this.dp(16), this.dp(12), this.dp(16), this.dp(12));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.topMargin = this.dp(5);
      params.bottomMargin = this.dp(5);
      layout.addView(button, params);
      button.setOnClickListener(new ActionClickListener3(this, action, 0));
      return button;
   }

   /**
    * Clearing mfaRequired first means a pending screen built later hides its authenticator section
    * until the flag is set again.
    */
   public final void showSignIn() {
      this.mfaRequired = false;
      this.showScreen("Welcome back");
      AccessViewBuilder builder = this.ui();
      LinearLayout card = builder.addCard(this.content, builder.surfaceColor);
      AccessViewBuilder.addInfoChip(this.ui(), card, "LEARNER SIGN IN");
      card.addView(this.createTextView("Sign in with your admission number", 23.0F, true));
      // defaults is 4 and bit 2 is clear, so the text is 14sp.
      card.addView(createBodyText(this, "Enter your details. Your school approves this phone.", 14.0F, 4));
      JSONObject profile = this.store.profile();
      SharedPreferences preferences = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
      EditText schoolCodeInput = this.addInputField(card, "School code");
      String admissionNumber = "";
      String schoolCode;
      // With no stored profile, the school code falls back to the "schoolCode" preference, or to
      // an empty string.
      if (profile == null || (schoolCode = profile.optString("schoolCode")) == null) {
         schoolCode = preferences.getString("schoolCode", "");
      }

      schoolCodeInput.setText(schoolCode);
      EditText admissionInput = this.addInputField(card, "Admission number");
      // Without a stored profile, the admission number stays empty.
      if (profile != null) {
         String storedAdmission = profile.optString("admissionNumber");
         if (storedAdmission != null) {
            admissionNumber = storedAdmission;
         }
      }

      admissionInput.setText(admissionNumber);
      this.addButton(card, "Request school approval", true, new AccessActionRunnable(schoolCodeInput, admissionInput, this, preferences, 0));
      this.ui().addListItem(this.content, "Use email and password", "Sign in with an existing school account", R.drawable.ic_email, new LearnerAccessAction(this, 8));
   }

   /**
    * Builds one of two layouts, and in both it sets content, feedback and progress. It first
    * clears authCodeInput and mfaLayout so that nothing points at views of the replaced screen.
    */
   public final void showScreen(String title) {
      this.authCodeInput = null;
      this.mfaLayout = null;
      // Only the exact title "Welcome back", which showSignIn uses, gets the hero layout with a
      // back button. Every other title gets the plain header layout.
      if (title.equals("Welcome back")) {
         // This branch builds its own AccessViewBuilder instead of the lazy one from ui().
         AccessViewBuilder builder = new AccessViewBuilder(this);
         LinearLayout root = new LinearLayout(this);
         root.setOrientation(LinearLayout.VERTICAL);
         root.setBackgroundColor(this.getColor(R.color.screen_background));
         root.setFocusableInTouchMode(true);
         AccessViewBuilder.consumeWindowInsets(root);
         ScrollView scroll = new ScrollView(this);
         // Stretches the column to at least the viewport height, so short content still fills the
         // screen.
         scroll.setFillViewport(true);
         scroll.setVerticalScrollBarEnabled(false);
         LinearLayout column = new LinearLayout(this);
         column.setOrientation(LinearLayout.VERTICAL);
         column.setPadding(builder.dp(24), builder.dp(16), builder.dp(24), builder.dp(24));
         LinearLayout header = new LinearLayout(this);
         header.setOrientation(LinearLayout.HORIZONTAL);
         header.setGravity(Gravity.CENTER_VERTICAL);
         ImageButton backButton = builder.iconButton(R.drawable.ic_back, "Back to welcome", new NavigationAction(this, 0));
         // A 48dp square gives the back button a full-size touch target.
         ViewGroup.MarginLayoutParams backParams = new LinearLayout.LayoutParams(builder.dp(48), builder.dp(48));
         backParams.setMarginEnd(builder.dp(14));
         header.addView(backButton, backParams);
         header.addView(builder.brandHeader());
         column.addView(header);
         LinearLayout hero = new LinearLayout(this);
         hero.setOrientation(LinearLayout.VERTICAL);
         hero.setPadding(builder.dp(22), builder.dp(22), builder.dp(22), builder.dp(22));
         int accent = builder.accentColor;
         hero.setBackground(builder.roundedBackground(accent, 7));
         View logo = builder.icon(R.drawable.ic_school, Color.WHITE);
         logo.setPadding(builder.dp(10), builder.dp(10), builder.dp(10), builder.dp(10));
         logo.setBackground(builder.roundedBackground(-14649971, 14));
         LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(builder.dp(44), builder.dp(44));
         logoParams.bottomMargin = builder.dp(12);
         hero.addView(logo, logoParams);
         hero.addView(builder.text(title, 30.0F, true, Color.WHITE));
         hero.addView(AccessViewBuilder.textWithDefaults(builder, "Your next chapter starts here.", 14.0F, -2561040, 4));
         LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         heroParams.topMargin = builder.dp(24);
         heroParams.bottomMargin = builder.dp(20);
         column.addView(hero, heroParams);
         // Stays hidden until runInBackground shows it.
         ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
         bar.setIndeterminate(true);
         bar.setIndeterminateTintList(ColorStateList.valueOf(accent));
         bar.setVisibility(View.GONE);
         column.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, builder.dp(3)));
         TextView message = AccessViewBuilder.textWithDefaults(builder, "", 14.0F, 0, 12);
         message.setVisibility(View.GONE);
         // Screen readers announce changes made later through showFeedback without breaking into
         // current speech.
         message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
         message.setPadding(0, builder.dp(8), 0, builder.dp(12));
         // Here the feedback sits in the column above body, so screen content added to body never
         // pushes it down.
         column.addView(message);
         LinearLayout body = new LinearLayout(this);
         body.setOrientation(LinearLayout.VERTICAL);
         column.addView(body);
         scroll.addView(column);
         root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
         // The fields are assigned after setContentView, so they point at the views now on screen.
         this.setContentView(root);
         // Asks for a fresh insets pass so the new root's insets handling runs.
         root.requestApplyInsets();
         this.content = body;
         this.feedback = message;
         this.progress = bar;
         return;
      }

      LinearLayout root = new LinearLayout(this);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setBackgroundColor(this.getColor(R.color.screen_background));
      root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(0));
      LinearLayout header = new LinearLayout(this);
      header.setOrientation(LinearLayout.VERTICAL);
      header.setPadding(this.dp(24), this.dp(22), this.dp(24), this.dp(12));
      LinearLayout brandRow = new LinearLayout(this);
      brandRow.setOrientation(LinearLayout.HORIZONTAL);
      brandRow.setGravity(Gravity.CENTER_VERTICAL);
      AccessViewBuilder builder = this.ui();
      ImageView logo = builder.icon(R.drawable.ic_school, builder.accentColor);
      ViewGroup.MarginLayoutParams logoParams = new LinearLayout.LayoutParams(this.dp(30), this.dp(30));
      logoParams.setMarginEnd(this.dp(9));
      brandRow.addView(logo, logoParams);
      TextView brand = this.createTextView("ScholarOs", 20.0F, true);
      brand.setTextColor(this.accentColor());
      brandRow.addView(brand);
      header.addView(brandRow);
      header.addView(this.createTextView(title, 28.0F, true));
      root.addView(header);
      ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
      bar.setIndeterminate(true);
      bar.setIndeterminateTintList(ColorStateList.valueOf(this.accentColor()));
      bar.setVisibility(View.GONE);
      this.progress = bar;
      root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.dp(3)));
      LinearLayout body = new LinearLayout(this);
      body.setOrientation(LinearLayout.VERTICAL);
      body.setPadding(this.dp(24), this.dp(12), this.dp(24), this.dp(24));
      this.content = body;
      // defaults is 4, so the text is 14sp.
      TextView message = createBodyText(this, "", 14.0F, 4);
      message.setVisibility(View.GONE);
      message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
      this.feedback = message;
      // The first child of content, so it shows above the cards the screen adds later.
      this.content.addView(message);
      ScrollView scroll = new ScrollView(this);
      scroll.setFillViewport(true);
      scroll.addView(this.content);
      // A height of 0 with weight 1 makes the scroll area fill what is left below the header and
      // progress bar.
      root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
      this.setContentView(root);
      root.requestApplyInsets();
   }

   /**
    * feedback points at the current screen's view, so this writes into whichever screen showScreen
    * built last; call it on the main thread.
    */
   public final void showFeedback(String text) {
      this.feedback.setText(text);
      this.feedback.setVisibility(View.VISIBLE);
   }

   /**
    * Reads verificationCode, schoolCode and admissionNumber from request with optString, so a
    * missing key shows as empty text. onCreate passes the stored profile here.
    */
   public final void showApprovalPending(JSONObject request) {
      this.showScreen("Waiting for school approval");
      AccessViewBuilder builder = this.ui();
      LinearLayout card = builder.addCard(this.content, builder.surfaceColor);
      AccessViewBuilder.addInfoChip(this.ui(), card, "APPROVAL REQUESTED");
      card.addView(this.createTextView("Show this code to your principal or deputy", 21.0F, true));
      String code = request.optString("verificationCode");
      TextView codeView = this.createTextView(code, 38.0F, true);
      codeView.setContentDescription("School approval code");
      codeView.setTextColor(this.accentColor());
      codeView.setLetterSpacing(0.12F);
      codeView.setGravity(Gravity.CENTER);
      codeView.setPadding(0, this.dp(20), 0, this.dp(20));
      codeView.setBackground(this.ui().roundedBackground(this.getColor(R.color.brand_primary_soft), 16));
      card.addView(codeView);
      card.addView(createBodyText(this,
              "School code: " + request.optString("schoolCode") + "\nAdmission number: "
              + request.optString("admissionNumber"), 14.0F, 4));
      AccessViewBuilder stepsBuilder = this.ui();
      LinearLayout steps = stepsBuilder.addCard(this.content, stepsBuilder.surfaceColor);
      steps.addView(this.createTextView("What happens next", 18.0F, true));
      steps.addView(this.createTextView("1. Show your code", 15.0F, true));
      steps.addView(createBodyText(this, "Your principal or deputy verifies you in Student directory → Review access requests.", 13.0F, 4));
      steps.addView(this.createTextView("2. Your school approves", 15.0F, true));
      steps.addView(createBodyText(this, "They enter this six-digit code. Requests expire after 15 minutes.", 13.0F, 4));
      steps.addView(this.createTextView("3. You're signed in", 15.0F, true));
      steps.addView(createBodyText(this, "This screen checks automatically and opens your recorded class.", 13.0F, 4));
      LinearLayout mfaSection = new LinearLayout(this);
      mfaSection.setOrientation(LinearLayout.VERTICAL);
      // The authenticator section is built every time but shown only when mfaRequired was already
      // true.
      mfaSection.setVisibility(this.mfaRequired ? View.VISIBLE : View.GONE);
      this.content.addView(mfaSection);
      this.mfaLayout = mfaSection;
      // defaults 6 sets bit 2, so the 0.0F size is ignored and 16sp is used.
      mfaSection.addView(createBodyText(this, "Your account also has an authenticator enabled. Enter its code or an unused recovery code.", 0.0F, 6));
      // Stored in the field so the authenticator code can be read after this method returns.
      this.authCodeInput = this.addInputField(this.mfaLayout, "Authenticator or recovery code");
      this.addButton(this.mfaLayout, "Verify authenticator", true, new LearnerAccessAction(this, 9));
      this.addButton(this.content, "Check approval", false, new LearnerAccessAction(this, 0));
      this.addButton(this.content, "Cancel access request", false, new LearnerAccessAction(this, 1));
      this.addButton(this.content, "Forget this phone request", false, new LearnerAccessAction(this, 2));
   }

   /**
    * Precondition: the stored profile exists. A missing deviceId or deviceSecret raises
    * JSONException, which is rethrown unchanged.
    */
   public final JSONObject buildDeviceCredentials() {
      try {
         JSONObject profile = this.store.profile();
         return new JSONObject().put("deviceId", profile.getString("deviceId")).put("deviceSecret", profile.getString("deviceSecret"));
      } catch (JSONException e) {
         throw rethrow(e);
      }
   }

   /**
    * Drops the call while a request is in flight or while the activity is finishing or destroyed.
    * Otherwise it sets the flag, shows the progress bar and hands task, this and callback to the
    * executor. The flag stays set after this method, so later calls are ignored until it is
    * cleared.
    */
   public final void runInBackground(Function0 task, Function1 callback) {
      if (!this.requestInFlight && !this.isFinishing() && !this.isDestroyed()) {
         this.requestInFlight = true;
         this.progress.setVisibility(View.VISIBLE);
         this.executor.execute(new ActivityTask(task, this, callback, 0));
      }
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Set before any screen is shown, so the approval code and inputs are kept out of
      // screenshots and non-secure displays.
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      this.store = new LearnerStore(this, true);
      this.pushRegistrar = new ApiClient(new LearnerStore(this, false));
      JSONObject profile = this.store.profile();
      // A stored deviceId means approval was already requested, so the pending screen opens with
      // the profile supplying its code.
      if (profile != null && profile.has("deviceId")) {
         this.showApprovalPending(profile);
      } else {
         this.showSignIn();
      }
   }

   @Override
   public final void onDestroy() {
      // The pending poll is removed before the executor stops, so no poll runs against a destroyed
      // activity.
      this.mainHandler.removeCallbacks(this.pollTask);
      // shutdownNow drops any queued task and interrupts the one running.
      this.executor.shutdownNow();
      super.onDestroy();
   }

   @Override
   public final void onPause() {
      // Polling stops while the activity is not in the foreground.
      this.resumed = false;
      this.mainHandler.removeCallbacks(this.pollTask);
      super.onPause();
   }

   @Override
   public final void onResume() {
      super.onResume();
      this.resumed = true;
      Handler handler = this.mainHandler;
      Runnable task = this.pollTask;
      // Removing first leaves at most one queued pollTask, even after repeated resumes, and the
      // post runs it on the next loop pass.
      handler.removeCallbacks(task);
      handler.post(task);
   }

   // Throws a checked exception unchanged without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast is erased at compile time, so the checked exception is thrown as it is. The
      // RuntimeException return type lets callers write throw rethrow(e).
      throw (T) thrown;
   }
}

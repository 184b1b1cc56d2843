package org.weldevo.schoolos.learner;

import app.learner.LearnerStore;
import app.learner.ui.AccessActionRunnable;
import app.learner.ui.AccessViewBuilder;
import app.learner.ui.ActionClickListener2;
import app.learner.ui.ActionClickListener3;
import app.learner.ui.ActionRunnable;
import app.learner.ui.ActivityCallback;
import app.learner.ui.ActivityCallbacks;
import app.learner.ui.ApiCallTask;
import app.learner.ui.ApiClient;
import app.learner.ui.ApiRequest2;
import app.learner.ui.ApiRequestTask;
import app.learner.ui.ApiResponseHandler;
import app.learner.ui.BackCallbackCompat;
import app.learner.ui.BackInvokeHandler;
import app.learner.ui.BackgroundTask;
import app.learner.ui.CreatedAtComparator;
import app.learner.ui.EventStreamPoller;
import app.learner.ui.IdOrderComparator;
import app.learner.ui.InputWatcher;
import app.learner.ui.InsetsPaddingListener;
import app.learner.ui.MainActions;
import app.learner.ui.MainActivityAction;
import app.learner.ui.MainTaskCallable;
import app.learner.ui.PushSetupCallback;
import app.learner.ui.RefreshClickListener;
import app.learner.ui.SchoolDataCallback;
import app.learner.ui.ScreenRenderer;
import app.learner.ui.ScrollRunnable;
import app.learner.ui.SessionIdWatcher;
import app.learner.ui.SubmitAnswersClickListener;
import app.learner.ui.SubmitSessionRunnable;
import app.learner.ui.TaskRunner;
import app.learner.ui.TestDetailsHandler;
import app.learner.ui.UpdateNotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hub of the app: email sign-in, the session, the tabs for learners and parents, and the
 * shared screen builders and background runner that the other screens use.
 */
public final class MainActivity extends Activity {
   public ApiClient api;
   public LinearLayout content;
   public TextView statusView;
   public View loadingView;
   public View retryButton;
   /** Reruns the screen that failed; LoadErrorRunnable sets it, the retry button runs it. */
   public Function0 retryAction;
   /** Key of the screen on show ("home", "tests", "chat", "parent-..."), read by the error and live-update paths. */
   public String screen = "";
   public String selectedTab = "Home";
   public JSONObject user;
   /** Set from the parentLogin extra for the sign-in role check, then from the signed-in role. */
   public boolean parentMode;
   public String learnerId = "";
   public String pendingQuizId;
   public int loadingCount;
   /** Bumped by every new screen, so results of loads begun for an earlier screen are dropped. */
   public int screenGeneration;
   public final Handler mainHandler = new Handler(Looper.getMainLooper());
   public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
   public boolean resumed;
   public volatile boolean liveRunning;
   public volatile int liveGeneration;
   public volatile HttpURLConnection liveConnection;
   public UpdateNotifier pollRunnable;
   public JSONObject quizAttempt;
   public JSONObject answers = new JSONObject();
   public final Map<String, Button> answerButtons = new LinkedHashMap<>();
   public TextView answerCounter;
   public CountDownTimer quizTimer;
   public SubmitSessionRunnable autoSaveRunnable;
   public int saveCounter;
   public String startedAt;
   public boolean submitting;
   public String searchText = "";
   public String subjectFilter = "All subjects";
   public LinkedHashMap messages = new LinkedHashMap();
   public JSONObject peer;
   public JSONObject chatContext;
   public String chatSearch = "";
   public boolean unreadOnly;
   public String earlierChatCursor;
   public View loadEarlierButton;
   public boolean chatLoading;
   public final Lazy regularFontHolder = LazyKt.lazy(new MainActivityAction(this, 3));
   public final Lazy boldFontHolder = LazyKt.lazy(new MainActivityAction(this, 1));
   private final Lazy accentColorHolder = LazyKt.lazy(new MainActions(this, 7));
   private final Lazy backgroundColorHolder = LazyKt.lazy(new MainActions(this, 15));
   private final Lazy textColorHolder = LazyKt.lazy(new MainActivityAction(this, 11));
   private final Lazy uiHelperHolder = LazyKt.lazy(new MainTaskCallable(this, 24));
   private TextView titleView;
   private View backButton;
   private ActivityCallbacks parentScreens;

   public final AccessViewBuilder uiHelper() {
      return (AccessViewBuilder) this.uiHelperHolder.getValue();
   }

   public final int accentColor() {
      return ((Number) this.accentColorHolder.getValue()).intValue();
   }

   public final int textColor() {
      return ((Number) this.textColorHolder.getValue()).intValue();
   }

   /**
    * Truncates toward zero, like LearnerAccessActivity.dp.
    */
   public final int dp(int value) {
      return (int) (value * this.getResources().getDisplayMetrics().density);
   }

   public final TextView createText(String text, float size, boolean bold) {
      TextView view = new TextView(this);
      view.setText(text);
      view.setTextSize(size);
      view.setTypeface((Typeface) (bold ? this.boldFontHolder : this.regularFontHolder).getValue());
      view.setTextColor(this.textColor());
      view.setPadding(0, this.dp(5), 0, this.dp(10));
      view.setLineSpacing(this.dp(3), 1.0F);
      return view;
   }

   // Bit 2 of defaults means no size was given, so the body size of 16sp is used.
   public static TextView createBodyText(MainActivity activity, String text, float size, int defaults) {
      return activity.createText(text, (defaults & 2) != 0 ? 16.0F : size, false);
   }

   /**
    * Adds a label and its field. Bit 4 of defaults leaves the field unmasked (else it is a
    * password), bit 8 keeps it on one line (else it takes several lines).
    */
   public static EditText addInputField(MainActivity activity, LinearLayout layout, String label, int defaults) {
      boolean password = (defaults & 4) == 0;
      boolean multiline = (defaults & 8) == 0;
      EditText input = new EditText(activity);
      input.setId(View.generateViewId());
      input.setContentDescription(label);
      input.setHint(label);
      input.setTextSize(16.0F);
      input.setTypeface((Typeface) activity.regularFontHolder.getValue());
      TextView labelView = activity.createText(label, 13.0F, true);
      labelView.setLabelFor(input.getId());
      layout.addView(labelView);
      input.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : multiline ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      input.setSingleLine(!multiline);
      input.setSaveEnabled(false);
      input.setTextColor(activity.textColor());
      input.setMinimumHeight(activity.dp(56));
      input.setPadding(activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(10));
      GradientDrawable background = new GradientDrawable();
      background.setColor(Color.WHITE);
      background.setCornerRadius(activity.dp(12));
      background.setStroke(activity.dp(1), Color.rgb(210, 225, 220));
      input.setBackground(background);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.bottomMargin = activity.dp(16);
      layout.addView(input, params);
      return input;
   }

   /**
    * A card on the surface colour, or on the soft brand colour when not raised.
    */
   public final LinearLayout addCard(LinearLayout parent, boolean raised) {
      AccessViewBuilder builder = this.uiHelper();
      return builder.addCard(parent, raised ? builder.surfaceColor : this.getColor(R.color.brand_primary_soft));
   }

   /**
    * The action is ignored with a notice while a request is running (ActionClickListener3 kind 2).
    */
   public final Button addButton(LinearLayout layout, String text, boolean primary, Function0 action) {
      Button button = new Button(this);
      button.setText(text);
      button.setAllCaps(false);
      button.setTextSize(15.0F);
      button.setTypeface((Typeface) this.boldFontHolder.getValue());
      button.setMinimumHeight(this.dp(52));
      button.setTextColor(primary ? Color.WHITE : this.accentColor());
      button.setStateListAnimator(null);
      button.setBackground(new RippleDrawable(ColorStateList.valueOf(571368572),
              this.uiHelper().roundedBackground(primary ? this.accentColor() : this.getColor(R.color.brand_primary_soft), 14), null));
      button.setPadding(this.dp(16), this.dp(12), this.dp(16), this.dp(12));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.topMargin = this.dp(5);
      params.bottomMargin = this.dp(5);
      layout.addView(button, params);
      button.setOnClickListener(new ActionClickListener3(this, action, 2));
      return button;
   }

   public final void showStatus(String text) {
      this.statusView.setText(text);
      this.statusView.setVisibility(View.VISIBLE);
   }

   public final void showToast(String text) {
      Toast.makeText(this, text, Toast.LENGTH_LONG).show();
   }

   public final boolean hasProgress() {
      return this.loadingCount > 0;
   }

   public final boolean isParent() {
      return this.user != null ? "PARENT".equals(this.user.optString("role")) : this.parentMode;
   }

   /**
    * Reads the school's enabled features from the session's tenant.
    */
   public final boolean hasFeature(String feature) {
      JSONObject session = this.api.session;
      JSONObject tenant = session != null ? session.optJSONObject("tenant") : null;
      JSONArray features = tenant != null ? tenant.optJSONArray("features") : null;
      if (features == null) {
         return false;
      }
      for (int i = 0; i < features.length(); i++) {
         if (feature.equals(features.optString(i))) {
            return true;
         }
      }
      return false;
   }

   /**
    * Runs task on the background executor and hands its result to callback on the main thread,
    * unless the screen changed meanwhile (TaskRunner kinds 1 and 0, LoadErrorRunnable on failure).
    */
   public final void runAsync(Function0 task, Function1 callback) {
      if (this.isFinishing() || this.isDestroyed()) {
         return;
      }
      this.loadingCount++;
      this.loadingView.setVisibility(View.VISIBLE);
      this.backgroundExecutor.execute(new TaskRunner(task, this, this.screenGeneration, callback));
   }

   /**
    * Builds a fresh screen: header with the title (and a back button), loading bar, status line
    * with its retry button, the scrolling content and, once signed in, the tab bar. Loads begun for
    * the previous screen are dropped.
    */
   public final void startScreen(String title, boolean back) {
      this.screenGeneration++;
      this.retryAction = null;
      this.chatLoading = false;
      this.submitting = false;
      AccessViewBuilder builder = this.uiHelper();
      LinearLayout root = new LinearLayout(this);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setBackgroundColor(((Number) this.backgroundColorHolder.getValue()).intValue());
      root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(0));
      LinearLayout header = new LinearLayout(this);
      header.setOrientation(LinearLayout.HORIZONTAL);
      header.setGravity(Gravity.CENTER_VERTICAL);
      header.setPadding(this.dp(16), this.dp(18), this.dp(24), this.dp(8));
      ImageButton backView = builder.iconButton(R.drawable.ic_back, "Back", new MainActivityAction(this, 8));
      header.addView(backView, new LinearLayout.LayoutParams(this.dp(48), this.dp(48)));
      this.backButton = backView;
      TextView titleText = this.createText(title, 26.0F, true);
      header.addView(titleText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
      this.titleView = titleText;
      this.setScreenTitle(title, back);
      root.addView(header);
      ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
      bar.setIndeterminate(true);
      bar.setIndeterminateTintList(ColorStateList.valueOf(this.accentColor()));
      bar.setVisibility(this.hasProgress() ? View.VISIBLE : View.GONE);
      this.loadingView = bar;
      root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.dp(3)));
      LinearLayout body = new LinearLayout(this);
      body.setOrientation(LinearLayout.VERTICAL);
      body.setPadding(this.dp(24), this.dp(8), this.dp(24), this.dp(24));
      TextView status = createBodyText(this, "", 14.0F, 4);
      status.setVisibility(View.GONE);
      status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
      this.statusView = status;
      body.addView(status);
      Button retry = new Button(this);
      retry.setText("Try again");
      retry.setAllCaps(false);
      retry.setTextColor(this.accentColor());
      retry.setVisibility(View.GONE);
      retry.setOnClickListener(new ActionClickListener2(3, this));
      this.retryButton = retry;
      body.addView(retry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      LinearLayout column = new LinearLayout(this);
      column.setOrientation(LinearLayout.VERTICAL);
      body.addView(column, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      this.content = column;
      ScrollView scroll = new ScrollView(this);
      scroll.setFillViewport(true);
      scroll.addView(body);
      root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
      if (this.user != null && this.api.session != null && !this.screen.equals("session") && !this.screen.equals("blocked")) {
         root.addView(this.tabBar());
      }
      this.setContentView(root);
      root.requestApplyInsets();
   }

   public final void setScreenTitle(String title, boolean back) {
      this.titleView.setText(title);
      this.backButton.setVisibility(back ? View.VISIBLE : View.GONE);
   }

   /** The retry button's click (ActionClickListener2): reruns the screen that failed. */
   public final void onActionClick() {
      this.statusView.setVisibility(View.GONE);
      this.retryButton.setVisibility(View.GONE);
      new MainActivityAction(this, 10).invoke();
   }

   /**
    * The bottom tab bar. Changing tabs goes through confirmLeave, so a running test asks first.
    */
   private View tabBar() {
      AccessViewBuilder builder = this.uiHelper();
      LinearLayout bar = new LinearLayout(this);
      bar.setOrientation(LinearLayout.HORIZONTAL);
      bar.setBackgroundColor(builder.surfaceColor);
      bar.setPadding(this.dp(4), this.dp(4), this.dp(4), this.dp(4));
      if (this.isParent()) {
         this.addTab(bar, "Home", R.drawable.ic_app_logo, new MainActions(this, 0));
         this.addTab(bar, "Children", R.drawable.ic_school, new MainActions(this, 1));
         this.addTab(bar, "Fees", R.drawable.ic_nav_money, new MainActions(this, 2));
         this.addTab(bar, "Updates", R.drawable.ic_notification, new MainActions(this, 3));
      } else {
         this.addTab(bar, "Home", R.drawable.ic_app_logo, new MainActions(this, 0));
         if (this.hasFeature("QUIZZES_ASSIGNMENTS")) this.addTab(bar, "Tests", R.drawable.ic_nav_record, new MainActions(this, 4));
         if (this.hasFeature("MESSAGING")) this.addTab(bar, "Chats", R.drawable.ic_chat, new MainActions(this, 5));
      }
      this.addTab(bar, "Account", R.drawable.ic_person, new MainActivityAction(this, 7));
      return bar;
   }

   private void addTab(LinearLayout bar, String tab, int icon, Function0 action) {
      AccessViewBuilder builder = this.uiHelper();
      boolean selected = tab.equals(this.selectedTab);
      int color = selected ? this.accentColor() : builder.mutedColor;
      LinearLayout item = new LinearLayout(this);
      item.setOrientation(LinearLayout.VERTICAL);
      item.setGravity(Gravity.CENTER);
      item.setMinimumHeight(this.dp(56));
      item.setContentDescription(tab);
      item.setSelected(selected);
      item.addView(builder.icon(icon, color), new LinearLayout.LayoutParams(this.dp(24), this.dp(24)));
      item.addView(builder.text(tab, 12.0F, selected, color));
      item.setOnClickListener(new ActionClickListener2(1, action));
      bar.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      this.api = new ApiClient(new LearnerStore(this, false));
      // The role the sign-in form expects; a signed-in session takes its role from the account.
      this.parentMode = this.getIntent().getBooleanExtra("parentLogin", false);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         BackCallbackCompat.registerBackCallback(this.getOnBackInvokedDispatcher(), new BackInvokeHandler(this));
      }
      JSONObject session = this.api.session;
      if (session != null) {
         // A test left running with a saved draft opens again once the session is ready.
         JSONObject draft = session.optJSONObject("draft");
         if (draft != null && !draft.optString("quizId").isEmpty()) {
            this.pendingQuizId = draft.optString("quizId");
         }
         this.showSession();
      } else {
         this.showLogin();
      }
   }

   /**
    * A notification tapped while this activity is on top opens the messages.
    */
   @Override
   protected final void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      this.setIntent(intent);
      if (intent.getBooleanExtra("openMessages", false) && this.user != null && this.api.session != null) {
         intent.removeExtra("openMessages");
         this.confirmLeave(new MainActions(this, 21));
      }
   }

   @Override
   public final void onResume() {
      super.onResume();
      this.resumed = true;
      if (this.user != null && this.api.session != null && !this.liveRunning) {
         this.startLiveUpdates();
      }
   }

   @Override
   public final void onPause() {
      this.resumed = false;
      this.stopLiveUpdates();
      super.onPause();
   }

   @Override
   public final void onDestroy() {
      this.stopLiveUpdates();
      if (this.quizTimer != null) {
         this.quizTimer.cancel();
      }
      this.mainHandler.removeCallbacksAndMessages(null);
      this.backgroundExecutor.shutdownNow();
      super.onDestroy();
   }

   @Override
   public final void onBackPressed() {
      // Before API 33; later versions reach handleBack through BackInvokeHandler.
      this.handleBack();
   }

   @Override
   protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (this.parentScreens != null) {
         this.parentScreens.onActivityResult(requestCode, resultCode, data);
      }
   }

   /**
    * Email sign-in for learners, or for parents when started with parentLogin.
    */
   public final void showLogin() {
      this.screen = "login";
      this.user = null;
      this.learnerId = "";
      this.quizAttempt = null;
      this.parentScreens = null;
      this.startScreen(this.parentMode ? "Parent sign in" : "Sign in", true);
      LinearLayout card = this.addCard(this.content, true);
      AccessViewBuilder.addInfoChip(this.uiHelper(), card, this.parentMode ? "PARENT SIGN IN" : "EMAIL SIGN IN");
      card.addView(this.createText("Sign in with your school account", 22.0F, true));
      card.addView(createBodyText(this, "Use the email and password your school gave you.", 14.0F, 4));
      EditText schoolCodeInput = addInputField(this, card, "School code", 12);
      schoolCodeInput.setText(this.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("schoolCode", ""));
      EditText emailInput = addInputField(this, card, "Email", 12);
      emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      EditText passwordInput = addInputField(this, card, "Password", 8);
      ImageButton toggle = new ImageButton(this);
      toggle.setImageResource(R.drawable.ic_password_show);
      toggle.setContentDescription("Show password");
      toggle.setBackground(null);
      toggle.setOnClickListener(new ActionClickListener3(toggle, passwordInput, 3));
      LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(this.dp(48), this.dp(48));
      toggleParams.gravity = Gravity.END;
      card.addView(toggle, toggleParams);
      EditText mfaInput = addInputField(this, card, "Authenticator code (if enabled)", 12);
      this.addButton(card, "Sign in", true, new ActionRunnable(schoolCodeInput, emailInput, passwordInput, this, mfaInput));
      this.addButton(this.content, "Forgot password", false, new MainTaskCallable(this, 9));
   }

   /**
    * Opens the saved session: /auth/me, then the role and portal checks (ActivityCallback 5), the
    * profile and the first tab (ActivityCallback 12).
    */
   public final void showSession() {
      this.screen = "session";
      this.startScreen("Opening your school", false);
      this.content.addView(createBodyText(this, "Checking your account and your school's access…", 14.0F, 4));
      this.runAsync(new MainTaskCallable(this, 8), new ActivityCallback(this, 5));
   }

   public final void showAccessBlocked() {
      this.screen = "blocked";
      this.startScreen("Access unavailable", false);
      LinearLayout card = this.addCard(this.content, true);
      card.addView(this.createText(this.isParent() ? "The parent portal is not available" : "The learner portal is not available", 20.0F, true));
      card.addView(createBodyText(this, "Your school's plan does not include this portal right now. Ask your school office, then check again.", 14.0F, 4));
      this.addButton(this.content, "Check again", true, new MainActions(this, 10));
      this.addButton(this.content, "Sign out", false, new MainTaskCallable(this, 23));
   }

   /**
    * The parent portal's screens, built once per signed-in session.
    */
   public final ActivityCallbacks parentScreens() {
      if (this.parentScreens == null) {
         this.parentScreens = (ActivityCallbacks) new MainTaskCallable(this, 29).invoke();
      }
      return this.parentScreens;
   }

   public final void navigate(String tab) {
      this.showTab(tab);
   }

   /**
    * Shows a tab's first screen. A tab the role or the school's plan lacks opens Home, so a plan
    * error on a tab does not reopen that tab after the session screen.
    */
   public final void showTab(String tab) {
      String feature = tab.equals("Tests") ? "QUIZZES_ASSIGNMENTS" : tab.equals("Chats") ? "MESSAGING" : null;
      this.selectedTab = feature != null && !this.hasFeature(feature) ? "Home" : tab;
      tab = this.selectedTab;
      if (this.isParent()) {
         switch (tab) {
            case "Children" -> this.parentScreens().showHome();
            case "Fees" -> this.parentScreens().showFees();
            case "Updates" -> this.parentScreens().showUpdates();
            case "Account" -> this.showAccount();
            default -> {
               this.selectedTab = "Home";
               this.parentScreens().showHomeParent();
            }
         }
      } else {
         switch (tab) {
            case "Tests" -> this.showTests();
            case "Chats" -> this.showChats();
            case "Account" -> this.showAccount();
            default -> {
               this.selectedTab = "Home";
               this.showDashboard();
            }
         }
      }
   }

   /** Reopens the current tab. */
   public final void reload() {
      this.showTab(this.selectedTab);
   }

   /**
    * The learner's Home: results and attendance from /dashboard/overview (ApiResponseHandler 1), and
    * the way to the school notices.
    */
   public final void showDashboard() {
      this.screen = "home";
      String firstName = this.user != null ? this.user.optString("fullName").trim().split(" ")[0] : "";
      this.startScreen(firstName.isEmpty() ? "Hello" : "Hello, " + firstName, false);
      this.content.addView(createBodyText(this, "Your published results and attendance.", 14.0F, 4));
      LinearLayout overview = new LinearLayout(this);
      overview.setOrientation(LinearLayout.VERTICAL);
      this.content.addView(overview);
      this.runAsync(new MainTaskCallable(this, 4), new ApiResponseHandler(overview, this));
      this.addButton(this.content, "Refresh progress", false, new MainTaskCallable(this, 3));
      this.addButton(this.content, "School notices", false, new MainTaskCallable(this, 1));
   }

   public final void showAccount() {
      this.screen = "account";
      this.startScreen("Account", false);
      JSONObject session = this.api.session;
      JSONObject tenant = session != null ? session.optJSONObject("tenant") : null;
      LinearLayout card = this.addCard(this.content, true);
      if (this.user != null) {
         card.addView(this.createText(this.user.optString("fullName"), 20.0F, true));
         card.addView(createBodyText(this, this.user.optString("email"), 14.0F, 4));
      }
      if (tenant != null) {
         card.addView(createBodyText(this, tenant.optString("name"), 14.0F, 4));
      }
      this.addButton(this.content, "Change password", false, new MainTaskCallable(this, 17));
      this.addButton(this.content, "Turn on school notifications", false, new MainTaskCallable(this, 20));
      this.addButton(this.content, "Turn off notifications on this phone", false, new MainTaskCallable(this, 21));
      this.addButton(this.content, "Privacy", false, new MainTaskCallable(this, 12));
      this.addButton(this.content, "Security", false, new MainTaskCallable(this, 18));
      this.addButton(this.content, "Sign out", true, new MainTaskCallable(this, 6));
   }

   /**
    * Registers this phone for school notifications (PushSetupCallback). Without notify it is the
    * quiet renewal at session start, which runs only while notifications are on.
    */
   public final void registerPush(boolean notify) {
      if (!notify && !this.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("push", false)) {
         return;
      }
      if (notify && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && this.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
         this.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7203);
      }
      this.runAsync(new MainActions(this, 28), new PushSetupCallback(this, notify));
   }

   /**
    * Reads /live/events on its own thread while the app is in front (EventStreamPoller). A new
    * generation retires any earlier poller.
    */
   public final void startLiveUpdates() {
      this.stopLiveUpdates();
      this.liveRunning = true;
      Thread thread = new Thread(new EventStreamPoller(this, this.liveGeneration), "live-updates");
      thread.setDaemon(true);
      thread.start();
   }

   public final void stopLiveUpdates() {
      this.liveRunning = false;
      this.liveGeneration++;
      HttpURLConnection connection = this.liveConnection;
      this.liveConnection = null;
      if (connection != null) {
         // Closing the stream may touch the network, so it is done off the main thread.
         new Thread(connection::disconnect).start();
      }
   }

   /**
    * Runs action at once, or after "Leave this test?" while a test is running; leaving stops the
    * test's timer and runs a pending autosave at once.
    */
   public final void confirmLeave(Function0 action) {
      if (this.quizAttempt == null) {
         action.invoke();
         return;
      }
      new AlertDialog.Builder(this).setTitle("Leave this test?").setMessage("Your answers are saved. The timer keeps running on the school server.")
              .setNegativeButton("Stay", null).setPositiveButton("Leave", (dialog, which) -> {
                 if (this.quizTimer != null) {
                    this.quizTimer.cancel();
                 }
                 // The answers of the last moment are saved now rather than dropped.
                 if (this.autoSaveRunnable != null && this.mainHandler.hasCallbacks(this.autoSaveRunnable)) {
                    this.mainHandler.removeCallbacks(this.autoSaveRunnable);
                    this.autoSaveRunnable.run();
                 }
                 this.quizAttempt = null;
                 action.invoke();
              }).show();
   }

   /**
    * Back: a running test asks first; an inner screen returns to its tab; a tab returns Home;
    * Home leaves the app. The sign-in screen returns to the welcome screen.
    */
   public final void handleBack() {
      if (this.quizAttempt != null) {
         this.confirmLeave(new MainActions(this, 17));
      } else if (this.screen.equals("login")) {
         new MainTaskCallable(this, 11).invoke();
      } else if (this.user == null || this.screen.equals("session") || this.screen.equals("blocked")) {
         this.finish();
      } else if (!this.screen.equals(this.tabScreen(this.selectedTab))) {
         this.showTab(this.selectedTab);
      } else if (!this.selectedTab.equals("Home")) {
         this.showTab("Home");
      } else {
         this.finish();
      }
   }

   /** The key of a tab's first screen. */
   private String tabScreen(String tab) {
      return switch (tab) {
         case "Tests" -> "tests";
         case "Chats" -> "chat-list";
         case "Account" -> "account";
         case "Children" -> "parent-children";
         case "Fees" -> "parent-fees";
         case "Updates" -> "parent-updates";
         default -> this.isParent() ? "parent-home" : "home";
      };
   }

   /**
    * Opens a page of the school's website, on the host of the school service.
    */
   public final void openWebPage(String path) {
      String host = this.api.openConnection("/").getURL().getHost();
      if (host.startsWith("api.")) {
         host = host.substring(4);
      }
      try {
         this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + host + path)));
      } catch (ActivityNotFoundException e) {
         this.showToast("No browser is available on this phone.");
      }
   }

   /** Conversations loaded so far on the chat list, and the cursor of their next page. */
   public final ArrayList<JSONObject> conversations = new ArrayList<>();
   public String conversationCursor;
   private LinearLayout conversationList;
   private LinearLayout chatMessageList;
   private TextView chatContextView;

   /** The Tests tab: the class tests, drawn by ActivityCallback kind 6. */
   public final void showTests() {
      this.screen = "tests";
      this.selectedTab = "Tests";
      this.startScreen("Tests", false);
      this.runAsync(new MainTaskCallable(this, 13), new ActivityCallback(this, 6));
   }

   /**
    * Redraws the test list with the search text and the subject filter applied together; a row
    * opens the test.
    */
   public static void showTestList(LinearLayout list, ArrayList quizzes, MainActivity activity) {
      list.removeAllViews();
      String query = activity.searchText.trim().toLowerCase(Locale.ROOT);
      int shown = 0;
      for (Object item : quizzes) {
         JSONObject quiz = (JSONObject) item;
         String title = quiz.optString("title");
         String subject = quiz.optString("subject");
         if (!"All subjects".equals(activity.subjectFilter) && !activity.subjectFilter.equals(subject)) {
            continue;
         }
         if (!query.isEmpty() && !title.toLowerCase(Locale.ROOT).contains(query)
                 && !subject.toLowerCase(Locale.ROOT).contains(query)) {
            continue;
         }
         activity.uiHelper().addListItem(list, title, subject + " · " + quiz.optInt("timeLimit") + " minutes",
                 R.drawable.ic_school, new ApiRequest2(activity, quiz, 0));
         shown++;
      }
      if (shown == 0) {
         list.addView(createBodyText(activity, "No tests match your search.", 14.0F, 4));
      }
   }

   /** A test's details with the learner's earlier result (ApiRequestTask's quiz and attempt pair). */
   public final void openQuiz(String quizId) {
      this.screen = "test";
      this.selectedTab = "Tests";
      this.startScreen("Test details", true);
      this.runAsync(new ApiRequestTask(this, quizId, 6), new TestDetailsHandler(this, quizId, 0));
   }

   /**
    * Saves the answers, then submits them; the result screen follows. Runs once per attempt, from
    * the Submit dialog or when the time runs out.
    */
   public final void submitQuiz() {
      JSONObject quiz = this.quizAttempt;
      if (quiz == null || this.submitting) {
         return;
      }
      this.submitting = true;
      try {
         JSONObject body = new JSONObject().put("studentId", this.learnerId)
                 .put("answers", new JSONObject(this.answers.toString()));
         // SubmitAnswersClickListener patches the session first and runs this once that is saved.
         Function0 submit = () -> {
            this.content.removeAllViews();
            this.runAsync(new ApiCallTask(this, quiz, body, 1), new ScreenRenderer(this, quiz, 2));
            return Unit.INSTANCE;
         };
         new SubmitAnswersClickListener(this, submit).onClick(null, DialogInterface.BUTTON_POSITIVE);
      } catch (JSONException e) {
         throw rethrow(e);
      }
   }

   /**
    * Keeps the answers as a local draft of this attempt at once and saves them to the school 1.5 s
    * after the last change; notice then shows saved or save failed.
    */
   public final void autoSaveAnswers(TextView notice) {
      JSONObject quiz = this.quizAttempt;
      if (quiz == null) {
         return;
      }
      try {
         this.applyAnswerStates();
         JSONObject session = this.api.session;
         if (session != null) {
            session.put("draft", new JSONObject().put("quizId", quiz.optString("id")).put("startedAt", this.startedAt)
                    .put("answers", new JSONObject(this.answers.toString())));
            this.api.saveSession(session);
         }
         // A newer change bumps saveCounter, so the status of an older save is ignored.
         this.saveCounter++;
         if (this.autoSaveRunnable != null) {
            this.mainHandler.removeCallbacks(this.autoSaveRunnable);
         }
         this.autoSaveRunnable = new SubmitSessionRunnable(this, quiz, new JSONObject().put("studentId", this.learnerId)
                 .put("answers", new JSONObject(this.answers.toString())), this.saveCounter, notice, 0);
         this.mainHandler.postDelayed(this.autoSaveRunnable, 1500L);
      } catch (Exception e) {
         throw rethrow(e);
      }
   }

   /** Marks each jump-bar button answered or not, and counts the answered questions. */
   public final void applyAnswerStates() {
      AccessViewBuilder builder = this.uiHelper();
      int answered = 0;
      for (Map.Entry<String, Button> entry : this.answerButtons.entrySet()) {
         boolean done = !StringsKt.isBlank(this.answers.optString(entry.getKey()));
         if (done) {
            answered++;
         }
         Button button = entry.getValue();
         button.setSelected(done);
         button.setTextColor(done ? Color.WHITE : this.accentColor());
         button.setBackground(builder.roundedBackground(done ? this.accentColor() : builder.borderColor, 14));
      }
      if (this.answerCounter != null) {
         this.answerCounter.setText(answered + " of " + this.answerButtons.size() + " answered");
      }
   }

   /** The score of a submitted attempt, with its bar and the teacher's feedback. */
   public final void renderResult(JSONObject result, LinearLayout card, JSONObject quiz) {
      TextView score = this.createText(result.optDouble("score") + " / " + result.optDouble("maxScore") + " points", 22.0F, true);
      score.setTextColor(this.accentColor());
      card.addView(score);
      if (result.optDouble("maxScore") > 0.0D) {
         AccessViewBuilder.addProgressBar(this.uiHelper(), card, result.optDouble("score") / result.optDouble("maxScore"));
      }
      String feedback = result.optString("feedback");
      if (!StringsKt.isBlank(feedback) && !feedback.equals("null")) {
         card.addView(createBodyText(this, feedback, 14.0F, 4));
      }
   }

   /** The conversation list: All and Unread, a search that filters as you type, and more pages. */
   public final void showChats() {
      this.screen = "chat-list";
      this.startScreen(this.isParent() ? "School staff" : "Chats", false);
      this.conversations.clear();
      this.conversationCursor = null;
      AccessViewBuilder builder = this.uiHelper();
      LinearLayout filters = new LinearLayout(this);
      filters.setOrientation(LinearLayout.HORIZONTAL);
      this.content.addView(filters);
      for (int index = 0; index < 2; index++) {
         boolean unread = index == 1;
         boolean active = unread == this.unreadOnly;
         Button button = new Button(this);
         button.setText(unread ? "Unread" : "All");
         button.setAllCaps(false);
         button.setTypeface((Typeface) this.boldFontHolder.getValue());
         button.setSelected(active);
         button.setTextColor(active ? Color.WHITE : this.accentColor());
         button.setBackground(builder.roundedBackground(active ? this.accentColor() : builder.borderColor, 14));
         button.setMinimumHeight(this.dp(48));
         button.setOnClickListener(new RefreshClickListener(this, unread));
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         params.setMarginEnd(this.dp(8));
         params.bottomMargin = this.dp(12);
         filters.addView(button, params);
      }
      EditText search = addInputField(this, this.content, "Search chats", 12);
      // Restored before the watcher is attached, so setting it does not redraw.
      search.setText(this.chatSearch);
      search.addTextChangedListener(new InputWatcher(0, this));
      this.conversationList = this.addCard(this.content, false);
      this.addButton(this.content, this.isParent() ? "Message school staff" : "Start a new chat", false,
              new ApiCallTask(this, null, null, 0));
      this.runAsync(new MainTaskCallable(this, 16), new ActivityCallback(this, 7));
   }

   /** Appends a page of conversations and keeps the cursor of the next one. */
   public final void parseConversations(JSONObject page) {
      JSONArray items = page.optJSONArray("conversations");
      if (items != null) {
         for (int index = 0; index < items.length(); index++) {
            this.conversations.add(items.optJSONObject(index));
         }
      }
      String next = page.optString("nextCursor");
      this.conversationCursor = StringsKt.isBlank(next) || next.equals("null") ? null : next;
      this.renderConversations();
   }

   /** Draws the loaded conversations that match chatSearch, and the button for the next page. */
   public final void renderConversations() {
      LinearLayout list = this.conversationList;
      if (list == null) {
         return;
      }
      list.removeAllViews();
      String query = this.chatSearch.trim().toLowerCase(Locale.ROOT);
      int shown = 0;
      for (JSONObject conversation : this.conversations) {
         String name = conversation.optString("peerName");
         String last = conversation.optString("lastMessage");
         if (!query.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(query)
                 && !last.toLowerCase(Locale.ROOT).contains(query)) {
            continue;
         }
         int unread = conversation.optInt("unreadCount");
         String subtitle = unread > 0 ? unread + " new · " + StringsKt.take(last, 80) : StringsKt.take(last, 80);
         LinearLayout row = this.uiHelper().addListItem(list, name, subtitle, R.drawable.ic_chat, null);
         // Opening goes through ActionClickListener3 kind 1, which ignores taps while a load runs.
         row.setOnClickListener(new ActionClickListener3(this, conversation, 1));
         shown++;
      }
      if (shown == 0) {
         String empty = !this.conversations.isEmpty() ? "No conversations match your search."
                 : this.unreadOnly ? "No unread conversations." : "No conversations yet.";
         list.addView(createBodyText(this, empty, 14.0F, 4));
      }
      if (this.conversationCursor != null) {
         this.addButton(list, "Load more conversations", false, new ApiRequestTask(this, this.conversationCursor, 5));
      }
   }

   /** A conversation with peer; context names the test (and question) it is about, or is null. */
   public final void openChat(JSONObject peer, JSONObject context) {
      this.screen = "chat";
      this.peer = peer;
      this.chatContext = context;
      this.messages.clear();
      this.earlierChatCursor = null;
      this.startScreen(peer.optString("fullName"), true);
      String peerId = peer.optString("id");
      TextView contextView = createBodyText(this, "", 13.0F, 4);
      contextView.setTextColor(this.accentColor());
      this.content.addView(contextView);
      this.chatContextView = contextView;
      updateQuizContext(this);
      // Shown by SchoolDataCallback kind 0 while there are earlier pages.
      this.loadEarlierButton = this.addButton(this.content, "Load earlier messages", false, new MainActions(this, 22));
      this.loadEarlierButton.setVisibility(View.GONE);
      LinearLayout list = new LinearLayout(this);
      list.setOrientation(LinearLayout.VERTICAL);
      this.content.addView(list);
      this.chatMessageList = list;
      LinearLayout card = this.addCard(this.content, true);
      EditText field = addInputField(this, card, "Your message", 4);
      // The draft for this person comes back with its message id, so a resent message is not doubled.
      JSONObject session = this.api.session;
      JSONObject drafts = session != null ? session.optJSONObject("chatDrafts") : null;
      JSONObject draft = drafts != null ? drafts.optJSONObject(peerId) : null;
      Ref.ObjectRef<String> messageId = new Ref.ObjectRef<>();
      messageId.element = draft != null ? draft.optString("clientMessageId") : UUID.randomUUID().toString();
      if (draft != null) {
         field.setText(draft.optString("message"));
      }
      field.addTextChangedListener(new SessionIdWatcher(messageId, field, peerId, this));
      this.addButton(card, "Send", true, new AccessActionRunnable(field, this, messageId, peerId, 1));
      this.loadChatMessages(null);
   }

   /**
    * Loads a page of the open conversation: the newest with before null, else the page before that
    * cursor.
    */
   public final void loadChatMessages(String before) {
      JSONObject peer = this.peer;
      if (peer == null || (before != null && this.chatLoading)) {
         return;
      }
      this.chatLoading = true;
      String peerId = peer.optString("id");
      this.runAsync(new BackgroundTask(this, peerId, before, 3), new SchoolDataCallback(this, peerId, before, 0));
   }

   /**
    * Draws the messages oldest first. After an earlier page the reading position is kept, else the
    * view scrolls to the newest.
    */
   public final void renderChatMessages(boolean earlier) {
      LinearLayout list = this.chatMessageList;
      if (list == null) {
         return;
      }
      ScrollView scroll = (ScrollView) ((View) this.content.getParent()).getParent();
      int scrollY = scroll.getScrollY();
      int previousHeight = this.content.getHeight();
      list.removeAllViews();
      AccessViewBuilder builder = this.uiHelper();
      String me = this.user.optString("sub");
      List sorted = CollectionsKt.sortedWith(this.messages.values(), new IdOrderComparator(1, new CreatedAtComparator()));
      if (sorted.isEmpty()) {
         list.addView(createBodyText(this, "No messages yet. Write the first one below.", 14.0F, 4));
      }
      for (Object item : sorted) {
         JSONObject message = (JSONObject) item;
         boolean mine = me.equals(message.optString("senderUserId"));
         LinearLayout bubble = builder.addCard(list, mine ? builder.borderColor : builder.surfaceColor);
         LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bubble.getLayoutParams();
         if (mine) {
            params.setMarginStart(this.dp(40));
         } else {
            params.setMarginEnd(this.dp(40));
         }
         String sender = mine ? "You" : this.peer.optString("fullName");
         TextView label = this.createText(sender + " · " + StringsKt.take(message.optString("createdAt"), 16).replace('T', ' '), 12.0F, true);
         label.setTextColor(this.accentColor());
         bubble.addView(label);
         String quizTitle = message.optString("quizTitle");
         if (!StringsKt.isBlank(quizTitle) && !quizTitle.equals("null")) {
            AccessViewBuilder.addInfoChip(builder, bubble, "About " + quizTitle);
         }
         bubble.addView(createBodyText(this, message.optString("message"), 15.0F, 4));
      }
      scroll.post(new ScrollRunnable(earlier, scroll, scrollY, this.content, previousHeight, !earlier));
   }

   /** Keeps the typed message for this person (with its message id); a blank one is dropped. */
   public static void saveDraft(Ref.ObjectRef messageId, EditText field, String key, MainActivity activity) {
      JSONObject session = activity.api.session;
      if (session == null) {
         return;
      }
      try {
         JSONObject drafts = session.optJSONObject("chatDrafts");
         if (drafts == null) {
            drafts = new JSONObject();
            session.put("chatDrafts", drafts);
         }
         String text = field.getText().toString();
         if (StringsKt.isBlank(text)) {
            drafts.remove(key);
         } else {
            drafts.put(key, new JSONObject().put("message", text).put("clientMessageId", messageId.element));
         }
         activity.api.saveSession(session);
      } catch (Exception e) {
         throw rethrow(e);
      }
   }

   /** Shows which test (and question) the next message is about, or hides the line. */
   public static void updateQuizContext(MainActivity activity) {
      TextView view = activity.chatContextView;
      if (view == null) {
         return;
      }
      JSONObject context = activity.chatContext;
      if (context == null) {
         view.setVisibility(View.GONE);
         return;
      }
      String question = context.optString("questionText");
      view.setText("About " + context.optString("quizTitle") + (StringsKt.isBlank(question) ? "" : ": " + question));
      view.setVisibility(View.VISIBLE);
   }

   /** Kotlin's default-argument form of openTeacherPicker(quiz, question): mask 2 leaves out the question. */
   public static void openNewChat(MainActivity activity, JSONObject quiz, int mask) {
      activity.openTeacherPicker(quiz, null);
   }

   /** The people this user may write to; a test's teacher comes first. */
   public final void openTeacherPicker(JSONObject quiz, JSONObject question) {
      this.screen = "teacher-picker";
      this.startScreen(this.isParent() ? "Contact school staff" : "Ask a teacher", true);
      this.runAsync(new MainActions(this, 18), new SchoolDataCallback(this, quiz, question, 1));
   }

   /** Redraws the picker's people whose name matches the search; a row opens the chat. */
   public static void showStaffList(LinearLayout list, List staff, MainActivity activity, JSONObject quiz, EditText search,
           JSONObject question) {
      list.removeAllViews();
      String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
      int shown = 0;
      for (Object item : staff) {
         JSONObject member = (JSONObject) item;
         String name = member.optString("fullName");
         if (!query.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(query)) {
            continue;
         }
         activity.uiHelper().addListItem(list, name, member.optString("role").toLowerCase(Locale.ROOT), R.drawable.ic_person,
                 new AccessActionRunnable(quiz, question, activity, member, 2));
         shown++;
      }
      if (shown == 0) {
         list.addView(createBodyText(activity, "No one matches your search.", 14.0F, 4));
      }
   }

   /** School notices, received and sent (the default kind of ActivityCallback draws them). */
   public final void showMessages() {
      this.screen = "message-list";
      this.startScreen("School notices", false);
      this.addButton(this.content, "Write to your school", true, new MainActivityAction(this, 4));
      this.runAsync(new MainActivityAction(this, 5), new ActivityCallback(this, 13));
   }

   /**
    * One notice. An unread one sent to this user is marked read first; the school's answer, the
    * notice with its read time, comes back here through ActivityCallback kind 10.
    */
   public final void openMessage(JSONObject message) {
      boolean received = message.optString("recipientUserId").equals(this.user.optString("sub"));
      if (received && message.isNull("readAt")) {
         this.runAsync(new ApiRequest2(this, message, 7), new ActivityCallback(this, 10));
         return;
      }
      this.screen = "message";
      this.startScreen("School notice", true);
      LinearLayout card = this.addCard(this.content, true);
      TextView from = this.createText(received ? message.optString("senderName", "School office")
              : "To " + message.optString("recipientName"), 13.0F, true);
      from.setTextColor(this.accentColor());
      card.addView(from);
      card.addView(this.createText(message.optString("subject"), 19.0F, true));
      card.addView(createBodyText(this, message.optString("message"), 15.0F, 4));
      this.addButton(card, "Reply", true, new ApiRequest2(this, message, 8));
      this.addButton(this.content, "Back to messages", false, new MainActions(this, 26));
   }

   /** Writes a notice to the school, or a reply to original (ScreenRenderer kind 0 draws the form). */
   public final void openCompose(JSONObject original) {
      this.screen = "compose";
      this.startScreen(original == null ? "New message" : "Reply", true);
      this.runAsync(new MainActivityAction(this, 6), new ScreenRenderer(this, original, 0));
   }

   // Rethrows checked exceptions (JSON, the session store) without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}

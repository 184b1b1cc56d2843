/*
 * Decides, on a fresh launcher start, whether to forward straight to another screen, and otherwise
 * builds the welcome screen in code. Forwarding reads two LearnerStore profiles. A profile from
 * the store opened with false sends the user to MainActivity. Failing that, a profile from the
 * store opened with true that has a deviceId sends them to LearnerAccessActivity. In both cases
 * this activity finishes. Without either profile, it assembles a scrolling column of a brand
 * header, an accent hero card and two list entries, each wired to a WelcomeNavigator.
 */
package org.weldevo.schoolos.learner;

import app.learner.LearnerStore;
import app.learner.ui.AccessViewBuilder;
import app.learner.ui.WelcomeNavigator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONObject;

/**
 * First screen for a new user. Started by the launcher, it opens a stored session in MainActivity
 * and a pending phone request in LearnerAccessActivity; otherwise it offers the two ways to sign in.
 */
public final class WelcomeActivity extends Activity {
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Only a launch routes onward; the back button of the other screens opens the choice itself.
      if (savedInstanceState == null && Intent.ACTION_MAIN.equals(this.getIntent().getAction())) {
         JSONObject request = new LearnerStore(this, true).profile();
         // A stored session outranks a pending request, so if both profiles exist MainActivity
         // opens. A request without a deviceId leaves next null, and the choice screen is built
         // instead.
         Class<?> next = new LearnerStore(this, false).profile() != null ? MainActivity.class
                 : request != null && request.has("deviceId") ? LearnerAccessActivity.class : null;
         if (next != null) {
            this.startActivity(new Intent(this, next));
            // Finishing takes this screen out of the back stack, and the return skips building
            // views that would never be shown.
            this.finish();
            return;
         }
      }
      AccessViewBuilder builder = new AccessViewBuilder(this);
      LinearLayout root = new LinearLayout(this);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setBackgroundColor(this.getColor(R.color.screen_background));
      AccessViewBuilder.consumeWindowInsets(root);
      LinearLayout column = new LinearLayout(this);
      column.setOrientation(LinearLayout.VERTICAL);
      column.setPadding(builder.dp(24), builder.dp(24), builder.dp(24), builder.dp(24));
      column.addView(builder.brandHeader());
      LinearLayout hero = new LinearLayout(this);
      hero.setOrientation(LinearLayout.VERTICAL);
      hero.setPadding(builder.dp(22), builder.dp(22), builder.dp(22), builder.dp(22));
      hero.setBackground(builder.roundedBackground(builder.accentColor, 7));
      hero.addView(builder.text("Welcome", 30.0F, true, Color.WHITE));
      hero.addView(AccessViewBuilder.textWithDefaults(builder, "Your next chapter starts here.", 14.0F, -2561040, 4));
      LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      heroParams.topMargin = builder.dp(24);
      heroParams.bottomMargin = builder.dp(20);
      column.addView(hero, heroParams);
      // The two entries differ only in their texts, their icon and the index passed to
      // WelcomeNavigator: 0 here, 1 below.
      builder.addListItem(column, "I'm a learner", "Sign in with your admission number. Your school approves this phone.", R.drawable.ic_school, new WelcomeNavigator(this, 0));
      builder.addListItem(column, "Parent sign in", "For parents: use the email and password your school gave you", R.drawable.ic_email, new WelcomeNavigator(this, 1));
      ScrollView scroll = new ScrollView(this);
      // Stretches the column to the full viewport height when its content is shorter than the
      // screen.
      scroll.setFillViewport(true);
      scroll.addView(column);
      root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      this.setContentView(root);
   }
}

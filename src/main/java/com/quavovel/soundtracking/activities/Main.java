/*
 * Acts as the splash and launch router: onCreate picks the next screen and either starts it at
 * once or after a splash. When logged in, it uses the intent returned by IntentRouter, or else the
 * launching intent redirected to TabsActivity, and on that fallback it also finishes any login
 * screens registered in loginList. When logged out, the fallback is LoginActivity. On the first
 * launch in the process, the splash stays up for SPLASH_TIME, then a scale-and-fade animation
 * runs, and the next activity starts only when it ends; logged-in first launches also run one-time
 * setup, including an asynchronous blocked-user fetch.
 */
package com.quavovel.soundtracking.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.quavovel.soundtracking.HomeWidget;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.auth.KillLoginActivityInterface;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.musicid.ListenInstance;
import com.quavovel.soundtracking.util.ErrorReporting;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.IntentRouter;
import com.quavovel.soundtracking.util.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends STActivity {

    public static String TAG = "Main";

    /**
     * Milliseconds before the 300 ms dismiss animation begins, so a first launch waits about 1.8 s
     * before the next activity starts.
     */
    public final static int SPLASH_TIME = 1500;

    /**
     * Login screens waiting to be finished once a logged-in launch falls back to TabsActivity.
     * Clearing sets it to null, and addLoginActivity recreates it; a destroyed login screen leaves it.
     */
    private static ArrayList<KillLoginActivityInterface> loginList;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        stopProgress();
        
        setContentView(R.layout.splash_screen);

        STApplication.isMenuInflated = false;

        logIntentExtras(getIntent());

        if(AccountsActivity.isLoggedIn(this)){
        	// update the widget
        	HomeWidget.updateWidget(this);
        	
            IntentRouter router = new IntentRouter(getIntent(), this);
            Intent i = router.getRoutedIntent();

            // When the router returns null, the launching intent itself is reused and only its
            // target changes, so its extras carry over to TabsActivity.
            if(i==null)
            {
                i = getIntent();
                i.setClass(this,TabsActivity.class);
                Instrumentation.LAUNCH_SOURCE = "app launcher icon";

                // Login screens are finished only on this fallback path; routed intents leave them
                // open. The list is then dropped, and the next addLoginActivity recreates it.
                if (loginList != null && loginList.size() > 0) {
                    for(KillLoginActivityInterface activity : loginList) {
                        activity.onKillLoginActivity();
                    }
                    loginList.clear();
                    loginList = null;
                }

                // A launcher-icon intent is switched to the DEFAULT category with NEW_TASK and
                // REORDER_TO_FRONT, so an existing TabsActivity is brought forward rather than
                // stacked again.
                if(i.hasCategory(Intent.CATEGORY_LAUNCHER))
                {
                    i.removeCategory(Intent.CATEGORY_LAUNCHER);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
            }

            // The flag is set only when the splash timer fires, so setup and splash happen on the
            // first launch in the process, and later launches go straight to the intent.
            if(!STApplication.didDisplaySplashScreen) {
                initSoundtrackingAuthed();
                initIxdavan();
                displaySplashScreenAndLaunchActivity(i);
            } else {
                startActivity(i);
                finish();
            }
            Logger.d(TAG, "attempting to start:"+i.toString());
        }  else {
            IntentRouter router = new IntentRouter(getIntent(), this);
            Intent i = router.getRoutedIntent();

            if(i == null){
                i = new Intent(this,LoginActivity.class);
                Instrumentation.LAUNCH_SOURCE = "app launcher icon";
            }

            if(!STApplication.didDisplaySplashScreen) {
                displaySplashScreenAndLaunchActivity(i);
            } else {
                startActivity(i);
                finish();
            }
        }

        // Runs on every path, before the delayed start on splash paths.
        Instrumentation.fireCustom("launched app");
        ErrorReporting.enableReporting(this);
    }

    /**
     * Hashes each signing certificate of the package with the "SHA" MessageDigest and logs the
     * Base64 digest; a missing package or algorithm is silently ignored.
     */
    private void debugFBKey() {
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo("com.quavovel.soundtracking", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Logger.d("KeyHash !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!:  ", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }
    private void displaySplashScreenAndLaunchActivity(final Intent i) {
        Handler handler = new Handler();

        Display display = getWindowManager().getDefaultDisplay();
        // A display wider than 400 pixels sets the shared flag, for example 480 gives true and 320
        // gives false.
        STApplication.isHighDensityScreen = display.getWidth() > 400;

        // The Handler is created on the main thread inside onCreate, so this runnable runs on the
        // UI thread after SPLASH_TIME.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                STApplication.didDisplaySplashScreen = true;
                animateSplashDismiss(i);
            }
        }, SPLASH_TIME);
    }

    /**
     * Scales the whole content view from 1x to 2x on both axes and fades alpha from 0.95 to 0 over
     * 300 ms.
     */
    private void animateSplashDismiss(final Intent intent) {
        final View content = findViewById(android.R.id.content);

        ObjectAnimator scale_animatorX = ObjectAnimator.ofFloat(content, "scaleX",  1f, 2f);
        ObjectAnimator scale_animatorY = ObjectAnimator.ofFloat(content, "scaleY",  1f, 2f);
        ObjectAnimator fade_animator = ObjectAnimator.ofFloat(content, "alpha",  .95f, 0f);

        AnimatorSet animator_set = new AnimatorSet();
        animator_set.play(scale_animatorX).with(scale_animatorY).with(fade_animator);
        animator_set.setDuration(300);
        animator_set.setInterpolator(new AccelerateDecelerateInterpolator());

        animator_set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Starting here, rather than right after start(), makes the launch wait until the
                // animation has ended.
                startActivity(intent);
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animator_set.start();
    }

    /**
     * Runs only on a logged-in first launch: cron jobs, user setup and status update come first,
     * then the blocked-user fetch, which returns before its response arrives.
     */
    private void initSoundtrackingAuthed() {
        final STApplication stApp = (STApplication) getApplication();
        stApp.runCronJobs();
        UserSingleton.initUser(this);
        AccountsActivity.updateStatus(mApp);
        getBlockedUsers(this);
    }

    private void initIxdavan() {
        ListenInstance listenInstance = ListenInstance.get(getApplicationContext());
        listenInstance.initConfig();
    }

    @Override
    protected void onNewIntent(Intent intent){
        Logger.v(TAG, "onNewIntent: "+intent.toString());
        super.onNewIntent(intent);
    }

    public void onResult(Intent data, int requestCode, int resultCode)
    {
    }


    /**
     * The list is created lazily and null arguments are ignored; duplicates are not checked, so
     * adding the same screen twice puts it in the list twice.
     */
    public static void addLoginActivity(KillLoginActivityInterface loginActivity){
        if(loginList == null) loginList = new ArrayList<KillLoginActivityInterface>();
        if(loginActivity != null)
            loginList.add(loginActivity);
    }

    /**
     * Removes the first matching entry, and does nothing once the list has been dropped to null.
     */
    public static void removeLoginActivity(KillLoginActivityInterface loginActivity){
        if(loginList != null) loginList.remove(loginActivity);
    }

    /**
     * The list is replaced only when the body is not "NET_ERR" and has current_user. For example,
     * {"current_user":{"blocked_user_ids":["a","b"]}} yields [a, b]. If the id array is missing
     * after the clear, the exception is logged and the list stays empty, while any other parse
     * failure leaves it unchanged.
     */
    public static void getBlockedUsers(final Context context) {
        STRequest.getBlockedUsers(context, new STRequest.OnFinishListener() {
            @Override
            public void onFinish(STResponse resp) {
                try {
                    if(!"NET_ERR".equals(resp.body)) {
                        JSONObject jsonResp = new JSONObject(resp.body);
                        if(jsonResp.has("current_user")) {
                            UserSingleton.blockedUserList.clear();
                            JSONArray blockedArray = jsonResp.getJSONObject("current_user").getJSONArray("blocked_user_ids");
                            for(int x=0; x < blockedArray.length(); x++) {
                                UserSingleton.blockedUserList.add(blockedArray.getString(x));
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.e("isUserBlocked error", e.getMessage());
                }
            }
        }).execute();
    }
}

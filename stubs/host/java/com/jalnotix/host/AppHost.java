// Stand-in for the device that hosts the app: Robolectric launches SplashActivity as the launcher does and follows the app
// from screen to screen, printing what each screen shows and writing a PNG of it to target/screens/. On the login screen it
// signs in with -Dhost.phone and -Dhost.password (signing that phone up first if the backend doesn't know it); on the
// main screen it taps each tab in turn.
// Run it with the README's start command (mvn -B test -Dtest=AppHost).
package com.jalnotix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalnotix.android.Exception.PhoneUsedException;
import com.jalnotix.android.R;
import com.jalnotix.android.prepare.activity.TabMainActivity;
import com.jalnotix.android.prepare.activity.VersionTwoLoginActivity;
import com.jalnotix.utils.SignupUtil;

import cn.smssdk.SMSSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class AppHost {

    @Test
    public void run() throws Exception {
        // the backend stand-in of the README, or one of its own when none answers on 127.0.0.1:8080
        try (java.net.Socket probe = new java.net.Socket("127.0.0.1", 8080)) {
            System.out.println("backend stand-in: already running on 127.0.0.1:8080");
        } catch (java.io.IOException none) {
            com.jalnotix.backend.BackendServer.start(8080);
        }
        if (System.getProperty("jalnotix.backend") == null) System.setProperty("jalnotix.backend", "http://127.0.0.1:8080");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        launch.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).getComponentInfo().getComponentName());
        Activity screen = open(launch);
        for (int n = 1; screen != null && n <= Integer.getInteger("host.screens", 6); n++) {
            Intent next = settle(screen);
            boolean login = next == null && screen instanceof VersionTwoLoginActivity;
            if (login) type(screen, System.getProperty("host.phone", "13800000000"), System.getProperty("host.password", "secret12"));
            show(n + "-" + screen.getClass().getSimpleName(), screen);
            if (screen instanceof TabMainActivity) tabs(n, screen);
            if (login) {
                screen.findViewById(R.id.btn_login).performClick();
                next = settle(screen);
            }
            screen = next == null ? null : open(next);
        }
    }

    static Activity open(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().visible().get();
    }

    /** Types phone and password into the login form, as a user would, after signing the phone up if it has no account yet. */
    static void type(Activity screen, String phone, String password) throws Exception {
        try { // the SMS service texts (logs) a code for the number, which the backend then takes with the sign-up
            SMSSDK.getVerificationCode("86", phone);
            String sms = ShadowLog.getLogsForTag("SMSSDK").get(ShadowLog.getLogsForTag("SMSSDK").size() - 1).msg;
            SignupUtil.signupPhoneUser(screen.getString(R.string.base_uri), "Host user", "(86)" + phone, password, sms.substring(sms.length() - 4));
        } catch (PhoneUsedException known) { }
        ((TextView) screen.findViewById(R.id.et_phone_name)).setText(phone);
        ((TextView) screen.findViewById(R.id.et_password)).setText(password);
    }

    /** Taps each tab of the main screen as a user would (a first tap may only close a guide over it) and shows it. */
    static void tabs(int n, Activity screen) throws Exception {
        ViewGroup bar = screen.findViewById(R.id.rg_rb);
        for (int i = 1; i <= bar.getChildCount(); i++) {
            View tab = bar.getChildAt(i % bar.getChildCount());
            if (!(tab instanceof RadioButton)) continue;
            for (int taps = 0; taps < 2 && !((RadioButton) tab).isChecked(); taps++) {
                int[] at = new int[2];
                tab.getLocationInWindow(at);
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) screen.getWindow().getDecorView()
                        .dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + tab.getWidth() / 2f, at[1] + tab.getHeight() / 2f, 0));
                frames(screen);
            }
            show(n + "-" + ((RadioButton) tab).getText(), screen);
        }
    }

    /** Lets the app's clock and threads run until it opens another screen or goes quiet for a while. */
    static Intent settle(Activity screen) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(150);
        }
        return null;
    }

    /** Draws a frame at the clock's time, as the view root would, so view animations (a guide fading) move on. */
    static Bitmap draw(Activity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void frames(Activity screen) {
        for (int i = 0; i < 30; i++) {
            draw(screen);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void show(String name, Activity screen) throws Exception {
        frames(screen);
        Bitmap bitmap = draw(screen);
        System.out.println("=== screen " + name + ": " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("    (picture: " + png.getPath() + ")");
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("    " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}

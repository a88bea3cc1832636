package com.jalnotix.android;

import com.jalnotix.android.activity.AsyncAppCompatActivity;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.backend.BackendServer;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.client.PantoTemplate;
import com.jalnotix.shared.dto.Image;
import com.jalnotix.shared.dto.Location;
import com.jalnotix.shared.dto.MediaData;
import com.jalnotix.shared.dto.MediaSourceType;
import com.jalnotix.shared.dto.MediaType;
import com.jalnotix.shared.dto.ResolutionType;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.Tag;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.SignupUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.springframework.social.connect.Connection;
import org.springframework.social.oauth2.AccessGrant;

import cn.smssdk.SMSSDK;

import java.net.BindException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The backend stand-in on the port of R.string.base_uri (waiting while another test holds it) and a new
 * user signed in as VersionTwoLoginActivity leaves one: connection stored, user kept in ScopeUserSharedPreference.
 */
public abstract class SignedInUserOnBackend {
    static {
        if (System.getProperty("jalnotix.backend") == null) System.setProperty("jalnotix.backend", "http://127.0.0.1:8080");
    }

    protected static BackendServer sServer;
    private static int sUsers;
    protected User mMe;
    protected PantoOperations mApi;

    @BeforeClass
    public static void startBackend() throws Exception {
        for (int i = 0; sServer == null; i++) {
            try {
                sServer = BackendServer.start(8080);
            } catch (BindException busy) {
                if (i > 600) throw busy;
                Thread.sleep(500);
            }
        }
    }

    @AfterClass
    public static void stopBackend() {
        sServer.stop();
        sServer = null;
    }

    @Before
    public void signIn() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(AsyncAppCompatActivity.class, "mCurrentUser", null); // as in a new process, no user from an earlier test
        Connection<PantoOperations> connection = app.getPantoConnectionFactory().createConnection(grant("Me"));
        app.getConnectionRepository().addConnection(connection);
        mApi = connection.getApi();
        mMe = mApi.currentUser();
        ScopeUserSharedPreference preference = ScopeUserSharedPreference.getInstance();
        preference.init(app);
        preference.setUser(mMe);
        preference.writeUserPreference();
    }

    /** Another user, signed up through the app's client but not signed in on this device. */
    protected static PantoOperations signUp(String name) throws Exception {
        return new PantoTemplate(grant(name).getAccessToken(), sServer.url());
    }

    /** A phone account (China) signed up with the code that the SMS service texts for the number, as the register screen does. */
    public static AccessGrant signUpPhone(String name, String number, String password) throws Exception {
        SMSSDK.getVerificationCode("86", number);
        return SignupUtil.signupPhoneUser(RuntimeEnvironment.getApplication().getString(R.string.base_uri), name, "(86)" + number, password, textedCode());
    }

    /** The last code that the SMS service texted (logged). */
    public static String textedCode() {
        String sms = ShadowLog.getLogsForTag("SMSSDK").get(ShadowLog.getLogsForTag("SMSSDK").size() - 1).msg;
        return sms.substring(sms.length() - 4);
    }

    private static AccessGrant grant(String name) throws Exception {
        int n = ++sUsers;
        return SignupUtil.signupUser(sServer.url(), name + n, name.toLowerCase() + n + "@example.com", "secret" + n);
    }

    protected Scope publish(String caption, String tag, double lat, double lng) throws Exception {
        return publish(mApi, caption, tag, lat, lng);
    }

    /** Publishes one photo (tagged, at a place) into a new public scope of the user, with that topic and place, as the upload service does. */
    protected static Scope publish(PantoOperations user, String caption, String tag, double lat, double lng) throws Exception {
        Location where = new Location();
        where.setLatitude(lat);
        where.setLongitude(lng);
        Scope scope = new Scope(null, caption, caption, null);
        scope.setShareType(ShareType.PUBLIC);
        scope.setLocation(where);
        scope.setTag(tag);
        scope = user.createScope(scope).getScope();
        Image image = new Image();
        image.setMediaType(MediaType.IMAGE);
        image.setCaption(caption);
        image.setLocation(where);
        image.setScopes(Collections.<ScopeBase>singletonList(scope));
        image.setThumbnail(new MediaData("public/" + caption + ".jpg", ResolutionType.TMB, (short) 8, (short) 8));
        image.setRetina(new MediaData("public/" + caption + "_r.jpg", ResolutionType.RTN, (short) 64, (short) 64));
        image.setTags(Collections.singletonList(new Tag(tag, 1.0)));
        image.setSourceType(MediaSourceType.SM);
        user.addMedia(image);
        return scope;
    }

    /** Runs the main looper and its clock while the app's threads work, until the condition holds (or 10 s pass). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }
}

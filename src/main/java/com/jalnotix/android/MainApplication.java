package com.jalnotix.android;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnotix.android.prepare.network.NetworkManager;
import com.jalnotix.client.PantoConnectionFactory;

import org.springframework.security.crypto.encrypt.Encryptors;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.connect.sqlite.SQLiteConnectionRepository;
import org.springframework.social.connect.sqlite.support.SQLiteConnectionRepositoryHelper;
import org.springframework.social.connect.support.ConnectionFactoryRegistry;

/**
 * Holds the sign-in: the factory of API connections to R.string.base_uri and the encrypted SQLite
 * repository that keeps the signed-in connection across starts (spring-security's AES text
 * encryptor: AndroidEncryptors needs the "Crypto" provider, which Android no longer has).
 */
public class MainApplication extends Application {
    // A placeholder salt, as in AmazonSharedPreferencesWrapper (the code had "YOUR_HEX_ENCODED_SALT").
    private static final String SALT = "3f8a61c2d94e07b5";

    private static MainApplication mInstance;

    /**
     * The group a publication is also saved to; "-1" for none.
     */
    public String groupId = "-1";

    private PantoConnectionFactory mPantoConnectionFactory;
    private ConnectionRepository mConnectionRepository;
    private NetworkManager mNetworkManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mPantoConnectionFactory = new PantoConnectionFactory(getString(R.string.base_uri));
        ConnectionFactoryRegistry registry = new ConnectionFactoryRegistry();
        registry.addConnectionFactory(mPantoConnectionFactory);
        final SQLiteConnectionRepositoryHelper connectionDbHelper = new SQLiteConnectionRepositoryHelper(this);
        // The repository closes the one shared database after every call, which closed it under a call on another
        // thread (a task's token refresh then failed and signed the user out): each call takes a reference of its own.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(this, null, null, 1) {
            @Override
            public SQLiteDatabase getWritableDatabase() {
                SQLiteDatabase db = connectionDbHelper.getWritableDatabase();
                db.acquireReference();
                return db;
            }

            @Override
            public SQLiteDatabase getReadableDatabase() {
                return getWritableDatabase();
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        mConnectionRepository = new SQLiteConnectionRepository(helper, registry, Encryptors.text(getPackageName(), SALT));
    }

    public static MainApplication getInstance() {
        return mInstance;
    }

    public static MainApplication getContext() {
        return mInstance;
    }

    public PantoConnectionFactory getPantoConnectionFactory() {
        return mPantoConnectionFactory;
    }

    public ConnectionRepository getConnectionRepository() {
        return mConnectionRepository;
    }

    /**
     * Made on first use, so its Volley threads start only when a request is sent.
     */
    public synchronized NetworkManager getNetworkManager() {
        if (mNetworkManager == null) {
            mNetworkManager = new NetworkManager(this, mConnectionRepository);
        }
        return mNetworkManager;
    }
}

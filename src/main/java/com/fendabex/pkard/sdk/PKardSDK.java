/*
 * Binds an Android app to an external token service over the IRemote binder interface, forwards
 * key, certificate, PIN and crypt requests to it, and passes the service's callbacks on to
 * registered listeners. getInstance and getBasicInstance build one shared object and count
 * references to it, and finishedWithInstance unbinds when that count reaches zero. Crypt requests
 * go out through remote.crypt, and their results come back asynchronously through remoteListener
 * into a static queue that performCrypt polls by serial number. Activity lifecycle callbacks,
 * token and reader state changes, and a signature recorded from a successful transaction together
 * decide when presentLockScreenIfNeeded starts the lock activity. The class can also put an
 * OpenSSL-based JCA provider at the top of the provider list and switch the native FIPS mode.
 */
package com.fendabex.pkard.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.security.KeyChainException;
import android.view.WindowManager;

import com.fendabex.pkard.conscrypt.KeyManagerImpl;
import com.fendabex.pkard.conscrypt.NativeCrypto;
import com.fendabex.pkard.conscrypt.OpenSSLEngine;
import com.fendabex.pkard.conscrypt.OpenSSLProvider;
import com.fendabex.pkard.conscrypt.TrustedCertificateStore;
import com.fendabex.pkard.sdk.tsspki.PKSignature;
import com.fendabex.pkard.sdk.tsspki.PKSignatureException;
import com.fendabex.pkard.sdk.tsspki.PKSignatureRecord;
import com.fendabex.pkard.service.IRemote;
import com.fendabex.pkard.util.Log;
import com.fendabex.pkard.util.MiscHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements the lock-screen callbacks so the lock activity reports back here, and the lifecycle
 * callbacks so it can watch every activity of the host application once setScreenLockEnabled
 * registers it. Much of the state is static, so it is shared by whatever object the static
 * factories hand out.
 */
public final class PKardSDK implements com.fendabex.pkard.sdk.PKScreenLockActivity.PKScreenLockCallbacks, Application.ActivityLifecycleCallbacks {

    /**
     * Counts one more holder of the singleton. finishedWithInstance can drive the count below zero
     * when it is called more often than the instance was handed out. A negative count is reset to
     * 1 rather than incremented, so the next finishedWithInstance brings it back to zero and
     * disconnects.
     */
    private static void    acquireReference() {
        if (refCount < 0) {
            refCount = 1;
        }
        else {
            refCount++;
        }
    }
    /**
     * Receives the policy string that the service pushes through remoteListener.onPolicyChanged;
     * subscribe with addPolicyListener and unsubscribe with removePolicyListener.
     */
    public interface    PKardSDKPolicyCallback {
        /*
         * callback will be issued when service gives the sdk a new policy.
         */
        abstract public void    onPolicyChanged(String newPolicy);
    }
    /**
     * onPKardConnected is delivered when the service connects, when it reports availability, and
     * at once to a listener added while the service is bound and not context-locked.
     * onKeyStorageChanged carries true for an added credential and false for a removed one.
     */
    public interface    PKardSDKEvents {
        abstract public void    onPKardConnected();
        abstract public void    onPKardDisconnected();
        abstract public void    onKeyStorageChanged(boolean bAdded, String identity);
    }

    public static final String			ACTION_PKARD_READER_STATE			= "com.fendabex.pkard.sdk.READER_STATE";
    public static final String      	ACTION_PKARD_TOKEN_STATE			= "com.fendabex.pkard.sdk.TOKEN_STATE";
    /**
     * Package name of the host app, set when the service connects. It tags every crypt request as
     * clientAuth and identifies this client when the listener is added to and removed from the
     * service.
     */
    private static String           	clientPackage						= "";
    /**
     * Static lock-screen state shared with presentLockScreenIfNeeded. onLockScreenStateChanged
     * stores the reported value, onLockScreenUnlocked resets it to 0, and presenting the lock
     * activity sets it to 1, so states 1, 2 and 3 block a second presentation.
     */
    private static int					lockState							= 0;
    public static final String			EXTRA_READER_STATE					= "ReaderState";
    public static final String			EXTRA_TOKEN_NAME					= "TokenName";
    public static final String			EXTRA_TOKEN_STATE					= "TokenState";
    public static final String			EXTRA_TOKEN_TYPE					= "TokenType";
    public static final String			EXTRA_USB_DEVICE					= "UsbDevice";
    public static final String			EXTRA_USB_MANUFACTURER_NAME			= "UsbManufacturerName";
    public static final String			EXTRA_USB_PRODUCT_NAME				= "UsbProductName";
    public static final String			EXTRA_USB_SERIALNUMBER_NAME			= "UsbSerialNumberName";

    /**
     * Values passed to NativeCrypto.FIPS_mode_set by setFipsMode; isFipsMode treats any stored
     * value above zero as on.
     */
    public  static final int            FIPS_MODE_OFF                       = 0;
    public  static final int			FIPS_MODE_ON						= 1;
    public  static final int			FIPS_MODE_SUITEB					= 2;

    /**
     * Compared numerically with the service's reported level in checkServiceLevel, so it must stay
     * a decimal integer string.
     */
    public  static final String			MY_SDK_INTERFACE_LEVEL          = "4";

    /**
     * Type names accepted by getObjectAliases(int, String) to choose the soft, token or derived
     * identity list.
     */
    public  static final String			OBJ_DERIVED_KEY						= "DERIVED";
    public  static final String			OBJ_SOFT_KEY						= "SOFT";
    public  static final String			OBJ_TOKEN_KEY						= "TOKEN";
    /**
     * Static record of the last tracked lifecycle event: 1 after create, 2 after start, 3 after
     * stop and 0 after destroy. onActivityStarted reads 2 as a start that followed another start
     * with no stop in between.
     */
    private static int                  activityState                       = 0;
    private static final String         logTag                              = "PKardSDK";

    /**
     * Returns the existing singleton without creating one, so it yields null until getInstance or
     * getBasicInstance has run. A non-null result counts as a reference and must be balanced by
     * finishedWithInstance.
     */
    public static PKardSDK	            getCurrentInstance() {
        if (null != instance) {
            synchronized(instance) {
                acquireReference();
            }
        }
        return(instance);
    }
    /**
     * Works like getCurrentInstance() but also subscribes the listener; addEventListener calls
     * onPKardConnected on it at once when the service is already bound and unlocked. With no
     * instance, the listener is not registered.
     */
    public static PKardSDK	            getCurrentInstance(PKardSDKEvents listener) {
        if (null != instance) {
            synchronized(instance) {
                acquireReference();
            }
            instance.addEventListener(listener);
        }
        return(instance);
    }

    /**
     * Releases one reference. When the count reaches exactly zero, disconnect removes the service
     * listener, drops the binding and turns screen lock off. The static instance field stays set,
     * so a later getInstance returns the same object and acquireReference counts it again.
     */
    public static synchronized void finishedWithInstance() {
        if (null != instance) {
            refCount--;
        }
        if (0 == refCount && null != instance) {
            Log.d(logTag, "no more references to sdk singleton, calling finished");
            instance.disconnect();
        }
    }
    /**
     * Creates the singleton on the first call and reads the feature list only then; later calls
     * ignore both arguments and return the existing object. If the constructor throws
     * PKardNotAvailableException, instance stays null, so the next call retries construction.
     */
    public static synchronized PKardSDK  getInstance(Activity activity, ArrayList<PKardSDKFeatures> features) throws PKardNotAvailableException {
        if (null == instance) {
            instance = new PKardSDK(activity, features);
        }
        acquireReference();
        return(instance);
    }

    /**
     * Builds the singleton without a feature list: it always installs the provider and binds the
     * service. Whichever of getInstance or getBasicInstance runs first decides how the singleton
     * is built.
     */
    public static synchronized PKardSDK  getBasicInstance(Context context) throws PKardNotAvailableException {
        if (null == instance) {
            instance = new PKardSDK(context);
        }
        acquireReference();
        return(instance);
    }

    /**
     * Runs three checks in order and throws on the first that matches: a Superuser package file
     * under /system/app, a build tagged test-keys, then an su binary in one of the directories
     * probed by isSuExecutablePresent. Returning normally means none matched.
     */
    public static void isDeviceRooted() throws PKardDeviceRootedException
    {
        File rooted = new File("/system/app/Superuser.apk");

        if (rooted.exists())
        {
            throw new PKardDeviceRootedException("SuperUser app is installed");
        }

        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys"))
        {
            throw new PKardDeviceRootedException("Build is signed with test-keys");
        }

        if (isSuExecutablePresent("su"))
        {
            throw new PKardDeviceRootedException("su executable located");

        }
    }
    /**
     * Each of these installed-checks asks the PackageManager for one fixed package name and turns
     * NameNotFoundException into false. bindTokenService uses them to choose which package hosts
     * the service.
     */
    public static boolean   isPKardGoodInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.fendabex.pkard.good", PackageManager.GET_SERVICES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
    public static boolean   isPKardInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.fendabex.pkard.service", PackageManager.GET_SERVICES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
    public static boolean   isPKardKnoxInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.fendabex.pkard.knox", PackageManager.GET_SERVICES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
    public static boolean   isPKardLegacyInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.fendabex.pkard.service.legacy", PackageManager.GET_SERVICES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
    public static boolean   isPKardR2SInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.fendabex.pkard.r2s", PackageManager.GET_SERVICES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
    /**
     * Reports only whether a singleton object exists, not whether the service is bound;
     * cardServicesRunning and isPKardConnected answer that.
     */
    public static synchronized boolean isSingletonReady() {
        return instance != null;
    }
    public static boolean   isSubRosaBasicInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.fendabex.pkard.subrosa.basic", PackageManager.GET_SERVICES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
    public static boolean   isSubRosaInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.fendabex.pkard.subrosa", PackageManager.GET_SERVICES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
    /**
     * Resolves the key through the native engine registered under the name shown, not through the
     * bound service. An InvalidKeyException from that lookup is rethrown as KeyChainException.
     */
    public static PrivateKey getPrivateKey(Context context, String alias) throws
            KeyChainException, InterruptedException
    {
        if (alias == null) {
            throw new NullPointerException("alias == null");
        }
        try
        {
            OpenSSLEngine engine  = OpenSSLEngine.getInstance("pkard");
            return engine.getPrivateKeyById(alias);
        }
        catch (InvalidKeyException e)
        {
            throw new KeyChainException(e);
        }

    }
    /**
     * Parses the bytes with the platform X.509 CertificateFactory. A parse failure is wrapped in
     * AssertionError, which is an Error, so callers that catch CertificateException or
     * KeyChainException do not intercept it.
     */
    public static X509Certificate     toCertificate(byte[] bytes)
    {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes == null");
        }

        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(bytes));
        } catch (CertificateException e) {
            throw new AssertionError(e);
        }
    }
    /**
     * Probes ten fixed directories and stops at the first hit. Each path ends with a slash, so
     * plain concatenation builds the full name, for example /system/xbin/ plus su.
     */
    private static boolean  isSuExecutablePresent(String fileName)
    {
        boolean fileExists = false;
        String[] paths = { "/sbin/", "/system/bin/", "/system/xbin/",
                "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/",
                "/system/bin/failsafe/", "/data/local/", "/system/", "/system/bin/.ext/" };
        for (String path : paths) {
            File checkSuFile = new File(path + fileName);
            if (checkSuFile.exists()) {
                fileExists = true;
                break;
            }
        }
        return fileExists;
    }

    /**
     * Fire-and-forget: with no bound service nothing happens, and service failures are only
     * logged, so the caller cannot tell whether the code was accepted.
     */
    public void 		activateWithCode(String activationCode) {

        try {
            if (null != remote)     remote.activateWithCode(activationCode);
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.e(logTag, "remote exception: activateWithCode", e);
        }
    }

    /**
     * Each listener is stored as both key and value of a concurrent map, so adding the same object
     * twice is ignored.
     */
    public void 		addEventListener(PKardSDKEvents listener) {
        if (null == listener || !(listener instanceof PKardSDKEvents)) {
            Log.d(logTag, "cant add null event listener");
            return;
        }
        synchronized (eventListeners) {
            if (!eventListeners.containsKey(listener)) {
                eventListeners.put(listener, listener);
                // A late subscriber would otherwise miss the connected event that
                // onServiceConnected already sent, so it gets that event here when the service is
                // bound and its context is not locked.
                try {
                    if (null != remote && !remote.isContextLocked()) {
                        listener.onPKardConnected();
                    }
                } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
                    Log.d(logTag, "unable to detect service availability for new subscriber");
                }
            }
        }
    }

    /**
     * Exempt activities are matched by fully qualified class name and never change activityState
     * or trigger the lock screen in the lifecycle callbacks. The set is static, so an exemption
     * applies to every instance and this class offers no way to remove it.
     */
    public void		    addLockExemptActivity(Activity activity) {
        String className = activity.getClass().getName();
        if (null != lockExemptActivities) {
            if (lockExemptActivities.contains(className)) {
                return;
            }
        }
        lockExemptActivities.add(className);
    }
    /**
     * onLockScreenStateChanged, onLockScreenUnlocked and onLockScreenDidReset forward their events
     * to these listeners, and a duplicate registration is ignored. A null listener makes the
     * concurrent map throw NullPointerException.
     */
    public void 		addLockScreenListener(PKScreenLockActivity.PKScreenLockCallbacks listener) {
        synchronized (lockScreenListeners) {
            if (!lockScreenListeners.containsKey(listener)) {
                lockScreenListeners.put(listener, listener);
            }
        }
    }

    public void 		addPolicyListener(PKardSDKPolicyCallback listener) {
        if (null == listener || !(listener instanceof PKardSDKPolicyCallback)) {
            Log.d(logTag, "cant add null policy listener");
            return;
        }
        synchronized (policyListeners) {
            if (!policyListeners.containsKey(listener)) {
                policyListeners.put(listener, listener);
            }
        }
    }
    /**
     * Makes the given activity the one used to start PKScreenLockActivity and to change
     * FLAG_SECURE. secureWindow is only ever set, never cleared here, so once any bound activity
     * had FLAG_SECURE, turning screen lock off no longer clears that flag.
     */
    public void     bindActivity(Activity activity)
    {
        synchronized (this)
        {
            this.activity = activity;
            knownPackages.add(this.activity.getPackageName());
            if ((this.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) == WindowManager.LayoutParams.FLAG_SECURE) secureWindow = true;
        }
        // Reapplying the current setting registers the lifecycle callbacks on the new activity's
        // Application and applies the window-flag handling to the new window.
        setScreenLockEnabled(screenLockEnabled); // set back to what PKard or Application has defined
    }

    /**
     * True only when a binder is held and the service reports that its context is not locked; any
     * remote failure counts as not running.
     */
    public boolean      cardServicesRunning() {
        try {
            return null != remote && !remote.isContextLocked();
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            return(false);
        }
    }
    /**
     * The cached flag read by isEntrustEnabled changes only after the service accepts the call.
     * Without a bound service, or when the call fails, the flag keeps its old value.
     */
    public void         enableEntrust(boolean enable) {
        synchronized (this) {
            try {
                if (null != remote) {
                    remote.enableEntrust(enable);
                    entrustEnabled = enable;
                }
            } catch (RemoteException | IllegalArgumentException | IllegalStateException | NullPointerException e) {
                Log.e(logTag, "failed to enable entrust", e);
            }
        }
    }
    /**
     * Like most service wrappers here, it has no separate check for a missing binder. The null
     * proxy throws NullPointerException, which the catch turns into the failure value, false in
     * this case.
     */
    public boolean      exist(String statement) {

        try {
            return remote.exist(statement);
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.d(logTag, "service error", e);
            return(false);
        }
    }
    public Context      getApplicationContext() {
        return(context);
    }

    /**
     * Returns the encoded certificate bytes the service holds for the alias, or null when the
     * service is unbound or reports an error.
     */
    public byte[] 		getCertificate(String alias) {

        try {
            return remote.getCertificate(alias);
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.d(logTag, "service error", e);
        }
        return(null);
    }

    /**
     * Parses the service's leaf certificate and lets TrustedCertificateStore find its issuers to
     * build the chain. Returns null when the service has no certificate for the alias; binder and
     * store failures become KeyChainException.
     */
    public X509Certificate[]
                        getCertificateChain(Context context, String alias) throws KeyChainException,
            InterruptedException
    {
        if (alias == null) {
            throw new NullPointerException("alias == null");
        }

        try {
            byte[] encodedCert = remote.getCertificate(alias);
            if (encodedCert != null) {
                TrustedCertificateStore store = new TrustedCertificateStore();
                X509Certificate x509cert = toCertificate(encodedCert);

                List<X509Certificate> chain = store.getCertificateChain(x509cert);
                return chain.toArray(new X509Certificate[chain.size()]);
            }
        } catch (CertificateException | RemoteException | IllegalArgumentException | IllegalStateException | NullPointerException e) {
            throw new KeyChainException(e);
        }
        return null;
    }

    /**
     * Compares the service's interface level with MY_SDK_INTERFACE_LEVEL. It returns -1 when the
     * service is newer, 1 when this SDK is newer, 0 when they are equal, and 2 when the level
     * could not be read. Example: the service reports "5" and the SDK is 4, so 4 < 5 gives -1. A
     * non-numeric level makes parseInt throw NumberFormatException, which is not caught here.
     */
    public int          checkServiceLevel() {
        int result=2;

        String serviceLevel = getPKardInterfaceLevel();
        if (null == serviceLevel) {
            result = 2;
       }
       else {
            int serviceLevelInt = Integer.parseInt(serviceLevel);
            int mySDKLevel = Integer.parseInt(MY_SDK_INTERFACE_LEVEL);

            if (mySDKLevel < serviceLevelInt) {
                result = -1;
            }
            else if (mySDKLevel > serviceLevelInt) {
                result = 1;
            }
            else {
                result = 0;
            }
        }
        return(result);
    }
    /**
     * Passes the alias and state straight to the service; errors, including an unbound service,
     * are logged and otherwise ignored.
     */
    public void         clearLockState(String alias, int pkState) {

        try {
            remote.clearLockState(alias, pkState);
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.d(logTag, "failed to clear lock state");
        }
    }

    /**
     * Serialises crypt calls on cryptLock, so only one caller of this instance waits on the shared
     * result queue at a time. performCrypt relies on this when it discards results that carry
     * other serial numbers.
     */
    public PKCryptTransaction
                        doCrypt(PKCryptTransaction trx) {

        synchronized (cryptLock) {
            return(performCrypt(trx));
        }
    }

    /**
     * An unbound service or a binder error yields an empty array rather than null; otherwise the
     * service's array is passed through as is.
     */
    public String []	getIdentities(int lock) {
        if (null != remote) {
            try {
                return remote.getIdentities(lock);
            } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
                //just return empty below
            }
        }
        return(new String[0]);
    }
    public String []    getIdentitiesWithAssertion(int mask, int lock) {
        if (null != remote) {
            try {
                return remote.getIdentitiesWithAssertion(mask, lock);
            } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
                Log.d(logTag, "identities for assertion failed", e);
            }
        }
        return(new String[0]);
    }

    public String		getIdentityForCertificate(byte[] cert) {

        try {
            return remote.getIdentityForCertificate(cert, -1);
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.d(logTag, "service error", e);
        }
        return(null);
    }
    /**
     * Strips every ET- occurrence from the alias and puts the reader name in front when one is
     * known; for example, alias ET-card1 with reader R1 gives R1 card1. Without a reader name the
     * original alias is returned unstripped. A null alias throws NullPointerException.
     */
    public String       getIdentityLongName(String alias) {
        String name = alias.replace("ET-", "");
        String readerName = getReaderNameForIdentity(alias);
        if (null != readerName && !readerName.equals("")) {
            name = readerName + " " + name;
        }
        else {
            name = alias;
        }
        return(name);
    }
    public int          getLockScreenBackgroundRes() {
        return(lockScreenBackgroundRes);
    }
    public int          getLockScreenButtonColor() {
        return(lockScreenButtonColor);
    }
    public int          getLockScreenLogoRes() {
        return(lockScreenLogoRes);
    }
    public int          getLockScreenTextColor() {
        return(lockScreenTextColor);
    }
    /**
     * Fetches the raw object bytes for an identity; null covers both an unbound service and a
     * service error.
     */
    public byte []		getObject(String identity) {

        try {
            return remote.getObjectBytes(identity);
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.d(logTag, "service error", e);
        }
        return(null);
    }
    public String []	getObjectAliases(int filter) {
        if (null != remote) {
            try {
                return remote.getAliases(filter);
            } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException  e) {
                //just return empty below
            }
        }
        return(new String[0]);
    }
    /**
     * Chooses the service list by type and always asks with -1, so filter is not passed on. An
     * unknown type yields an empty array, and so does a null type, through the caught
     * NullPointerException.
     */
    public String []    getObjectAliases(int filter, String type) {
        if (null != remote) {
            try {
                if (type.equals(OBJ_SOFT_KEY)) {
                    return remote.getSoftIdentities(-1);
                }
                else if (type.equals(OBJ_TOKEN_KEY)) {
                    return remote.getTokenIdentities(-1);
                }
                else if (type.equals(OBJ_DERIVED_KEY)) {
                    return remote.getDerivedIdentities(-1);
                }
            } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
                //just return empty below
            }
        }
        return(new String[0]);
    }
    public ComponentName
                        getPKardComponentName() {
        return(serviceComponent);
    }
    /**
     * Returns null when the service is unbound or the binder call fails; checkServiceLevel maps
     * that null to result 2.
     */
    public String       getPKardInterfaceLevel() {
        try {
            return remote.getInterfaceLevel();
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.e(logTag, "remote exception: getInterfaceLevel", e);
            return(null);
        }
    }
    /**
     * Asks the service for a log location keyed by this app's package. A null or empty answer, a
     * missing binder or a failed call all give null.
     */
    public Uri          getPKardLogUri()
    {
        try {
            if (null != remote && null != context) {
                String uriString = remote.getLogUri(context.getPackageName());
                if (null != uriString && !uriString.equals("")) {
                    return Uri.parse(uriString);
                }
            }
        } catch (RemoteException | IllegalArgumentException | IllegalStateException | NullPointerException e) {
            }
        return(null);
    }
    public String       getProviderName() {
        if(provider != null) {
            return (provider.getName());
        }
        return(null);
    }
    /**
     * Returns an empty string rather than null on failure, which getIdentityLongName treats the
     * same as having no reader name.
     */
    public String 		getReaderNameForIdentity(String alias) {

        try {
            return remote.getReaderName(alias, -1);
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.d(logTag, "failed getting reader name", e);
            return("");
        }
    }
    public PKRemoteListener.Stub
                        getRemoteListener() {
        return(remoteListener);
    }
    public int          getTokenCount() {

        try {
            return remote.getTokenCount();
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.d(logTag, "failed getting token count", e);
            return(0);
        }
    }
    /**
     * The unbound case shows up as NullPointerException from the null binder and differs from
     * other service failures only in what is logged; both return an empty string.
     */
    public String 		getTokenNameForIdentity(String alias) {

        try {
            return remote.getTokenName(alias, -1);
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            if (e instanceof NullPointerException) {
                Log.e(logTag, "SDK not yet initialized: " + e.getLocalizedMessage());
            }
            else {
                Log.d(logTag, "failed getting token name", e);
            }
            return("");
        }
    }
    /**
     * Unlike getObject, this checks for a binder first; either way a failure yields null.
     */
    public byte [] 		getTokenObject(String alias) {

        if (null != remote) {
            try {
                return remote.getTokenObject(alias);
            } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            }
        }
            return(null);
    }
    /**
     * Returns -1 on any failure. getRecordedTokenState passes this value into tokenState, and -1
     * is one of the values that makes onActivityStarted force the lock screen.
     */
    public int          getTokenState(String alias) {

        try {
            return remote.tokenStatus(alias);
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            if (e instanceof NullPointerException) {
                Log.e(logTag, "SDK not yet initialized: " + e.getLocalizedMessage());
            }
            else {
                Log.e(logTag, "failed to get token state", e);
            }
            return(-1);
        }
    }

    public String		getTokenType(String alias) {

        try {
            return remote.tokenType(alias);
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.e(logTag, "failed to get token type", e);
            return(null);
        }
    }
    public String       getTssLicenseSerial() {
        try {
            return remote != null ? remote.getTssLicenseSerial() : null;
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.e(logTag, "remote exception: getLicenseSerial", e);
            return(null);
        }
    }

    public String       getVersionNumber() {
        try {
            return remote.getVersionNumber();
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.e(logTag, "remote exception: getVersionNumber", e);
            return(null);
        }
    }
    public boolean      isEntrustEnabled() {
        return(entrustEnabled);
    }
    /**
     * fipsMode holds either what the native setter returned during construction or the mode
     * accepted by setFipsMode, so any positive value reads as on.
     */
    public boolean      isFipsMode() {
        return(fipsMode > 0);
    }

    public boolean 		isHardwareIdentity(String identity) {

        try {
            return remote.isHardwareBacked(identity);
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            return false;
        }
    }

    public boolean      isLockScreenEnabled() {
        return(screenLockEnabled);
    }
    /**
     * Probes the binder with a tokenStatus call and ignores the answer. A call that completes
     * counts as connected, and any exception as not connected.
     */
    public boolean      isPKardConnected() {
        boolean result = false;
        try {
            if (null != remote) {
                remote.tokenStatus("any");
                result = true;
            }
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.i(logTag, "PKard not connected");
            result = false;
        }
        return result;
    }
    /**
     * Returns false without a binder or on any service failure; otherwise it returns the service's
     * own answer.
     */
    public boolean      makeTokenAvailable(String alias) {
        boolean result = false;
        try {
            if (null != remote) {
                result = remote.makeTokenAvailable(alias);
            }
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.i(logTag, "Unable to 'makeTokenAvailable' : " + e.getLocalizedMessage());
            result = false;
        }
        return result;
    }
    /**
     * A created activity that is not exempt adds its package to knownPackages. The start, stop and
     * destroy callbacks act only for packages in that set.
     */
    @Override
    public void			onActivityCreated(Activity activity, Bundle savedInstanceState) {

        String packageName = activity.getPackageName();
        String className = activity.getClass().getName();

        if (!lockExemptActivities.contains(className)) {
            knownPackages.add(packageName);
            activityState = 1;
        }
    }

    /**
     * Only a non-exempt activity from a known package resets activityState to 0; lastActivityName
     * is left unchanged.
     */
    @Override
    public void			onActivityDestroyed(Activity activity) {

        String packageName = activity.getPackageName();
        String className = activity.getClass().getName();

        if (!lockExemptActivities.contains(className) && knownPackages.contains(packageName)) {
            activityState = 0;
            Log.d(logTag, className + " was destroyed");
        }
    }
    @Override
    public void			onActivityPaused(Activity activity) {
    }
    /**
     * Each resume retries the binding while there is no connection object or no binder, so an app
     * started before the service was available binds later.
     */
    @Override
    public void			onActivityResumed(Activity activity) {
        if (null == serviceConnection || null == remote) {
            bindTokenService();
        }

    }
    /**
     * Grace deadline set to 30 seconds after the last start or stop callback; the first value
     * counts from when the object was built. A start before the deadline is treated as a switch
     * inside the app rather than a return from the background.
     */
    private long     taskSwitchDeadline = System.currentTimeMillis() + 30000;
    /**
     * Class name of the last activity counted as started. onActivityStopped acts only for this
     * class, so stopping an activity that has already been replaced does not mark the app as
     * backgrounded.
     */
    private String   lastActivityName = null;

    @Override
    public void			onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
    /**
     * Decides whether this start is a return from the background. The checks run in order, and
     * later ones override earlier ones. A start inside the 30-second window clears the flag, a
     * tokenState of -1 or 0 sets it, and a recorded token state of 4 clears it. A persisted
     * screenLockState of 5 sets it, and finally a start of a different activity, or a second start
     * in a row, inside the window clears it again. The deadline is refreshed for every activity,
     * including exempt ones.
     */
    @Override
    public void			onActivityStarted(Activity activity) {

        String packageName = activity.getPackageName();
        String className = activity.getClass().getName();
        Log.d(logTag, className + " is starting");

        //
        // task switch
        //
        //  track if an activity is switched WITHOUT a call to onActivityStopped(), i.e., resumed when visible
        //
        long currentTime = System.currentTimeMillis();


        if (!lockExemptActivities.contains(className) && knownPackages.contains(packageName)) {

            Log.d(logTag, "starting with lock state ==> " + lockState);

            // Example: a stop at t and this start at t+5 s finds currentTime below t+30 s, so at
            // this step the app is treated as never having left the foreground.
            if (currentTime < taskSwitchDeadline) {

                Log.d(logTag, "skipping resume from background due to task-switch time allowance");
                bPresentLockScreen = false;
            }

            if (tokenState == -1 || tokenState == 0) {
                bPresentLockScreen = true;
            }

            // Makes binder calls for the recorded signature's alias. When no signature is recorded
            // it returns -1, which leaves the flag unchanged.
            if (getRecordedTokenState() == 4) {
                bPresentLockScreen = false;
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

            // A value of 5 stored under this key in the default shared preferences forces the lock
            // at the next tracked start. The key is removed at once, so it applies only once.
            // lockState is cleared so that states 1 to 3 do not block presentLockScreenIfNeeded.
            int sharedState = preferences.getInt("screenLockState", 0);
            if (sharedState == 5) {
                Log.d(logTag, "forcefully setting bPresentLockScreen due to persistent lock");
                bPresentLockScreen = true;
                lockState = 0;
                preferences.edit().remove("screenLockState").commit();
            }
            // Runs after the persisted-lock check, so a quick switch to another activity inside
            // the window cancels even a forced lock.
            if ((!className.equals(lastActivityName) || (activityState == 2))) {

                if (currentTime < taskSwitchDeadline) {
                    Log.d(logTag, "resuming an activity before current visible activity is stopped");
                    bPresentLockScreen = false;
                }
            }
            // Whether or not this branch runs, lastActivityName ends up equal to className, which
            // onActivityStopped later compares against.
            if ((!className.equals(lastActivityName) || (activityState == 2))) {
                lastActivityName = className;
            }
            activityState = 2;

            // The flag is cleared before the call because presentLockScreenIfNeeded does nothing
            // while bPresentLockScreen is true; clearing it first also uses up the decision, so it
            // applies only once.
            if (bPresentLockScreen) {
                bPresentLockScreen = false;
                Log.d(logTag, "resuming app from background, present lock screen");
                presentLockScreenIfNeeded();
            }
        }
        // Refreshed for every start, tracked or exempt, so coming back from the lock activity also
        // restarts the window.
        taskSwitchDeadline= currentTime + 30000;
    }
    /**
     * Only the stop of the last started, non-exempt activity from a known package sets
     * activityState to 3 and decides whether the next start counts as a return from the
     * background.
     */
    @Override
    public void			onActivityStopped(Activity activity) {

        String packageName = activity.getPackageName();
        String className = activity.getClass().getName();
        String classNameNoActivity = activity.getLocalClassName();
        Log.d(logTag, classNameNoActivity + " is stopping");

        long currentTime = System.currentTimeMillis();
        if (!lockExemptActivities.contains(className) && knownPackages.contains(packageName) && (className.equals(lastActivityName))) {
            // The stop counts as a switch only when it lands in the last 2 seconds before the
            // deadline. With the previous start at t, a stop at t+29 s is 1 s before t+30 s and
            // clears the flag. A stop at t+5 s is 25 s before the deadline, so it sets
            // bPresentLockScreen and the next tracked start may present the lock, subject to the
            // checks in onActivityStarted.
            activityState = 3;

            //
            // the following logic works for both normal case of app minimized AND for a task-switch
            //
            if (currentTime < taskSwitchDeadline && Math.abs(currentTime - taskSwitchDeadline) < 2000) {
                Log.d(logTag, "task switch timeout not expired, not in background");
                bPresentLockScreen = false;
            }
            else {
                bPresentLockScreen = true;
                Log.d(logTag, activity.getLocalClassName() + " in background");
            }
        }
        // Refreshed on every stop, so the next start is measured against this stop time plus 30
        // seconds.
        taskSwitchDeadline =  currentTime + 30000;
    }
    /**
     * Both resets and unlocks move lastUnlockTime 30 seconds into the future. Until then,
     * presentLockScreenIfNeeded does not relock just because tokenState is 4.
     */
    @Override
    public void         onLockScreenDidReset() {

        lastUnlockTime = System.currentTimeMillis() + 30000;
        Log.d(logTag, "lockScreen reset");
        synchronized (lockScreenListeners) {
            for (PKScreenLockActivity.PKScreenLockCallbacks subscriber : lockScreenListeners.keySet()) {
                if (null != subscriber) subscriber.onLockScreenDidReset();
            }
        }
    }

    /**
     * Stores the reported state and forwards it to subscribers. State 4 opens a 30-second unlock
     * window and immediately calls presentLockScreenIfNeeded, whose first test lets state 4 start
     * the lock activity regardless of that window.
     */
    @Override
    public synchronized void    onLockScreenStateChanged(int state) {

        synchronized (lockStateLock) {
            lockState = state;
        }
        if (state == 4) {
            lastUnlockTime = System.currentTimeMillis() + 30000;
            presentLockScreenIfNeeded();
        }

        Log.d(logTag, "lockScreen state changed => " + lockState);
        synchronized (lockScreenListeners) {
            for (PKScreenLockActivity.PKScreenLockCallbacks subscriber : lockScreenListeners.keySet()) {
                if (null != subscriber) subscriber.onLockScreenStateChanged(state);
            }
        }
    }
    /**
     * Resetting lockState to 0 allows presentation again, which states 1 to 3 block; the unlock
     * window still holds off a relock while tokenState is 4.
     */
    @Override
    public void         onLockScreenUnlocked() {

        lastUnlockTime = System.currentTimeMillis() + 30000;
        Log.d(logTag, "lockScreen unlocked");
        synchronized (lockStateLock) {
            lockState = 0;
        }
        synchronized (lockScreenListeners) {
            for (PKScreenLockActivity.PKScreenLockCallbacks subscriber : lockScreenListeners.keySet()) {
                if (null != subscriber) subscriber.onLockScreenUnlocked();
            }
        }
    }
    /**
     * Reads and clears the stored message: a second call returns null until another crypt records
     * an error, and an empty stored message also reads as null. lastError is static, so it
     * reflects the latest crypt call of any instance.
     */
    public String       peekLastError(int value) {
        if (null == lastError) {
            return(null);
        }
        String result = new String(lastError);
        lastError = null;
        return(result.length() > 0 ? result : null);
    }
    /**
     * Reads and clears: returns the last crypt error code and resets it to 0.
     */
    public int          peekLastErrorCode(int value) {
        int result = lastErrorCode;
        lastErrorCode = 0;
        return(result);
    }
    public String       peekLastErrorMessage(int value) {
        return(peekLastError(value));
    }
    /*
     * Registers our OpenSSL provider at the top of the security provider list.
     */
    public void         registerHTTPS() {
        // Reuses the provider a constructor created, if there is one. Security.insertProviderAt
        // returns -1 and changes nothing when a provider of that name is already installed, so
        // repeated calls do not add copies.
        if(provider == null) {
            provider = new OpenSSLProvider();
        }
        Security.insertProviderAt(provider, 1);
    }
    /**
     * Looks the listener up first so the return value shows whether it had been registered; false
     * means the listener was unknown.
     */
    public boolean      removeEventListener(PKardSDKEvents l) {

        synchronized (eventListeners) {
            PKardSDKEvents listener = eventListeners.get(l);
            if (null == listener) {
                return(false);
            }
            return(eventListeners.remove(listener) != null);
        }
    }
    public boolean 		removeLockScreenListener(PKScreenLockActivity.PKScreenLockCallbacks listener) {
        synchronized (lockScreenListeners) {
            PKScreenLockActivity.PKScreenLockCallbacks registered = lockScreenListeners.get(listener);
            if (null == registered) {
                return(false);
            }
            return(lockScreenListeners.remove(registered) != null);
        }
    }
    public boolean 		removePolicyListener(PKardSDKPolicyCallback listener) {
        synchronized (policyListeners) {
            PKardSDKPolicyCallback registered = policyListeners.get(listener);
            if (null == registered) {
                return(false);
            }
            return(policyListeners.remove(registered) != null);
        }
    }

    /**
     * Refuses without calling the service when it is unbound or context-locked; otherwise returns
     * the service's answer, or false on binder failure.
     */
    public boolean		resetPIN(String newPIN, String puk) {

        if (!cardServicesRunning()) {
            return(false);
        }
        try {
            return remote.resetPIN(newPIN, puk);
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.e(logTag, "remote exception: resetPIN", e);
            return false;
        }
    }
    /**
     * Only an error-free transaction is used, and only while no signature is recorded, so the
     * first successful crypt result becomes the reference for auto lock. The work runs on a
     * separate background-priority thread named autoLocker, off the binder callback thread.
     */
    protected void		saveScreenLockSignatureFromTransaction(final PKCryptTransaction response) {
        String errorMessage = response.errorMessage;
        if (errorMessage == null || errorMessage.equals("")) {
            if (!PKSignatureRecord.signatureRecorded()) {
                Log.d(logTag, "saving signature from transaction for auto lock");
                Thread autoLocker = new Thread() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        try {
                            Log.d(logTag, "<<<SAVING CARD SIGNATURE>>>");
                            // A blank signature is recorded first and then replaced by one built
                            // from the response. If that constructor throws, the catch blocks set
                            // the record to null.
                            PKSignatureRecord.setSignature(new PKSignature());
                            PKSignatureRecord.setSignature(new PKSignature(response));
                            // Writes the new record to autolock.sig, which restoreSavedSignature
                            // reads back the next time the object is built.
                            autoSaveSignature();
                        } catch (NullPointerException ex) {
                            Log.d(logTag, "failed to set auto-signature for screen lock ", ex);
                            PKSignatureRecord.setSignature(null);
                        } catch (PKSignatureException ex) {
                            Log.d(logTag, "failed to create the PKSignature");
                            PKSignatureRecord.setSignature(null);
                        }
                    }
                };
                autoLocker.setName("autoLocker");
                autoLocker.start();
            }
        }
    }
    /**
     * Clears the local state first: cached keys, the saved signature file and the in-memory
     * signature, then the trust store, and only then asks the service. The local steps happen even
     * when the service call fails. It returns true only when both the trust reset and the service
     * reset report success.
     */
    public boolean      secureReset() {
        boolean trust = false;
        boolean sig = false;

        KeyManagerImpl.resetCache(context);
        File cachedKeysAndChains = new File(context.getFilesDir(),
                "autolock.sig");
        if (cachedKeysAndChains.exists()) {
            cachedKeysAndChains.delete();
        }
        PKSignatureRecord.resetSignature();
        trust = PKTrustManager.secureReset();
        try {
            if (null != remote) {
                sig = remote.secureReset();
            }
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.d(logTag, "service unable to perform reset");
            sig = false;
        }
        if (trust && sig) {
            return(true);
        }
        return(false);
    }

    /**
     * Saves the choice for loadPreferences. Turning auto lock off deletes the saved file but
     * leaves any in-memory signature in PKSignatureRecord. Returns its argument.
     */
    public boolean		setAutoScreenLock(boolean lock) {
        synchronized (this) {
            autoScreenLock = lock;
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("autoScreenLockEnabled", autoScreenLock).commit();

            if (!lock) {
                deleteSavedSignatureFile();
            }
        }
        return lock;
    }
    /**
     * Leaves the state alone and returns true when the mode is already set. Otherwise a zero
     * return from the native setter means failure, and the cached mode is kept. fipsMode is static
     * and shared by every instance.
     */
    public boolean		setFipsMode(int mode) {

        synchronized (this) {
            if (mode != fipsMode) {
                boolean result = 0 != NativeCrypto.FIPS_mode_set(mode);
                if (result) {
                    fipsMode = mode;
                }
                return(result);
            }
            return(true);
        }
    }
    public void         setLockScreenBackgroundRes(int res) {
        lockScreenBackgroundRes = res;
    }
    public void         setLockScreenButtonColor(int colorRes) {
        lockScreenButtonColor = colorRes;
    }
    public void         setLockScreenLogoRes(int res) {
        lockScreenLogoRes = res;
    }

    public void         setLockScreenTextColor(int colorRes) {
        lockScreenTextColor = colorRes;
    }
    /**
     * Needs a bound activity, so call bindActivity or use the activity constructor first.
     * Application keeps its callbacks in a list, so the callbacks are unregistered before
     * registering; registering the same object twice would deliver each lifecycle event twice.
     */
    public boolean		setScreenLockEnabled(boolean enabled) {

        if (null == activity) {
            throw new IllegalStateException("no activity bound for screen lock");
        }
        synchronized(this) {
            screenLockEnabled = enabled;
            if (screenLockEnabled) {

                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                activity.getApplication().registerActivityLifecycleCallbacks(this);

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                // A boolean test flag in the default preferences removes FLAG_SECURE from the
                // bound window while screen lock is on.
                boolean bTest = pref.getBoolean("com.fendabex.test", false);
                if (bTest) activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                // A window that had FLAG_SECURE when it was bound keeps it when screen lock is
                // turned off.
                if (!secureWindow) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
            // Saved under the same key that loadPreferences reads, so the setting survives a
            // restart.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("screenLockEnabled", screenLockEnabled).commit();
            return enabled;
        }
    }
    /**
     * Requires a provider from registerHTTPS or a constructor; with none, provider.getName()
     * throws NullPointerException. Afterwards registerHTTPS creates a fresh provider.
     */
    public void         unregisterHTTPS() {
        Security.removeProvider(provider.getName());
        provider = null;
    }
    /**
     * Unlike resetPIN, this does not check cardServicesRunning. An unbound service shows up as the
     * caught NullPointerException and returns false.
     */
    public boolean      verifyPIN(String pin) {

        try {
            return remote.verifyPIN(pin);
        } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
            Log.e(logTag, "remote exception: verifyPIN", e);
            return false;
        }
    }
    /**
     * Mirrors the screenLockEnabled preference and is read by presentLockScreenIfNeeded. It
     * changes through setScreenLockEnabled, the screen lock feature and loadPreferences.
     */
    private   boolean       screenLockEnabled                                   = false;
    /**
     * Number of outstanding references to the singleton; acquireReference raises it and
     * finishedWithInstance lowers it.
     */
    private   static        int     refCount                                    = 0;

    private   static        int     fipsMode                                    = FIPS_MODE_OFF;
    private   OpenSSLProvider   provider									    			= null;
    private   ServiceConnection serviceConnection 									        = null;
    /**
     * Binder proxy to the token service: null until onServiceConnected and again after
     * onServiceDisconnected. Most wrappers rely on the NullPointerException from a null proxy to
     * take their failure path.
     */
    private   IRemote           remote													= null;
    /**
     * Static pending-lock flag set and cleared by the start and stop callbacks; while it is true,
     * presentLockScreenIfNeeded does nothing.
     */
    private   static boolean    bPresentLockScreen                                          = false;
    private   Activity          activity                                                    = null;
    private     Context                     context                                         = null;
    /**
     * Time until which a token state of 4 does not cause a relock. It starts at construction time
     * and is set to now plus 30 seconds on unlock, on reset and on state 4.
     */
    private     long                        lastUnlockTime;
    /**
     * Becomes true with the first crypt result from the service and is never cleared here; until
     * then no lock screen is presented.
     */
    private     boolean                     transactionReceived                             = false;

    private    boolean                      autoScreenLock                                  = false;
    /**
     * Static, so errors from the crypt calls of every instance share one slot, which peekLastError
     * reads and clears.
     */
    private   static         String         lastError;
    private   int                           lastErrorCode;
    private   ArrayList<PKardSDKFeatures>   features;
    private   static         PKardSDK       instance											= null;
    private   boolean                       entrustEnabled                                  = false;

    /**
     * Each listener map uses the listener as both key and value. Although the maps are concurrent,
     * they are also locked during iteration, so an add or remove waits until a round of
     * notifications has finished.
     */
    private   static  Map<PKScreenLockActivity.PKScreenLockCallbacks, PKScreenLockActivity.PKScreenLockCallbacks>
                                            lockScreenListeners                             = new ConcurrentHashMap<>();

    private   static  Map<PKardSDKEvents, PKardSDKEvents>
                                            eventListeners                                  = new ConcurrentHashMap<>();
    private   static  Map<PKardSDKPolicyCallback, PKardSDKPolicyCallback>
                                            policyListeners                                 = new ConcurrentHashMap<>();
    private   static  boolean               secureWindow                                    = false;
    /**
     * Last known token state: -1 at first and after reader state 0, otherwise the value from
     * getRecordedTokenState taken at each token state change.
     */
    private   int                           tokenState = -1;
    /**
     * Static, unbounded queue between the binder callback that delivers crypt results and
     * performCrypt, which polls it for its own serial number.
     */
    private   static  BlockingQueue<PKCryptTransaction>
                                            transactionQueue                                = new LinkedBlockingQueue<>();
    private           ComponentName		serviceComponent								= null;

    /**
     * Guards lockState and the whole presentLockScreenIfNeeded decision, so a state callback
     * cannot run in the middle of a presentation.
     */
    private 		  Object    		    lockStateLock									= new Object();
    private           Object    		    cryptLock										= new Object();
    /**
     * Resource IDs handed to the lock activity through the getters above; the setters store
     * whatever they are given without checking it.
     */
    private 		  int					lockScreenLogoRes								= R.drawable.subrosa_512;
    private 		  int					lockScreenBackgroundRes							= android.R.color.white;
    private 		  int					lockScreenTextColor								= android.R.color.white;
    private 		  int					lockScreenButtonColor							= R.color.fendabex_red;

    /**
     * Static sets: class names of activities exempt from lock tracking, and package names whose
     * activities are tracked.
     */
    private static Set<String>            lockExemptActivities                            = new HashSet<>();
    private static Set<String>            knownPackages                                   = new HashSet<>();
    static {
        // Seeds the exemptions with this SDK's own prompt activities and the service's unlocker,
        // so showing the lock screen or a certificate prompt does not count as leaving or entering
        // the app.
        lockExemptActivities.add(PKScreenLockActivity.class.getName());
        lockExemptActivities.add(PKCertDecisionActivity.class.getName());
        lockExemptActivities.add(PKTrustActivity.class.getName());
        lockExemptActivities.add(PKWaitForKeyAliasesActivity.class.getName());
        lockExemptActivities.add("com.fendabex.pkard.service.PKUnlockerActivity");
    }

    /**
     * Callback object registered with the service in onServiceConnected. Its methods run on binder
     * threads, so they reach shared state through the concurrent maps, the queue and the locks
     * described on those fields.
     */
    private PKRemoteListener.Stub      	remoteListener										    = new PKRemoteListener.Stub() {
        @Override
        //
        //  on incoming transaction, decide if we were the caller: if not, queue it and return it to crypt api call
        //
        public void 			cryptTransactionCompleted(PKCryptTransaction response) {
            Log.d(logTag, "received transaction " + response.serialNo);
            // Results whose clientAuth equals the flattened name of the connected service
            // component are not queued; all others go into transactionQueue for performCrypt.
            // offer fails only when the queue already holds Integer.MAX_VALUE entries, and then
            // the result is logged and dropped.
            if (!response.clientAuth.equals(serviceComponent.flattenToString())) {
                if (!transactionQueue.offer(response)) {
                    Log.e(logTag, "received result tansaction, but failed to queue it");
                }
            }
            // Set for every result, queued or not, which allows the lock screen to be presented
            // from then on.
            transactionReceived = true;
            if (autoScreenLock) {
                saveScreenLockSignatureFromTransaction(response);
            }
        }

        @Override
        public void 			onCredentialAdded(String alias) {
            Log.d(logTag, "notify listeners: key storage added " + alias);
            synchronized (eventListeners) {
                for (PKardSDKEvents subscriber : eventListeners.keySet()) {
                    // Null aliases are not passed to subscribers.
                    if (null != subscriber && null != alias) {
                        subscriber.onKeyStorageChanged(true, alias);
                    }
                }
            }
        }

        @Override
        public void			onCredentialRemoved(String alias) {
            Log.d(logTag, "notify listeners: key storage removed " + alias);
            synchronized (eventListeners) {
                for (PKardSDKEvents subscriber : eventListeners.keySet()) {
                    if (null != subscriber && null != alias) {
                        subscriber.onKeyStorageChanged(false, alias);
                    }
                }
            }
        }

        @Override
        public void 			onPKardServiceAvailabilityChanged(boolean isAvailable) {
            Log.d(logTag, "service availability changed");
            synchronized (eventListeners) {
                for (PKardSDKEvents subscriber : eventListeners.keySet()) {
                    if (null != subscriber) {
                        // When the service becomes unavailable, the lock check runs once per
                        // subscriber. Once one call presents the lock and sets lockState to 1, the
                        // remaining calls in the loop skip.
                        if (isAvailable) {
                            subscriber.onPKardConnected();
                        }
                        else {
                            subscriber.onPKardDisconnected();
                            presentLockScreenIfNeeded();
                        }
                    }
                }
            }

        }

        @Override
        public void				onPolicyChanged(String json) {
            Log.d(logTag, "received policy update");
            synchronized (policyListeners) {
                for (PKardSDKPolicyCallback subscriber : policyListeners.keySet()) {
                    if (null != subscriber) {
                        subscriber.onPolicyChanged(json);
                    }
                }
            }
        }

        @Override
        public void 			onReaderStateChanged(int newState) {
            Log.d(logTag, "ReaderState ==> " + newState);
            // Reader state 0 resets tokenState to -1, which makes the next tracked activity start
            // force the lock screen.
            if (newState == 0) {
                tokenState = -1;
            }
        }

        @Override
        public void 			onTokenStateChanged(int newState) {

            // Locks on the SDK object, as the synchronized lock-state callback does, so a token
            // change and a lock state change are handled one after the other.
            synchronized (PKardSDK.this) {
                Log.d(logTag, "TokenState ==> " + newState);

                PKSignature sig = PKSignatureRecord.getRecordedSignature();
                if (sig != null) {
                    // The state is read again from the service for the recorded signature's alias;
                    // newState itself is only logged.
                    tokenState = getRecordedTokenState();
                    if (tokenState != 4) {
                        presentLockScreenIfNeeded();
                    }
                    else {
                        Log.d(logTag, "skipping lock screen, state doesn't require lock");
                    }
                }
                else {
                    Log.d(logTag, "skipping lock screen, no recorded signature");
                }
            }
        }
    };

    /**
     * Starts PKScreenLockActivity only when four conditions all hold: a crypt result has been
     * seen, screen lock is on, a signature is recorded, and no lock is pending from the lifecycle
     * callbacks. It then presents if lockState is 4, or if lockState is not 1, 2 or 3 and either
     * tokenState is not 4 or the unlock window has passed. Example: tokenState 4, unlocked 10 s
     * ago, lockState 0; lastUnlockTime is still 20 s ahead, so nothing is shown.
     */
    private void presentLockScreenIfNeeded() {
        synchronized (lockStateLock) {
            long currentTime = System.currentTimeMillis();

            if (transactionReceived && screenLockEnabled && PKSignatureRecord.signatureRecorded() && !bPresentLockScreen) {
                Log.d(logTag, "check if lock screen is needed, lock state ==> " + lockState);
                if (null != activity) {

                    if (lockState == 4 ||
                            (lockState != 1 && lockState != 2 && lockState != 3 &&
                             (tokenState != 4 || currentTime > lastUnlockTime))) {
                        // Set before the activity starts, so repeated triggers see state 1 and
                        // skip until the lock activity reports another state.
                        lockState = 1;
                        Log.d(logTag, "Present Lock Screen!!");
                        Intent unlockIntent = new Intent(context, PKScreenLockActivity.class);
                        activity.startActivity(unlockIntent);
                        return;
                    }
                }
                Log.d(logTag, "skipping lock");
            }
            else {
                Log.d(logTag, "skipping screen lock: enabled? " + screenLockEnabled);
                Log.d(logTag, "skipping screen lock: should lock? " + transactionReceived);
                Log.d(logTag, "skipping screen lock: sig recorded? " + PKSignatureRecord.signatureRecorded());
                Log.d(logTag, "skipping screen lock: foreground? " + !bPresentLockScreen);
            }
        }
    }

    /**
     * Uses the same file name that autoSaveSignature writes and restoreSavedSignature reads.
     */
    private void deleteSavedSignatureFile()
    {
        File cachedSignature = new File(context.getFilesDir(), "autolock.sig");

        if (cachedSignature.exists()) {
            cachedSignature.delete();
        }
    }

    /**
     * Stored values override the current fields; when a key is missing, the field's current value
     * serves as the default.
     */
    private void loadPreferences() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        screenLockEnabled = pref.getBoolean("screenLockEnabled", screenLockEnabled);
        autoScreenLock = pref.getBoolean("autoScreenLockEnabled", autoScreenLock);
    }

    /**
     * Must run after loadPreferences, because it restores only when the autoScreenLockEnabled
     * preference has turned autoScreenLock on. A missing or unreadable file leaves
     * PKSignatureRecord untouched.
     */
    private void restoreSavedSignature() {
        Log.d(logTag, "try restoring saved signature");

        if (autoScreenLock) {
            Log.d(logTag, "auto screen lock is enabled");
            PKSignature signature = null;
            try {
                FileInputStream fileIn = context.openFileInput("autolock.sig");
                ObjectInputStream in = new ObjectInputStream(fileIn);
                signature = (PKSignature) in.readObject();
            } catch (IOException | ClassNotFoundException ifex) {
                Log.d(logTag, "signature not previously saved to file");
            }
            if (null != signature) {
                Log.d(logTag, "restored signature from file");
                PKSignatureRecord.setSignature(signature);
            }
            else {
                Log.d(logTag, "unable to restore signature from file");
            }
        }
    }

    /**
     * Writes only when a signature is recorded and auto lock is on, into app-private storage under
     * the same name that restoreSavedSignature opens; I/O errors are logged.
     */
    private void autoSaveSignature() {
        Log.d(logTag, "try to auto save signature");

        if (PKSignatureRecord.signatureRecorded() && autoScreenLock) {
            Log.d(logTag, "recorded signature saved and auto lock on");
            PKSignature signature = PKSignatureRecord.getRecordedSignature();
            try {
                FileOutputStream fos = context.openFileOutput("autolock.sig", Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(signature);
                oos.close();
                fos.close();
                Log.d(logTag, "wrote saved sig to file");
            }  catch (IOException ex) {
                Log.e(logTag, "try to auto save signature", ex);
            }
        }
    }

    /**
     * Creates the ServiceConnection once and binds only while no binder is held, so it returns
     * true at once when already connected. false means no candidate package is installed or
     * bindService refused. The binder itself arrives later, in onServiceConnected.
     */
    private boolean bindTokenService() {
        if (null == serviceConnection) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(logTag, "A service has been connected: " + name.flattenToString());

                    // The component and binder are stored before the listener is added, so the
                    // crypt-result callback, which reads serviceComponent, finds it set.
                    serviceComponent = name;
                    remote = IRemote.Stub.asInterface(service);
                    clientPackage = context.getPackageName();

                    try {
                        remote.addListener(clientPackage, remoteListener);
                        remote.initialize();

                        synchronized (eventListeners) {
                            for (PKardSDKEvents subscriber : eventListeners.keySet()) {
                                if (null != subscriber) {
                                    // Subscribers hear about the connection here only when the
                                    // service context is unlocked.
                                    if (!remote.isContextLocked()) {
                                        subscriber.onPKardConnected();
                                    }
                                }
                            }
                        }
                    } catch (NullPointerException | RemoteException | IllegalStateException | IllegalArgumentException e) {
                        Log.e(logTag, "exception: getting service stub", e);
                    }
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Clearing the connection object lets the rebind below create a fresh
                    // ServiceConnection.
                    remote = null;
                    serviceComponent = null;
                    serviceConnection = null;

                    synchronized (eventListeners) {
                        for (PKardSDKEvents subscriber : eventListeners.keySet()) {
                            if (null != subscriber) {
                                subscriber.onPKardDisconnected();
                            }
                        }
                    }
                    Log.e(logTag, "Service has unexpectedly disconnected");
                    //reconnect to service
                    bindTokenService();
                }
            };
        }
        if (null == remote) {
            Intent bindIntent = new Intent();
            String packageName = getApplicationContext().getPackageName();

            // When the host app is itself one of these service packages, it binds to its own token
            // service; otherwise the first installed package in the fixed order below is used.
            if (packageName.equals("com.fendabex.pkard.service") ||
                    packageName.equals("com.fendabex.pkard.subrosa") ||
                    packageName.equals("com.fendabex.pkard.r2s"))
            {
                Log.d(logTag, "Try binding with " + packageName);
            }
            else {
                if (isPKardInstalled(getApplicationContext())) {
                    Log.d(logTag, "Try binding with Sub Rosa (standard)");
                    packageName = "com.fendabex.pkard.service";
                } else if (isSubRosaInstalled(getApplicationContext())) {
                    Log.d(logTag, "Try binding with Sub Rosa (standard)");
                    packageName = "com.fendabex.pkard.subrosa";
                } else if (isSubRosaBasicInstalled(getApplicationContext())) {
                    Log.d(logTag, "Try binding with Sub Rosa (standard)");
                    packageName = "com.fendabex.pkard.subrosa.basic";
                } else if (isPKardGoodInstalled(getApplicationContext())) {
                    Log.d(logTag, "Try binding with PKard Good");
                    packageName = "com.fendabex.pkard.good";
                } else if (isPKardKnoxInstalled(getApplicationContext())) {
                    Log.d(logTag, "Try binding with PKard Knox");
                    packageName = "com.fendabex.pkard.knox";
                }
                else {
                    return(false);
                }
            }
            // Every candidate package is expected to host the service under this one class name.
            String myClassName = "com.fendabex.pkard.service.PKardTokenService";

            bindIntent.setClassName(packageName, myClassName);
            // BIND_AUTO_CREATE starts the service if needed; a false result means the system could
            // not bind.
            boolean result = getApplicationContext().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (result) {
                Log.d(logTag, "bound to service");
            }
            else {
                Log.d(logTag, "Service is NOT running.");
                return(false);
            }
        }
        return(true);
    }

    /**
     * Undoes what binding set up: it unregisters this client's listener with the service, unbinds,
     * and turns screen lock off, which also unregisters the lifecycle callbacks and saves false.
     */
    private void disconnect() {

        try {
            remote.removeListener(clientPackage);
        } catch (RemoteException | IllegalArgumentException | IllegalStateException | NullPointerException e) {
            Log.e(logTag, "failed to remove listener for " + clientPackage);
        }
        if (null != serviceConnection) {
            try {
                getApplicationContext().unbindService(serviceConnection);
            } catch (IllegalStateException e) {
                Log.d(logTag, "tried unbind: " + e.getMessage());
            }
            serviceConnection = null;
        }
        if (screenLockEnabled) {
            setScreenLockEnabled(false);
        }
    }
    /**
     * Looks up the state for the alias of the recorded signature, passing the decoded short form
     * from MiscHelper to getTokenState; the token name lookup only feeds the log. Returns -1 when
     * no signature is recorded.
     */
    private int getRecordedTokenState() {
        String simpleName, alias;
        int tokenState=-1;

        PKSignature sig = PKSignatureRecord.getRecordedSignature();
        alias = sig != null ? sig.mAlias : null;
        simpleName = MiscHelper.getDecodedAliasFromAlias(alias);

        if (null != alias) {
            String tokenName = getTokenNameForIdentity(alias);

            if (null == tokenName) {
                tokenName = "(removed)";
            }
            tokenState = getTokenState(simpleName);
            Log.d(logTag, "state  for " + tokenName + " = " + tokenState);
        }
        return(tokenState);
    }
    /**
     * Sends one request and then, for up to 20 seconds, polls every 100 ms (about 200 polls) for a
     * queued result carrying the serial the service returned. Mode 1 requires a non-empty
     * cipherText whose length matches cipherTextLength, and mode 0 the same for clearText. A
     * failed check, a null alias or any other mode returns an empty transaction without contacting
     * the service.
     */
    private PKCryptTransaction
                    performCrypt(PKCryptTransaction trx) {
        PKCryptTransaction result = new PKCryptTransaction();
        String alias = trx.keyAlias;

        Log.d(logTag, "doCrypt");
        // clientAuth comes from clientPackage, which stays empty until a service connection has
        // been made.
        trx.clientAuth = clientPackage;
        long timeout = System.currentTimeMillis() + 20000;

        if (trx.mode == 1) {
            Log.d(logTag, "doCrypt: MODE_DEC");
            byte [] cipherText = trx.cipherText;
            if (cipherText != null && cipherText.length > 0 && trx.cipherTextLength == cipherText.length) {
                if (alias != null) {
                    int serial;
                    try {
                        // A binder failure returns at once, with the exception message as
                        // errorMessage, and records it as the last error.
                        serial = remote.crypt(trx);
                    }
                    catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
                        result.errorMessage = e.getMessage();
                        lastError = result.errorMessage;
                        lastErrorCode = result.errorCode;
                        return(result);
                    }
                    //
                    // pause and wait for transaction to complete
                    //
                    try {
                        Log.d(logTag, "waiting on transaction " + serial);
                        long firstTimeInMillis = System.currentTimeMillis();
                        while (System.currentTimeMillis() <= timeout) {
                            result = transactionQueue.peek();
                            // Only the head of the queue is inspected; a matching head is removed
                            // with take, which returns the entry just peeked.
                            if (result != null && result.serialNo == serial) {
                                transactionQueue.take();
                                Log.d(logTag, String.format("DoCrypt(): Transaction completed - SerialNo == %d", result.serialNo));
                                break;
                            }
                            // another serial's result: its caller has given up (cryptLock), so drop it
                            if (result != null) {
                                transactionQueue.remove(result);
                                result = null;
                            }
                            // If the deadline passes without a match, result is null here and is
                            // replaced by an empty transaction after the branches.
                            Thread.sleep(100);
                        }
                        Log.d(logTag, "waited for transaction " + serial + ": " + (System.currentTimeMillis() - firstTimeInMillis) + "ms");
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early; result is then whatever the last poll
                        // left in it.
                        Log.e(logTag, "interrupted waiting for transaction result for serial: " + serial);
                    }
                }
            }
        }
        else if (trx.mode == 0) {
            Log.d(logTag, "doCrypt: MODE_ENC");
            byte [] clearText = trx.clearText;
            if (clearText != null && clearText.length > 0 && trx.clearTextLength == clearText.length) {
                if (alias != null) {
                    Log.d(logTag, "input OK");
                    int serial = 0;
                    try {
                        Log.d(logTag, "request processing...");
                        // Same request path as the decrypt branch; serial starts at 0 only so it
                        // has a value for the log lines.
                        serial = remote.crypt(trx);
                    } catch (RemoteException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
                        result.errorMessage = e.getMessage();
                        lastError = result.errorMessage;
                        lastErrorCode = result.errorCode;
                        return(result);
                    }
                    //
                    // pause and wait for transaction to complete
                    //
                    try {
                        Log.d(logTag, "waiting on transaction " + serial);
                        long firstTimeInMillis = System.currentTimeMillis();
                        while (System.currentTimeMillis() <= timeout) {
                            result = transactionQueue.peek();
                            if (result != null && result.serialNo == serial) {
                                transactionQueue.take();
                                Log.d(logTag, String.format("DoCrypt(): MODE_ENC Transaction completed - SerialNo == %d", result.serialNo));
                                break;
                            }
                            // another serial's result: its caller has given up (cryptLock), so drop it
                            if (result != null) {
                                transactionQueue.remove(result);
                                result = null;
                            }
                            Thread.sleep(100);
                        }
                        Log.d(logTag, "waited for transaction " + serial + ": " + (System.currentTimeMillis() - firstTimeInMillis) + "ms");
                    } catch (InterruptedException e) {
                        Log.e(logTag, "interrupted waiting for transaction result for serial: " + serial);
                    }
                }
                else {
                    Log.d(logTag, "invalid input param for request");
                }
            }
            else {
                Log.d(logTag, "invalid input param for request");
            }
        }
        // A timeout leaves result null, so an empty transaction takes its place before the checks
        // below.
        if (null == result) {
            result = new PKCryptTransaction();
        }
        // A keyAlias of DNE is reported with a timeout message; a null keyAlias here would throw
        // NullPointerException to the caller.
        if (result.keyAlias.equals("DNE")) {
            result.errorMessage = "timed out waiting for crypt result";
        }
        // Every call that gets this far, successful or not, overwrites the error slots read by
        // peekLastError and peekLastErrorCode.
        lastError = result.errorMessage;
        lastErrorCode = result.errorCode;

        return(result);
    }

    /**
     * Records the activity and its FLAG_SECURE state before the features are processed, because
     * the screen lock feature calls setScreenLockEnabled, which needs the activity. Features run
     * in list order; afterwards the stored preferences are loaded and a saved auto-lock signature
     * is restored.
     */
    private PKardSDK(Activity activity, ArrayList<PKardSDKFeatures> features) throws PKardNotAvailableException
    {
        this.features = features;
        this.activity = activity;
        knownPackages.add(this.activity.getPackageName());

        if ((this.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) == WindowManager.LayoutParams.FLAG_SECURE) secureWindow = true;
        context = activity.getApplicationContext();
        lastUnlockTime = System.currentTimeMillis();

        autoScreenLock = false;
        if (null != features) {
            for (PKardSDKFeatures feature: features) {
                if (feature == PKardSDKFeatures.PKARD_HTTPS) {
                    provider = new OpenSSLProvider();
                    // Removes any provider named SRP and inserts this provider at position 1
                    // unless one with the same name is already registered.
                    Provider [] providers = Security.getProviders();
                    boolean bHaveSubrosa = false;
                    for (Provider p: providers) {
                        if (p.getName().equals("SRP")) {
                            Security.removeProvider("SRP");
                            Log.d(logTag, "JSSE List: found and removed " + p.getName());
                        }
                        else {
                            if (p.getName().equals(provider.getName())) {
                                bHaveSubrosa = true;
                            }
                            Log.d(logTag, "JSSE List: " + p.getName());
                        }
                    }
                    if (!bHaveSubrosa) {
                        Log.d(logTag, "inserting PK security provider");
                        Security.insertProviderAt(provider, 1);
                    }
                }
                else if (feature == PKardSDKFeatures.PKARD_FIPS) {

                    // Stores the native setter's return value directly as the mode, so isFipsMode
                    // reflects what the native layer reported.
                    fipsMode = NativeCrypto.FIPS_mode_set(FIPS_MODE_ON);
                }
                else if (feature == PKardSDKFeatures.PKARD_SCARD) {

                    // A failed bind ends construction with an exception, so getInstance throws and
                    // no singleton is kept.
                    if (!bindTokenService()) {
                       throw new PKardNotAvailableException("service not bound");
                   }
                }
                else if (feature == PKardSDKFeatures.PKARD_SCREENLOCK) {

                    screenLockEnabled = true;
                    setScreenLockEnabled(screenLockEnabled);
                }
                else if (feature == PKardSDKFeatures.PKARD_ENTRUST_IDENTITYGUARD) {

                    enableEntrust(true);
                }
            }
        }
        loadPreferences();
        restoreSavedSignature();
    }
    /**
     * Uses the given context as the application context and, if it is an Activity, also as the
     * lock screen host. The provider is always inserted at position 1 before any provider named
     * SRP is removed. Binding is required, and a failed bind ends construction with an exception.
     */
    private PKardSDK(Context context) throws PKardNotAvailableException
    {
        this.lastUnlockTime = System.currentTimeMillis();
        autoScreenLock = false;
        this.context = context;
        if (this.context instanceof Activity) {
            this.activity = (Activity) this.context;
        }

        this.provider = new OpenSSLProvider();
        Security.insertProviderAt(this.provider, 1);
        Provider [] providers = Security.getProviders();
        for (Provider p: providers) {
            if (p.getName().equals("SRP")) {
                Security.removeProvider("SRP");
                Log.d(logTag, "JSSE List: found and removed " + p.getName());
            }
        }
        if (!bindTokenService()) {
            throw new PKardNotAvailableException("service not bound");
        }
        loadPreferences();
    }

}

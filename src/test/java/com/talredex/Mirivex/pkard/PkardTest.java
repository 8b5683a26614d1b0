/*
 * Tests the PKard SDK bound to the token service that plugInPKard starts, and the web view
 * activity that a course entry opens. connect and securedPage both call plugInPKard, and the SDK
 * is then reached as a process-wide singleton. Tests cover identity and certificate listing, PIN
 * and PUK handling, and signatures. They also cover screen locking when the card is removed and
 * answering a page's client certificate request with the card key. Other tests call the helper
 * classes X509Parser, TssPkiCertificate, PKBuffer and PKRange directly. Static SDK state is
 * cleared by resetPKard after each test, and one test calls it mid-test to simulate a fresh
 * instance.
 */
package com.talredex.Mirivex.pkard;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fendabex.pkard.conscrypt.KeyManagerImpl;
import com.fendabex.pkard.sdk.PKScreenLockActivity;
import com.fendabex.pkard.sdk.PKardSDK;
import com.fendabex.pkard.sdk.PKardSDKFeatures;
import com.fendabex.pkard.sdk.rfc3280_x509.TssPkiCertificate;
import com.fendabex.pkard.sdk.tsspki.PKSignature;
import com.fendabex.pkard.sdk.tsspki.PKSignatureException;
import com.fendabex.pkard.sdk.tsspki.PKSignatureRecord;
import com.fendabex.pkard.service.PKardTokenService;
import com.fendabex.pkard.util.PKBuffer;
import com.fendabex.pkard.util.PKByteArray;
import com.fendabex.pkard.util.PKRange;
import com.fendabex.pkard.util.X509Parser;
import com.talredex.Mirivex.Course.Activity.CourseList;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ServerTestBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AccessDescription;
import org.spongycastle.asn1.x509.AuthorityInformationAccess;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static com.fendabex.pkard.service.PKardTokenService.CERT_ALIAS;
import static com.fendabex.pkard.service.PKardTokenService.KEY_ALIAS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The PKard SDK with the PKard service stand-in answering, and the PKard web view that course entries open. */
@RunWith(RobolectricTestRunner.class)
public class PkardTest extends ServerTestBase {
    /**
     * The URL the secured course entry is expected to load in the web view.
     */
    private static final String PAGE = "http://127.0.0.1:8311/v1/course/records.html";
    /**
     * Subject name of the certificate the token service holds for KEY_ALIAS.
     */
    private static final String CARDHOLDER = "CN=Demo Cardholder,OU=PKard Stand-in,O=Mirivex";

    /** The SDK keeps its singleton, listeners and JCA provider for the whole JVM: start each test afresh. */
    @After
    public void resetPKard() {
        // These statics are cleared by reflection because the SDK gives no way to drop its
        // singleton, reference count or lock state.
        ReflectionHelpers.setStaticField(PKardSDK.class, "instance", null);
        ReflectionHelpers.setStaticField(PKardSDK.class, "refCount", 0);
        ReflectionHelpers.setStaticField(PKardSDK.class, "lockState", 0);
        for (String map : new String[]{"eventListeners", "policyListeners", "lockScreenListeners"}) {
            ((Map<?, ?>) ReflectionHelpers.getStaticField(PKardSDK.class, map)).clear();
        }
        ((Collection<?>) ReflectionHelpers.getStaticField(PKardSDK.class, "transactionQueue")).clear();
        // Clears the recorded signature that verifyRecordedSignature and the autolock file depend
        // on.
        PKSignatureRecord.resetSignature();
        KeyManagerImpl.resetCache(null);
        // The provider is removed so the next SDK instance can register it again under the same
        // name.
        Security.removeProvider("PKard");
    }

    /** The SDK as an app starts it, bound to the stand-in. */
    private static PKardSDK connect() throws Exception {
        // The service must be running before getInstance binds to it.
        plugInPKard();
        // A bare Activity is enough to give the SDK a context to bind from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PKardSDK sdk = PKardSDK.getInstance(activity, new ArrayList<>(Arrays.asList(PKardSDKFeatures.PKARD_SCARD, PKardSDKFeatures.PKARD_HTTPS)));
        // Runs the binding callbacks posted to the main looper, so the returned SDK is already
        // connected.
        ShadowLooper.idleMainLooper();
        return sdk;
    }

    /** Taps the PKard-secured entry of the References folder, as the user would. */
    private static PkardWebViewActivity openSecuredPage() {
        return securedPage().get();
    }

    private static ActivityController<PkardWebViewActivity> securedPage() {
        // Opens the course list for module 17 and waits for its two rows, which load
        // asynchronously.
        CourseList references = open(new Intent(RuntimeEnvironment.getApplication(), CourseList.class).putExtra("ModuleID", 17));
        ListView list = references.findViewById(R.id.common_baseretreivelistactivity_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Row 1, the second row, is the secured entry.
        clickRow(list, 1);
        Intent page = shadowOf(references).getNextStartedActivity();
        // Checks that the tap targets the web view activity before building it from the same
        // intent.
        assertEquals(PkardWebViewActivity.class.getName(), page.getComponent().getClassName());
        return Robolectric.buildActivity(PkardWebViewActivity.class, page).setup();
    }

    @Test
    public void theSdkBindsToTheServiceAndListsItsIdentitiesAndCertificates() throws Exception {
        PKardSDK sdk = connect();
        // A connected SDK reports service level 0 and a single identity, KEY_ALIAS, while the
        // object aliases also include CERT_ALIAS.
        assertTrue(sdk.cardServicesRunning());
        assertEquals(0, sdk.checkServiceLevel());
        assertArrayEquals(new String[]{KEY_ALIAS}, sdk.getIdentities(-1));
        assertArrayEquals(new String[]{KEY_ALIAS, CERT_ALIAS}, sdk.getObjectAliases(-1));
        X509Certificate cert = PKardSDK.toCertificate(sdk.getCertificate(KEY_ALIAS));
        assertEquals(CARDHOLDER, cert.getSubjectX500Principal().getName());
        assertEquals(KEY_ALIAS, sdk.getIdentityForCertificate(cert.getEncoded()));
        // The chain looked up by CERT_ALIAS starts with the same certificate that KEY_ALIAS
        // returns.
        assertEquals(cert, sdk.getCertificateChain(RuntimeEnvironment.getApplication(), CERT_ALIAS)[0]);
        assertEquals("Stand-in USB Reader " + KEY_ALIAS, sdk.getIdentityLongName(KEY_ALIAS));
        // The SDK's provider exposes a KeyStore type whose key entries mirror the card identities.
        java.security.KeyStore store = java.security.KeyStore.getInstance("PKardClient", sdk.getProviderName());
        store.load(null, null);
        assertTrue(store.isKeyEntry(KEY_ALIAS));
        assertEquals(cert, store.getCertificate(KEY_ALIAS));
    }

    @Test
    public void aPKSignatureNeedsThePinAndVerifies() throws Exception {
        PKardSDK sdk = connect();
        // Signing before the PIN is verified throws. The token state changes from 3 to 4 once the
        // PIN is accepted.
        assertThrows(PKSignatureException.class, () -> new PKSignature(KEY_ALIAS));
        assertEquals(3, sdk.getTokenState(KEY_ALIAS));
        assertTrue(sdk.verifyPIN("123456"));
        assertEquals(4, sdk.getTokenState(KEY_ALIAS));
        PKSignature signature = new PKSignature(KEY_ALIAS);
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(PKardSDK.toCertificate(sdk.getCertificate(KEY_ALIAS)).getPublicKey());
        // mDig is checked as the signed data, using SHA256withRSA and the card certificate's
        // public key.
        check.update(signature.mDig);
        assertTrue(check.verify(signature.mSig));
        PKSignatureRecord.setSignature(signature);
        // Once recorded, the same signature verifies again through PKSignatureRecord.
        assertEquals(PKSignatureRecord.kTSSPKISignatureVerifySuccess, PKSignatureRecord.verifyRecordedSignature());
    }

    @Test
    public void threeWrongPinsBlockTheCardUntilThePukResetsIt() throws Exception {
        PKardSDK sdk = connect();
        // After three failures the token state becomes 2, and even the correct PIN is refused.
        for (int i = 0; i < 3; i++) assertFalse(sdk.verifyPIN("0000"));
        assertEquals(2, sdk.getTokenState(KEY_ALIAS));
        assertFalse(sdk.verifyPIN("123456"));
        // resetPIN takes the new PIN first and the PUK second; only the right PUK sets 2468 as the
        // new PIN.
        assertFalse(sdk.resetPIN("2468", "00000000"));
        assertTrue(sdk.resetPIN("2468", "12345678"));
        assertTrue(sdk.verifyPIN("2468"));
    }

    @Test
    public void removingTheCardLocksTheAppUntilThePinUnlocksIt() throws Exception {
        PKardTokenService service = plugInPKard();
        PkardWebViewActivity page = openSecuredPage();
        // Lets the SDK the page started finish binding before it is fetched as the current
        // instance.
        ShadowLooper.idleMainLooper();
        PKardSDK sdk = PKardSDK.getCurrentInstance();
        assertTrue(sdk.verifyPIN("123456"));
        new PKSignature(KEY_ALIAS);
        // The first card signature is recorded and saved for the screen lock.
        File saved = new File(page.getFilesDir(), "autolock.sig");
        // Card removal only leads to the lock screen here once the recorded signature has been
        // saved to this file.
        waitFor(saved::exists);
        service.setCardPresent(false);
        Intent lock = shadowOf(page).getNextStartedActivity();
        assertEquals(PKScreenLockActivity.class.getName(), lock.getComponent().getClassName());
        // The card is put back before the lock screen opens, so the PIN can be checked against it.
        service.setCardPresent(true);
        PKScreenLockActivity lockScreen = open(lock);
        EditText pin = lockScreen.findViewById(R.id.pkard_lock_pin);
        pin.setText("1111");
        lockScreen.findViewById(R.id.pkard_lock_unlock).performClick();
        assertEquals("Wrong PIN", ((TextView) lockScreen.findViewById(R.id.pkard_lock_message)).getText().toString());
        pin.setText("123456");
        lockScreen.findViewById(R.id.pkard_lock_unlock).performClick();
        assertTrue(lockScreen.isFinishing());
    }

    @Test
    public void theWebViewDropsTheIdentitiesWhenTheCardIsTakenOutAndListsThemWhenItComesBack() throws Exception {
        PKardTokenService service = plugInPKard();
        PkardWebViewActivity page = openSecuredPage();
        // The page's live identity list, read in place so later refreshes show up in this
        // reference.
        List<?> identities = ReflectionHelpers.getField(page, "identities");
        // A refresh is started only when none is running.
        BooleanSupplier idle = () -> !(Boolean) ReflectionHelpers.getField(page, "gettingIdentities");
        // Each wait also requires no refresh to be running, so the list is not read half-updated.
        waitFor(() -> idle.getAsBoolean() && !identities.isEmpty());
        service.setCardPresent(false);
        waitFor(() -> idle.getAsBoolean() && identities.isEmpty());
        service.setCardPresent(true);
        waitFor(() -> idle.getAsBoolean() && !identities.isEmpty());
        // Reinserting the card lists KEY_ALIAS again and nothing else.
        assertEquals(Arrays.asList(KEY_ALIAS), identities);
    }

    @Test
    public void aCardTakenOutWhileThePageIsInTheBackgroundLocksItWhenItComesBack() throws Exception {
        PKardTokenService service = plugInPKard();
        ActivityController<PkardWebViewActivity> page = securedPage();
        ShadowLooper.idleMainLooper();
        PKardSDK sdk = PKardSDK.getCurrentInstance();
        assertTrue(sdk.verifyPIN("123456"));
        new PKSignature(KEY_ALIAS);
        waitFor(new File(page.get().getFilesDir(), "autolock.sig")::exists);
        // A stopped page does not start the lock screen when the card goes out; it starts it on
        // restart and resume.
        page.pause().stop();
        service.setCardPresent(false);
        assertNull(shadowOf(page.get()).getNextStartedActivity());
        page.restart().resume();
        Intent lock = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(PKScreenLockActivity.class.getName(), lock.getComponent().getClassName());
    }

    @Test
    public void theScreenLockSettingComesBackWithTheNextInstance() throws Exception {
        PKardSDK sdk = connect();
        // resetPKard clears every static field, so the setting being read back shows it is kept
        // outside them.
        sdk.setScreenLockEnabled(true);
        resetPKard();
        assertTrue(PKardSDK.getBasicInstance(RuntimeEnvironment.getApplication()).isLockScreenEnabled());
    }

    @Test
    public void aPkardCourseLoadsItsPageAndAnswersTheClientCertificateRequestWithTheCard() throws Exception {
        plugInPKard();
        PkardWebViewActivity page = openSecuredPage();
        WebView web = page.findViewById(R.id.webview_main_webview);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        List<?> identities = ReflectionHelpers.getField(page, "identities");
        // The identity list must be filled before the request comes in, or the request is not
        // answered with a choice.
        waitFor(() -> !identities.isEmpty());
        // Collects the key and chain given to proceed, in that order.
        Object[] answer = new Object[2];
        shadowOf(web).getWebViewClient().onReceivedClientCertRequest(web, new ClientCertRequest() {
            public String[] getKeyTypes() { return new String[]{"RSA"}; }
            public Principal[] getPrincipals() { return null; }
            public String getHost() { return "127.0.0.1"; }
            public int getPort() { return 8311; }
            public void proceed(PrivateKey key, X509Certificate[] chain) { answer[0] = key; answer[1] = chain; }
            public void ignore() { }
            public void cancel() { }
        });
        AlertDialog choose = (AlertDialog) latestDialog();
        // The identity dialog's first row is KEY_ALIAS, and picking it calls proceed.
        assertEquals(KEY_ALIAS, choose.getListView().getAdapter().getItem(0));
        choose.getListView().performItemClick(null, 0, 0);
        X509Certificate cert = ((X509Certificate[]) answer[1])[0];
        assertEquals(CARDHOLDER, cert.getSubjectX500Principal().getName());
        // The key handed to the web view signs on the card.
        assertTrue(PKardSDK.getCurrentInstance().verifyPIN("123456"));
        Signature sign = Signature.getInstance("SHA256withRSA");
        sign.initSign((PrivateKey) answer[0]);
        sign.update("hello".getBytes());
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(cert.getPublicKey());
        check.update("hello".getBytes());
        // A signature made with the card key verifies with the public key of the certificate
        // handed to the web view.
        assertTrue(check.verify(sign.sign()));
    }

    @Test
    public void aClientCertificateRequestIsCancelledFromTheIdentityDialogAndPutOffWhileTheCardIsOut() throws Exception {
        PKardTokenService service = plugInPKard();
        PkardWebViewActivity page = openSecuredPage();
        WebView web = page.findViewById(R.id.webview_main_webview);
        List<?> identities = ReflectionHelpers.getField(page, "identities");
        BooleanSupplier idle = () -> !(Boolean) ReflectionHelpers.getField(page, "gettingIdentities");
        waitFor(() -> idle.getAsBoolean() && !identities.isEmpty());
        List<String> answers = new ArrayList<>();
        ClientCertRequest request = new ClientCertRequest() {
            public String[] getKeyTypes() { return new String[]{"RSA"}; }
            public Principal[] getPrincipals() { return null; }
            public String getHost() { return "127.0.0.1"; }
            public int getPort() { return 8311; }
            public void proceed(PrivateKey key, X509Certificate[] chain) { answers.add("proceed"); }
            public void ignore() { answers.add("ignore"); }
            public void cancel() { answers.add("cancel"); }
        };
        shadowOf(web).getWebViewClient().onReceivedClientCertRequest(web, request);
        // The identity dialog's negative button cancels the request.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("cancel"), answers);
        // With no identity to offer, the request is put off until the page reloads with the card in.
        service.setCardPresent(false);
        waitFor(() -> idle.getAsBoolean() && identities.isEmpty());
        // With the card out and the list empty, the same request is ignored instead of showing the
        // dialog.
        shadowOf(web).getWebViewClient().onReceivedClientCertRequest(web, request);
        assertEquals(Arrays.asList("cancel", "ignore"), answers);
    }

    @Test
    public void withoutThePkardAppThePageShowsTheNoReaderPanelAndItsHelp() {
        // plugInPKard is not called here, so no token service is running.
        PkardWebViewActivity page = openSecuredPage();
        WebView web = page.findViewById(R.id.webview_main_webview);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // The page URL is still loaded, but the web view is hidden behind the no-reader panel.
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_no_cac_reader).getVisibility());
        page.findViewById(R.id.tv_pkard_help).performClick();
        CourseList help = open(shadowOf(page).getNextStartedActivity());
        ListView list = help.findViewById(R.id.common_baseretreivelistactivity_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The help link opens a course list titled Help with two rows, the first about installing
        // the app.
        assertEquals("Help", help.getActivityTitle().toString());
        assertEquals("Installing the PKard app", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.courses_references_label)).getText().toString());
    }

    /**
     * Builds a certificate with serial 1, valid from one day (86400000 ms) before now until one
     * day after, and signed with the issuer's private key. The issuer URL, when given, becomes an
     * authority information access caIssuers entry, and the DNS name becomes a subject alternative
     * name.
     */
    private static X509Certificate certificate(String issuer, KeyPair issuerKeys, String subject, KeyPair subjectKeys, String issuerUrl, String dnsName) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.ONE,
                new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), subjectKeys.getPublic());
        if (issuerUrl != null) {
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(
                    AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, issuerUrl))));
        }
        if (dnsName != null) {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, dnsName)));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(
                new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(issuerKeys.getPrivate())));
    }

    @Test
    public void x509ParserFollowsTheIssuerUrlToTheCaTheServerHolds() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        KeyPair caKeys = rsa.generateKeyPair();
        KeyPair leafKeys = rsa.generateKeyPair();
        X509Certificate ca = certificate("CN=Demo CA", caKeys, "CN=Demo CA", caKeys, null, null);
        // The CA is written under the base class's data directory, and the test expects the local
        // server to serve it at caUrl.
        Files.createDirectories(data.resolve("pkard"));
        Files.write(data.resolve("pkard/ca.cer"), ca.getEncoded());
        String caUrl = "http://127.0.0.1:8311/v1/pkard/ca.cer";
        X509Certificate leaf = certificate("CN=Demo CA", caKeys, "CN=Demo Leaf", leafKeys, caUrl, null);
        assertEquals(caUrl, X509Parser.getCertIssuerUrl(leaf));
        // The chain comes back with the CA first and the leaf last.
        assertArrayEquals(new X509Certificate[]{ca, leaf}, X509Parser.fetchIntermediatesFromCertificate(leaf, null));
        // The same certificate made twice from its parts compares equal by its signed content.
        TssPkiCertificate tss = TssPkiCertificate.generateTssPkiCertificate(leaf.getEncoded());
        // Equality holds between a certificate parsed from bytes and one built from the
        // X509Certificate, and fails against a different certificate.
        assertTrue(tss.isEqual(TssPkiCertificate.initWithCertificate(leaf)));
        assertFalse(tss.isEqual(TssPkiCertificate.initWithCertificate(ca)));
    }

    @Test
    public void x509ParserGivesTheCertificatesOwnDnsName() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The DNS name is returned with a leading space and in parentheses; without a subject
        // alternative name the result is null.
        assertEquals(" (records.example.org)", X509Parser.getDnsName(certificate("CN=Demo CA", keys, "CN=Demo Leaf", keys, null, "records.example.org")));
        assertNull(X509Parser.getDnsName(certificate("CN=Demo CA", keys, "CN=Demo Leaf", keys, null, null)));
    }

    @Test
    public void aCertificateMadeFromAPublicKeyIsValidFor31Days() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        TssPkiCertificate made = TssPkiCertificate.initWithPublicKey(new PKBuffer(keys.getPublic().getEncoded()),
                new PKBuffer(new X500Name("CN=Demo Cardholder").getEncoded()), new PKBuffer(new byte[]{2, 1}));
        X509Certificate cert = made.getCert();
        // The validity window is exactly 31 days in milliseconds.
        assertEquals(31 * 86400000L, cert.getNotAfter().getTime() - cert.getNotBefore().getTime());
        assertEquals(keys.getPublic(), cert.getPublicKey());
        assertEquals(BigInteger.valueOf(0x0102), cert.getSerialNumber());
    }

    @Test
    public void aBufferWithAnOffsetEncodesCopiesAndWritesOnlyItsData() throws Exception {
        PKBuffer buffer = new PKBuffer("xxMa");
        // adjust(2) skips "xx", so encoding, copying and writing all see only "Ma"; "TWE=" is the
        // Base64 of "Ma".
        buffer.adjust(2);
        assertEquals("TWE=", buffer.base64Encoded());
        assertEquals("Ma", buffer.toString());
        PKByteArray out = new PKByteArray();
        // copyOut returns the count it copied, one byte here, so out holds just "M".
        assertEquals(1, buffer.copyOut(out, 1));
        assertArrayEquals("M".getBytes(), out.param);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "buffer.bin");
        assertTrue(buffer.writeToFile(file));
        assertArrayEquals("Ma".getBytes(), Files.readAllBytes(file.toPath()));
        PKBuffer encoded = new PKBuffer("??TWE=");
        // The offset also applies before decoding, so the "??" prefix is skipped.
        encoded.adjust(2);
        assertEquals("Ma", encoded.base64Decoded().toString());
    }

    @Test
    public void aGrownBufferHashesComparesAndChecksOnlyItsData() throws Exception {
        PKBuffer buffer = new PKBuffer();
        buffer.append("Ma".getBytes());
        assertEquals("TWE=", buffer.base64Encoded());
        // equals compares contents, so a buffer grown by append matches one built from the same
        // bytes.
        assertTrue(buffer.equals(new PKBuffer("Ma")));
        assertFalse(buffer.equals(new PKBuffer("Mb")));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("Ma".getBytes()), buffer.SHA256Hash().copyData());
        PKBuffer frame = new PKBuffer(new byte[]{9, 1, 2, 4, 0});
        // get consumes the first byte, 9. The expected 7 is 1 ^ 2 ^ 4, and the trailing 0 leaves
        // an XOR unchanged.
        frame.get();
        assertEquals(1 ^ 2 ^ 4, frame.lrc());
    }

    @Test
    public void rangesThatContainEachOther() {
        PKRange outer = PKRange.PKMakeRange(0, 10);
        PKRange inner = PKRange.PKMakeRange(2, 3);
        // The intersection of {0, 10} and {2, 3} is {2, 3}, and the union is {0, 10}, whichever
        // range comes first.
        PKRange both = PKRange.PKIntersectionRange(outer, inner);
        assertEquals(2, both.location);
        assertEquals(3, both.length);
        assertEquals(3, PKRange.PKIntersectionRange(inner, outer).length);
        PKRange union = PKRange.PKUnionRange(outer, inner);
        assertEquals(0, union.location);
        assertEquals(10, union.length);
        assertEquals(10, PKRange.PKUnionRange(inner, outer).length);
    }

    @Test
    public void aRangeWrittenAsAStringReadsBackAsTheSameRange() {
        String written = PKRange.PKStringFromRange(PKRange.PKMakeRange(12, 305));
        // Ranges are written as "{location, length}" and parse back to the same two numbers.
        assertEquals("{12, 305}", written);
        PKRange read = PKRange.PKRangeFromString(written);
        assertEquals(12, read.location);
        assertEquals(305, read.length);
    }

    @Test
    public void aBufferGrowsForWritesPastItsArrayAndCopiesFromItsData() throws Exception {
        PKBuffer slots = new PKBuffer(4);
        // Writing at index 4 of a 4-byte buffer grows it instead of failing.
        slots.put((byte) 7, 4);
        assertEquals(7, slots.getItemAtIndex(4));
        PKBuffer frame = new PKBuffer("Ma!");
        // After get consumes 'M', copyData still returns all of "Ma!", while readfrom returns only
        // "a!", the bytes after the read position.
        frame.get();
        assertArrayEquals("Ma!".getBytes(), frame.copyData());
        assertArrayEquals("a!".getBytes(), frame.readfrom());
        PKBuffer text = new PKBuffer();
        text.copyIn("Ma");
        text.append("ry".getBytes());
        assertEquals("Mary", text.toString());
        PKBuffer copy = new PKBuffer();
        // Copying from another buffer and then appending a single byte extends the copy, not the
        // source.
        copy.copyIn(text);
        copy.append((byte) '!');
        assertEquals("Mary!", copy.toString());
        PKBuffer window = new PKBuffer("xxMa");
        window.adjust(2);
        PKBuffer into = new PKBuffer();
        // Copying two bytes from a buffer with offset 2 starts at its data, giving "Ma". The
        // variant with false gives the same result here.
        into.copyIn(window, 2);
        assertEquals("Ma", into.toString());
        into.copyIn(window, 2, false);
        assertEquals("Ma", into.toString());
    }
}

/*
 * Keeps one process-wide PKSignature behind a static ReentrantLock and checks it by signing its
 * stored digest again with the keystore key named by its alias, then comparing the result with its
 * stored signature bytes. Every method waits at most five seconds for the lock; if that wait times
 * out or is interrupted, reads give null or false, writes are dropped and verification reports
 * try-again. setSignature must run before verifyRecordedSignature can report anything other than
 * try-again. Verification reports its outcome as one of the int codes declared here rather than
 * throwing.
 */
package com.fendabex.pkard.sdk.tsspki;

import com.fendabex.pkard.sdk.PKardSDK;
import com.fendabex.pkard.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class PKSignatureRecord
{
	/**
	 * Read and written only while holding lock; null means nothing is recorded.
	 */
	private static PKSignature recordedSignature = null;

	private static final String logTag = PKSignatureRecord.class.getSimpleName();
	private static final ReentrantLock lock = new ReentrantLock();

	public static PKSignature getRecordedSignature()
	{
		PKSignature tmpSig = null;
		boolean   isLocked = false;
		try {
			// A timed wait: after 5000 ms without the lock, isLocked stays false, the read is
			// skipped and null is returned, the same result as when no signature is recorded.
			isLocked = lock.tryLock(5000, TimeUnit.MILLISECONDS);
			if (isLocked) {
				tmpSig = recordedSignature;
			}
		} catch (InterruptedException | NullPointerException ie) {
			ie.printStackTrace();
		} finally {
			// Unlock only when tryLock succeeded, since unlocking a ReentrantLock the thread
			// doesn't hold throws IllegalMonitorStateException.
			if (isLocked) {
				lock.unlock();
			}
		}
		return tmpSig;
	}

	public static void resetSignature()
	{
		boolean   isLocked = false;
		try {
			isLocked = lock.tryLock(5000, TimeUnit.MILLISECONDS);
			if (isLocked) {
				recordedSignature = null;
			}
		} catch (InterruptedException | NullPointerException ie) {
			ie.printStackTrace();
		} finally {
			if (isLocked) {
				lock.unlock();
			}
		}
	}

	public static void setSignature(PKSignature recordedSignature) {
		boolean   isLocked = false;
    	try {
    		isLocked = lock.tryLock(5000, TimeUnit.MILLISECONDS);
			if (isLocked) {
				// Stores the reference as given, so later changes to that object's fields are seen
				// by verifyRecordedSignature.
				PKSignatureRecord.recordedSignature = recordedSignature;
			}
		} catch (InterruptedException | NullPointerException ie) {
			ie.printStackTrace();
		} finally {
			if (isLocked) {
				lock.unlock();
			}
		}
    }


	public static boolean signatureRecorded(){
		boolean retstatus = false;
		boolean   isLocked = false;
    	try {
			isLocked = lock.tryLock(5000, TimeUnit.MILLISECONDS);
			if (isLocked) {
				// A lock timeout also gives false, so false doesn't prove that no signature is
				// recorded.
				retstatus = (recordedSignature != null);
			}
		} catch (InterruptedException | NullPointerException ie) {
			ie.printStackTrace();
		} finally {
			if (isLocked) {
				lock.unlock();
			}
		}

		return retstatus;
	}

	// return codes from sign operation
	public static final int kTSSPKISignatureVerifySuccess       = 1;    // signature is valid
	public static final int kTSSPKISignatureVerifySignFailure   = -1;   // the sign operation failed, no retry
	public static final int kTSSPKISignatureVerifyCompareFailure= -2;   // the compare operation failed, no retry
	public static final int kTSSPKISignatureVerifyTryAgain      = 0;    // the verify operation failed, try again
	public static final int kTSSPKISignatureVerifyUserCancelled = 2;    // the user cancelled the verify operation
	public static final int kTSSPKISignatureVerifySignatureNotSaved = 3;// the signature wasn't saved into the context
	public static final int kTSSPKISignatureVerifyIdentityNotFound = -3;// the signing key or provider couldn't be obtained

    public static int verifyRecordedSignature(){
		// Stays at try-again when the lock times out, so callers can't tell a timeout from an
		// empty record.
		int retStatus = kTSSPKISignatureVerifyTryAgain;
		boolean   isLocked = false;
    	try {
    		isLocked = lock.tryLock(5000, TimeUnit.MILLISECONDS);
			if (isLocked) {
				if (recordedSignature != null) {
					if ((recordedSignature.mDig != null) && (recordedSignature.mSig != null)) {
						// Each stage first sets the code it reports on failure: key store, key
						// lookup and Signature setup failures report identity-not-found, and later
						// signing failures report sign-failure.
						retStatus = kTSSPKISignatureVerifyIdentityNotFound;
						KeyStore keyStore;
						try {
							keyStore = KeyStore.getInstance("PKardClient", "PKard");
							keyStore.load(null, null);
						} catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException kse) {
							Log.e(logTag, "failed to prepare key store", kse);
							retStatus =  kTSSPKISignatureVerifyIdentityNotFound;
							// Returning here still runs the outer finally, so the lock is
							// released, but the closing debug log is skipped.
							return retStatus;
						}
						PrivateKey privateKey = null;
						try {
							// Looks up the key under the recorded alias with a null password.
							privateKey = (PrivateKey) keyStore.getKey(recordedSignature.mAlias, null);
						} catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException ex) {
							Log.e(logTag, "can't get key", ex);
							retStatus =  kTSSPKISignatureVerifyIdentityNotFound;
							return retStatus;
						}
						Signature signature = null;
						try {
							signature = Signature.getInstance("SHA256withRSA", "PKard");
						} catch (NoSuchAlgorithmException | NoSuchProviderException nsa) {
							Log.e(logTag, "failed to prepare Signature", nsa);
							retStatus =  kTSSPKISignatureVerifyIdentityNotFound;
							return retStatus;
						}
						retStatus = kTSSPKISignatureVerifySignFailure;
						try {
							signature.initSign(privateKey);
						} catch (InvalidKeyException ike) {
							ike.printStackTrace();
							retStatus =  kTSSPKISignatureVerifySignFailure;
							return retStatus;
						}
						try {
							// The stored digest bytes are fed in as the message, so SHA256withRSA
							// hashes them once more before signing.
							signature.update(recordedSignature.mDig);
						} catch (SignatureException se) {
							se.printStackTrace();
							retStatus =  kTSSPKISignatureVerifySignFailure;
							return retStatus;
						}

						PKardSDK pkard = PKardSDK.getCurrentInstance();
						try {
							pkard.clearLockState(recordedSignature.mAlias, 0);

							// Passes only when the new signature is byte-for-byte equal to mSig; a
							// mismatch is classified by the SDK's last error code instead.
							if (Arrays.equals(signature.sign(), recordedSignature.mSig)) {
								retStatus = kTSSPKISignatureVerifySuccess;
							} else {
								int errCode = pkard.peekLastErrorCode(-1);
								Log.d(logTag, "SIGN: " + pkard.peekLastErrorMessage(-1));
								// map the SDK's last error code to a verify result
								switch (errCode) {
									// Codes 10, 4 and 3 give try-again; 2, 11 and 13 give
									// sign-failure; 7 and 8 give identity-not-found; 12 gives
									// user-cancelled. Any other code, for example 5, falls to
									// default and returns -2.
									case 10:
									case 4:
									case 3:
										retStatus = kTSSPKISignatureVerifyTryAgain;
										break;
									case 2:
									case 11:
									case 13:
										retStatus = kTSSPKISignatureVerifySignFailure; // can't continue (no retry)
										break;
									case 7:
									case 8:
										retStatus = kTSSPKISignatureVerifyIdentityNotFound;
										break;
									case 12:
										retStatus = kTSSPKISignatureVerifyUserCancelled;
										break;
									default:
										retStatus = kTSSPKISignatureVerifyCompareFailure;
										break;
								}
							}
						} catch (SignatureException ex) {
							// A SignatureException from sign is reported as sign-failure (-1), not
							// as a compare failure.
							Log.d(logTag, "verifying signature failed", ex);
							retStatus =  kTSSPKISignatureVerifySignFailure;
						} finally {
							// Releases the instance from getCurrentInstance whether sign returned
							// or threw.
							PKardSDK.finishedWithInstance();
						}
					} else {
						// A record missing mDig or mSig gives 3, while having no record at all
						// gives 0.
						retStatus =  kTSSPKISignatureVerifySignatureNotSaved;
					}
				} else {
					retStatus =  kTSSPKISignatureVerifyTryAgain;
				}
			}
		} catch (InterruptedException | NullPointerException ie) {
			ie.printStackTrace();
		} finally {
			if (isLocked) {
				lock.unlock();
			}
		}

		// Logs the code from every path that reaches here, including a lock timeout, which logs 0.
		Log.d(logTag, "verifyRecordedSignature ==> " + retStatus);
		return retStatus;
	}
}

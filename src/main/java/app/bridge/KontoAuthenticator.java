/*
 * Account authenticator for the service it is built with. A request to add an account is answered
 * with a bundle that holds the app's launch intent, so the caller opens the app rather than adding
 * an account here. Feature queries always report false. Token, credential and property requests
 * return null.
 */
package app.bridge;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;

import io.dorvetra.sense.KontoDienst;

public final class KontoAuthenticator extends AbstractAccountAuthenticator {

	public final KontoDienst service;

	@Override
	public final Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
		Bundle bundle = new Bundle();
		// getLaunchIntentForPackage returns null when the package has no launcher activity; an
		// empty Intent then keeps the "intent" key filled, and NEW_TASK is set because it is
		// started from outside an activity.
		Intent launchIntent = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
		bundle.putParcelable("intent", (launchIntent != null ? launchIntent : new Intent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return bundle;
	}

	@Override
	public final Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		// Returning null means no token bundle is produced here.
		return null;
	}

	@Override
	public final String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public final Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public final Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle bundle = new Bundle();
		// The "booleanResult" key is the one AccountManager reads for feature queries; false means
		// no requested feature is claimed.
		bundle.putBoolean("booleanResult", false);
		return bundle;
	}

	@Override
	public final Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		return null;
	}

	@Override
	public final Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	public KontoAuthenticator(KontoDienst dienst) {
		super(dienst);
		this.service = dienst;
	}
}

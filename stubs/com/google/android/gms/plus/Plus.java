/*
 * Stand-in for Google+ sign-in, a Google service that is not rebuilt here. API is accepted by the real
 * GoogleApiClient; its client binds to a Google+ service that no device here has, so it never connects.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
	private static final class PlusClient extends GmsClient<IInterface> {
		PlusClient(Context context, Looper looper, ClientSettings settings,
				GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
			super(context, looper, 2, settings, callbacks, listener);
		}

		@Override
		protected String getStartServiceAction() {
			return "com.google.android.gms.plus.service.START";
		}

		@Override
		protected String getServiceDescriptor() {
			return "com.google.android.gms.plus.internal.IPlusService";
		}

		@Override
		protected IInterface createServiceInterface(IBinder binder) {
			return null;
		}
	}

	private static final Api.ClientKey<PlusClient> CLIENT_KEY = new Api.ClientKey<PlusClient>();

	public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("Plus.API",
			new Api.AbstractClientBuilder<PlusClient, Api.ApiOptions.NoOptions>() {
				@Override
				public PlusClient buildClient(Context context, Looper looper, ClientSettings settings,
						Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
						GoogleApiClient.OnConnectionFailedListener listener) {
					return new PlusClient(context, looper, settings, callbacks, listener);
				}
			}, CLIENT_KEY);

	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

	public static final class People {
		/** The signed-in person; none, since no Google+ service answers here. */
		public Person getCurrentPerson(GoogleApiClient client) {
			return null;
		}
	}

	public static final class Account {
		public void clearDefaultAccount(GoogleApiClient client) {
		}

		public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
			client.disconnect();
			return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
		}
	}

	public static final People PeopleApi = new People();
	public static final Account AccountApi = new Account();
}

/*
 * Stand-in for Google+ sign-in, a Google service that is not rebuilt here. API is accepted by the real
 * GoogleApiClient; its client binds to Play services' Plus service (com.google.android.gms.plus.service.START),
 * for which Service stands in: the person that it signs in is the device's first Google account.
 */
package com.google.android.gms.plus;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
	private static final String DESCRIPTOR = "com.google.android.gms.plus.internal.IPlusService";

	/** The Plus service that Play services runs: its broker answers with the service's own binder. */
	public static final class Service extends IGmsServiceBroker.Stub {
		private final PlusService plus;

		public Service(Context context) {
			plus = new PlusService(context);
		}

		@Override
		public void getService(IGmsCallbacks callbacks, GetServiceRequest request) throws RemoteException {
			callbacks.onPostInitComplete(0, plus, null);
		}
	}

	private static final class PlusService extends Binder implements IInterface {
		private final Context context;

		PlusService(Context context) {
			this.context = context;
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/** The person of the device's first Google account, whose name is its id; null without one. */
		Person getCurrentPerson() {
			android.accounts.Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			if (accounts.length == 0) {
				return null;
			}
			final String id = accounts[0].name;
			return new Person() {
				@Override
				public String getId() {
					return id;
				}
			};
		}
	}

	private static final class PlusClient extends GmsClient<PlusService> {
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
			return DESCRIPTOR;
		}

		@Override
		protected PlusService createServiceInterface(IBinder binder) {
			return (PlusService) binder.queryLocalInterface(DESCRIPTOR);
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
		/** The signed-in person, from the connected Plus service; null when it is not connected. */
		public Person getCurrentPerson(GoogleApiClient client) {
			try {
				return client.getClient(CLIENT_KEY).getService().getCurrentPerson();
			} catch (DeadObjectException e) {
				return null;
			}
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

/*
 * Wires Spring Social's OAuth2 flow to the Panto API. The service provider supplies the token
 * endpoints and a PantoTemplate for each access token, and the adapter reads the current user to
 * fill in connection values and the profile.
 */
package com.jalnotix.client;

import com.jalnotix.client.Exception.PantoClientException;
import com.jalnotix.shared.dto.User;

import org.springframework.social.connect.ApiAdapter;
import org.springframework.social.connect.ConnectionValues;
import org.springframework.social.connect.UserProfile;
import org.springframework.social.connect.UserProfileBuilder;
import org.springframework.social.connect.support.OAuth2ConnectionFactory;
import org.springframework.social.oauth2.AbstractOAuth2ServiceProvider;
import org.springframework.social.oauth2.OAuth2Template;

/**
 * Makes connections whose API is a PantoTemplate on apiUrl. A connection made from an AccessGrant
 * reads the signed-in user (GET /users/me) to key itself by the user id.
 */
public class PantoConnectionFactory extends OAuth2ConnectionFactory<PantoOperations>
{
	public PantoConnectionFactory(String apiUrl)
	{
		// "panto" is the provider id the connections are kept under.
		super("panto", new PantoServiceProvider(apiUrl), new PantoApiAdapter());
	}

	private static class PantoServiceProvider extends AbstractOAuth2ServiceProvider<PantoOperations>
	{
		private final String apiUrl;

		PantoServiceProvider(String apiUrl)
		{
			// The client id is "android" with an empty secret, and the authorize and token URLs
			// sit under apiUrl.
			super(new OAuth2Template("android", "", apiUrl + "/oauth/authorize", apiUrl + "/oauth/token"));
			this.apiUrl = apiUrl;
		}

		@Override
		public PantoOperations getApi(String accessToken)
		{
			return new PantoTemplate(accessToken, apiUrl);
		}
	}

	private static class PantoApiAdapter implements ApiAdapter<PantoOperations>
	{
		@Override
		public boolean test(PantoOperations api)
		{
			try
			{
				// Any exception, not only a client error, makes the API count as unusable.
				api.currentUser();
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}

		@Override
		public void setConnectionValues(PantoOperations api, ConnectionValues values)
		{
			User user = currentUser(api);
			// The user id, as text, becomes the provider user id.
			values.setProviderUserId(String.valueOf(user.getId()));
			values.setDisplayName(user.getName());
			values.setImageUrl(user.getAvatar());
		}

		@Override
		public UserProfile fetchUserProfile(PantoOperations api)
		{
			User user = currentUser(api);
			return new UserProfileBuilder().setName(user.getName()).setUsername(user.getUsername()).build();
		}

		/**
		 * The call has no effect.
		 */
		@Override
		public void updateStatus(PantoOperations api, String message)
		{
		}

		private static User currentUser(PantoOperations api)
		{
			try
			{
				return api.currentUser();
			}
			catch (PantoClientException e)
			{
				// The client error is rethrown as an IllegalStateException with it as the cause.
				throw new IllegalStateException(e);
			}
		}
	}
}

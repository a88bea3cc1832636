/*
 * Implements the PantoOperations client over HTTP. Each method appends a path and optional query
 * parameters to the base API URI, calls the RestTemplate supplied by Spring Social's OAuth2
 * binding, and turns the response into a DTO, a list, a boolean, a number or null. The access
 * token given to the constructor is handed to the base class for its requests. With its hyphens
 * removed, the same token is kept as the key that decodes the S3 token. Paged endpoints return a
 * generic ResponseList whose data Jackson re-maps into the element type the method promises. On a
 * non-200 status some methods return an empty list and others return null. Calls that only issue a
 * DELETE or PUT report true once the call returns, so a failure reaches the caller only as an
 * exception, except where unBindAccount and logout catch it.
 */
package com.jalnotix.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnotix.client.Exception.PantoClientException;
import com.jalnotix.client.dto.ChangeCoverRequest;
import com.jalnotix.client.dto.CurateRequest;
import com.jalnotix.client.dto.UserScopes;
import com.jalnotix.client.utils.AESEncryption;
import com.jalnotix.shared.dto.AwsToken;
import com.jalnotix.shared.dto.Comment;
import com.jalnotix.shared.dto.CurateMediaItem;
import com.jalnotix.shared.dto.Feature;
import com.jalnotix.shared.dto.Feed;
import com.jalnotix.shared.dto.Image;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Invitation;
import com.jalnotix.shared.dto.NewsInfo;
import com.jalnotix.shared.dto.NotificationItem;
import com.jalnotix.shared.dto.OAuth2AccessToken;
import com.jalnotix.shared.dto.PlatformType;
import com.jalnotix.shared.dto.ReportReason;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.ScopeImageList;
import com.jalnotix.shared.dto.ScopeSourceType;
import com.jalnotix.shared.dto.ScopeTemplate;
import com.jalnotix.shared.dto.ScopeUserItem;
import com.jalnotix.shared.dto.SearchType;
import com.jalnotix.shared.dto.ServiceProvider;
import com.jalnotix.shared.dto.Settings;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.TextImage;
import com.jalnotix.shared.dto.UploadScope;
import com.jalnotix.shared.dto.User;
import com.jalnotix.shared.dto.UserItem;
import com.jalnotix.shared.dto.UserItemFollowInfo;
import com.jalnotix.shared.dto.UserListRequest;
import com.jalnotix.shared.dto.Version;
import com.jalnotix.shared.request.ChagePasswordRequest;
import com.jalnotix.shared.request.DeviceTokenRequest;
import com.jalnotix.shared.request.ReportRequest;
import com.jalnotix.shared.request.RequestResponse;
import com.jalnotix.shared.request.ScopeInvitationRequest;
import com.jalnotix.shared.request.SignupRequest;
import com.jalnotix.shared.request.TokenSignupRequest;
import com.jalnotix.shared.request.UpdateScopeImageRequest;
import com.jalnotix.shared.response.FoundResponse;
import com.jalnotix.shared.response.HomePageResponse;
import com.jalnotix.shared.response.ImageListResponse;
import com.jalnotix.shared.response.ImageResponse;
import com.jalnotix.shared.response.InvitationResponse;
import com.jalnotix.shared.response.NoticeCountResponse;
import com.jalnotix.shared.response.PantoErrorCode;
import com.jalnotix.shared.response.QiNiuResponse;
import com.jalnotix.shared.response.ResponseList;
import com.jalnotix.shared.response.ResponseValue;
import com.jalnotix.shared.response.ScopeListResponse;
import com.jalnotix.shared.response.ScopeResponse;
import com.jalnotix.shared.response.SimpleResponse;
import com.jalnotix.shared.response.TemplateResponse;
import com.jalnotix.shared.response.TokenResponse;
import com.jalnotix.shared.response.TopicResponse;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.social.oauth2.AbstractOAuth2ApiBinding;
import org.springframework.social.oauth2.AccessGrant;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Extending AbstractOAuth2ApiBinding means getRestTemplate() returns a template that the base
 * class sets up with the access token. That template reads and writes bodies with the converters
 * listed in getMessageConverters below.
 */
public class PantoTemplate extends AbstractOAuth2ApiBinding implements PantoOperations
{
	/**
	 * Root of every request URI, set once in the constructor. UriComponentsBuilder.path appends to
	 * the base path, so with a base path of /api the sub-path "/users/me" becomes /api/users/me.
	 */
	private URI apiBaseUri = null;
	/**
	 * The constructor's access token with every hyphen removed, so "ab-12-cd" becomes "ab12cd".
	 * Only getUserS3Token reads it, as the decode key. It is fixed for the life of the instance,
	 * even if changePassword or a guest upgrade returns a new grant.
	 */
	private final String key;

	public PantoTemplate(String accessToken, String apiUrl)
	{
		// Java requires the super call to come first, so it runs before the try block. Anything it
		// throws is therefore not wrapped by the catch below.
		super(accessToken);
		try
		{
			// A malformed apiUrl throws URISyntaxException here, and the catch below turns it into
			// a RuntimeException.
			this.apiBaseUri = new URI(apiUrl);
			// replaceAll takes a regex, but "-" has no special meaning there, so every literal
			// hyphen is removed.
			key = accessToken.replaceAll("-", "");
			SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
			// Replaces the base class's request factory with the JDK HttpURLConnection-based
			// factory. All later calls through getRestTemplate() use it.
			setRequestFactory(simpleClientHttpRequestFactory);
		}
		catch (Exception e)
		{
			// Any exception raised inside the try block is rethrown unchecked with the cause
			// attached. Callers of the constructor therefore never handle a checked exception. The
			// final key field is left unassigned only because construction aborts.
			throw new RuntimeException("could not initialize the " + PantoTemplate.class.getName(), e);
		}
	}

	@Override
	public User user(Long id) throws PantoClientException
	{
		// The body is returned without a status check. The id is concatenated into the path, so a
		// null id produces the path /users/null.
		ResponseEntity<User> responseEntity = getRestTemplate().getForEntity(uriFrom("/users/"+id), User.class);

		User user = responseEntity.getBody();
		return user;
	}

	@Override
	public User currentUser() throws PantoClientException
	{
		// Same single-GET shape as user(id), but the account is addressed through the fixed
		// /users/me path instead of an id.
		ResponseEntity<User> responseEntity = getRestTemplate().getForEntity(uriFrom("/users/me"), User.class);

		User user = responseEntity.getBody();
		return user;
	}

	@Override
	public long getNextMediaId() throws PantoClientException
	{
		ResponseEntity<ResponseValue> responseEntity = getRestTemplate().getForEntity(uriFrom("/users/me/nextid"), ResponseValue.class);

		ResponseValue response = responseEntity.getBody();
		// The id arrives as a string in the value field. Long.parseLong throws
		// NumberFormatException if that string is null or not a decimal number, so the method
		// never returns a default id.
		long id = Long.parseLong(response.getValue());
		return id;
	}

	@Override
	public AwsToken getUserS3Token() throws PantoClientException
	{
		ResponseEntity<ResponseValue> responseEntity = getRestTemplate().getForEntity(uriFrom("/users/me/s3token"), ResponseValue.class);

		ResponseValue response = responseEntity.getBody();
		// The value field holds the token in encoded form. AESEncryption.decode turns it into an
		// AwsToken using the key derived from this instance's access token, so the result depends
		// on which token the template was built with.
		AwsToken token = AESEncryption.decode(key, response.getValue());
		return token;
	}

	@Override
	public boolean follow(Long userId) throws PantoClientException
	{
		boolean ret = false;
		// The follow request body is a UserItem that carries only the target user's id.
		UserItem user = new UserItem();
		user.setId(userId);

		ResponseEntity<SimpleResponse> responseEntity = getRestTemplate().postForEntity(uriFrom("/users/me/followings"), user, SimpleResponse.class);

		// A follow counts as done on either 201 or 200, and the body's result code must also be
		// PantoErrorCode.OK. like and report, by contrast, accept only 200.
		if ((responseEntity.getStatusCode() == HttpStatus.CREATED || responseEntity.getStatusCode() == HttpStatus.OK)
				&& responseEntity.getBody().getResult() == PantoErrorCode.OK)
		{
			ret = true;
		}

		return ret;
	}

	@Override
	public boolean unfollow(Long userId) throws PantoClientException
	{
		// Always returns true. An unsuccessful delete can reach the caller only as an exception
		// from the RestTemplate.
		getRestTemplate().delete(uriFrom("/users/me/followings/" + userId));

		return true;
	}

	@Override
	public List<UserItemFollowInfo> getFollowingsByUser(Long userId, Integer page, Integer size) throws PantoClientException
	{
		List<UserItemFollowInfo> list;

		// page and size are unboxed with intValue, so a null for either throws
		// NullPointerException before any request is sent. For example, page 2 and size 20 produce
		// the query ?page=2&size=20.
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/users/" + userId + "/followings");
		uri.queryParam("page", Integer.toString(page.intValue()));
		uri.queryParam("size", Integer.toString(size.intValue()));

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), ResponseList.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			// A new ObjectMapper is built on each call. convertValue re-maps the untyped data of
			// the ResponseList into the list type named by the TypeReference.
			ObjectMapper mapper = new ObjectMapper();
			List<UserItemFollowInfo> result = (List<UserItemFollowInfo>) mapper.convertValue(responseEntity.getBody().getData(),
					new TypeReference<List<UserItemFollowInfo>>()
					{
					});

			list = result;
		}
		else
		{
			// A non-200 response yields an empty mutable list rather than null.
			list = new ArrayList<UserItemFollowInfo>();
		}

		return list;
	}

	@Override
	public List<UserItemFollowInfo> getFollowersByUser(Long userId, Integer page, Integer size) throws PantoClientException
	{
		List<UserItemFollowInfo> list;
		// Same pattern as getFollowingsByUser, pointed at the followers collection of the given
		// user.
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/users/" + userId + "/followers");
		uri.queryParam("page", Integer.toString(page.intValue()));
		uri.queryParam("size", Integer.toString(size.intValue()));

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), ResponseList.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<UserItemFollowInfo> result = (List<UserItemFollowInfo>) mapper.convertValue(responseEntity.getBody().getData(),
					new TypeReference<List<UserItemFollowInfo>>()
					{
					});
			list = result;
		}
		else
		{
			list = new ArrayList<UserItemFollowInfo>();
		}
		return list;
	}

	@Override
	public List<UserItemFollowInfo> searchUserByName(String name, Integer page, Integer size) throws PantoClientException
	{
		String encodedName;
		try
		{
			// Every JVM must support UTF-8, so the catch branch is not expected to run. If it did,
			// the raw name would be sent unencoded.
			encodedName = URLEncoder.encode(name, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			encodedName = name;
		}
		List<UserItemFollowInfo> list;

		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/users");
		// The nickname filter is added before the paging parameters. Only the encoded form built
		// above is sent.
		uri.queryParam("nickname", encodedName);
		uri.queryParam("page", Integer.toString(page.intValue()));
		uri.queryParam("size", Integer.toString(size.intValue()));

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), ResponseList.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<UserItemFollowInfo> result = (List<UserItemFollowInfo>) mapper.convertValue(responseEntity.getBody().getData(),
					new TypeReference<List<UserItemFollowInfo>>()
					{
					});
			// The mapped list is returned as is on 200. Any other status falls through to an empty
			// list.
			list = result;
		}
		else
		{
			list = new ArrayList<UserItemFollowInfo>();
		}
		return list;
	}

	@Override
	public boolean like(Long mediaId) throws PantoClientException
	{
		boolean result = false;
		// The POST carries no body because the image id in the path is enough for the server. Only
		// a 200 with an OK result counts as success, so a 201 returns false.
		ResponseEntity<SimpleResponse> responseEntity = getRestTemplate().postForEntity(uriFrom("/image/" + mediaId + "/likes"), null, SimpleResponse.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK && responseEntity.getBody().getResult() == PantoErrorCode.OK)
		{
			result = true;
		}

		return result;
	}

	@Override
	public boolean unlike(Long mediaId, Long userId) throws PantoClientException
	{
		// Both the image id and the user id are part of the path. The method returns true unless
		// the delete throws.
		getRestTemplate().delete(uriFrom("/image/" + mediaId + "/likes/" + userId));

		return true;
	}

	@Override
	public boolean report(Long mediaId, ReportReason reason) throws PantoClientException
	{
		boolean result = false;
		// The report body carries only the reason. The image id goes in the path.
		ReportRequest report = new ReportRequest();
		report.setReason(reason);

		ResponseEntity<SimpleResponse> responseEntity = getRestTemplate().postForEntity(uriFrom("/image/" + mediaId + "/reports"), report, SimpleResponse.class);

		// Success requires exactly 200 plus an OK result code. Any other status returns false,
		// unless the RestTemplate throws first.
		if (responseEntity.getStatusCode() == HttpStatus.OK
				&& responseEntity.getBody().getResult() == PantoErrorCode.OK)
		{
			result = true;
		}

		return result;
	}

	@Override
	public boolean addMediaToScope(Long scopeId, Long mediaId) throws PantoClientException
	{
		boolean result = false;
		// The body is an Image with only its id set. The scope it joins is named by the path.
		Image m = new Image();
		m.setId(mediaId);

		ResponseEntity<SimpleResponse> responseEntity = getRestTemplate().postForEntity(uriFrom("/scope/" + scopeId + "/images"), m, SimpleResponse.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK
				&& responseEntity.getBody().getResult() == PantoErrorCode.OK)
		{
			result = true;
		}

		return result;
	}

	@Override
	public UserScopes getScopes(Long userId, ShareType shareType, Integer page, Integer size) throws PantoClientException
	{
		// The UserScopes object is created up front and returned even on a non-200 status. In that
		// case its user and scopes are left unset rather than the method returning null.
		UserScopes userScopes = new UserScopes();

		UriComponentsBuilder selectionMediaUri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/scopes");
		// Long.toString unboxes userId, so a null userId throws NullPointerException here.
		selectionMediaUri.queryParam("userid", Long.toString(userId));

		// shareType is optional. When it is null the filter is omitted, and otherwise its enum
		// constant name is sent.
		if (shareType != null)
		{
			selectionMediaUri.queryParam("shareType", shareType.name());
		}

		selectionMediaUri.queryParam("page", Integer.toString(page.intValue()));
		selectionMediaUri.queryParam("size", Integer.toString(size.intValue()));

		ResponseEntity<ScopeListResponse> responseEntity = getRestTemplate().getForEntity(selectionMediaUri.build().toUri(), ScopeListResponse.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			// The page owner comes from the ScopeListResponse. The scopes themselves are re-mapped
			// from its generic data field.
			userScopes.setUser(responseEntity.getBody().getPageOwner());
			ObjectMapper mapper = new ObjectMapper();
			List<Scope> scopes = (List<Scope>) mapper.convertValue(responseEntity.getBody().getData(), new TypeReference<List<Scope>>()
			{
			});

			userScopes.setScopes(scopes);
		}

		return userScopes;
	}

	@Override
	public List<ScopeBase> getMyUploadScopes(Integer page, Integer size) throws PantoClientException
	{
		// Unlike the follower lists, this method returns null, not an empty list, when the status
		// isn't 200.
		List<ScopeBase> ret = null;
		UriComponentsBuilder selectionMediaUri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/users/me/uploadscopes");
		selectionMediaUri.queryParam("page", Integer.toString(page.intValue()));
		selectionMediaUri.queryParam("size", Integer.toString(size.intValue()));

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(selectionMediaUri.build().toUri(), ResponseList.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<ScopeBase> bases = (List<ScopeBase>) mapper.convertValue(responseEntity.getBody().getData(),
					new TypeReference<List<ScopeBase>>()
					{
					});
			ret = bases;
		}

		return ret;
	}

	/**
	 * Shared query builder for the three public media searches. Each optional filter is added only
	 * when non-null, using the SearchType constant's name as the query key, and then paging is
	 * appended.
	 */
	private List<ImageInfo> searchMedia(Long imageId, String tag, Double lon, Double lat, Double radius, Date startTime, Date endTime, Date timeStamp,
			Long excludeScopeId, Integer page, Integer size) throws PantoClientException
	{
		List<ImageInfo> ret = null;

		UriComponentsBuilder selectionMediaUri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/image");

		if (lon != null)
		{
			// The longitude is sent with Double.toString, so 121.5 is sent as "121.5" under the
			// key loc_lon.
			selectionMediaUri.queryParam(SearchType.loc_lon.name(), lon.toString());
		}

		if (lat != null)
		{
			selectionMediaUri.queryParam(SearchType.loc_lat.name(), lat.toString());
		}

		if (radius != null)
		{
			selectionMediaUri.queryParam(SearchType.radius.name(), radius.toString());
		}

		if (startTime != null)
		{
			// The start and end times are sent as Date.toString text. timeStamp, below, is sent as
			// epoch milliseconds.
			selectionMediaUri.queryParam(SearchType.time_start.name(), startTime.toString());
		}

		if (endTime != null)
		{
			selectionMediaUri.queryParam(SearchType.time_end.name(), endTime.toString());
		}

		// timeStamp is required. It is dereferenced without a null check, so a null throws
		// NullPointerException before the request.
		selectionMediaUri.queryParam(SearchType.timestamp.name(), timeStamp.getTime());

		if (imageId != null)
		{
			selectionMediaUri.queryParam(SearchType.imageid.name(), imageId.toString());
		}

		// An empty tag is treated like a missing one and not sent.
		if (tag != null && tag.length() > 0)
		{
			selectionMediaUri.queryParam(SearchType.tag.name(), tag);
		}

		if (excludeScopeId != null)
		{
			// excludeScopeId is sent under the scopeid key.
			selectionMediaUri.queryParam(SearchType.scopeid.name(), excludeScopeId.toString());
		}

		selectionMediaUri.queryParam("page", Integer.toString(page.intValue()));
		selectionMediaUri.queryParam("size", Integer.toString(size.intValue()));

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(selectionMediaUri.build().toUri(), ResponseList.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<ImageInfo> list = (List<ImageInfo>) mapper.convertValue(responseEntity.getBody().getData(), new TypeReference<List<ImageInfo>>()
			{
			});
			ret = list;
		}

		// Returns null, not an empty list, when the status isn't 200.
		return ret;
	}

	@Override
	public List<ImageInfo> searchMediaByLocation(Double lon, Double lat, Double radius, Date startTime, Date endTime, Date timeStamp, Long excludeScopeId,
			Integer page, Integer size) throws PantoClientException
	{
		// A location-only search, so imageId and tag are passed as null.
		return searchMedia(null, null, lon, lat, radius, startTime, endTime, timeStamp, excludeScopeId, page, size);
	}

	@Override
	public List<ImageInfo> searchMediaByImageLocation(Long imageId, Double lon, Double lat, Double radius, Date startTime, Date endTime, Date timeStamp,
			Integer page, Integer size) throws PantoClientException
	{
		// An image-anchored location search, so the scope exclusion is passed as null.
		return searchMedia(imageId, null, lon, lat, radius, startTime, endTime, timeStamp, null, page, size);
	}

	@Override
	public List<ImageInfo> searchMediaByTag(String tag, Date timeStamp, Integer page, Integer size) throws PantoClientException
	{
		String encodedTag;
		try
		{
			// The tag is URL-encoded here, before searchMedia adds it to the query. An empty tag
			// stays empty after encoding and is then dropped by searchMedia's length check.
			encodedTag = URLEncoder.encode(tag, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			encodedTag = tag;
		}

		// Only the tag, timestamp and paging reach the query. Every location and time-range
		// argument is null.
		return searchMedia(null, encodedTag, null, null, null, null, null, timeStamp, null, page, size);
	}

	@Override
	public ScopeImageList getJalnoTix(Long sid, Date timeStamp, Integer page, Integer size) throws PantoClientException
	{
		ScopeImageList ret = null;
		// The images of a single scope are fetched by the scope id in the path, paged and anchored
		// on timeStamp.
		UriComponentsBuilder scopeImageUri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/scope/" + sid + "/images");

		// timeStamp is required and sent as epoch milliseconds. A null throws
		// NullPointerException.
		scopeImageUri.queryParam(SearchType.timestamp.name(), timeStamp.getTime());
		scopeImageUri.queryParam("page", Integer.toString(page.intValue()));
		scopeImageUri.queryParam("size", Integer.toString(size.intValue()));

		ResponseEntity<ImageListResponse> responseEntity = getRestTemplate().getForEntity(scopeImageUri.build().toUri(), ImageListResponse.class);
		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<ImageInfo> list = (List<ImageInfo>) mapper.convertValue(responseEntity.getBody().getData(), new TypeReference<List<ImageInfo>>()
			{
			});
			// the scope itself is only taken from the first page
			Scope scope = null;
			if (page.intValue() == 0)
			{
				scope = responseEntity.getBody().getScope();
			}
			// For page 1 and later the ScopeImageList holds a null scope. Callers that need the
			// scope must take it from the page-0 result.
			ret = new ScopeImageList(list, scope);
		}

		// Returns null when the status isn't 200.
		return ret;
	}

	@Override
	public boolean removeMediaFromScope(Long sid, Long id) throws PantoClientException
	{
		// The media id is removed from the scope's image collection. The method returns true
		// unless the delete throws.
		getRestTemplate().delete(uriFrom("/scope/" + sid + "/images/" + id));

		return true;
	}

	@Override
	public List<Scope> searchScopeByCaption(String caption, Integer page, Integer size) throws PantoClientException
	{
		String encodedCaption;
		try
		{
			// The caption is URL-encoded with UTF-8 before being added. It falls back to the raw
			// text only if that charset were unsupported.
			encodedCaption = URLEncoder.encode(caption, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			encodedCaption = caption;
		}

		List<Scope> ret = null;

		UriComponentsBuilder selectionMediaUri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/scope");
		selectionMediaUri.queryParam("page", Integer.toString(page.intValue()));
		selectionMediaUri.queryParam("size", Integer.toString(size.intValue()));
		// The encoded caption is sent under the name key, alongside paging.
		selectionMediaUri.queryParam("name", encodedCaption);

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(selectionMediaUri.build().toUri(), ResponseList.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<Scope> list = (List<Scope>) mapper.convertValue(responseEntity.getBody().getData(), new TypeReference<List<Scope>>()
			{
			});

			ret = list;
		}

		// Returns null when the status isn't 200.
		return ret;
	}

	@Override
	public ImageInfo addMedia(Image media) throws PantoClientException
	{
		ImageInfo ret = null;
		// Creating media requires a 201 plus an OK result before the image is read from the body.
		// A 200 response therefore returns null.
		ResponseEntity<ImageResponse> responseEntity = getRestTemplate().postForEntity(uriFrom("/image"), media, ImageResponse.class);

		if (responseEntity.getStatusCode() == HttpStatus.CREATED && responseEntity.getBody().getResult() == PantoErrorCode.OK)
		{
			ret = responseEntity.getBody().getImage();
		}

		return ret;
	}

	@Override
	public List<UserItemFollowInfo> getLikes(Long mediaId, Integer page, Integer size) throws PantoClientException
	{
		List<UserItemFollowInfo> ret = null;
		Map<String, String> params = new HashMap<String, String>();
		params.put("page", Integer.toString(page.intValue()));
		params.put("size", Integer.toString(size.intValue()));

		// The users who liked the image are listed under its likes collection, paged like the
		// other list calls.
		UriComponentsBuilder selectionMediaUri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/image/" + mediaId + "/likes");
		selectionMediaUri.queryParam("page", Integer.toString(page.intValue()));
		selectionMediaUri.queryParam("size", Integer.toString(size.intValue()));

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(selectionMediaUri.build().toUri(), ResponseList.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<UserItemFollowInfo> list = (List<UserItemFollowInfo>) mapper.convertValue(responseEntity.getBody().getData(),
					new TypeReference<List<UserItemFollowInfo>>()
					{
					});

			ret = list;
		}

		// Returns null, not an empty list, on a non-200 status.
		return ret;
	}

	@Override
	public List<UserItemFollowInfo> getRescopes(Long mediaId, Integer page, Integer size) throws PantoClientException
	{
		List<UserItemFollowInfo> ret = null;
		Map<String, String> params = new HashMap<String, String>();
		params.put("page", Integer.toString(page.intValue()));
		params.put("size", Integer.toString(size.intValue()));

		// Same shape as getLikes, reading the rescopers collection of the image instead.
		UriComponentsBuilder selectionMediaUri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/image/" + mediaId + "/rescopers");
		selectionMediaUri.queryParam("page", Integer.toString(page.intValue()));
		selectionMediaUri.queryParam("size", Integer.toString(size.intValue()));

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(selectionMediaUri.build().toUri(), ResponseList.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<UserItemFollowInfo> list = (List<UserItemFollowInfo>) mapper.convertValue(responseEntity.getBody().getData(),
					new TypeReference<List<UserItemFollowInfo>>()
					{
					});

			ret = list;
		}

		return ret;
	}

	@Override
	public ImageInfo updateMedia(Image image) throws PantoClientException
	{
		ImageInfo ret = null;
		HttpHeaders headers = new HttpHeaders();
		// The JSON content type is set explicitly because this PUT goes through exchange with an
		// HttpEntity rather than a plain put call.
		headers.setContentType(MediaType.APPLICATION_JSON);

		HttpEntity<Image> request = new HttpEntity<Image>(image, headers);
		// image.getId() forms the path, so the image must already carry its id. Only 200 with an
		// OK result yields the updated ImageInfo.
		ResponseEntity<ImageResponse> responseEntity = getRestTemplate().exchange(uriFrom("/image/" + image.getId()), HttpMethod.PUT, request, ImageResponse.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK && responseEntity.getBody().getResult() == PantoErrorCode.OK)
		{
			ret = responseEntity.getBody().getImage();
		}

		return ret;
	}

	@Override
	public ImageInfo updatePictureText(long scopeId, TextImage textImage) throws PantoClientException
	{
		ImageInfo ret = null;
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);

		HttpEntity<TextImage> request = new HttpEntity<TextImage>(textImage, headers);
		// The path combines the scope id with the text image's own id, so textImage must have its
		// id set.
		ResponseEntity<ImageResponse> responseEntity = getRestTemplate().exchange(
				uriFrom("/scope/" + scopeId + "/images/" + textImage.getId()), HttpMethod.PUT, request, ImageResponse.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK && responseEntity.getBody().getResult() == PantoErrorCode.OK)
		{
			ret = responseEntity.getBody().getImage();
		}

		return ret;
	}

	@Override
	public boolean updateScopeImage(long scopeId, List<TextImage> imageList) throws PantoClientException
	{
		UpdateScopeImageRequest requestInfo = new UpdateScopeImageRequest();
		// The request's fields are public and set directly. The scope id goes in the body and in
		// the path.
		requestInfo.id = scopeId;
		requestInfo.imageList = imageList;

		boolean ret = false;
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);

		HttpEntity<UpdateScopeImageRequest> request = new HttpEntity<UpdateScopeImageRequest>(requestInfo, headers);
		ResponseEntity<SimpleResponse> responseEntity = getRestTemplate().exchange(
				uriFrom("/scope/" + scopeId + "/images"), HttpMethod.PUT, request, SimpleResponse.class);

		// The whole image list is sent in one PUT. Success requires 200 with an OK result.
		if (responseEntity.getStatusCode() == HttpStatus.OK && responseEntity.getBody().getResult() == PantoErrorCode.OK)
		{
			ret = true;
		}

		return ret;
	}

	@Override
	public boolean deleteMedia(Long id) throws PantoClientException
	{
		// Returns true unless the delete throws.
		getRestTemplate().delete(uriFrom("/image/" + id));

		return true;
	}

	@Override
	public ScopeResponse createScope(Scope scope) throws PantoClientException
	{
		ResponseEntity<ScopeResponse> responseEntity = getRestTemplate().postForEntity(uriFrom("/scope"), scope, ScopeResponse.class);

		// Only a 201 counts as created. Any other non-error status, including 200, returns null.
		return responseEntity.getStatusCode() == HttpStatus.CREATED ? responseEntity.getBody() : null;
	}

	@Override
	public ScopeResponse updateScope(Scope scope) throws PantoClientException
	{
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);

		HttpEntity<Scope> request = new HttpEntity<Scope>(scope, headers);
		// The scope is addressed by its own getId(), so it must carry an id. Here 200 is the
		// success status, unlike createScope.
		ResponseEntity<ScopeResponse> responseEntity = getRestTemplate()
				.exchange(uriFrom("/scope/" + scope.getId()), HttpMethod.PUT, request, ScopeResponse.class);

		return responseEntity.getStatusCode() == HttpStatus.OK ? responseEntity.getBody() : null;
	}

	@Override
	public boolean deleteScope(Long id) throws PantoClientException
	{
		// Returns true unless the delete throws.
		getRestTemplate().delete(uriFrom("/scope/" + id));

		return true;
	}

	@Override
	public List<ScopeUserItem> getScopeMembers(Long scopeId, Integer page, Integer size) throws PantoClientException 
	{
		// scopeId is checked before any request is built, so a null fails fast with
		// IllegalArgumentException instead of producing a "null" path segment.
		if (scopeId == null) {
			throw new IllegalArgumentException("invalid scopeId");
		}

		List<ScopeUserItem> list;

		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/scope/"+ scopeId +"/users");
		// Integer.toString(int) auto-unboxes page and size, so a null for either throws
		// NullPointerException.
		uri.queryParam("page", Integer.toString(page));
		uri.queryParam("size", Integer.toString(size));

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), ResponseList.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK) 
		{
			ObjectMapper mapper = new ObjectMapper();
			List<ScopeUserItem> result = (List<ScopeUserItem>)mapper.convertValue(responseEntity.getBody().getData(), 
					new TypeReference<List<ScopeUserItem>>() {}); 
			
			list = result;

		} else {
			list = new ArrayList<ScopeUserItem>();
		}

		return list;
	}
	
	
	@Override
	public List<ScopeUserItem> findUserRelatedToScopeByName(Long scopeId, String name, Integer page, Integer size) throws PantoClientException
	{
		// The same null check as getScopeMembers guards the scope id in the path.
		if (scopeId == null) {
			throw new IllegalArgumentException("invalid scopeId");
		}

		String encodedName;
		try
		{
			encodedName = URLEncoder.encode(name, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			encodedName = name;
		}
		List<ScopeUserItem> list;

		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/scope/" + scopeId + "/users");
		// The scope's user collection is filtered by the URL-encoded nickname.
		uri.queryParam("nickname", encodedName);
		uri.queryParam("page", Integer.toString(page));
		uri.queryParam("size", Integer.toString(size));

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), ResponseList.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<ScopeUserItem> result = (List<ScopeUserItem>) mapper.convertValue(responseEntity.getBody().getData(),
					new TypeReference<List<ScopeUserItem>>()
					{
					});
			list = result;
		}
		else
		{
			list = new ArrayList<ScopeUserItem>();
		}
		// A non-200 status yields an empty list.
		return list;
	}
 	
	
	@Override
	public Long inviteUserToScope(Long scopeId, ScopeInvitationRequest request) throws PantoClientException
	{
		Long ret = null;
		// The invitation request goes to the scope's invites collection. The server-assigned id is
		// returned on 200 with an OK result, and null otherwise.
		ResponseEntity<SimpleResponse> responseEntity = getRestTemplate().postForEntity(uriFrom("/scope/" + scopeId + "/invites"), request, SimpleResponse.class);
		if (responseEntity.getStatusCode() == HttpStatus.OK && responseEntity.getBody().getResult() == PantoErrorCode.OK)
		{
			ret = responseEntity.getBody().getId();
		}

		return ret;
	}

	@Override
	public boolean cancelToScopeInvitation(Long scopeId, Long invId) throws PantoClientException
	{
		// The invitation id is nested under the scope. The method returns true unless the delete
		// throws.
		getRestTemplate().delete(uriFrom("/scope/" + scopeId + "/invites/" + invId));

		return true;
	}

	@Override
	public boolean removeUserFromScope(Long scopeId, Long userId) throws PantoClientException
	{
		// Returns true unless the delete throws.
		getRestTemplate().delete(uriFrom("/scope/" + scopeId + "/users/" + userId));

		return true;
	}

	@Override
	public boolean respondToScopeInvitation(Long scopeId, RequestResponse rr) throws PantoClientException
	{
		InvitationResponse ir = new InvitationResponse();
		// Only the response value from rr is copied into the body.
		ir.setResponse(rr.getResponse());
		// The target path is built from rr.getRequestId() under the current user's invitations.
		// The method returns true unless the put throws.
		getRestTemplate().put(uriFrom("/users/me/invitations/" + rr.getRequestId()), ir);

		return true;
	}

	@Override
	public Scope getScope(Long id) throws PantoClientException
	{
		Scope ret = null;

		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/scope/" + id);
		// The scope is fetched by id. The result is null when the status isn't 200.
		ResponseEntity<Scope> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), Scope.class);


		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ret = responseEntity.getBody();
		}

		return ret;
	}

	@Override
	public List<ImageInfo> getMyPhotos(Integer page, Integer size) throws PantoClientException
	{
		List<ImageInfo> list;
		// The current user's own images are fetched with paging. A non-200 status yields an empty
		// list.
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/users/me/images");
		uri.queryParam("page", Integer.toString(page.intValue()));
		uri.queryParam("size", Integer.toString(size.intValue()));

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), ResponseList.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<ImageInfo> result = (List<ImageInfo>) mapper.convertValue(responseEntity.getBody().getData(),
					new TypeReference<List<ImageInfo>>()
					{
					});
			list = result;
		}
		else
		{
			list = new ArrayList<ImageInfo>();
		}
		return list;
	}

	@Override
	public List<ImageInfo> getUserPublicPhotos(Long userId, Integer page, Integer size) throws PantoClientException
	{
		List<ImageInfo> list;
		// String.format with %s prints the Long, so id 42 gives /users/42/images.
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path(String.format("/users/%s/images", userId));
		uri.queryParam("page", Integer.toString(page.intValue()));
		uri.queryParam("size", Integer.toString(size.intValue()));

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), ResponseList.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<ImageInfo> result = (List<ImageInfo>) mapper.convertValue(responseEntity.getBody().getData(),
					new TypeReference<List<ImageInfo>>()
					{
					});
			list = result;
		}
		else
		{
			list = new ArrayList<ImageInfo>();
		}
		return list;
	}

	@Override
	public List<Scope> getUserFavoriteScopes(Long userId, Integer page, Integer size) throws PantoClientException
	{
		List<Scope> list;
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/scope/likes");
		uri.queryParam("page", Integer.toString(page.intValue()));
		uri.queryParam("size", Integer.toString(size.intValue()));
		// Long.toString unboxes userId, so a null userId throws NullPointerException.
		uri.queryParam("userid", Long.toString(userId));

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), ResponseList.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<Scope> result = (List<Scope>) mapper.convertValue(responseEntity.getBody().getData(),
					new TypeReference<List<Scope>>()
					{
					});
			list = result;
		}
		else
		{
			list = new ArrayList<Scope>();
		}
		return list;
	}

	@Override
	public boolean setRegistrationId(String regId) throws PantoClientException
	{
		boolean ret = false;
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);

		DeviceTokenRequest deviceTokenReq = new DeviceTokenRequest();
		// The registration id is sent as the device token in a JSON PUT. Success requires 200 with
		// an OK result.
		deviceTokenReq.setDeviceToken(regId);

		HttpEntity<DeviceTokenRequest> request = new HttpEntity<DeviceTokenRequest>(deviceTokenReq, headers);
		ResponseEntity<SimpleResponse> responseEntity = getRestTemplate()
				.exchange(uriFrom("/users/me/devicetoken"), HttpMethod.PUT, request, SimpleResponse.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK && responseEntity.getBody().getResult() == PantoErrorCode.OK)
		{
			ret = true;
		}

		return ret;
	}

	@Override
	public List<NotificationItem> getNotifications(Integer page, Integer size) throws PantoClientException
	{
		List<NotificationItem> list;

		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/users/me/notifications");
		uri.queryParam("page", Integer.toString(page.intValue()));
		uri.queryParam("size", Integer.toString(size.intValue()));
		// The notification list always requests ver=3.0 alongside paging.
		uri.queryParam("ver", "3.0");
		
		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), ResponseList.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<NotificationItem> result = (List<NotificationItem>) mapper.convertValue(responseEntity.getBody().getData(),
					new TypeReference<List<NotificationItem>>()
					{
					});
			list = result;
		}
		else
		{
			list = new ArrayList<NotificationItem>();
		}
		return list;
	}

	@Override
	public ArrayList<NewsInfo> getNewsInfos(int page, int size) throws PantoClientException 
	{
		ArrayList<NewsInfo> list;

		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/news");
		// page and size are primitives here, so there is no unboxing and no null case.
		uri.queryParam("page", String.valueOf(page));
		uri.queryParam("size", String.valueOf(size));

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), ResponseList.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK) 
		{
			ObjectMapper mapper = new ObjectMapper();
			// The TypeReference names ArrayList rather than List, so the cast to
			// ArrayList<NewsInfo> matches the type Jackson builds.
			ArrayList<NewsInfo> result = (ArrayList<NewsInfo>)mapper.convertValue(responseEntity.getBody().getData(),
					new TypeReference<ArrayList<NewsInfo>>() {}); 
			list = result;
		} 
		else 
		{
			list = new ArrayList<NewsInfo>();
		}

		return list;
	}

	@Override
	public NewsInfo getNewsDetail(int newsId) throws PantoClientException 
	{
		NewsInfo ret = null;

		// String.format with %s turns the int id into the path segment, so 7 gives /news/7.
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path(String.format("/news/%s", newsId));
		ResponseEntity<NewsInfo> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), NewsInfo.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK) 
		{
			ret = responseEntity.getBody();
		}

		return ret;
	}

	@Override
	public List<Invitation> getInvitations(Integer page, Integer size) throws PantoClientException
	{
		List<Invitation> list;

		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/users/me/invitations");
		uri.queryParam("page", Integer.toString(page.intValue()));
		uri.queryParam("size", Integer.toString(size.intValue()));
		// Every invitation request sets coverimage=true.
		uri.queryParam("coverimage", "true");

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), ResponseList.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<Invitation> result = (List<Invitation>) mapper.convertValue(responseEntity.getBody().getData(),
					new TypeReference<List<Invitation>>()
					{
					});
			list = result;
		}
		else
		{
			list = new ArrayList<Invitation>();
		}
		return list;
	}

	@Override
	public List<Feed> getFeeds(Integer page, Integer size) throws PantoClientException
	{
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/feeds/plus");
		uri.queryParam("page", Integer.toString(page.intValue()));
		uri.queryParam("size", Integer.toString(size.intValue()));

		Integer maxImagePerFeed = Integer.MAX_VALUE;
		// Integer.MAX_VALUE is sent as "2147483647", so the request puts no practical cap on
		// images per feed.
		uri.queryParam(SearchType.icount.name(), maxImagePerFeed.toString());

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), ResponseList.class);
		List<Feed> feeds;
		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<Feed> list = (List<Feed>) mapper.convertValue(responseEntity.getBody().getData(), new TypeReference<List<Feed>>()
			{
			});
			feeds = list;
		}
		else
		{
			feeds = new ArrayList<Feed>();
		}
		// A non-200 status yields an empty list.
		return feeds;
	}

	@Override
	public ArrayList<ScopeTemplate> getTemplateList() throws PantoClientException
	{
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/scope/templates");

		ResponseEntity<TemplateResponse> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), TemplateResponse.class);

		// The templates are read from the response's public data field. The result is null when
		// the status isn't 200.
		return responseEntity.getStatusCode() == HttpStatus.OK ? responseEntity.getBody().data : null;
	}

	@Override
	public boolean changeTemplate(long scopeId, long templateId) throws PantoClientException
	{
		boolean ret = false;
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);

		// Jackson writes the two public fields of this helper, so templateId 12 becomes
		// {"name":"templateId","value":12}.
		SimpleParamsClass simpleParams = new SimpleParamsClass("templateId", templateId);

		HttpEntity<SimpleParamsClass> request = new HttpEntity<SimpleParamsClass>(simpleParams, headers);
		// %d formats the primitive long scopeId into the path. The change goes through the scope's
		// property endpoint.
		ResponseEntity<SimpleResponse> responseEntity = getRestTemplate().exchange(uriFrom(String.format("/scope/%d/property", scopeId)), HttpMethod.PUT, request, SimpleResponse.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK && responseEntity.getBody().getResult() == PantoErrorCode.OK)
		{
			ret = true;
		}

		return ret;
	}

	@Override
	public List<ImageInfo> getFeedMedias(Long feedId, Integer page, Integer size) throws PantoClientException
	{
		// The images of one feed are fetched with paging. A non-200 status yields an empty list.
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/feeds/" + feedId + "/images");
		uri.queryParam("page", Integer.toString(page.intValue()));
		uri.queryParam("size", Integer.toString(size.intValue()));

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), ResponseList.class);
		List<ImageInfo> images;
		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<ImageInfo> list = (List<ImageInfo>) mapper.convertValue(responseEntity.getBody().getData(), new TypeReference<List<ImageInfo>>()
			{
			});
			images = list;
		}
		else
		{
			images = new ArrayList<ImageInfo>();
		}
		return images;
	}

	@Override
	protected List<HttpMessageConverter<?>> getMessageConverters()
	{
		// RestTemplate uses the first converter in this list that can handle a type. With the
		// String converter first, String bodies are handled as plain text before the Jackson
		// converter is asked. The Jackson converter handles the DTOs, and the byte-array converter
		// comes last.
		List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();

		messageConverters.add(new StringHttpMessageConverter());
		messageConverters.add(getFormMessageConverter());
		messageConverters.add(mappingJackson2HttpMessageConverter());
		messageConverters.add(getByteArrayMessageConverter());

		return messageConverters;
	}

	/**
	 * Returns a Jackson converter with its default settings. Subclasses can override this method
	 * to change how DTOs are mapped, since getMessageConverters calls it.
	 */
	protected MappingJackson2HttpMessageConverter mappingJackson2HttpMessageConverter()
	{
		MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();

		return converter;
	}

	private URI uriFrom(String subUrl)
	{
		// The one-argument form passes an empty map.
		return uriFrom(subUrl, Collections.emptyMap());
	}

	private URI uriFrom(String subUrl, Map<String, ?> params)
	{
		// buildAndExpand fills any {name} template variables in subUrl from params. The
		// one-argument overload, which is this method's only caller here, always passes the empty
		// map, so sub-paths here carry no template variables.
		URI uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path(subUrl).buildAndExpand(params).toUri();
		return uri;
	}

	@Override
	public boolean setAvatar(String avatarPath) throws PantoClientException
	{
		// Each profile setter builds a fresh User with just one field set and sends it to its own
		// /users/me sub-path.
		User user = new User();
		user.setAvatar(avatarPath);
		return updateUser("/users/me/avatar", user);
	}

	@Override
	public boolean updateSettings(Settings settings) throws PantoClientException
	{
		User user = new User();
		user.setSettings(settings);
		return updateUser("/users/me/settings", user);
	}

	@Override
	public boolean updateName(String name) throws PantoClientException
	{
		User user = new User();
		user.setName(name);
		return updateUser("/users/me/name", user);
	}

	@Override
	public boolean updateSignature(String signature) throws PantoClientException
	{
		User user = new User();
		user.setSignature(signature);
		return updateUser("/users/me/signature", user);
	}

	private boolean updateUser(String uri, User user)
	{
		// A plain PUT of the partial User. The method returns true unless the put throws.
		getRestTemplate().put(uriFrom(uri), user);
		return true;
	}

	@Override
	public AccessGrant changePassword(String username, String password, String oldPassword) throws PantoClientException
	{
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);

		// The username, the new password and the old password all travel together in one JSON
		// body.
		ChagePasswordRequest cpr = new ChagePasswordRequest();
		cpr.setUsername(username);
		cpr.setPassword(password);
		cpr.setOldPassword(oldPassword);

		HttpEntity<ChagePasswordRequest> request = new HttpEntity<ChagePasswordRequest>(cpr, headers);
		ResponseEntity<TokenResponse> responseEntity = getRestTemplate()
				.exchange(uriFrom("/users/me/password").toString(), HttpMethod.PUT, request, TokenResponse.class);

		AccessGrant grant;
		if (responseEntity.getStatusCode() == HttpStatus.OK && responseEntity.getBody().getResult() == PantoErrorCode.OK)
		{
			OAuth2AccessToken token = responseEntity.getBody().getToken();
			// The grant is built from the returned token's access token, scope, refresh token and
			// expires_in. This instance keeps its original token and key, so callers have to build
			// a new template to use the grant.
			grant = new AccessGrant(token.getAccess_token(), token.getScope(), token.getRefresh_token(), token.getExpires_in());
		}
		else
		{
			grant = null;
		}

		return grant;
	}

	@Override
	public AccessGrant guestUpgrade(String baseurl, String name, String email, String password) throws PantoClientException
	{
		SignupRequest signupReq = new SignupRequest();
		signupReq.setEmail(email);
		signupReq.setName(name);
		signupReq.setPassword(password);

		// An email and password upgrade goes to /guest/upgrade. The baseurl argument is not part
		// of the request.
		return guestUpgradeInternal(signupReq, "/guest/upgrade");
	}

	@Override
	public AccessGrant guestUpgradeWithToken(String baseurl, String name, String email, ServiceProvider provider, String providerId, String providerToken)
			throws PantoClientException
	{
		TokenSignupRequest tokenSignupReq = new TokenSignupRequest();
		tokenSignupReq.setEmail(email);
		tokenSignupReq.setName(name);
		tokenSignupReq.setProvider(provider);
		tokenSignupReq.setProviderId(providerId);
		tokenSignupReq.setProviderToken(providerToken);

		// A third-party token upgrade goes to /guest/tokenupgrade. It carries the provider, the
		// provider id and the provider token in place of a password.
		return guestUpgradeInternal(tokenSignupReq, "/guest/tokenupgrade");
	}

	private AccessGrant guestUpgradeInternal(Object req, String uri)
	{
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);

		HttpEntity<Object> request = new HttpEntity<Object>(req, headers);
		// The request body is typed as Object so that both signup request kinds can share this
		// PUT.
		ResponseEntity<TokenResponse> responseEntity = getRestTemplate().exchange(uriFrom(uri).toString(), HttpMethod.PUT, request, TokenResponse.class);

		AccessGrant grant;
		// A grant is returned only on 200 with an OK result, and null otherwise.
		if (responseEntity.getStatusCode() == HttpStatus.OK && responseEntity.getBody().getResult() == PantoErrorCode.OK)
		{
			OAuth2AccessToken token = responseEntity.getBody().getToken();
			grant = new AccessGrant(token.getAccess_token(), token.getScope(), token.getRefresh_token(), token.getExpires_in());
		}
		else
		{
			grant = null;
		}

		return grant;
	}

	@Override
	public boolean bindAccount(ServiceProvider provider, String providerId, String providerToken)
	{
		boolean ret = false;
		TokenSignupRequest request = new TokenSignupRequest();
		request.setProvider(provider);
		request.setProviderId(providerId);
		request.setProviderToken(providerToken);

		// Links a third-party account to the current user. Success requires exactly 200 with an OK
		// result.
		ResponseEntity<SimpleResponse> responseEntity = getRestTemplate().postForEntity(uriFrom("/users/me/accounts"), request, SimpleResponse.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK && responseEntity.getBody().getResult() == PantoErrorCode.OK)
		{
			ret = true;
		}

		return ret;
	}

	@Override
	public boolean unBindAccount(ServiceProvider provider)
	{
		boolean ret = false;
		// A null provider returns false without sending any request.
		if (provider != null)
		{
			try
			{
				getRestTemplate().delete(uriFrom("/users/me/accounts/" + provider.name()));
				// ret becomes true only if the delete returns. Any exception is swallowed and
				// yields false.
				ret = true;
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}

	@Override
	public boolean logout()
	{
		try
		{
			// Every exception from the delete is swallowed, so logout returns true whether or not
			// the server call succeeded.
			getRestTemplate().delete(uriFrom("/users/me/logout"));
		}
		catch (Exception e)
		{
		}
		return true;
	}

	@Override
	public ImageInfo getImage(Long id) throws PantoClientException
	{
		ImageInfo ret = null;

		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/image/" + id);
		// The image is fetched by id. The result is null when the status isn't 200.
		ResponseEntity<ImageInfo> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), ImageInfo.class);
		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ret = responseEntity.getBody();
		}

		return ret;
	}

	@Override
	public List<Scope> searchScopeByLocation(Double lon, Double lat, Double radius, Integer page, Integer size) throws PantoClientException
	{

		List<Scope> ret = null;

		UriComponentsBuilder selectionMediaUri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/scope");

		// Longitude, latitude and radius are required. Each is dereferenced with toString, so a
		// null throws NullPointerException.
		selectionMediaUri.queryParam(SearchType.loc_lon.name(), lon.toString());
		selectionMediaUri.queryParam(SearchType.loc_lat.name(), lat.toString());
		selectionMediaUri.queryParam(SearchType.radius.name(), radius.toString());

		selectionMediaUri.queryParam("page", Integer.toString(page.intValue()));
		selectionMediaUri.queryParam("size", Integer.toString(size.intValue()));

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(selectionMediaUri.build().toUri(), ResponseList.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<Scope> list = (List<Scope>) mapper.convertValue(responseEntity.getBody().getData(), new TypeReference<List<Scope>>()
			{
			});

			ret = list;
		}

		// Returns null when the status isn't 200.
		return ret;
	}

	@Override
	public String updateScopeCover(Long scopeId, Long coverImageId, int x, int y, int w, int h) throws PantoClientException
	{
		// The cover and banner updates share one implementation and differ only in the path
		// suffix, here "/cover".
		return updateScopeCoverInternal(scopeId, coverImageId, x, y, w, h, "/cover");
	}

	@Override
	public String updateScopeCoverBanner(Long scopeId, Long coverImageId, int x, int y, int w, int h) throws PantoClientException
	{
		// Same request as updateScopeCover, sent to the "/banner" suffix instead.
		return updateScopeCoverInternal(scopeId, coverImageId, x, y, w, h, "/banner");
	}

	private String updateScopeCoverInternal(Long scopeId, Long coverImageId, int x, int y, int w, int h, String uri) throws PantoClientException
	{
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);

		ChangeCoverRequest changeCover = new ChangeCoverRequest();
		// scopeId appears in the body and in the path. The x, y, w and h values are copied into
		// the request unchanged.
		changeCover.setScopeId(scopeId);
		changeCover.setCoverImageId(coverImageId);
		changeCover.setX(x);
		changeCover.setY(y);
		changeCover.setW(w);
		changeCover.setH(h);

		HttpEntity<ChangeCoverRequest> request = new HttpEntity<ChangeCoverRequest>(changeCover, headers);
		ResponseEntity<SimpleResponse> responseEntity = getRestTemplate().exchange(uriFrom("/scope/" + scopeId + uri),
				HttpMethod.PUT, request, SimpleResponse.class);

		// Returns the string value from the response body on 200 with an OK result, and null
		// otherwise.
		return responseEntity.getStatusCode() == HttpStatus.OK && responseEntity.getBody().getResult() == PantoErrorCode.OK ? responseEntity.getBody().getValue() : null;
	}

	@Override
	public boolean updateScopeSourceType(Long scopeId, ScopeSourceType sourceType) throws PantoClientException
	{
		boolean ret = false;
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);

		ScopeBase scopeBase = new ScopeBase();
		// A ScopeBase with only the id and source type set is the request body.
		scopeBase.setId(scopeId);
		scopeBase.setSourceType(sourceType);

		HttpEntity<ScopeBase> request = new HttpEntity<ScopeBase>(scopeBase, headers);
		ResponseEntity<SimpleResponse> responseEntity = getRestTemplate().exchange(uriFrom(String.format("/scope/%d/source", scopeId)), HttpMethod.PUT, request, SimpleResponse.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK && responseEntity.getBody().getResult() == PantoErrorCode.OK)
		{
			ret = true;
		}

		return ret;
	}

	@Override
	public String share(Long sid) throws PantoClientException
	{
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path(String.format("/scope/%s/share", sid));

		// The POST sends an empty UserListRequest as its body.
		UserListRequest userListReq = new UserListRequest();

		ResponseEntity<ResponseValue> responseEntity = getRestTemplate().postForEntity(uri.build().toUri(), userListReq, ResponseValue.class);

		// Returns the value string on 200, or null on any other status.
		return responseEntity.getStatusCode() == HttpStatus.OK ? responseEntity.getBody().getValue() : null;
	}

	@Override
	public List<CurateMediaItem> getScopeRawMedia(Long sid, boolean nearby, Date timeStamp, Integer page, Integer size) throws PantoClientException
	{
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path(String.format("/scope/%s/moderates", sid));
		uri.queryParam("page", Integer.toString(page.intValue()));
		uri.queryParam("size", Integer.toString(size.intValue()));

		// timeStamp is required and sent as epoch milliseconds. A null throws
		// NullPointerException.
		uri.queryParam(SearchType.timestamp.name(), timeStamp.getTime());

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), ResponseList.class);
		List<CurateMediaItem> CurateMediaItems;

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<CurateMediaItem> list = (List<CurateMediaItem>) mapper.convertValue(responseEntity.getBody().getData(), new TypeReference<List<CurateMediaItem>>()
			{
			});

			CurateMediaItems = list;
		}
		else
		{
			// A non-200 status yields an empty list.
			CurateMediaItems = new ArrayList<CurateMediaItem>();
		}
		return CurateMediaItems;
	}

	@Override
	public boolean curateMediaForScope(Long sid, Long imageId, boolean curated, boolean isNearby) throws PantoClientException
	{
		boolean ret = false;
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);

		CurateRequest curateReq = new CurateRequest();
		// The image id appears in the body and in the moderates path. curated carries the
		// decision.
		curateReq.setId(imageId);
		curateReq.setCurated(curated);

		HttpEntity<CurateRequest> request = new HttpEntity<CurateRequest>(curateReq, headers);

		String url = String.format("/scope/%s/moderates/%s", sid, imageId);

		ResponseEntity<SimpleResponse> responseEntity = getRestTemplate().exchange(uriFrom(url), HttpMethod.PUT, request, SimpleResponse.class);

		// Success requires 200 with an OK result.
		if (responseEntity.getStatusCode() == HttpStatus.OK && responseEntity.getBody().getResult() == PantoErrorCode.OK)
		{
			ret = true;
		}

		return ret;
	}

	@Override
	public List<List<UploadScope>> getNearbyScopes(Double lon, Double lat) throws PantoClientException
	{
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/scope/nearby");
		// Longitude and latitude are required. The result is a list of lists, re-mapped as nested
		// UploadScope lists.
		uri.queryParam(SearchType.loc_lon.name(), lon.toString());
		uri.queryParam(SearchType.loc_lat.name(), lat.toString());

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), ResponseList.class);
		List<List<UploadScope>> scopes;
		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<List<UploadScope>> list = (List<List<UploadScope>>) mapper.convertValue(responseEntity.getBody().getData(),
					new TypeReference<List<List<UploadScope>>>()
					{
					});
			scopes = list;
		}
		else
		{
			scopes = new ArrayList<List<UploadScope>>();
		}
		return scopes;
	}

	@Override
	public List<Scope> getFavoriteScopes(Integer page, Integer size)
			throws PantoClientException
	{
		// Uses the same /scope/likes path as getUserFavoriteScopes but sends no userid parameter.
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/scope/likes");
		uri.queryParam("page", Integer.toString(page.intValue()));
		uri.queryParam("size", Integer.toString(size.intValue()));

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), ResponseList.class);
		List<Scope> scopes;
		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<Scope> list = (List<Scope>) mapper.convertValue(responseEntity.getBody().getData(), new TypeReference<List<Scope>>()
			{
			});
			scopes = list;
		}
		else
		{
			scopes = new ArrayList<Scope>();
		}
		return scopes;
	}

	@Override
	public Scope addFavoriteScope(Long scopeId) throws PantoClientException
	{
		Scope ret = null;

		ScopeBase scopeBase = new ScopeBase();
		scopeBase.setId(scopeId);

		// The body is a ScopeBase carrying only the scope id. Only a 201 with an OK result returns
		// the scope from the response, so any other outcome returns null.
		ResponseEntity<ScopeResponse> responseEntity = getRestTemplate().postForEntity(uriFrom("/scope/likes"), scopeBase, ScopeResponse.class);

		if (responseEntity.getStatusCode() == HttpStatus.CREATED && responseEntity.getBody().getResult() == PantoErrorCode.OK)
		{
			ret = responseEntity.getBody().getScope();
		}

		return ret;
	}

	@Override
	public boolean removeFavoriteScope(long scopeId) throws PantoClientException
	{
		// Returns true unless the delete throws.
		getRestTemplate().delete(uriFrom(String.format("/scope/likes/%s", scopeId)));

		return true;
	}
	
	@Override
	public boolean addHeartScope(long scopeId) throws PantoClientException
	{
		boolean result = false;
		// A POST with no body. Success requires 200 with an OK result, so a 201 returns false.
		ResponseEntity<SimpleResponse> responseEntity = getRestTemplate().postForEntity(uriFrom(String.format("/scope/%s/hearts", scopeId)), null, SimpleResponse.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK && responseEntity.getBody().getResult() == PantoErrorCode.OK)
		{
			result = true;
		}

		return result;
	}

	@Override
	public boolean removeHeartScope(long scopeId) throws PantoClientException
	{
		// Returns true unless the delete throws.
		getRestTemplate().delete(uriFrom(String.format("/scope/%s/hearts", scopeId)));

		return true;
	}
	
	@Override
	public List<Feature> getFeatures(Double lon, Double lat) throws PantoClientException
	{
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/features/list");
		
		// Coordinates are sent only when both are present. A lone longitude or latitude is
		// dropped.
		if (lon != null && lat != null)
		{
			uri.queryParam(SearchType.loc_lon.name(), lon.toString());
			uri.queryParam(SearchType.loc_lat.name(), lat.toString());
		}
		
		// The locale parameter is always "EN".
		uri.queryParam(SearchType.locale.name(), "EN");
		

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), ResponseList.class);
		List<Feature> features;

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<Feature> list = (List<Feature>) mapper.convertValue(responseEntity.getBody().getData(), new TypeReference<List<Feature>>()
			{
			});

			features = list;
		}
		else
		{
			features = new ArrayList<Feature>();
		}
		
		return features;
	}
	
	@Override
	public HomePageResponse getHomePageData() throws PantoClientException
	{
		// Fixed path with no query parameters. The result is null when the status isn't 200.
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/features/home/3/plus");
		
		ResponseEntity<HomePageResponse> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), HomePageResponse.class);
		
		return responseEntity.getStatusCode() == HttpStatus.OK ? responseEntity.getBody() : null;
	}
	
	@Override
	public FoundResponse getFoundData() throws PantoClientException
	{
		// A parameterless GET. The result is null when the status isn't 200.
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/recommendations");
		
		ResponseEntity<FoundResponse> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), FoundResponse.class);
		
		return responseEntity.getStatusCode() == HttpStatus.OK ? responseEntity.getBody() : null;
	}
	
	@Override
	public TopicResponse getTopicData(long topicId) throws PantoClientException
	{
		// %d formats the primitive long topic id into the path.
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path(String.format("/topics/%d", topicId));
		
		ResponseEntity<TopicResponse> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), TopicResponse.class);
		
		return responseEntity.getStatusCode() == HttpStatus.OK ? responseEntity.getBody() : null;
	}
	
	@Override
	public QiNiuResponse getQiNiuToken() throws PantoClientException
	{
		// The upload token comes back as a typed response. Unlike getUserS3Token it is not decoded
		// here.
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/users/me/qiniutoken");
		
		ResponseEntity<QiNiuResponse> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), QiNiuResponse.class);
		
		return responseEntity.getStatusCode() == HttpStatus.OK ? responseEntity.getBody() : null;
	}

	@Override
	public NoticeCountResponse getNoticeCount() throws PantoClientException
	{
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/users/me/status");
		// The count request always sends ver=3.0, as getNotifications does.
		uri.queryParam("ver", "3.0");
		
		ResponseEntity<NoticeCountResponse> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), NoticeCountResponse.class);
		
		return responseEntity.getStatusCode() == HttpStatus.OK ? responseEntity.getBody() : null;
	}
	
	@Override
	public List<ImageInfo> getFeatureImages(Long featureId, Long itemId, Date timeStamp, Integer page, Integer size) throws PantoClientException
	{
		// %s formats the Long ids, so featureId 3 and itemId 9 give /features/3/items/9/images.
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path(String.format("/features/%s/items/%s/images", featureId, itemId));
		uri.queryParam("page", Integer.toString(page.intValue()));
		uri.queryParam("size", Integer.toString(size.intValue()));
		// timeStamp is required and is sent as epoch milliseconds, as in getJalnoTix.
		uri.queryParam(SearchType.timestamp.name(), timeStamp.getTime());

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), ResponseList.class);
		List<ImageInfo> images;
		if (responseEntity.getStatusCode() == HttpStatus.OK) 
		{
			ObjectMapper mapper = new ObjectMapper();
			List<ImageInfo> list = (List<ImageInfo>)mapper.convertValue(responseEntity.getBody().getData(), 
					new TypeReference<List<ImageInfo>>() {}); 

			images = list;

		} else {
			images = new ArrayList<ImageInfo>();
		}
		
		return images;
	}
	
	@Override
	public List<ImageInfo> getFeatureImages(Long featureId, Long itemId, Date timeStamp, Integer page, Integer size, Double lon, Double lat, Double radius) throws PantoClientException
	{
		UriComponentsBuilder uri = UriComponentsBuilder.fromUri(this.apiBaseUri).path(String.format("/features/%s/items/%s/images", featureId, itemId));
		uri.queryParam("page", Integer.toString(page.intValue()));
		uri.queryParam("size", Integer.toString(size.intValue()));
		uri.queryParam(SearchType.timestamp.name(), timeStamp.getTime());
		// Missing coordinates are replaced with defaults instead of being omitted. With lon, lat
		// and radius all null, the query gets loc_lon=0, loc_lat=0 and radius=300.
		uri.queryParam(SearchType.loc_lon.name(), lon != null ? lon.toString() : "0");
		uri.queryParam(SearchType.loc_lat.name(), lat != null ? lat.toString() : "0");
		uri.queryParam(SearchType.radius.name(), radius != null ? radius.toString() : "300");

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(uri.build().toUri(), ResponseList.class);
		List<ImageInfo> images;
		if (responseEntity.getStatusCode() == HttpStatus.OK) 
		{
			ObjectMapper mapper = new ObjectMapper();
			List<ImageInfo> list = (List<ImageInfo>)mapper.convertValue(responseEntity.getBody().getData(), 
					new TypeReference<List<ImageInfo>>() {}); 

			images = list;

		} else {
			images = new ArrayList<ImageInfo>();
		}
		
		return images;
	}
	
	@Override
	public long comment(Long mediaId, String comment, long replyCommentId) throws PantoClientException
	{
		// -1 is the failure sentinel, returned unless the server answers 201 with an OK result.
		long result = -1;
		Comment comm = new Comment();
		comm.setText(comment);
		// A replyCommentId of -1 means a top-level comment, so replyToCommentId is left unset. Any
		// other value marks the comment as a reply.
		if (replyCommentId != -1)
		{
			comm.replyToCommentId = replyCommentId;
		}

		ResponseEntity<SimpleResponse> responseEntity = getRestTemplate().postForEntity(
				uriFrom("/image/" + mediaId + "/comments"),
				comm,
				SimpleResponse.class);

		if (responseEntity.getStatusCode() == HttpStatus.CREATED && responseEntity.getBody().getResult() == PantoErrorCode.OK)
		{
			// The new comment's id is read from the SimpleResponse.
			result = responseEntity.getBody().getId();
		}

		return result;
	}
	
	@Override
	public boolean deleteImageComment(Long imageId, Long commentId) throws PantoClientException
	{
		// Returns true unless the delete throws.
		getRestTemplate().delete(uriFrom(String.format("/image/%s/comments/%s", imageId, commentId)));

		return true;
	}

	@Override
	public long addScopeComment(Long scopeId, String comment, long replyCommentId) throws PantoClientException
	{	
		// Same -1 conventions as comment, for both the reply marker and the returned id.
		long result = -1;
		Comment comm = new Comment();
		comm.setText(comment);
		if (replyCommentId != -1)
		{
			comm.replyToCommentId = replyCommentId;
		}

		ResponseEntity<SimpleResponse> responseEntity = getRestTemplate().postForEntity(uriFrom(String.format("/scope/%s/comments", scopeId)), comm, SimpleResponse.class);
		
		if (responseEntity.getStatusCode() == HttpStatus.CREATED && responseEntity.getBody().getResult() == PantoErrorCode.OK)
		{
			result = responseEntity.getBody().getId();
		}

		return result;
	}
	
	@Override
	public boolean deleteScopeComment(Long scopeId, Long commentId) throws PantoClientException
	{
		getRestTemplate().delete(uriFrom(String.format("/scope/%s/comments/%s", scopeId, commentId)));

		return true;
	}
	
	@Override
	public List<Comment> getImageComments(Long mediaId, Integer page, Integer size) throws PantoClientException
	{
		// Returns null, not an empty list, when the status isn't 200.
		List<Comment> ret = null;

		UriComponentsBuilder selectionMediaUri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/image/" + mediaId + "/comments");
		selectionMediaUri.queryParam("page", Integer.toString(page.intValue()));
		selectionMediaUri.queryParam("size", Integer.toString(size.intValue()));

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(selectionMediaUri.build().toUri(), ResponseList.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<Comment> list = (List<Comment>) mapper.convertValue(responseEntity.getBody().getData(), new TypeReference<List<Comment>>()
			{
			});
			ret = list;
		}

		return ret;
	}
	
	@Override
	public List<Comment> getScopeComments(Long scopeId, Integer page, Integer size) throws PantoClientException
	{
		// Returns null, not an empty list, when the status isn't 200.
		List<Comment> ret = null;

		UriComponentsBuilder selectionMediaUri = UriComponentsBuilder.fromUri(this.apiBaseUri).path(String.format("/scope/%s/comments", scopeId));
		selectionMediaUri.queryParam("page", Integer.toString(page.intValue()));
		selectionMediaUri.queryParam("size", Integer.toString(size.intValue()));

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(selectionMediaUri.build().toUri(), ResponseList.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			List<Comment> list = (List<Comment>) mapper.convertValue(responseEntity.getBody().getData(), new TypeReference<List<Comment>>()
			{
			});
			ret = list;
		}

		return ret;
	}
	
	@Override
	public List<Version> checkUpdates(String curVer, PlatformType platform)
	{	
		List<Version> newVersions = null;

		UriComponentsBuilder selectionMediaUri = UriComponentsBuilder.fromUri(this.apiBaseUri).path("/users/checkupdates");
		// curVer is added to the query as given. platform is dereferenced with name(), so a null
		// platform throws NullPointerException.
		selectionMediaUri.queryParam("version", curVer);
		selectionMediaUri.queryParam("platform", platform.name());

		ResponseEntity<ResponseList> responseEntity = getRestTemplate().getForEntity(selectionMediaUri.build().toUri(), ResponseList.class);

		if (responseEntity.getStatusCode() == HttpStatus.OK)
		{
			ObjectMapper mapper = new ObjectMapper();
			newVersions = (List<Version>) mapper.convertValue(responseEntity.getBody().getData(),
					new TypeReference<List<Version>>()
					{
					});
		}

		// Returns null when the status isn't 200.
		return newVersions;
	}

	/**
	 * A non-static inner class holding one name/value pair, used by changeTemplate as a JSON body.
	 * Jackson serializes its two public fields.
	 */
	private class SimpleParamsClass
	{
		public String name;
		public long value;

		public SimpleParamsClass(String name, long value)
		{
			this.name = name;
			this.value = value;
		}
	}
}

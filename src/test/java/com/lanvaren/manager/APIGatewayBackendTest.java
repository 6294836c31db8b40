/*
 * Starts a fresh backend before each test and points APIGateway at it through the lanvaren.api
 * system property, then stops the backend and clears the property afterwards so tests share no
 * state. Each test logs users in by token, reads the session token and profile uuid from the login
 * JSON, and checks server rules through the gateway's return values. In these calls, a refused
 * request comes back as null, while a rejected session token comes back as a JSON body with code
 * 401.
 */
package com.lanvaren.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvaren.backend.Backend;
import com.lanvaren.controllers.Server;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * APIGateway against the running backend replacement (stubs/backend), for the rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class APIGatewayBackendTest {

	// Milan's Duomo, where the shipped Facebook people live around.
	private static final String LATITUDE = "45.4642";
	private static final String LONGITUDE = "9.1900";

	private Backend backend;
	private APIGateway api;

	@Before
	public void setUp() throws Exception {
		backend = new Backend();
		backend.start(0);
		// Set before the gateway is built and set up, so its setup runs with this backend's
		// address already in place.
		System.setProperty("lanvaren.api", backend.getBaseUrl());
		api = new APIGateway();
		api.setAPIGateway(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		backend.stop();
		System.clearProperty("lanvaren.api");
	}

	private JSONObject login(String facebookToken) throws Exception {
		// The second argument is derived from the token, so fb-token-luca logs in with
		// cloud-fb-token-luca.
		return new JSONObject(api.loginFacebook(facebookToken, "cloud-" + facebookToken));
	}

	private static String token(JSONObject login) throws Exception {
		return login.getJSONObject("token").getString("id");
	}

	private static String uuid(JSONObject login) throws Exception {
		return login.getJSONObject("profile").getString("uuid");
	}

	private Set<String> nearMe(String token) throws Exception {
		// Compared as a set, so the order and any repeats in the returned names do not affect the
		// checks.
		return new HashSet<>(Server.nearMe(api, token, LATITUDE, LONGITUDE));
	}

	private static Set<String> names(String... names) {
		return new HashSet<>(Arrays.asList(names));
	}

	@Test
	public void onlyHttp200Counts() throws Exception {
		// An unknown login token is refused, and loginFacebook answers null rather than an error
		// body.
		assertNull(api.loginFacebook("not-a-facebook-token", "cloud"));

		JSONObject luca = login("fb-token-luca");
		String giulia = uuid(login("fb-token-giulia"));
		assertNotNull(api.bleenkNo(token(luca), giulia, null));
		// Undo of an answer that is not the last one is refused with a non-200.
		assertNull(api.putUndo(token(luca), uuid(luca)));
		// Undoing the answer just given to the other user is accepted.
		assertNotNull(api.putUndo(token(luca), giulia));
	}

	@Test
	public void aMutualYesMakesAMatch() throws Exception {
		JSONObject luca = login("fb-token-luca");
		JSONObject sofia = login("fb-token-sofia");

		JSONObject first = new JSONObject(api.bleenkYes(token(luca), uuid(sofia), null));
		// A one-sided yes returns no match id. Only the second, answering yes creates the match,
		// which is reported with the other side's profile.
		assertFalse(first.has("id"));
		JSONObject match = new JSONObject(api.bleenkYes(token(sofia), uuid(luca), null));
		assertEquals("Luca", match.getJSONObject("bleenker").getString("firstName"));
		assertFalse(match.getBoolean("flirt"));

		JSONArray lucasMatches = new JSONArray(api.match(token(luca), ""));
		assertEquals(1, lucasMatches.length());
		// Both sides see the same match, carrying the id that was returned to the second answerer.
		assertEquals(match.getInt("id"), lucasMatches.getJSONObject(0).getInt("id"));
		assertEquals("Sofia", lucasMatches.getJSONObject(0).getJSONObject("bleenker").getString("firstName"));
		String notifications = api.notification(token(luca));
		assertTrue(notifications, notifications.contains("\"type\":\"match\""));
	}

	@Test
	public void nearMeKeepsToDistanceGenderAgeAndUnanswered() throws Exception {
		JSONObject luca = login("fb-token-luca");
		String t = token(luca);

		assertNotNull(api.settingsPut(t, "20", "35", "25", "false", "true", "true", "true"));
		// Chiara is older, Elena lives 45 km away, Marco and Alessandro are men.
		assertEquals(names("Giulia", "Sofia", "Francesca"), nearMe(t));

		JSONObject firstPage = new JSONObject(api.nearMe(t, LATITUDE, LONGITUDE, ""));
		// Answers no to the first person on the first page, after which the set shrinks from three
		// to two because answered people are left out.
		String answered = firstPage.getJSONArray("bleenks").getJSONObject(0).getString("id");
		api.bleenkNo(t, answered, null);
		assertEquals(2, nearMe(t).size());

		// Only the third argument changes, from 25 to 50, and that brings in the person living 45
		// km away, so it acts as the distance limit.
		api.settingsPut(t, "20", "35", "50", "false", "true", "true", "true");
		assertTrue(nearMe(t).contains("Elena"));

		// The fourth and fifth arguments flip from false/true to true/false and the age limit
		// rises to 40, after which only the two men are returned.
		api.settingsPut(t, "20", "40", "25", "true", "false", "true", "true");
		assertEquals(names("Marco", "Alessandro"), nearMe(t));
	}

	@Test
	public void anExpiredTokenGetsCode401() throws Exception {
		String features = api.appFeatures(token(login("fb-token-luca")));
		assertTrue(features, new JSONObject(features).has("flirt"));

		// With a zero lifetime, a token is expired as soon as it is issued, so the next login's
		// token is already refused.
		backend.setTokenTtl(0);
		String expired = token(login("fb-token-luca"));
		assertEquals(401, new JSONObject(api.appFeatures(expired)).getInt("code"));
		// An unknown token gets the same 401 body as an expired one.
		assertEquals(401, new JSONObject(api.nearMe("unknown", LATITUDE, LONGITUDE, "")).getInt("code"));
	}
}

/*
 * Tests CynefenSDKOnair's server calls against an in-process server: pass redemption and local
 * storage, paged site and access point lists, site and access point details, the administrator,
 * reader commands, and access-token and pass refresh. setUp creates three sites, three access
 * points in Lobby and a pass for all three sites. It sets a page size of 2, so both three-item
 * lists span two pages. Each listener is bridged to a CompletableFuture that most helpers complete
 * with either the result or the CynefenError, so a test can assert on either. Nearly every test
 * first redeems the pass to get tokens.
 */
package com.cynefen.sdk.onair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynefen.sdk.CynefenSDK;
import com.cynefen.sdk.access.CynefenSDKAccess;
import com.cynefen.sdk.enums.DoorType;
import com.cynefen.sdk.model.AccessPointPath;
import com.cynefen.sdk.model.CynefenConfiguration;
import com.cynefen.sdk.model.CynefenError;
import com.cynefen.sdk.onair.interfaces.IOnGetCurrentAdministratorListener;
import com.cynefen.sdk.onair.interfaces.IOnReaderCommandEngage;
import com.cynefen.sdk.onair.interfaces.IOnReaderCommandGetList;
import com.cynefen.sdk.onair.interfaces.IOnRedeemPassListener;
import com.cynefen.sdk.onair.interfaces.IOnRetrieveAccessPoint;
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSelectedAccessPointListener;
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSiteDetailsListener;
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSDKLocallyStoredPassesListener;
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSiteAccessPoints;
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSitesListener;
import com.cynefen.sdk.onair.interfaces.IonRefreshTokenListener;
import com.cynefen.sdk.onair.model.CynefenAccessPoint;
import com.cynefen.sdk.onair.model.CynefenOnairAdministrator;
import com.cynefen.sdk.onair.model.CynefenOnairPass;
import com.cynefen.sdk.onair.model.CynefenReaderCommand;
import com.cynefen.sdk.onair.model.CynefenSelectedAccessPoint;
import com.cynefen.sdk.onair.model.CynefenSite;
import com.cynefen.sdk.onair.model.CynefenTokens;
import com.cynefen.sdk.onair.repository.CynefenSDKOnair;
import com.cynefen.server.CynefenServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CynefenSDKOnairTest {
    private static final String PASS_ID = "ann@example.com";
    private CynefenServer server;
    private CynefenSDKOnair onair;
    private int lobby;
    private String sideDoor;
    private String gate;

    @Before
    public void setUp() throws Exception {
        server = new CynefenServer("client", "secret");
        lobby = server.addSite("Lobby");
        // The pass is added for all three sites, so a redeemed pass reports three sites.
        int[] siteIds = {lobby, server.addSite("Annex"), server.addSite("Depot")};
        server.addAccessPoint(lobby, "Front door", false, null, null, null);
        // Only the side door has a reader UID and only the gate has a control-lock serial; the
        // gate is also the two-factor door.
        sideDoor = server.addAccessPoint(lobby, "Side door", false, "reader-1", null, null);
        gate = server.addAccessPoint(lobby, "Gate", true, null, "serial-1", "lock");
        server.addPass(PASS_ID, "1234", siteIds);
        // With pages of 2, three sites arrive as 2 then 1, and so do Lobby's three access points.
        server.setPageSize(2);
        CynefenSDK.getInstance().init(RuntimeEnvironment.getApplication(), new CynefenConfiguration(
                "client", "secret", true, false, server.url(), server.apiUrl(), null));
        onair = CynefenSDKOnair.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Gives up with a TimeoutException after 20 seconds.
     */
    private static <T> T await(CompletableFuture<T> future) throws Exception {
        return future.get(20, TimeUnit.SECONDS);
    }

    /**
     * Completes with the pass or the error as a plain Object; callers cast to whichever they
     * expect.
     */
    private CompletableFuture<Object> redeem(String passCode) {
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        onair.redeemPass(PASS_ID, passCode, new IOnRedeemPassListener() {
            @Override
            public void onSuccess(CynefenOnairPass pass) {
                outcome.complete(pass);
            }

            @Override
            public void onFailed(CynefenError error) {
                outcome.complete(error);
            }
        });
        return outcome;
    }

    /**
     * Any failure to read local storage becomes an AssertionError, since every test that uses this
     * helper expects the read to succeed.
     */
    private LinkedHashMap<String, CynefenOnairPass> storedPasses() throws Exception {
        CompletableFuture<LinkedHashMap<String, CynefenOnairPass>> outcome = new CompletableFuture<>();
        onair.retrieveSDKLocallyStoredPasses(new IOnRetrieveSDKLocallyStoredPassesListener() {
            @Override
            public void onSuccess(LinkedHashMap<String, CynefenOnairPass> passes) {
                outcome.complete(passes);
            }

            @Override
            public void onFailed(CynefenError error) {
                outcome.completeExceptionally(new AssertionError(error));
            }
        });
        return await(outcome);
    }

    private CynefenTokens redeemedTokens() throws Exception {
        // Assumes the redeem succeeds; if the server returns an error, the cast throws
        // ClassCastException.
        return ((CynefenOnairPass) await(redeem("1234"))).getCynefenOnairPassCredentials().getTokens();
    }

    private Object sites(CynefenTokens tokens) throws Exception {
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        // The empty string and 0 are passed as given; the listener gets the list gathered across
        // all pages or an error.
        onair.retrieveSites(tokens, "", 0, new IOnRetrieveSitesListener() {
            @Override
            public void onSuccess(List<? extends CynefenSite> sites) {
                outcome.complete(sites);
            }

            @Override
            public void onFailed(CynefenError error) {
                outcome.complete(error);
            }
        });
        return await(outcome);
    }

    @Test
    public void redeemPassRefusesAWrongCodeAndStoresTheRedeemedPass() throws Exception {
        // The wrong code returns an error equal to one built from that JSON body and code 400, and
        // nothing is stored.
        assertEquals(new CynefenError("{\"message\":\"Invalid pass id or code\"}", 400), await(redeem("9999")));
        assertTrue(storedPasses().isEmpty());

        CynefenOnairPass pass = (CynefenOnairPass) await(redeem("1234"));
        assertEquals(PASS_ID, pass.getPassId());
        // The redeemed pass lists all three sites the server gave it.
        assertEquals(3, pass.getSites().size());
        assertNotNull(pass.getCynefenOnairPassCredentials().getUserId());
        assertNotNull(pass.getCynefenOnairPassCredentials().getTokens().getAccessToken());
        CynefenOnairPass stored = storedPasses().get(PASS_ID);
        assertEquals(pass.getCynefenOnairPassCredentials().getUserId(), stored.getCynefenOnairPassCredentials().getUserId());
        // The stored copy keeps the same user id, and its first site is the one with the three
        // access points.
        assertEquals(3, stored.getSites().get(0).getAccessPoints().size());
    }

    @Test
    public void sitesAndSiteAccessPointsArriveAsOneListOverSeveralPages() throws Exception {
        CynefenTokens tokens = redeemedTokens();
        Set<String> siteNames = new HashSet<>();
        // Names go into a set because only membership is asserted; getting all three proves the
        // second page was fetched.
        for (Object site : (List<?>) sites(tokens)) siteNames.add(((CynefenSite) site).getSiteName());
        assertEquals(Set.of("Lobby", "Annex", "Depot"), siteNames);

        CompletableFuture<List<? extends CynefenAccessPoint>> outcome = new CompletableFuture<>();
        // Lobby's access points come back typed by what they carry: no device gives INTERNET, a
        // reader UID gives WAVELYNX, a control-lock serial gives ALLEGION.
        onair.retrieveSiteAccessPoints(tokens, lobby, "", 0, new IOnRetrieveSiteAccessPoints() {
            @Override
            public void onSuccess(List<? extends CynefenAccessPoint> accessPoints) {
                outcome.complete(accessPoints);
            }

            @Override
            public void onFailed(CynefenError error) {
                outcome.completeExceptionally(new AssertionError(error));
            }
        });
        Set<String> names = new HashSet<>();
        for (CynefenAccessPoint accessPoint : await(outcome)) names.add(accessPoint.getName() + " " + accessPoint.getDoorType());
        assertEquals(Set.of("Front door INTERNET", "Side door WAVELYNX", "Gate ALLEGION"), names);
    }

    /**
     * Fetches the commands for one access point, expects exactly one, and checks its first access
     * point's device object id equals the numeric access point id. It returns the command's input
     * device state.
     */
    private int readerCommandState(CynefenTokens tokens, String accessPointId) throws Exception {
        CompletableFuture<List<? extends CynefenReaderCommand>> outcome = new CompletableFuture<>();
        onair.getReaderCommands(tokens, Set.of(accessPointId), new IOnReaderCommandGetList() {
            @Override
            public void onSuccess(List<? extends CynefenReaderCommand> readerCommands) {
                outcome.complete(readerCommands);
            }

            @Override
            public void onFailed(CynefenError error) {
                outcome.completeExceptionally(new AssertionError(error));
            }
        });
        List<? extends CynefenReaderCommand> commands = await(outcome);
        assertEquals(1, commands.size());
        assertEquals(Long.parseLong(accessPointId), commands.get(0).getReaderCommandAccessPoints().get(0).getDeviceObjectId());
        return commands.get(0).getInputDeviceState();
    }

    @Test
    public void detailsOfASiteAndAnAccessPointTheAdministratorAndReaderCommandsComeFromTheServer() throws Exception {
        CynefenTokens tokens = redeemedTokens();
        CompletableFuture<Object> site = new CompletableFuture<>();
        onair.retrieveSiteDetails(tokens, lobby, new IOnRetrieveSiteDetailsListener() {
            @Override
            public void onSuccess(CynefenSite details) {
                // The site's name and access point count are joined into one string so the outcome
                // is compared in one step.
                site.complete(details.getSiteName() + " " + details.getAccessPoints().size());
            }

            @Override
            public void onFailed(CynefenError error) {
                site.complete(error);
            }
        });
        assertEquals("Lobby 3", await(site));

        CompletableFuture<Object> accessPoint = new CompletableFuture<>();
        onair.retrieveAccessPointDetails(tokens, Integer.parseInt(sideDoor), new IOnRetrieveAccessPoint() {
            @Override
            public void onSuccess(CynefenAccessPoint details) {
                accessPoint.complete(details.getName() + " " + details.getDoorType() + " " + details.getBluetoothReader().getReaderUid());
            }

            @Override
            public void onFailed(CynefenError error) {
                accessPoint.complete(error);
            }
        });
        // The access point details include the reader UID set for the side door.
        assertEquals("Side door WAVELYNX reader-1", await(accessPoint));

        CompletableFuture<Object> selected = new CompletableFuture<>();
        // For the control-lock gate, the selected access point reports ALLEGION, its lock serial
        // as the reader UID, Lobby's id as the site id and the two-factor flag.
        CynefenSDKAccess.getInstance().getSelectedAccessPointFromId(gate, new IOnRetrieveSelectedAccessPointListener() {
            @Override
            public void onSuccess(CynefenSelectedAccessPoint selectedAccessPoint) {
                selected.complete(selectedAccessPoint);
            }

            @Override
            public void onFailed(CynefenError error) {
                selected.complete(error);
            }
        });
        CynefenSelectedAccessPoint gateAccessPoint = (CynefenSelectedAccessPoint) await(selected);
        assertEquals(DoorType.ALLEGION, gateAccessPoint.getDoorType());
        assertEquals("serial-1", gateAccessPoint.getReaderUid());
        assertEquals(String.valueOf(lobby), gateAccessPoint.getAccessPointPath().getSiteId());
        assertTrue(gateAccessPoint.isTwoFactorEnabled());

        // The administrator is added under the pass id, so the current administrator's email is
        // that id.
        server.addAdministrator(PASS_ID, "Ann");
        CompletableFuture<Object> administrator = new CompletableFuture<>();
        onair.getCurrentAdministrator(tokens, new IOnGetCurrentAdministratorListener() {
            @Override
            public void onSuccess(CynefenOnairAdministrator current) {
                administrator.complete(current.getFirstName() + " " + current.getEmail());
            }

            @Override
            public void onFailed(CynefenError error) {
                administrator.complete(error);
            }
        });
        assertEquals("Ann " + PASS_ID, await(administrator));

        // A new reader command starts in state 0; engaging it for the side door's path moves it to
        // 1.
        String holdOpen = server.addReaderCommand("Hold open", sideDoor);
        assertEquals(0, readerCommandState(tokens, sideDoor));
        CompletableFuture<Object> engaged = new CompletableFuture<>();
        onair.engageReaderCommand(tokens, new AccessPointPath(sideDoor, String.valueOf(lobby), PASS_ID), holdOpen, new IOnReaderCommandEngage() {
            @Override
            public void onSuccess() {
                engaged.complete("engaged");
            }

            @Override
            public void onFailed(CynefenError error) {
                engaged.complete(error);
            }
        });
        assertEquals("engaged", await(engaged));
        assertEquals(1, readerCommandState(tokens, sideDoor));
    }

    @Test
    public void aFirstPageTheServerRefusesEndsInOnFailed() throws Exception {
        CompletableFuture<CynefenError> outcome = new CompletableFuture<>();
        // Site 999 does not exist, so the first page is refused with 404 and onSuccess must not be
        // called.
        onair.retrieveSiteAccessPoints(redeemedTokens(), 999, "", 0, new IOnRetrieveSiteAccessPoints() {
            @Override
            public void onSuccess(List<? extends CynefenAccessPoint> accessPoints) {
                outcome.completeExceptionally(new AssertionError(accessPoints));
            }

            @Override
            public void onFailed(CynefenError error) {
                outcome.complete(error);
            }
        });
        assertEquals(404, await(outcome).getErrorCode());

        CynefenTokens tokens = redeemedTokens();
        assertEquals(3, ((List<?>) sites(tokens)).size());
        server.removePass(PASS_ID);
        // After the pass is removed on the server, the same tokens get a 404 where the site list
        // was.
        assertEquals(404, ((CynefenError) sites(tokens)).getErrorCode());
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedAndTheCallSucceeds() throws Exception {
        CynefenTokens tokens = redeemedTokens();
        // Expiring access tokens forces the next call to refresh first. The call still returns
        // three sites, and the stored pass now holds a new access token.
        server.expireAccessTokens();

        assertEquals(3, ((List<?>) sites(tokens)).size());
        CynefenTokens stored = storedPasses().get(PASS_ID).getCynefenOnairPassCredentials().getTokens();
        assertNotEquals(tokens.getAccessToken(), stored.getAccessToken());

        // An app that configures its own refresh gets it used, before any auth call of its own.
        List<String> refreshedByTheApp = new CopyOnWriteArrayList<>();
        // The refresher built into this configuration calls refreshAccessTokenWithToken with a
        // Basic header made from "client:secret" in Base64. It records the refresh token it was
        // given and returns the new access token, or null on failure.
        CynefenSDK.getInstance().init(RuntimeEnvironment.getApplication(), new CynefenConfiguration(
                "client", "secret", true, false, server.url(), server.apiUrl(), (accessToken, refreshToken) -> {
                    CompletableFuture<String> refreshed = new CompletableFuture<>();
                    onair.refreshAccessTokenWithToken("Basic " + Base64.getEncoder().encodeToString("client:secret".getBytes()), refreshToken, new IonRefreshTokenListener() {
                        @Override
                        public void onSuccess(CynefenTokens tokens) {
                            refreshed.complete(tokens.getAccessToken());
                        }

                        @Override
                        public void onFailed(CynefenError error) {
                            refreshed.complete(null);
                        }
                    });
                    refreshedByTheApp.add(refreshToken);
                    // join blocks the calling thread until the refresh listener answers.
                    return refreshed.join();
                }));
        server.expireAccessTokens();
        // The call uses the stored tokens, whose refresh token is the one the app's refresher is
        // expected to receive.
        assertEquals(3, ((List<?>) sites(stored)).size());
        // The two pages' calls, one after the other, are each refreshed by the app.
        assertEquals(List.of(stored.getRefreshToken(), stored.getRefreshToken()), refreshedByTheApp);
    }

    @Test
    public void refreshingAPassTheServerNoLongerKnowsRemovesItAndReportsNull() throws Exception {
        CynefenTokens tokens = redeemedTokens();
        server.removePass(PASS_ID);

        CompletableFuture<Object> outcome = new CompletableFuture<>();
        // For a pass the server no longer knows, refreshPass reports success with a null pass. The
        // test records that as "null" so a null result can be told apart from an error.
        onair.refreshPass(tokens, new IOnRedeemPassListener() {
            @Override
            public void onSuccess(CynefenOnairPass pass) {
                outcome.complete(pass == null ? "null" : pass);
            }

            @Override
            public void onFailed(CynefenError error) {
                outcome.complete(error);
            }
        });
        assertEquals("null", await(outcome));
        // The refresh also removed the pass from local storage.
        assertNull(storedPasses().get(PASS_ID));
    }
}

/* Stand-in for the game's server (JalsaVan): the server-side settings. Tests and the host change them directly
 * (GameServer.settings()); the replies are built from them and the stored state. */
package server;

public class Settings {

	// ---- start (getApiDirectory)
	/** a path under the base URL where api.php is served as well ("" = the base itself) */
	public String apiDirectory = "";
	/** app versions (the request's "version") below this get needToUpgrade 1 */
	public int minVersion = 0;
	public String reviewLink = "https://play.google.com/store/apps/details?id=com.jalsavan";
	public String upgradeText = "A new version of JalsaVan is available. Please update to keep playing.";
	/** the initial parameters (LocalStorage.setPrefsInitialParameters) */
	public boolean emailNecessary = true;
	public boolean termsNecessary = true;
	public String fieldTextNewUser = "Your e-mail address";
	public String fieldTextExistingUser = "Your e-mail address";

	// ---- ads (Ads.setStorageParameter, getGames, chooseCategories, getQuestions); pro players never get ads
	public boolean ads = false;
	public String adidBannerSs3 = "ca-app-pub-3940256099942544/6300978111";
	public String adidBannerSs6 = "ca-app-pub-3940256099942544/6300978111";
	public String adidNativeSs3 = "ca-app-pub-3940256099942544/2247696110";
	public String adidInterstitial = "ca-app-pub-3940256099942544/1033173712";
	public boolean pollfish = false;

	// ---- shop (getInAppProducts): SS12 starts a purchase only when the price in micros does not contain this
	public String priceAtWhich2Disable = "-1";

	// ---- games
	public int secondsToAnswer = 18;
	/** how many topics a player is offered to choose two from (SS7 has 9 tiles) */
	public int topicsOffered = 9;
	/** finished games listed per group in getGames, newest first */
	public int finishedGamesListed = 20;
	/** a player counts as online this long after his last request */
	public long onlineMillis = 5 * 60 * 1000L;
	/** the games list's chat and tournament bubbles (getGames showChatScreen, showTournamentScreen): on or off;
	 * null = on when the server has the area's calls (getChatPartners, getTournaments) */
	public Boolean chatScreen, tournamentScreen;
	/** search by level (getPlayersOnline) lists at most this many players */
	public int playersListed = 20;

	// ---- texts
	public String inviteText = "Let's play JalsaVan, the trivia duel! Find me there as %username: %link";
	public String inviteLink = "https://jalsavan.example/invite";

	/** ads are shown to players who are not pro, when the server has them on */
	public boolean adsFor(Player p) {
		return ads && !p.pro;
	}

	/** the interstitial ad unit of game replies ("0" = none: SS8 needs a non-empty adid) */
	public String interstitialFor(Player p) {
		return adsFor(p) ? adidInterstitial : "0";
	}
}

/*
 * Drives one running game through scripted key presses and frames via the Play helper, checking
 * after each step the screen number, the static fields of GameMain and the texts on screen. The
 * tests run in name order, and later jobs rely on what earlier ones leave behind: English texts
 * restored by job02, speedSetting, and records and tours saved to slot 1. The helpers quickRace
 * and rankingsToNextStage replay common key paths, player reads the sound slot, and contains scans
 * an int array.
 */
package Game;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of shared/JOBS.md, in its order, on one running MIDlet (job 13 destroys it last).
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class JobsTest {
	/**
	 * Play.start runs before every test, so each job begins from whatever state it and the earlier
	 * jobs leave.
	 */
	@Before
	public void startMidlet() throws Exception {
		Play.start();
	}

	@Test
	public void job01Start() throws Exception {
		Play.restart();
		// The core is kept so that after the pauseApp/startApp cycle the test can check that the
		// game object was not rebuilt.
		GameMain core = TDF2007.gameCore;
		assertEquals( 0, Play.screen() );
		// Waits between presses so real time passes before FIRE; the screens asserted then run 0,
		// 2, 12, 13 and 5.
		Thread.sleep( 600 );
		Play.press( Play.FIRE );
		assertEquals( 2, Play.screen() );
		Thread.sleep( 600 );
		Play.press( Play.FIRE );
		assertEquals( 12, Play.screen() );
		Play.press( Play.LEFT_SOFT );
		assertEquals( 13, Play.screen() );
		Play.press( Play.RIGHT_SOFT );
		assertEquals( 5, Play.screen() );
		Play.midlet.pauseApp();
		Play.midlet.startApp();
		Play.stopLoop();
		assertSame( core, TDF2007.gameCore );
		assertEquals( 5, Play.screen() );
	}

	@Test
	public void job02Language() throws Exception {
		Play.goTo( 12 );
		// RIGHT picks the next language and LEFT_SOFT applies it, giving language 1 with French
		// menu labels.
		Play.press( Play.RIGHT, Play.LEFT_SOFT );
		assertEquals( 1, GameMain.language );
		Play.press( Play.RIGHT_SOFT );
		assertEquals( 5, Play.screen() );
		assertEquals( "Course rapide", Play.label( 0 ) );
		assertEquals( "Classique", Play.label( 2 ) );
		// Switches back with LEFT_SOFT on screen 12 so the later jobs, which assert English
		// strings, see English texts again.
		Play.goTo( 12 );
		Play.press( Play.LEFT_SOFT );
		assertEquals( "Quick race", GameMain.getString( 30 ) );
	}

	@Test
	public void job03Sound() throws Exception {
		Play.goTo( 7 );
		Play.press( Play.LEFT_SOFT );
		assertEquals( 13, Play.screen() );
		Play.press( Play.LEFT_SOFT );
		assertEquals( 7, Play.screen() );
		assertEquals( Player.STARTED, player().getState() );
		// Kept before the release so a CLOSED event can still be sent for it once the slots are
		// freed.
		Player closed = player();
		GameMain.releaseSound();
		// the closed event of a released player must find the slots gone and do nothing
		( (SoundManager) Play.get( SoundManager.class, "instance" ) ).playerUpdate( closed, PlayerListener.CLOSED, null );
		Play.goTo( 13 );
		Play.press( Play.RIGHT_SOFT );
		// After sound is turned off, no player may be started, neither on the menu nor after 20
		// frames into a race.
		assertEquals( 0, GameMain.soundEnabled );
		assertTrue( player() == null || player().getState() != Player.STARTED );
		Play.goTo( 30 );
		Play.press( Play.LEFT_SOFT, Play.LEFT_SOFT, Play.LEFT_SOFT );
		Play.frames( 20 );
		assertNotNull( GameMain.raceScreen );
		assertTrue( player() == null || player().getState() != Player.STARTED );
	}

	/**
	 * Reads the field named players of SoundManager through Play.get; returns null when the array
	 * is null, else slot 0.
	 */
	private static Player player() throws Exception {
		Player[] players = (Player[]) Play.get( SoundManager.class, "players" );
		return players == null ? null : players[0];
	}

	@Test
	public void job04Options() throws Exception {
		Play.goTo( 7 );
		Play.press( Play.DOWN, Play.LEFT_SOFT );
		assertEquals( 10, Play.screen() );
		// Three DOWN steps reach the speed row; LEFT_SOFT sets speedSetting 1, shown on screen 10
		// as "> Speed x8 <".
		Play.press( Play.DOWN, Play.DOWN, Play.DOWN, Play.LEFT_SOFT );
		assertEquals( 1, GameMain.speedSetting );
		assertEquals( 7, Play.screen() );
		Play.goTo( 10 );
		assertEquals( "> Speed x8 <", Play.label( 3 ) );
		Play.goTo( 7 );
		Play.press( Play.DOWN, Play.DOWN, Play.LEFT_SOFT );
		assertEquals( 14, Play.screen() );
		String[] lines = TDF2007.gameCore.menuScreen.wrappedLines;
		assertEquals( "About:", lines[0] );
		assertNotNull( Play.midlet.getAppProperty( "MIDlet-Version" ) );
		// The last wrapped line of the about text is the MIDlet-Version property in parentheses,
		// such as "(v" + version + ")".
		assertEquals( "(v" + Play.midlet.getAppProperty( "MIDlet-Version" ) + ")", lines[lines.length - 1] );
		Play.goTo( 7 );
		// DOWN three times, UP, then DOWN again nets three steps and opens screen 34, while two
		// steps open screen 14.
		Play.press( Play.DOWN, Play.DOWN, Play.DOWN, Play.UP, Play.DOWN, Play.LEFT_SOFT );
		assertEquals( 34, Play.screen() );
		assertEquals( "Controls", TDF2007.gameCore.menuScreen.wrappedLines[0] );
	}

	@Test
	public void job05Help() throws Exception {
		Play.goTo( 8 );
		GameScreen help = TDF2007.gameCore.menuScreen;
		Thread.sleep( 30 );
		Play.frame();
		// One frame after opening, the help text starts at scrollY -1.
		assertEquals( -1, help.scrollY );
		// Sets scrollY to one more than the negated sum lines times lineHeight plus screenHeight
		// minus drawY minus footerHeight; with 10 lines of 12, a 320 high screen, drawY 40 and
		// footer 20 that is -379, and the next frame leaves for screen 5.
		help.scrollY = -( help.wrappedLines.length * GameMain.lineHeight + GameMain.screenHeight - help.drawY
				- help.footerHeight ) + 1;
		Thread.sleep( 30 );
		Play.frame();
		assertEquals( 5, Play.screen() );
	}

	@Test
	public void job06QuickRace() throws Exception {
		Play.goTo( 5 );
		// Seeding the generator with 3 makes the quick race draw the same stage and team on each
		// run.
		GameMain.random = new Random( 3 );
		Play.press( Play.FIRE );
		assertEquals( 24, Play.screen() );
		int stage = GameMain.stageIndex;
		assertTrue( stage >= 0 && stage <= 20 );
		assertTrue( GameMain.playerTeam < 5 );
		Play.press( Play.LEFT_SOFT );
		assertEquals( GameMain.getString( 9 ), "Start the stage?" );
		Play.press( Play.LEFT_SOFT );
		// The race must end within the 20000 limit given to Play.race.
		assertTrue( Play.race( 20000 ) < 20000 );
		assertEquals( 26, Play.screen() );
		assertTrue( GameMain.stageTimes[GameMain.playerTeam] > 0 );
		assertTrue( TDF2007.gameCore.menuScreen.wrappedLines[0].startsWith( "Stage ranking" ) );
		Play.press( Play.RIGHT_SOFT );
		assertEquals( 5, Play.screen() );
	}

	@Test
	public void job07Tour() throws Exception {
		GameMain.speedSetting = 1;
		Play.goTo( 5 );
		Play.press( Play.DOWN, Play.LEFT_SOFT );
		assertEquals( 21, Play.screen() );
		Play.press( Play.LEFT_SOFT );
		assertEquals( 23, Play.screen() );
		// A new tour starts with 69000; buying the third team costs 50000, leaving 19000, with
		// sponsorTeam 3 and firstRider 10.
		assertEquals( 69000, GameMain.money );
		Play.frames( 2 );
		Play.press( Play.FIRE ); // skips the intro
		Play.frames( 32 );
		Play.press( Play.RIGHT, Play.RIGHT, Play.FIRE ); // buys the third team
		assertEquals( 69000 - 50000, GameMain.money );
		assertEquals( 3, GameMain.sponsorTeam );
		assertEquals( 10, GameMain.firstRider );
		Play.press( Play.RIGHT, Play.LEFT_SOFT ); // the leader
		// RIGHT moves from firstRider 10 to the leader, so playerTeam becomes 11.
		assertEquals( 11, GameMain.playerTeam );
		assertEquals( 24, Play.screen() );
		Play.frames( 32 );
		// one level of each staff, then confirm and pay 5000 + 3000 + 4000
		Play.press( Play.RIGHT, Play.DOWN, Play.RIGHT, Play.DOWN, Play.RIGHT, Play.FIRE, Play.FIRE );
		// Paying 12000 for the three staff levels leaves 19000 - 12000 = 7000, then equipment of
		// 500 and 1000 leaves 5500.
		assertEquals( 19000 - 12000, GameMain.money );
		assertEquals( 3, GameMain.physioLevel + GameMain.dieticianLevel + GameMain.logisticsLevel );
		Play.frames( 2 );
		Play.press( Play.FIRE ); // the stage on the map
		Play.frames( 32 );
		Play.press( Play.FIRE ); // a helmet: 5 x 100
		Play.press( Play.RIGHT_SOFT ); // no frame
		Play.press( Play.FIRE ); // wheels: 10 x 100
		assertEquals( 7000 - 1500, GameMain.money );
		assertEquals( 1500, GameMain.equipmentSpent );
		Play.press( Play.LEFT_SOFT );
		assertTrue( Play.race( 5000 ) < 5000 );
		rankingsToNextStage();
		assertEquals( 1, GameMain.stageIndex );
		Play.frames( 2 );
		Play.press( Play.LEFT_SOFT ); // continue the tour
		Play.frames( 32 );
		Play.press( Play.FIRE ); // team bonus
		int money = GameMain.money;
		Play.frames( 32 );
		Play.press( Play.FIRE ); // financial result
		assertTrue( GameMain.stagePrize > 0 );
		assertEquals( money + GameMain.stagePrize, GameMain.money );
		// Fitness 10 for the first two riders makes the bonuses checkable: 10 + 6 + 2 = 18 for the
		// one given a physio point, 10 + 6 = 16 for the other.
		GameMain.riderFitness[0] = GameMain.riderFitness[1] = 10;
		Play.frames( 32 );
		Play.press( Play.FIRE ); // dietician: +6 for every rider
		Play.press( Play.RIGHT, Play.FIRE ); // physio: 1 point, +2, for the first rider
		Play.press( Play.FIRE ); // logistics
		Play.press( Play.FIRE ); // confirm
		assertEquals( 10 + 6 + 2, GameMain.riderFitness[0] );
		assertEquals( 10 + 6, GameMain.riderFitness[1] );
		assertEquals( 24, Play.screen() );
		// Jumping to stage 20 makes the next race the last one of the tour.
		GameMain.stageIndex = 20; // the last stage
		Play.frames( 2 );
		Play.press( Play.FIRE );
		Play.frames( 32 );
		Play.press( Play.RIGHT_SOFT, Play.RIGHT_SOFT, Play.RIGHT_SOFT, Play.LEFT_SOFT );
		assertTrue( Play.race( 5000 ) < 5000 );
		money = GameMain.money;
		// Takes the smallest overall time of the 35 riders and gives the player one less, so the
		// player leads the tour.
		int least = Integer.MAX_VALUE;
		for ( int i = 0; i < 35; i++ )
			least = Math.min( least, GameMain.overallTimes[i] );
		GameMain.overallTimes[GameMain.playerTeam] = least - 1; // the leader wins the tour
		rankingsToNextStage();
		assertEquals( 36, Play.screen() );
		// Winning the tour adds 70000 and sets sponsorIndex to -1.
		assertEquals( money + 70000, GameMain.money );
		assertEquals( -1, GameMain.sponsorIndex );
		assertTrue( Play.message(), Play.message().startsWith( "You have won the tour!" ) );
		int overall = GameMain.overallTimes[GameMain.playerTeam];
		// Clears one record and reloads slot 1, so the winning overall time can pass only if the
		// finished tour saved it among the best times.
		GameMain.bestTimes[0] = 0;
		GameMain.loadData( 1 );
		assertTrue( overall > 0 && contains( GameMain.bestTimes, overall ) );
		// last in time, first in the mountains
		GameMain.overallTimes[GameMain.playerTeam] = Integer.MAX_VALUE;
		GameMain.climbPoints[GameMain.playerTeam] = 1000;
		Play.goTo( 36 );
		assertTrue( Play.message(), Play.message().startsWith( "You have won the mountains jersey!" ) );
		// a new game left before its first stage, then Continue: the finished tour starts anew with
		// its saved money, and the team bought in the new game is not refunded into it
		money = GameMain.money;
		Play.goTo( 21 );
		Play.press( Play.LEFT_SOFT );
		Play.frames( 2 );
		Play.press( Play.FIRE );
		Play.frames( 32 );
		Play.press( Play.FIRE );
		// Money below 69000 shows that the new game did buy a team before being left.
		assertTrue( GameMain.money < 69000 );
		Play.goTo( 21 );
		Play.press( Play.DOWN, Play.LEFT_SOFT, Play.LEFT_SOFT );
		assertEquals( 23, Play.screen() );
		Play.frames( 2 );
		Play.press( Play.FIRE );
		Play.frames( 32 );
		assertEquals( money, GameMain.money );
	}

	@Test
	public void job08Continue() throws Exception {
		// Sets distinct values, saves them to slot 1, restarts and zeroes them in memory, so the
		// asserts after Continue can pass only through loading.
		GameMain.sponsorIndex = 4;
		GameMain.sponsorTeam = 5;
		GameMain.firstRider = 20;
		GameMain.playerTeam = 22;
		GameMain.stageIndex = 7;
		GameMain.money = 12345;
		GameMain.physioLevel = 2;
		GameMain.riderFitness[3] = 33;
		GameMain.saveData( 1 );
		Play.restart();
		GameMain.sponsorIndex = GameMain.sponsorTeam = GameMain.playerTeam = GameMain.stageIndex = GameMain.money = 0;
		GameMain.physioLevel = 0;
		GameMain.riderFitness[3] = 0;
		Play.goTo( 21 );
		// Continue goes from screen 21 to 31, and LEFT_SOFT there resumes the tour on screen 24.
		Play.press( Play.DOWN, Play.LEFT_SOFT );
		assertEquals( 31, Play.screen() );
		Play.press( Play.LEFT_SOFT );
		assertEquals( 24, Play.screen() );
		assertEquals( 7, GameMain.stageIndex );
		assertEquals( 4, GameMain.sponsorIndex );
		assertEquals( 5, GameMain.sponsorTeam );
		assertEquals( 22, GameMain.playerTeam );
		assertEquals( 12345, GameMain.money );
		assertEquals( 2, GameMain.physioLevel );
		assertEquals( 33, GameMain.riderFitness[3] );
	}

	@Test
	public void job09Records() throws Exception {
		// Clears every record, saves a few known values, then clears those in memory so the record
		// screens must show loaded data.
		Arrays.fill( GameMain.bestTimes, 0 );
		Arrays.fill( GameMain.bestClimbScores, 0 );
		Arrays.fill( GameMain.bestSprintScores, 0 );
		GameMain.bestTimes[0] = 125500;
		GameMain.bestClimbScores[2] = 40;
		GameMain.bestClimbScores[4] = 70;
		GameMain.bestSprintScores[1] = 55;
		GameMain.saveData( 1 );
		GameMain.bestTimes[0] = GameMain.bestClimbScores[2] = GameMain.bestClimbScores[4] = GameMain.bestSprintScores[1] = 0;
		Play.goTo( 21 );
		Play.press( Play.DOWN, Play.DOWN, Play.LEFT_SOFT );
		assertEquals( 15, Play.screen() );
		Play.press( Play.LEFT_SOFT );
		assertEquals( 16, Play.screen() );
		// A best time of 125500 is listed as " 2:05:5".
		assertEquals( " 2:05:5", Play.label( 0 ) );
		Play.press( Play.LEFT_SOFT, Play.DOWN, Play.LEFT_SOFT );
		assertEquals( 17, Play.screen() );
		// Climb scores are listed largest first: 70 in row 0, then 40.
		assertEquals( "70", Play.label( 0 ) );
		assertEquals( "40", Play.label( 1 ) );
		Play.press( Play.LEFT_SOFT, Play.DOWN, Play.DOWN, Play.LEFT_SOFT );
		assertEquals( 18, Play.screen() );
		assertEquals( "55", Play.label( 0 ) );
	}

	@Test
	public void job10Classic() throws Exception {
		GameMain.speedSetting = 1;
		Play.goTo( 5 );
		Play.press( Play.DOWN, Play.DOWN, Play.LEFT_SOFT );
		assertEquals( 30, Play.screen() );
		Play.press( Play.DOWN, Play.LEFT_SOFT );
		// The second classic sets stageIndex 22 with its own rider names, and its result shows
		// "253 km - Paris -> Roubaix".
		assertEquals( 22, GameMain.stageIndex );
		assertEquals( "Mercx.", GameMain.riderName( 0 ) );
		assertEquals( "F.Sleke", GameMain.riderName( 6 ) );
		Play.press( Play.LEFT_SOFT, Play.LEFT_SOFT );
		assertTrue( Play.race( 5000 ) < 5000 );
		assertEquals( 26, Play.screen() );
		assertEquals( "253 km - Paris -> Roubaix", TDF2007.gameCore.menuScreen.wrappedLines[1] );
		Play.press( Play.RIGHT_SOFT );
		assertEquals( 5, Play.screen() );
	}

	/**
	 * Starts a quick race on the seeded course and steps into it.
	 */
	private static RaceView quickRace() throws Exception {
		Play.goTo( 5 );
		GameMain.random = new Random( 3 );
		Play.press( Play.FIRE, Play.LEFT_SOFT, Play.LEFT_SOFT );
		// Steps frames until the race view exists, then 12 more so the player's car has moved
		// before the caller checks it.
		while ( GameMain.raceScreen == null )
			Play.frame();
		Play.frames( 12 );
		return GameMain.raceScreen;
	}

	@Test( timeout = 60000 )
	public void job11Race() throws Exception {
		GameMain.speedSetting = 1;
		RaceView race = quickRace();
		assertTrue( race.playerCar.distance > 0 );
		int rider = GameMain.playerTeam;
		// RIGHT hands control to the next rider, and playerCar becomes that rider's car.
		Play.press( Play.RIGHT );
		assertEquals( rider + 1, GameMain.playerTeam );
		assertSame( race.cars[rider + 1], race.playerCar );
		// Key codes 35, 42, 51, 55 and 48 are the characters #, *, 3, 7 and 0.
		Play.press( 35 ); // #
		assertEquals( 10, race.playerCar.margin );
		Play.press( 42 ); // *
		Play.press( 42 );
		assertEquals( 30, race.playerCar.margin );
		Play.press( Play.RIGHT_SOFT ); // the command bar
		assertEquals( 1, RaceView.drawPhase & 1 );
		Play.press( 51 ); // 3: attack
		assertEquals( 3, race.playerCar.mode );
		Play.frames( 80 );
		Play.press( 55 ); // 7: rest
		assertEquals( 4, race.playerCar.mode );
		Play.press( 48 ); // 0: the first three
		assertTrue( RaceView.leaderboardTimer != 0 );
		// Marks the player's five riders, from sponsorIndex * 5, as finished: RIGHT must then not
		// change the car, and the times are cleared again before the race goes on.
		int first = GameMain.sponsorIndex * 5;
		Arrays.fill( GameMain.stageTimes, first, first + 5, 1 ); // the whole group has finished
		Play.press( Play.RIGHT );
		assertSame( race.cars[rider + 1], race.playerCar );
		Arrays.fill( GameMain.stageTimes, first, first + 5, 0 );
		assertTrue( Play.race( 5000 ) < 5000 );
		assertEquals( 26, Play.screen() );
		int points = 0;
		// After one race each of the 35 riders has a stage time equal to the overall time, and
		// some sprint or climb points were given.
		for ( int i = 0; i < 35; i++ ) {
			assertTrue( GameMain.stageTimes[i] > 0 );
			assertEquals( GameMain.stageTimes[i], GameMain.overallTimes[i] );
			points += GameMain.sprintPoints[i] + GameMain.climbPoints[i];
		}
		assertTrue( points > 0 );
	}

	@Test
	public void job12RaceMenuAndPause() throws Exception {
		RaceView race = quickRace();
		Play.press( Play.LEFT_SOFT );
		assertTrue( GameMain.menuOpen );
		Play.press( Play.FIRE ); // resume
		assertFalse( GameMain.menuOpen );
		// Hiding the canvas pauses the game; showing it again unpauses it with the race menu open.
		GameScreen2.canvas.hideNotify();
		assertTrue( GameMain.paused );
		GameScreen2.canvas.showNotify();
		assertFalse( GameMain.paused );
		assertTrue( GameMain.menuOpen );
		Play.press( Play.FIRE );
		// A MIDlet pause and restart keeps the same race view and leaves the race menu open.
		Play.midlet.pauseApp();
		assertTrue( GameMain.paused );
		Play.midlet.startApp();
		Play.stopLoop();
		assertTrue( GameMain.menuOpen );
		assertSame( race, GameMain.raceScreen );
		// DOWN selects leave in the race menu; two frames later the race view is gone and the
		// screen is 5.
		Play.press( Play.DOWN, Play.FIRE ); // leave
		Play.frames( 2 );
		assertNull( GameMain.raceScreen );
		assertEquals( 5, Play.screen() );
	}

	@Test
	public void job13Exit() throws Exception {
		Play.goTo( 5 );
		Play.press( Play.RIGHT_SOFT );
		assertEquals( 9, Play.screen() );
		GameMain core = TDF2007.gameCore;
		// Posts a LEFT_SOFT press for the confirm screen 9; the first update answers yes and the
		// second runs the exit screen, which clears gameCore and ends the MIDlet.
		GameScreen2.canvas.postEvent( Play.LEFT_SOFT, 1 );
		core.update(); // yes
		core.update(); // the exit screen
		assertNull( TDF2007.gameCore );
		assertNotSame( Play.midlet, org.microemu.MIDletBridge.getCurrentMIDlet() );
	}

	/**
	 * The four rankings of a tour stage, then on.
	 */
	private static void rankingsToNextStage() throws Exception {
		// The four ranking screens are 26 to 29, each checked by the first wrapped line and left
		// with LEFT_SOFT.
		String[] titles = { "Stage ranking", "Overall ranking", "Points ranking", "Mountains ranking" };
		Play.frames( 32 );
		for ( int i = 0; i < 4; i++ ) {
			assertEquals( 26 + i, Play.screen() );
			assertEquals( titles[i], TDF2007.gameCore.menuScreen.wrappedLines[0] );
			Play.press( Play.LEFT_SOFT );
		}
	}

	/**
	 * Linear scan; returns false for an empty array.
	 */
	private static boolean contains( int[] values, int value ) {
		for ( int i = 0; i < values.length; i++ )
			if ( values[i] == value )
				return true;
		return false;
	}
}

/*
 * Tests the game's rules by calling its classes directly, with Play's headless frame stepping for
 * the menu flows. The pure helpers (text wrapping, score sorting, the save record) are called as
 * static GameMain methods. Race rules run on a RaceView built by view(), whose update is called by
 * hand. Menu tests press keys and step frames through Play. All tests share GameMain's and
 * GameScreen's static fields, so several put back the values they change, such as language 0 and
 * speed setting 1.
 */
package Game;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, each group through the classes that hold it.
 */
public class RulesTest {
	@Before
	public void startMidlet() throws Exception {
		// Only the first call launches the MIDlet; every call stops the frame loop, so each test
		// advances frames itself.
		Play.start();
	}

	@Test
	public void textsWrapAtSpacesAndBreaks() {
		int w = GameMain.font.stringWidth( "abc abc" );
		// The limit is the width of "abc abc", so "abc abc abc" breaks at its second space into
		// two lines.
		assertArrayEquals( new String[] { "abc abc", "abc" }, GameMain.wrapText( "abc abc abc", w ) );
		// Two breaks in a row keep the empty line between them.
		assertArrayEquals( new String[] { "ab", "", "cd" }, GameMain.wrapText( "ab\n\ncd", 1000 ) );
		String[] word = GameMain.wrapText( "abcdefgh", GameMain.font.stringWidth( "abc" ) );
		assertEquals( "abc", word[0] );
		// A word wider than the limit is cut across lines, and its pieces join back into the whole
		// word with no character lost.
		assertEquals( "abcdefgh", word[0] + word[1] + word[2] );
		// a \n of a resource text is a line break, and every language has every text
		assertEquals( GameMain.getString( 20 ), "Controls" );
		assertTrue( GameMain.getString( 59 ).indexOf( '\n' ) > 0 );
		// For each of the six languages, every string id listed must be non-empty.
		for ( int language = 0; language < 6; language++ ) {
			GameSettings.applyLanguage( language );
			int[] read = { 2, 3, 4, 5, 6, 7, 8, 9, 13, 14, 15, 18, 19, 20, 21, 22, 23, 24, 25, 26, 30, 31, 32, 33, 36, 41,
					42, 43, 44, 47, 48, 49, 50, 51, 53, 54, 55, 56, 57, 58, 59, 60 };
			for ( int i = 0; i < read.length; i++ )
				assertTrue( language + ":" + read[i], GameMain.getString( read[i] ).length() > 0 );
		}
		// Assigns language 0 and applies it, so later tests read the first language's texts.
		GameSettings.applyLanguage( GameMain.language = 0 );
	}

	@Test
	public void scoresSortAndInsert() {
		int[] scores = { 5, 2, 7, 2 };
		GameMain.insertScore( scores, 4 );
		// 4 replaces the 2 at index 1, the first entry below it; 1 is below every entry, so the
		// next call changes nothing.
		assertArrayEquals( new int[] { 5, 4, 7, 2 }, scores );
		GameMain.insertScore( scores, 1 );
		assertArrayEquals( new int[] { 5, 4, 7, 2 }, scores );
		GameMain.sortScores( scores );
		assertArrayEquals( new int[] { 7, 5, 4, 2 }, scores );
		// With false, sortIndices returns indices in ascending order of value (1 at index 1, 2 at
		// index 2, 3 at index 0); with true, in descending order.
		assertArrayEquals( new int[] { 1, 2, 0 }, GameMain.sortIndices( new int[] { 3, 1, 2 }, false ) );
		assertArrayEquals( new int[] { 0, 2, 1 }, GameMain.sortIndices( new int[] { 3, 1, 2 }, true ) );
	}

	@Test
	public void theSaveRecordKeepsEveryField() {
		// Distinct non-zero values, so a swapped or dropped field fails its own assertion.
		int[] values = new int[31];
		for ( int i = 0; i < values.length; i++ )
			values[i] = i + 1;
		GameMain.playerTeam = values[0];
		GameMain.sponsorIndex = values[1];
		GameMain.money = values[2];
		GameMain.speedSetting = (byte) values[3];
		GameMain.physioLevel = (byte) values[4];
		GameMain.dieticianLevel = (byte) values[5];
		GameMain.firstRider = values[6];
		GameMain.sponsorTeam = values[7];
		GameMain.stageIndex = values[8];
		for ( int i = 0; i < 5; i++ ) {
			GameMain.riderFitness[i] = values[9 + i];
			GameMain.bestTimes[i] = values[14 + i];
			GameMain.bestClimbScores[i] = values[19 + i];
			GameMain.bestSprintScores[i] = values[24 + i];
		}
		GameMain.logisticsLevel = (byte) values[29];
		GameMain.saveData( 1 );
		// Every saved field is zeroed, so the assertions below pass only if loadData restores
		// them.
		GameMain.playerTeam = GameMain.sponsorIndex = GameMain.money = GameMain.firstRider = GameMain.sponsorTeam = 0;
		GameMain.stageIndex = GameMain.speedSetting = GameMain.physioLevel = GameMain.dieticianLevel = GameMain.logisticsLevel = 0;
		Arrays.fill( GameMain.riderFitness, 0 );
		Arrays.fill( GameMain.bestTimes, 0 );
		Arrays.fill( GameMain.bestClimbScores, 0 );
		Arrays.fill( GameMain.bestSprintScores, 0 );
		assertTrue( GameMain.loadData( 1 ) );
		int[] read = { GameMain.playerTeam, GameMain.sponsorIndex, GameMain.money, GameMain.speedSetting,
				GameMain.physioLevel, GameMain.dieticianLevel, GameMain.firstRider, GameMain.sponsorTeam,
				GameMain.stageIndex };
		for ( int i = 0; i < read.length; i++ )
			assertEquals( values[i], read[i] );
		for ( int i = 0; i < 5; i++ ) {
			assertEquals( values[9 + i], GameMain.riderFitness[i] );
			assertEquals( values[14 + i], GameMain.bestTimes[i] );
			assertEquals( values[19 + i], GameMain.bestClimbScores[i] );
			assertEquals( values[24 + i], GameMain.bestSprintScores[i] );
		}
		assertEquals( values[29], GameMain.logisticsLevel );
		GameMain.clearRecord( 1 );
		// After clearRecord, both the existence check and loading report the record as gone.
		assertFalse( GameMain.hasRecord( 1 ) );
		assertFalse( GameMain.loadData( 1 ) );
		// Puts speed back to 1 for the other tests.
		GameMain.speedSetting = 1;
	}

	/**
	 * A race view on a stage, its cars frozen, the first team the player's.
	 */
	private static RaceView view( int stage ) {
		GameMain.playerTeam = 0;
		GameMain.sponsorIndex = 0;
		GameMain.sponsorTeam = 1;
		GameMain.keyStates = 0;
		Arrays.fill( GameMain.overallTimes, 0 );
		Arrays.fill( GameMain.sprintPoints, 0 );
		Arrays.fill( GameMain.climbPoints, 0 );
		// A fixed seed makes setTrack and reset build the same race on every run.
		GameMain.random = new Random( 1 );
		RaceView view = new RaceView();
		view.setTrack( stage );
		view.reset();
		for ( int i = 0; i < 35; i++ )
			view.cars[i].flags = 0;
		return view;
	}

	@Test
	public void tracksFollowTheSegmentSlopeAndHeightRules() throws Exception {
		// These hold the longest rise on any plain stage and the shortest longest-rise on any
		// mountain stage, so they start at opposite extremes.
		int plainClimb = 0;
		int mountainClimb = Integer.MAX_VALUE;
		for ( int stage = 0; stage < 25; stage++ ) {
			RaceView view = view( stage );
			// trackData holds two bytes per segment and each segment spans 32 px, so the finish
			// sits one segment before the end.
			int segments = view.trackData.length / 2;
			assertEquals( segments * 32, view.trackLength );
			assertEquals( view.trackLength - 32, view.finishOffset );
			assertTrue( view.finishOffset >= 120 && view.trackLength >= GameMain.screenWidth );
			assertTrue( view.finishOffset >= ( (Integer) Play.get( view, "baseSpeed" ) ).intValue() );
			assertTrue( view.checkpoints.length <= 17 );
			for ( int i = 1; i < view.checkpoints.length; i++ )
				assertTrue( view.checkpoints[i] > view.checkpoints[i - 1] );
			assertEquals( view.finishOffset, view.checkpoints[view.checkpoints.length - 1] );
			// segmentIndex divides by 32 and clamps: -50 gives 0, 70 gives 2, and anything past
			// the end gives the last segment.
			assertEquals( 0, view.segmentIndex( -50 ) );
			assertEquals( 2, view.segmentIndex( 70 ) );
			assertEquals( segments - 1, view.segmentIndex( view.trackLength + 500 ) );
			assertEquals( 0, view.slopeAt( 0 ) );
			int climb = 0;
			int longest = 0;
			for ( int k = 1; k < segments; k++ ) {
				int slope = view.slopeAt( k );
				assertTrue( slope >= -1 && slope <= 1 );
				// A slope is the difference between the unsigned first bytes of two neighbouring
				// segments; climb counts consecutive rising segments and resets on any other
				// slope.
				assertEquals( ( view.trackData[2 * k] & 0xff ) - ( view.trackData[2 * k - 2] & 0xff ), slope );
				climb = slope == 1 ? climb + 1 : 0;
				longest = Math.max( longest, climb );
			}
			// a rise lifts the ground 1 px every 4 px, on screen upwards from the camera's height
			int k = 1;
			while ( k < segments - 1 && view.slopeAt( k ) != 1 )
				k++;
			if ( k < segments - 1 ) {
				// The camera sits on the segment before the first rise, so heights are measured
				// from flat ground; 28 px into the rise gives 7 px up.
				view.cameraX = ( k - 1 ) * 32;
				assertEquals( 0, view.relativeHeight( view.cameraX ) );
				assertEquals( -1, view.relativeHeight( k * 32 + 4 ) - view.relativeHeight( k * 32 ) );
				assertEquals( -7, view.relativeHeight( k * 32 + 28 ) - view.relativeHeight( k * 32 ) );
			}
			// a car scores one checkpoint in 8 frames, so at Speed x8 each still reaches the finish
			// scored and timed
			GameMain.speedSetting = 1;
			// requestedScreen is set to 1 so the loop can stop as soon as the finish clears it to
			// 0, within 5000 updates.
			GameMain.requestedScreen = 1;
			for ( int i = 0; i < 35; i++ )
				view.cars[i].flags = 1;
			for ( int frame = 0; frame < 5000 && GameMain.requestedScreen != 0; frame++ )
				view.update();
			for ( int i = 0; i < 35; i++ )
				assertTrue( stage + ": " + i, GameMain.stageTimes[i] > 0 );
			// A zero third entry of a stage's trackTable row marks a plain stage; only the first
			// 21 stages are compared.
			if ( stage < 21 && RaceView.trackTable[stage * 3 + 2] == 0 )
				plainClimb = Math.max( plainClimb, longest );
			else if ( stage < 21 )
				mountainClimb = Math.min( mountainClimb, longest );
		}
		// The longest rise of every mountain stage is longer than that of any plain stage.
		assertTrue( mountainClimb > plainClimb );
	}

	@Test
	public void ridersKeepTheSpeedLimitsOfTheirMode() {
		// The returned view is dropped; the call only prepares GameMain's state for the Unit.
		view( 0 );
		Unit rider = new Unit();
		rider.carId = 0;
		// Speeds and energy are 16.16 fixed point: 50 << 16 is 50.0, and 983040 is 15.0 plus the
		// endurance term.
		rider.energy = 50 << 16;
		rider.mode = 1;
		rider.speed = 100 << 16;
		int cap = 983040 + ( GameMain.riderEndurance[0] << 10 );
		rider.update();
		// In mode 1 a speed over the cap drops to the cap less 2.5 (20 << 13) in one update.
		assertEquals( cap - ( 20 << 13 ), rider.speed );
		rider.margin = 0;
		rider.mode = 3;
		rider.speed = 100 << 16;
		rider.update();
		// In mode 3 with margin 0, the cap rises by 2.0 (131072).
		assertEquals( cap + 131072, rider.speed );
		rider.mode = 1;
		rider.speed = 1;
		rider.update();
		// In mode 1 a near-zero speed rises to 3.0 (196608) in one update.
		assertEquals( 196608, rider.speed );
		rider.mode = 7;
		rider.modeTimer = 30;
		rider.update();
		// Mode 7 with a timer running stops the rider, and the next update leaves its distance
		// unchanged.
		assertEquals( 0, rider.speed );
		int distance = rider.distance;
		rider.update();
		assertEquals( distance, rider.distance );
	}

	@Test
	public void checkpointsScoreByRankAndTheFinishGivesDeltas() {
		RaceView view = view( 1 );
		Unit first = (Unit) view.cars[7];
		Unit second = (Unit) view.cars[3];
		// Car 7 is 5 px past the first checkpoint and car 3 only 2 px past, so car 7 takes the
		// first entry of pointsTable and car 3 the second.
		first.distance = ( view.checkpoints[0] + 5 ) << 16;
		second.distance = ( view.checkpoints[0] + 2 ) << 16;
		RaceView.frameTick = 7;
		view.update();
		assertEquals( view.pointsTable[0], GameMain.sprintPoints[7] );
		assertEquals( view.pointsTable[1], GameMain.sprintPoints[3] );
		assertEquals( 1, first.bonus );
		// the followed car finishes 10 px past the line at 5 px a tick, two cars 12 and 17 px behind it
		Unit player = view.playerCar;
		// Only the finish checkpoint is left for the followed car.
		player.bonus = view.checkpoints.length - 1;
		player.distance = ( view.finishOffset + 10 ) << 16;
		player.speed = 5 << 16;
		first.distance = player.distance - ( 12 << 16 );
		second.distance = first.distance - ( 5 << 16 );
		GameMain.requestedScreen = 1;
		RaceView.frameTick = 7;
		view.update();
		// Times are relative to the followed car's: a car 12 px behind gets 12 more and one 17 px
		// behind gets 17 more.
		int delta = view.totalDistance - 100;
		assertEquals( delta, GameMain.stageTimes[player.carId] );
		assertEquals( delta + 12, GameMain.stageTimes[7] );
		assertEquals( delta + 17, GameMain.stageTimes[3] );
		// overallTimes was zeroed by view(), so it now equals the stage time.
		assertEquals( delta + 12, GameMain.overallTimes[7] );
		assertEquals( 0, GameMain.requestedScreen );
		// The finish clears the request and queues screen 26, the stage-prize screen used below.
		assertEquals( 26, GameMain.pendingScreen );
	}

	/**
	 * A new tour, up to the team choice.
	 */
	private static void newTour() throws Exception {
		Play.goTo( 21 );
		Play.press( Play.LEFT_SOFT );
		Play.frames( 2 );
		Play.press( Play.FIRE );
		// 32 frames lets the screen change finish before the team choice.
		Play.frames( 32 );
	}

	@Test
	public void setupPanelsSpendOnlyWhatThereIs() throws Exception {
		newTour();
		// Buying the 40000 team leaves 29000, so 69000 was there; going back refunds it and clears
		// the team.
		Play.press( Play.FIRE ); // the first team, 40000
		assertEquals( 29000, GameMain.money );
		Play.press( Play.RIGHT_SOFT ); // back to the teams: refunded
		Play.frames( 32 );
		assertEquals( 69000, GameMain.money );
		assertEquals( -1, GameMain.sponsorTeam );
		GameMain.money = 45000;
		for ( int i = 0; i < 6; i++ )
			Play.press( Play.RIGHT );
		// Six steps right reach a 70000 team, which 45000 cannot buy; five steps back reach one
		// costing exactly 45000, which leaves 0.
		Play.press( Play.FIRE ); // 70000: not bought
		assertEquals( -1, GameMain.sponsorTeam );
		Play.press( Play.LEFT, Play.LEFT, Play.LEFT, Play.LEFT, Play.LEFT, Play.FIRE ); // 45000
		assertEquals( 0, GameMain.money );
		GameMain.money = 6000;
		Play.press( Play.LEFT_SOFT );
		Play.frames( 32 );
		Play.press( Play.RIGHT ); // physio 5000
		// 10000 exceeds the 6000 held, so after 20 frames the upgrade level is back at 1;
		// confirming spends 5000 and leaves 1000.
		Play.press( Play.RIGHT ); // 10000: too much, back to 5000 after a while
		Play.frames( 20 );
		assertEquals( 1, ( (Byte) Play.get( TDF2007.gameCore.menuScreen, "upgradeLevelA" ) ).intValue() );
		Play.press( Play.FIRE, Play.FIRE );
		assertEquals( 1000, GameMain.money );
		assertEquals( 1, GameMain.physioLevel );
		Play.frames( 2 );
		Play.press( Play.FIRE ); // the stage
		Play.frames( 32 );
		Play.press( Play.FIRE ); // a helmet, 500
		assertEquals( 500, GameMain.money );
		// The 2000 frame exceeds the 500 left, so money stays and equipmentState reads 2.
		Play.press( Play.FIRE ); // a frame, 2000: not bought
		assertEquals( 500, GameMain.money );
		assertEquals( 2, GameScreen.equipmentState );
	}

	@Test
	public void theStagePrizePaysTheTeamRidersByPlace() throws Exception {
		// team 2 (riders 5 to 9) places 1st, 2nd, 31st, 32nd and 35th; its leader, rider 7, 31st,
		// scrolls the list down
		int[] places = { 0, 1, 30, 31, 34 };
		// Riders outside team 2 take places 2 to 29, then skip 30 and 31 for 32 and 33, so each of
		// the 35 places is used exactly once.
		for ( int rider = 0, other = 2; rider < 35; rider++ ) {
			boolean team = rider >= 5 && rider < 10;
			GameMain.stageTimes[rider] = 100000 + 1000 * ( team ? places[rider - 5] : other++ );
			if ( other == 30 )
				other = 32;
		}
		GameMain.sponsorTeam = 2;
		GameMain.playerTeam = 7;
		TDF2007.gameCore.menuScreen.needsRedraw = 0;
		Play.goTo( 26 );
		Play.frames( 32 );
		assertTrue( ( (Integer) Play.get( TDF2007.gameCore.menuScreen, "listScroll" ) ).intValue() > 0 );
		// Place p (from 0) pays (35 - p) * 100: places 0, 1, 30, 31 and 34 give 35 + 34 + 5 + 4 +
		// 1 hundreds.
		assertEquals( ( 35 + 34 + 5 + 4 + 1 ) * 100, GameMain.stagePrize );
	}

	@Test
	public void theStaffStepsSayWhichStaffIsMissing() throws Exception {
		// All three staff levels are 0, so both the physio and the logistics messages are due.
		GameMain.dieticianLevel = GameMain.physioLevel = GameMain.logisticsLevel = 0;
		for ( byte language = 0; language < 6; language++ ) {
			GameMain.language = language;
			// Every setup step state except fitness is -1 and fitness is 2, the values under which
			// screen 24 shows the physio message checked below.
			GameScreen.financeState = GameScreen.teamBonusState = GameScreen.equipmentState = GameScreen.startPromptState = GameScreen.staffState = GameScreen.stageMapState = -1;
			GameScreen.fitnessState = 2;
			Play.goTo( 24 );
			Play.frames( 32 );
			String physio = Play.message().toLowerCase();
			Play.press( Play.FIRE );
			String logistics = Play.message().toLowerCase();
			// In each language the first message contains "mas" but not "log", and the one after
			// FIRE contains "log".
			assertTrue( physio, physio.indexOf( "mas" ) >= 0 && physio.indexOf( "log" ) < 0 );
			assertTrue( logistics, logistics.indexOf( "log" ) >= 0 );
		}
	}

}

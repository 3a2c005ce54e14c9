package Game;

import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of shared/JOBS.md, in its order, on one running MIDlet (job 13 destroys it last).
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class JobsTest {
	@Before
	public void startMidlet() throws Exception {
		Play.start();
	}

	@Test
	public void job01Start() throws Exception {
		Play.restart();
		GameMain core = TDF2007.gameCore;
		assertEquals( 0, Play.screen() );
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
		Play.press( Play.RIGHT );
		Play.press( Play.LEFT_SOFT );
		assertEquals( 1, GameMain.language );
		Play.press( Play.RIGHT_SOFT );
		assertEquals( 5, Play.screen() );
		assertEquals( "Course rapide", Play.label( 0 ) );
		assertEquals( "Classique", Play.label( 2 ) );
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
		Play.goTo( 13 );
		Play.press( Play.RIGHT_SOFT );
		assertEquals( 0, GameMain.soundEnabled );
		assertTrue( player() == null || player().getState() != Player.STARTED );
		Play.goTo( 30 );
		Play.press( Play.LEFT_SOFT );
		Play.press( Play.LEFT_SOFT );
		Play.press( Play.LEFT_SOFT );
		Play.frames( 20 );
		assertNotNull( GameMain.raceScreen );
		assertTrue( player() == null || player().getState() != Player.STARTED );
	}

	private static Player player() throws Exception {
		Player[] players = (Player[]) Play.get( SoundManager.class, "players" );
		return players == null ? null : players[0];
	}

	@Test
	public void job04Options() throws Exception {
		Play.goTo( 7 );
		Play.press( Play.DOWN );
		Play.press( Play.LEFT_SOFT );
		assertEquals( 10, Play.screen() );
		Play.press( Play.DOWN );
		Play.press( Play.DOWN );
		Play.press( Play.DOWN );
		Play.press( Play.LEFT_SOFT );
		assertEquals( 1, GameMain.speedSetting );
		assertEquals( 7, Play.screen() );
		Play.goTo( 10 );
		assertEquals( "> Speed x8 <", Play.label( 3 ) );
		Play.goTo( 7 );
		Play.press( Play.DOWN );
		Play.press( Play.DOWN );
		Play.press( Play.LEFT_SOFT );
		assertEquals( 14, Play.screen() );
		String[] lines = TDF2007.gameCore.menuScreen.wrappedLines;
		assertEquals( "About:", lines[0] );
		assertNotNull( Play.midlet.getAppProperty( "MIDlet-Version" ) );
		assertEquals( "(v" + Play.midlet.getAppProperty( "MIDlet-Version" ) + ")", lines[lines.length - 1] );
		Play.goTo( 7 );
		Play.press( Play.DOWN );
		Play.press( Play.DOWN );
		Play.press( Play.DOWN );
		Play.press( Play.UP );
		Play.press( Play.DOWN );
		Play.press( Play.LEFT_SOFT );
		assertEquals( 34, Play.screen() );
		assertEquals( "Controls", TDF2007.gameCore.menuScreen.wrappedLines[0] );
	}

	@Test
	public void job05Help() throws Exception {
		Play.goTo( 8 );
		GameScreen help = TDF2007.gameCore.menuScreen;
		Thread.sleep( 30 );
		Play.frame();
		assertEquals( -1, help.scrollY );
		help.scrollY = -( help.wrappedLines.length * GameMain.lineHeight + GameMain.screenHeight - help.drawY
				- help.footerHeight ) + 1;
		Thread.sleep( 30 );
		Play.frame();
		assertEquals( 5, Play.screen() );
	}

	@Test
	public void job06QuickRace() throws Exception {
		Play.goTo( 5 );
		GameMain.random = new Random( 3 );
		Play.press( Play.FIRE );
		assertEquals( 24, Play.screen() );
		int stage = GameMain.stageIndex;
		assertTrue( stage >= 0 && stage <= 20 );
		assertTrue( GameMain.playerTeam < 5 );
		Play.press( Play.LEFT_SOFT );
		assertEquals( GameMain.getString( 9 ), "Start the stage?" );
		Play.press( Play.LEFT_SOFT );
		assertTrue( Play.race( 20000 ) < 20000 );
		assertEquals( 26, Play.screen() );
		assertTrue( GameMain.stageTimes[GameMain.playerTeam] > 0 );
		assertTrue( TDF2007.gameCore.menuScreen.wrappedLines[0].startsWith( "Stage ranking" ) );
		Play.press( Play.RIGHT_SOFT );
		assertEquals( 5, Play.screen() );
	}
}

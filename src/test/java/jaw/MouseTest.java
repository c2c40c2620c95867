package jaw;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.hypot;
import static java.lang.Math.max;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.HitWallEvent;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.util.Utils;

/** Plays real battles of jaw.Mouse* in the Robocode engine, with no display. */
public class MouseTest extends BattleAdaptor {

	private static RobocodeEngine engine;

	private BattleResults[] results;

	/** Per round, the farthest Mouse got from where it started the round. */
	private double[] farthest;

	private double startX, startY;

	private int round = -1;

	/** The power of every bullet in the air. */
	private Set<Double> powers = new HashSet<>();

	/** Whether the radar has swept across the opponent (a scan) this round, and its last offset from it. */
	private boolean locked;
	private double offset;

	/** Turns after the lock, and those of them with the radar over 45 degrees off. */
	private int lockedTurns, lostTurns;

	@BeforeClass
	public static void start() {
		engine = new RobocodeEngine(new File("target"));
	}

	@AfterClass
	public static void stop() {
		engine.close();
	}

	private void battle(String opponent, int rounds) {
		farthest = new double[rounds];
		engine.addBattleListener(this);
		engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
				engine.getLocalRepository("jaw.Mouse*," + opponent)), true);
		engine.removeBattleListener(this);
	}

	@Override
	public void onTurnEnded(TurnEndedEvent e) {
		ITurnSnapshot turn = e.getTurnSnapshot();
		IRobotSnapshot mouse = turn.getRobots()[0], other = turn.getRobots()[1];
		if (mouse.getState().isDead() || other.getState().isDead()) {
			return;
		}
		if (turn.getRound() != round) {
			round = turn.getRound();
			startX = mouse.getX();
			startY = mouse.getY();
			locked = false;
			offset = Double.NaN;
		}
		for (IBulletSnapshot bullet : turn.getBullets()) {
			powers.add(bullet.getPower());
		}
		farthest[round] = max(farthest[round], hypot(mouse.getX() - startX, mouse.getY() - startY));
		double last = offset;
		offset = Utils.normalRelativeAngle(mouse.getRadarHeading()
				- atan2(other.getX() - mouse.getX(), other.getY() - mouse.getY()));
		boolean near = abs(offset) < PI / 4;
		locked |= near && offset * last <= 0;
		if (locked) {
			lockedTurns++;
			lostTurns += near ? 0 : 1;
		}
	}

	@Override
	public void onBattleCompleted(BattleCompletedEvent e) {
		results = e.getIndexedResults();
	}

	/** The duck never fires: Mouse finds it, wins every round and takes its own hits for no shot. */
	@Test
	public void beatsSittingDuckStandingStill() {
		battle("sample.SittingDuck", 3);
		assertEquals(3, results[0].getFirsts());
		assertTrue(results[0].getBulletDamage() > 250);
		assertEquals(Collections.singleton(3.0), powers);
		for (double far : farthest) {
			assertTrue(Arrays.toString(farthest), far < 100);
		}
	}

	/** Fire stands and shoots: Mouse moves away at its shots. */
	@Test
	public void dodgesFire() {
		battle("sample.Fire", 5);
		assertTrue(Arrays.toString(farthest), Arrays.stream(farthest).max().getAsDouble() >= 90);
	}

	/** Walls keeps moving: the radar stays on it and the gun outhits it. */
	@Test
	public void followsWalls() {
		battle("sample.Walls", 5);
		assertTrue(lostTurns + " of " + lockedTurns, lostTurns <= lockedTurns / 100);
		assertTrue(results[0].getBulletDamage() > results[1].getBulletDamage());
	}

	@Test
	public void rules() {
		Mouse mouse = new Mouse();
		assertEquals(PI / 4, mouse.absbearing(0, 0, 1, 1), 1e-9);
		assertEquals(3 * PI / 4, mouse.absbearing(0, 0, 1, -1), 1e-9);
		assertEquals(5 * PI / 4, mouse.absbearing(0, 0, -1, -1), 1e-9);
		assertEquals(7 * PI / 4, mouse.absbearing(0, 0, -1, 1), 1e-9);

		mouse.targetX = 100;
		mouse.targetY = 200;
		mouse.targetHeadingRadians = PI / 6;
		mouse.targetVelocity = 8;
		mouse.targetStartTime = 10;
		assertEquals(120, mouse.guessTargetX(15), 1e-9);
		assertEquals(200 + 40 * cos(PI / 6), mouse.guessTargetY(15), 1e-9);

		mouse.onHitWall(new HitWallEvent(0));
		assertEquals(1, mouse.direction, 0);
		mouse.onHitWall(new HitWallEvent(0));
		assertEquals(-1, mouse.direction, 0);
	}
}

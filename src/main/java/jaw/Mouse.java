package jaw;

import static java.lang.Math.abs;
import static java.lang.Math.asin;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;

import java.util.Random;

import robocode.AdvancedRobot;
import robocode.BulletHitEvent;
import robocode.HitWallEvent;
import robocode.ScannedRobotEvent;

public class Mouse extends AdvancedRobot {

	private static final double R90 = Math.PI / 2;

	/** PI / 4 */
	private static final double R45 = Math.PI / 4;

	/** PI / 9 */
	private static final double R20 = Math.PI / 9;

	/** PI / 18 */
	private static final double R10 = Math.PI / 18;

	private static Random random = new Random();

	double direction = -1;

	public double targetAbsoluteBearing;

	public double targetHeadingRadians;

	public double targetVelocity;

	public double targetDistance;

	public double targetEnergy;

	public double targetX;

	public double targetY;

	/** Ten ticks back at the start, so no target counts as seen before the first scan. */
	public long targetStartTime = -10;

	private double targetRadarOffset = R45;

	private boolean targetShot;

	public double guessTargetX(long when) {
		return targetX + Math.sin(targetHeadingRadians) * targetVelocity
				* (when - targetStartTime);
	}

	public double guessTargetY(long when) {
		return targetY + Math.cos(targetHeadingRadians) * targetVelocity
				* (when - targetStartTime);
	}

	@Override
	public void run() {
		// gun moves independently of the body, radar independently of the gun
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);

		do { // loop
			movement();
			gun();
			radar();
			execute(); // do the moves
		} while (true);

	}

	void gun() {
		// Power-3 bullets travel 20 - 3*3 = 11 units per tick, so a target 220 away is reached in
		// about 20 ticks.
		long time = getTime() + (long) targetDistance / 11;

		// Fire when the gun is cool, the target was seen recently and the gun
		// points close enough to the target's predicted position.
		// Otherwise turn the gun toward the predicted position.

		if (getGunHeat() == 0
				&& getTime() - targetStartTime < 10
				&& Math.max(0.01, (200 - targetDistance) / 1000) > abs(asin(sin(getGunHeadingRadians()
				- absbearing(getX(), getY(), guessTargetX(time),
						guessTargetY(time)))))) {
			setFire(3);
		} else {
			time++;
			// Aim from where we will be next tick. asin(sin(x)) folds the angle error into
			// -PI/2..PI/2.
			setTurnGunLeftRadians(asin(sin(
					getGunHeadingRadians()
							- absbearing(getX() + sin(getHeadingRadians())
									* getVelocity(), getY()
									+ cos(getHeadingRadians()) * getVelocity(),
									guessTargetX(time), guessTargetY(time)))));
		}
	}

	/*
	 * Sweeps the radar back and forth over the last known target position
	 * while the target is recent; otherwise keeps turning in a widening sweep.
	 */

	private void radar() {
		// If we've seen the other robot in the past 5 ticks.
		if (getTime() - targetStartTime < 5) {
			// current radar - worldRadarAngle, folded into -PI/2..PI/2 by asin(sin(x))

			targetRadarOffset = asin(sin(getRadarHeadingRadians()
					- absbearing(getX(), getY(), targetX, targetY)));
			// rotate based on offset
			if (targetRadarOffset < 0) {
				// Overshoot the target by R10 so the scan arc crosses it, but turn at most R20 per
				// tick.
				setTurnRadarLeftRadians(max(-R20, targetRadarOffset - R10));
			} else {
				setTurnRadarLeftRadians(min(R20, targetRadarOffset + R10));
			}
		} else {
			// The offset is not updated here, so the same turn repeats each tick. Before any scan
			// it starts at R45.
			setTurnRadarLeftRadians(targetRadarOffset * 2);
		}
	}

	// turn perpendicular to the enemy, angled by distance
	public void movement() {
		// if the target fired (energy drop)
		if (targetShot) {
			// pick a random direction
			direction = (random.nextBoolean() ? -1 : 1);
			setAhead(direction * 90);
			// ensure we only do this once
			targetShot = false;
		}
		// At distance 0 the tilt is R45, at 100 it is 0, and past 200 it is clamped at -R45.
		// asin(sin(x)) folds the turn into -PI/2..PI/2, so the body turns the short way.
		setTurnRightRadians(asin(sin(direction
				* max(min(R45 * (100 - targetDistance) / 100, R45), -R45)
				+ targetAbsoluteBearing - getHeadingRadians() + R90)));

	}

	@Override
	public void onScannedRobot(ScannedRobotEvent e) {

		// An energy change counts as a shot only if the previous scan is under 3 ticks old. Older
		// values are too stale to compare.
		targetShot = getTime() - targetStartTime < 3 ? targetEnergy != e
				.getEnergy() : false;

		targetStartTime = getTime();

		targetAbsoluteBearing = getHeadingRadians() + e.getBearingRadians();
		targetHeadingRadians = e.getHeadingRadians();
		targetEnergy = e.getEnergy();
		targetDistance = e.getDistance();
		targetVelocity = e.getVelocity();
		targetX = getX() + Math.sin(targetAbsoluteBearing) * targetDistance;
		targetY = getY() + Math.cos(targetAbsoluteBearing) * targetDistance;

	}

	@Override
	public void onHitWall(HitWallEvent event) {
		direction *= -1;
	}

	/**
	 * 
	 * returns the absolute bearing between two points.
	 */
	public double absbearing(double x1, double y1, double x2, double y2) {
		// Result is in 0..2PI, clockwise from +y, matching Robocode headings.
		double xo = x2 - x1;
		double yo = y2 - y1;
		double h = Math.sqrt(xo * xo + yo * yo);
		if (xo > 0) {
			if (yo > 0) {
				return Math.asin(xo / h);
			}
			return Math.PI - Math.asin(xo / h);
		}
		if (yo < 0) {
			return Math.PI + Math.asin(-xo / h);
		}
		return 2.0 * Math.PI - Math.asin(-xo / h);
	}

	@Override
	public void onBulletHit(BulletHitEvent e) {
		// Overwrite the stored energy after our hit so the damage we dealt is not later read as
		// the target's firing drop.
		targetEnergy = e.getEnergy();

	}

}

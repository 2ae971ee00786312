/*
 * Maps a courier's distance to a speed: 0 at distance 3 or less, then a smoothstep rising from
 * 0.25 to 1.10 once distance reaches 24.
 */
package dev.lorvibex.delivery;

public final class DeliveryMotion {
	private DeliveryMotion() {
	}

	public static double approachSpeed(double distance) {
		if (!Double.isFinite(distance) || distance < 0.0) throw new IllegalArgumentException("Invalid courier distance");
		if (distance <= 3.0) return 0.0;
		double t = Math.clamp((distance - 3.0) / 21.0, 0.0, 1.0);
		return 0.25 + 0.85 * t * t * (3.0 - 2.0 * t);
	}
}

package se.nordevo.jeventsip;

public final class R {
	private R() {
		// Prevent instantiation of class
	}
}

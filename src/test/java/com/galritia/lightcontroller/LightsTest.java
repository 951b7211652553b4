package com.galritia.lightcontroller;

import org.junit.After;
import org.junit.Before;

import light.LightStandIn;

/** Two stand-in lights, 127.0.0.1 and 127.0.0.2, for each test. */
public abstract class LightsTest {

	/**
	 * Joined by ';' as the app's "ip" extra takes them; the connect test expects exactly this
	 * string.
	 */
	static final String IPS = "127.0.0.1;127.0.0.2";
	protected LightStandIn lights;
	protected LightStandIn.Light first, second;

	@Before
	public void startLights() throws Exception {
		// Fresh lights for each test, stopped after it so the addresses are free for the next.
		lights = LightStandIn.start("127.0.0.1", "127.0.0.2");
		first = lights.lights.get(0);
		second = lights.lights.get(1);
	}

	@After
	public void stopLights() {
		lights.stop();
	}

	/** Waits until each light has received the command. */
	void awaitBoth(String command) throws InterruptedException {
		// Checks only that the command arrived, not its order among others.
		Phone.await(() -> first.commands.contains(command) && second.commands.contains(command));
	}
}

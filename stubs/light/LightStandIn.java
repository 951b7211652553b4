package light;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the LED lights the app drives; a light is a device and is not rebuilt here. Each
 * address given is one light: it listens on TCP port 8080 of that address, reads one frame per
 * connection (ee, command, payload, fffcffff), prints it decoded on one line, keeps its state from
 * what the app sends and answers from that state. One UDP socket on port 988 answers each HLK
 * probe with one reply per light, carrying the light's name, sent from the light's own address.
 *
 * Run: java stubs/light/LightStandIn.java [address ...]   (default 127.0.0.1)
 */
public class LightStandIn {

	public static final int TCP_PORT = 8080;
	public static final int UDP_PORT = 988;

	/** One light's state. Read it while holding the light's lock. */
	public static class Light {
		public final String address;
		public final String name;
		public boolean on;
		public boolean manual;
		public boolean preview;
		public final int[] levels = new int[6];
		public String clock;
		/** Points in the order received: hour, minute, A..F, flag. */
		public final List<int[]> schedule = new ArrayList<int[]>();
		/** Begin hour, begin minute, end hour, end minute, level, type, duration; null until set. */
		public int[] cloud;
		/** Begin hour, begin minute, end hour, end minute, level, type; null until set. */
		public int[] thunder;
		public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
		private ServerSocket server;
		private DatagramSocket udpReply;

		Light(String address, int number) {
			this.address = address;
			this.name = "SELTAVIK-LIGHT-" + number;
			factoryReset();
		}

		/** On, some levels and a short schedule. */
		public synchronized void factoryReset() {
			on = true;
			manual = false;
			preview = false;
			int[] factoryLevels = {40, 40, 30, 30, 20, 20};
			System.arraycopy(factoryLevels, 0, levels, 0, 6);
			clock = null;
			schedule.clear();
			schedule.add(new int[] {8, 0, 10, 10, 10, 10, 10, 10, 0x01});
			schedule.add(new int[] {12, 0, 80, 80, 70, 70, 60, 60, 0x00});
			schedule.add(new int[] {20, 0, 0, 0, 0, 0, 0, 0, 0x0B});
			cloud = null;
			thunder = null;
		}

		/** Handles one frame and gives the reply, or null for none. */
		synchronized String handle(String command, int[] p) {
			String decoded = "";
			String reply = null;
			switch (command) {
			case "B11110":
				reply = on ? "OPEN" : "CLOSE";
				decoded = "is it on? " + reply;
				break;
			case "011100":
				on = true;
				decoded = "on";
				break;
			case "031100":
				on = false;
				decoded = "off";
				break;
			case "B11105":
				StringBuilder time = new StringBuilder();
				for (int b : p) {
					time.append(String.format("%02d", b));
				}
				clock = time.toString();
				decoded = "clock " + clock;
				break;
			case "FE1100":
				factoryReset();
				decoded = "factory reset";
				break;
			case "B11111":
				reply = hex(levels, 0, 6);
				decoded = "levels? " + reply;
				break;
			case "B11101":
				if (p.length >= 4 && p[3] == 1 && p[0] >= 1 && p[0] <= 6) {
					levels[p[0] - 1] = p[2];
					manual = true;
				} else if (p.length >= 4 && p[3] == 5) {
					manual = false;
				}
				decoded = "manual " + Arrays.toString(p) + " levels " + Arrays.toString(levels);
				break;
			case "B11104":
				schedule.clear();
				for (int i = 0; i + 9 <= p.length; i += 9) {
					int[] point = Arrays.copyOfRange(p, i, i + 9);
					if (Arrays.stream(point).allMatch(b -> b == 0)) {
						break;
					}
					schedule.add(point);
					if (point[8] == 0x0B) {
						break;
					}
				}
				decoded = "schedule of " + schedule.size() + " points";
				break;
			case "B11106":
				preview = p.length > 0 && p[p.length - 1] == 0;
				decoded = "preview " + (preview ? "start" : "stop");
				break;
			case "B11109":
				cloud = Arrays.copyOf(p, 7);
				decoded = "cloud " + window(cloud) + " level " + cloud[4] + " type " + cloud[5] + " duration " + cloud[6];
				break;
			case "B11102":
				thunder = Arrays.copyOf(p, 6);
				decoded = "thunder " + window(thunder) + " level " + thunder[4] + " type " + thunder[5];
				break;
			default:
				int block = command.length() == 6 && command.endsWith("1100") ? Integer.parseInt(command.substring(1, 2), 16) - 2 : -1;
				if (command.startsWith("B") && block >= 0 && block < 12) {
					StringBuilder points = new StringBuilder();
					for (int i = 2 * block; i < 2 * block + 2; i++) {
						points.append(i < schedule.size() ? hex(schedule.get(i), 0, 9) : "000000000000000000");
					}
					reply = points.toString();
					decoded = "schedule block " + block + "? " + reply;
				} else {
					decoded = "unknown " + Arrays.toString(p);
				}
			}
			commands.add(command);
			System.out.println(address + " " + command + " " + decoded);
			return reply;
		}
	}

	public final List<Light> lights = new ArrayList<Light>();
	private DatagramSocket udp;
	private volatile boolean running = true;

	/** Starts one light on each address, and the discovery socket. */
	public static LightStandIn start(String... addresses) throws IOException {
		LightStandIn standIn = new LightStandIn();
		for (String address : addresses) {
			final Light light = new Light(address, standIn.lights.size() + 1);
			light.server = new ServerSocket();
			light.server.setReuseAddress(true);
			light.server.bind(new InetSocketAddress(address, TCP_PORT));
			light.udpReply = new DatagramSocket(new InetSocketAddress(address, 0));
			standIn.lights.add(light);
			standIn.daemon(() -> standIn.serve(light));
		}
		standIn.udp = new DatagramSocket(null);
		standIn.udp.setReuseAddress(true);
		standIn.udp.bind(new InetSocketAddress(UDP_PORT));
		standIn.daemon(standIn::discover);
		return standIn;
	}

	public Light light(String address) {
		for (Light light : lights) {
			if (light.address.equals(address)) {
				return light;
			}
		}
		return null;
	}

	public void stop() {
		running = false;
		udp.close();
		for (Light light : lights) {
			try {
				light.server.close();
			} catch (IOException e) {
				// already closed
			}
			light.udpReply.close();
		}
	}

	private void daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Light light) {
		while (running) {
			try {
				final Socket socket = light.server.accept();
				daemon(() -> exchange(light, socket));
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Reads one frame up to its trailer, answers if the command has a reply. */
	private void exchange(Light light, Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(5000);
			InputStream in = s.getInputStream();
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				frame.write(b);
				byte[] bytes = frame.toByteArray();
				int n = bytes.length;
				if (n >= 8 && (bytes[n - 4] & 0xFF) == 0xFF && (bytes[n - 3] & 0xFF) == 0xFC
						&& (bytes[n - 2] & 0xFF) == 0xFF && (bytes[n - 1] & 0xFF) == 0xFF) {
					break;
				}
			}
			byte[] bytes = frame.toByteArray();
			if (bytes.length < 8 || (bytes[0] & 0xFF) != 0xEE) {
				return;
			}
			String command = hex(new int[] {bytes[1] & 0xFF, bytes[2] & 0xFF, bytes[3] & 0xFF}, 0, 3);
			int[] payload = new int[bytes.length - 8];
			for (int i = 0; i < payload.length; i++) {
				payload[i] = bytes[4 + i] & 0xFF;
			}
			String reply = light.handle(command, payload);
			if (reply != null) {
				OutputStream out = s.getOutputStream();
				out.write(reply.getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (IOException e) {
			// the app closed the connection
		}
	}

	private void discover() {
		byte[] buffer = new byte[64];
		while (running) {
			DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
			try {
				udp.receive(probe);
			} catch (IOException e) {
				return;
			}
			String text = new String(probe.getData(), probe.getOffset(), probe.getLength(), StandardCharsets.US_ASCII);
			System.out.println("udp " + probe.getAddress().getHostAddress() + " " + text);
			if (!"HLK".equals(text)) {
				continue;
			}
			for (Light light : lights) {
				byte[] name = light.name.getBytes(StandardCharsets.US_ASCII);
				try {
					light.udpReply.send(new DatagramPacket(name, name.length, probe.getSocketAddress()));
				} catch (IOException e) {
					// the prober is gone
				}
			}
		}
	}

	static String hex(int[] values, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			sb.append(String.format("%02X", values[i]));
		}
		return sb.toString();
	}

	private static String window(int[] w) {
		return String.format("%02d:%02d-%02d:%02d", w[0], w[1], w[2], w[3]);
	}

	public static void main(String[] args) throws Exception {
		String[] addresses = args.length == 0 ? new String[] {"127.0.0.1"} : args;
		start(addresses);
		System.out.println("lights on " + String.join(", ", addresses) + " (tcp " + TCP_PORT + ", udp " + UDP_PORT + ")");
		Thread.currentThread().join();
	}
}

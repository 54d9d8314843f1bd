/*
 * Stand-in for a Fora meter (a D40 or an IR21) on the far end of the Bluetooth serial link, since
 * these machines have no meter. It answers the sink's 8-byte frames from records read out of a text
 * file: no device, no Bluetooth.
 */
package fi.valvotix.fora.stubs;

import android.bluetooth.BluetoothSocket;

import fi.valvotix.sensors.util.LittleEndian;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each frame is 0x51, the command, four data bytes, a stop byte and the checksum of the first
 * seven. Records are lines of date, time and values: D40 systolic, diastolic and pulse, or glucose
 * level and note; IR21 temperature and ambient in degrees. Lines starting with # are comments.
 */
public class StandInMeter extends Thread {

	private final boolean ir21;

	private final DataInputStream fromSink;

	private final OutputStream toSink;

	// each record as the words of its 0x25 and 0x26 replies: date, clock, value, value
	private final List<int[]> records = new ArrayList<int[]>();

	private final List<Integer> received = new ArrayList<Integer>();

	// an IR21 sleeps until the first frame wakes it
	private boolean asleep;

	public StandInMeter(boolean ir21, String recordsFile, InputStream fromSink, OutputStream toSink)
					throws IOException {
		this.ir21 = ir21;
		this.asleep = ir21;
		this.fromSink = new DataInputStream(fromSink);
		this.toSink = toSink;
		for (String line : Files.readAllLines(Paths.get(recordsFile))) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				add(line);
			}
		}
		setDaemon(true);
	}

	/**
	 * Starts a meter on the far end of a socket that Robolectric shadows.
	 */
	public static StandInMeter attach(BluetoothSocket socket, boolean ir21, String recordsFile)
					throws IOException {
		StandInMeter meter = new StandInMeter(ir21, recordsFile, shadowOf(socket).getOutputStreamSink(),
						shadowOf(socket).getInputStreamFeeder());
		meter.start();
		return meter;
	}

	public synchronized void add(String record) {
		String[] f = record.trim().split("\\s+");
		String[] date = f[0].split("-");
		String[] time = f[1].split(":");
		boolean bloodPressure = !ir21 && f.length == 5;
		int[] words = new int[4];
		words[0] = (Integer.parseInt(date[0]) - 2000) << 9 | Integer.parseInt(date[1]) << 5
						| Integer.parseInt(date[2]);
		words[1] = Integer.parseInt(time[1]) | (bloodPressure ? 0x80 : 0) | Integer.parseInt(time[0]) << 8;
		if (ir21) {
			words[2] = Math.round(Float.parseFloat(f[2]) * 10);
			words[3] = Math.round(Float.parseFloat(f[3]) * 10);
		}
		else if (bloodPressure) {
			words[2] = Integer.parseInt(f[2]);
			words[3] = Integer.parseInt(f[3]) | Integer.parseInt(f[4]) << 8;
		}
		else {
			words[2] = Integer.parseInt(f[2]);
			words[3] = Integer.parseInt(f[3]) << 8;
		}
		records.add(words);
	}

	/**
	 * The command bytes received so far.
	 */
	public synchronized List<Integer> received() {
		return new ArrayList<Integer>(received);
	}

	@Override
	public void run() {
		byte[] frame = new byte[8];
		try {
			while (true) {
				// a pipe wakes its reader only on a flush, which the sink never calls: poll instead
				while (fromSink.available() < frame.length) {
					Thread.sleep(2);
				}
				fromSink.readFully(frame);
				byte[] reply = answer(frame);
				if (reply != null) {
					toSink.write(reply);
					toSink.flush();
				}
			}
		}
		catch (IOException | InterruptedException e) {
			// the link is gone
		}
	}

	private synchronized byte[] answer(byte[] frame) {
		int cmd = frame[1] & 0xFF;
		received.add(cmd);
		if (asleep) {
			asleep = false;
			return null;
		}
		int index = LittleEndian.readUnsignedWord(2, frame);
		int[] record = index < records.size() ? records.get(index) : new int[4];
		switch (cmd) {
		case 0x2b:
			return frame(cmd, records.size(), 0);
		case 0x25:
			return frame(cmd, record[0], record[1]);
		case 0x26:
			return frame(cmd, record[2], record[3]);
		default:
			return frame(cmd, 0, 0);
		}
	}

	private static byte[] frame(int cmd, int word0, int word1) {
		byte[] frame = new byte[8];
		frame[0] = 0x51;
		frame[1] = (byte) cmd;
		LittleEndian.writeWord(word0, 2, frame);
		LittleEndian.writeWord(word1, 4, frame);
		frame[6] = (byte) 0xA3;
		for (int i = 0; i < 7; i++) {
			frame[7] += frame[i];
		}
		return frame;
	}
}
